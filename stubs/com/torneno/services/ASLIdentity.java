/* Stand-in for the suite's API. */
package com.torneno.services;

public class ASLIdentity {

	private final String identity;

	public ASLIdentity(String identity) {
		this.identity = identity;
	}

	/** The username. */
	public String getIdentity() {
		return identity;
	}
}
