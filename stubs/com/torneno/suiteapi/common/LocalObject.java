/* Stand-in for the suite's API. */
package com.torneno.suiteapi.common;

/** A reference to a user, group, process, model, folder or document. */
public class LocalObject {

	private Integer type;
	private Long id;
	private String stringId;

	public LocalObject() {
	}

	public LocalObject(Integer type, Long id, String stringId) {
		this.type = type;
		this.id = id;
		this.stringId = stringId;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStringId() {
		return stringId;
	}

	public void setStringId(String stringId) {
		this.stringId = stringId;
	}

	@Override
	public String toString() {
		return id != null ? id.toString() : stringId;
	}
}
