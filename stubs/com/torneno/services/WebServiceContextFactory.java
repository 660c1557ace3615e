/* Stand-in for the suite's API. */
package com.torneno.services;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * Sign-in: a request is signed in as its remote user, else as the suite's current user (setting
 * suite.user); the locale is the request's (Accept-Language), the time zone the JVM's.
 */
public final class WebServiceContextFactory {

	private WebServiceContextFactory() {
	}

	public static ServiceContext getServiceContext(HttpServletRequest request) {
		String username = request.getRemoteUser() != null ? request.getRemoteUser() : System.getProperty("suite.user");
		return new ServiceContext(new ASLIdentity(username), request.getLocale(), TimeZone.getDefault());
	}

	public static ServiceContext getServiceContext(String username) {
		return new ServiceContext(new ASLIdentity(username), Locale.getDefault(), TimeZone.getDefault());
	}
}
