/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.exceptions;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Its message is the text under the user message key in the bundle named after the class, else the cause's message. */
public class SmartServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private SmartServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public static class Builder {

		private final Class<?> source;
		private final Throwable cause;
		private String key;
		private Object[] args;

		public Builder(Class<?> source, Throwable cause) {
			this.source = source;
			this.cause = cause;
		}

		public Builder userMessage(String key, Object... args) {
			this.key = key;
			this.args = args;
			return this;
		}

		public SmartServiceException build() {
			String message = cause == null ? null : cause.getMessage();
			if (key != null) {
				message = MessageFormat.format(ResourceBundle.getBundle(source.getName()).getString(key), args);
			}
			return new SmartServiceException(message, cause);
		}
	}
}
