/* Stand-in for the suite's API. */
package com.torneno.suiteapi.personalization;

import java.util.HashMap;
import java.util.Map;

/** The users the example host gives it, by username. */
public class UserService {

	private final Map<String, User> users = new HashMap<String, User>();

	public void addUser(String username, User user) {
		users.put(username, user);
	}

	public User getUser(String username) {
		return users.get(username);
	}
}
