/* Stand-in for the suite's API. */
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends Exception {

	private static final long serialVersionUID = 1L;

	public PrivilegeException(String message) {
		super(message);
	}
}
