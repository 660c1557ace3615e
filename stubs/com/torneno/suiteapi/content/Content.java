/* Stand-in for the suite's API. */
package com.torneno.suiteapi.content;

/** A folder, or the base of a document. */
public class Content {

	private Long id;
	private String name;
	private Long parent;
	private Integer state;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public String getDisplayName() {
		return name;
	}
}
