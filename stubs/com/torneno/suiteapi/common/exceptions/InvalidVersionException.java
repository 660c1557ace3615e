/* Stand-in for the suite's API. */
package com.torneno.suiteapi.common.exceptions;

public class InvalidVersionException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidVersionException(String message) {
		super(message);
	}
}
