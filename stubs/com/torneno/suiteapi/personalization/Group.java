/* Stand-in for the suite's API. */
package com.torneno.suiteapi.personalization;

public class Group {

	private final String groupName;

	public Group(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}
}
