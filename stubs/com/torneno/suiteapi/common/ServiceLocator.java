/* Stand-in for the suite's API. */
package com.torneno.suiteapi.common;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;

/** The suite's one instance of each service. */
public final class ServiceLocator {

	private static final ContentService CONTENT = new ContentService();
	private static final ProcessAnalyticsService ANALYTICS = new ProcessAnalyticsService();
	private static final UserService USERS = new UserService();
	private static final GroupService GROUPS = new GroupService();
	private static final ProcessDesignService DESIGN = new ProcessDesignService();

	private ServiceLocator() {
	}

	public static ContentService getContentService(ServiceContext sc) {
		return CONTENT;
	}

	public static ProcessAnalyticsService getProcessAnalyticsService2(ServiceContext sc) {
		return ANALYTICS;
	}

	public static UserService getUserService(ServiceContext sc) {
		return USERS;
	}

	public static GroupService getGroupService(ServiceContext sc) {
		return GROUPS;
	}

	public static ProcessDesignService getProcessDesignService(ServiceContext sc) {
		return DESIGN;
	}
}
