/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.analytics2;

/** A report column: its type code is what a result page gives for it. */
public class Column {

	private final Integer localId;
	private final String stringId;
	private final String name;
	private final Integer type;
	private final boolean show;
	private final String formatToken;

	public Column(Integer localId, String stringId, String name, Integer type, boolean show, String formatToken) {
		this.localId = localId;
		this.stringId = stringId;
		this.name = name;
		this.type = type;
		this.show = show;
		this.formatToken = formatToken;
	}

	public Integer getLocalId() {
		return localId;
	}

	public String getStringId() {
		return stringId;
	}

	public String getName() {
		return name;
	}

	public Integer getType() {
		return type;
	}

	public boolean getShow() {
		return show;
	}

	public String getFormatToken() {
		return formatToken;
	}
}
