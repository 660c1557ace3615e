/* Stand-in for the suite's API. */
package com.torneno.suiteapi.common.exceptions;

public class InvalidGroupException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidGroupException(String message) {
		super(message);
	}
}
