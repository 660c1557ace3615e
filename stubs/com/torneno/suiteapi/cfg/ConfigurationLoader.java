/* Stand-in for the suite's API. */
package com.torneno.suiteapi.cfg;

public final class ConfigurationLoader {

	private ConfigurationLoader() {
	}

	/** The stand-in has nothing to load. */
	public static void initializeConfigurations() {
	}
}
