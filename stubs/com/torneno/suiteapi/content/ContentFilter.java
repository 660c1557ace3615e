/* Stand-in for the suite's API. */
package com.torneno.suiteapi.content;

/** Picks a folder's documents by name and extension. */
public class ContentFilter {

	private final int type;
	private String name;
	private String[] extension;

	public ContentFilter(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getExtension() {
		return extension;
	}

	public void setExtension(String[] extension) {
		this.extension = extension;
	}
}
