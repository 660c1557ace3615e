/* Stand-in for the suite's API. */
package com.torneno.suiteapi.personalization;

import com.torneno.suiteapi.common.exceptions.InvalidGroupException;

import java.util.HashMap;
import java.util.Map;

/** The groups the example host gives it, by id. */
public class GroupService {

	private final Map<Long, Group> groups = new HashMap<Long, Group>();

	public void addGroup(Long id, Group group) {
		groups.put(id, group);
	}

	public Group getGroup(Long id) throws InvalidGroupException {
		Group group = groups.get(id);
		if (group == null) {
			throw new InvalidGroupException("No group with id " + id);
		}
		return group;
	}
}
