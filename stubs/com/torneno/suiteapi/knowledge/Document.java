/* Stand-in for the suite's API. */
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

public class Document extends Content {

	public static final Integer COLUMN_SIZE = 1;

	private String extension;
	private Integer size;
	private String internalFilename;

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public Long getCurrentContentId() {
		return getId();
	}

	public String getInternalFilename() {
		return internalFilename;
	}

	public void setInternalFilename(String internalFilename) {
		this.internalFilename = internalFilename;
	}

	@Override
	public String getDisplayName() {
		return getName() + "." + extension;
	}
}
