/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.framework;

public enum Required {
	ALWAYS, OPTIONAL
}
