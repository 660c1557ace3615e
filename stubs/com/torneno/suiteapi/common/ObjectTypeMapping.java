/* Stand-in for the suite's API. */
package com.torneno.suiteapi.common;

public final class ObjectTypeMapping {

	public static final int TYPE_GROUP = 4096;
	public static final int TYPE_USER = 4097;
	public static final int TYPE_BPM_PROCESS_MODEL = 8192;
	public static final int TYPE_BPM_PROCESS = 8193;

	private ObjectTypeMapping() {
	}
}
