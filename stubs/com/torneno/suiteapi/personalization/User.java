/* Stand-in for the suite's API. */
package com.torneno.suiteapi.personalization;

public class User {

	private final String firstName;
	private final String lastName;

	public User(String firstName, String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
