/*
 * Maps GitLab webhook event names such as "Push Hook" to enum constants. A static table is built
 * once at class load from each constant's string, and byValue looks a name up in it.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

import java.util.HashMap;
import java.util.Map;

public enum GitLabEvent {
	PUSH("Push Hook"), PULL_REQUEST("Merge Request Hook"), COMMENT("Note Hook");

	private String value;
	private static Map<String, GitLabEvent> values;

	static {
		values = new HashMap<String, GitLabEvent>(GitLabEvent.values().length);
		for (GitLabEvent event : GitLabEvent.values()) {
			values.put(event.value, event);
		}
	}

	private GitLabEvent(String value) {
		this.value = value;
	}

	/**
	 * The lookup is exact and case-sensitive, so an unknown or null string gives null.
	 */
	public static GitLabEvent byValue(String value) {
		return values.get(value);
	}
}
