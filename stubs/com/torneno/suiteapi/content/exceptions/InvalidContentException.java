/* Stand-in for the suite's API. */
package com.torneno.suiteapi.content.exceptions;

public class InvalidContentException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidContentException(String message) {
		super(message);
	}
}
