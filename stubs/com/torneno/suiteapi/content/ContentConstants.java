/* Stand-in for the suite's API. */
package com.torneno.suiteapi.content;

public final class ContentConstants {

	public static final Integer VERSION_CURRENT = -1;
	public static final Integer UNIQUE_NONE = 0;
	public static final Integer UNIQUE_FOR_PARENT = 1;

	private ContentConstants() {
	}
}
