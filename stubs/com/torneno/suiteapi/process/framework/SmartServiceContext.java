/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.framework;

import java.util.Locale;

/** The locales the engine gives the node. */
public class SmartServiceContext {

	private final Locale userLocale;
	private final Locale primaryLocale;

	public SmartServiceContext(Locale userLocale, Locale primaryLocale) {
		this.userLocale = userLocale;
		this.primaryLocale = primaryLocale;
	}

	public Locale getUserLocale() {
		return userLocale;
	}

	public Locale getPrimaryLocale() {
		return primaryLocale;
	}
}
