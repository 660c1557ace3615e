/* Stand-in for the suite's API. */
package com.torneno.services;

import java.util.Locale;
import java.util.TimeZone;

/** Who calls, in which locale and time zone. */
public class ServiceContext {

	private final ASLIdentity identity;
	private final Locale locale;
	private final TimeZone timeZone;

	public ServiceContext(ASLIdentity identity, Locale locale, TimeZone timeZone) {
		this.identity = identity;
		this.locale = locale;
		this.timeZone = timeZone;
	}

	public ASLIdentity getIdentity() {
		return identity;
	}

	public Locale getLocale() {
		return locale;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}
}
