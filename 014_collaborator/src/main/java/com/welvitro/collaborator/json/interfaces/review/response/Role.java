/*
 * Enumerates the six participant roles and maps a name string back to one of them.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

public enum Role {
    AUTHOR, REVIEWER, OBSERVER, MODERATOR, READER, TESTER;

    /**
     * Compares names ignoring case, so "reviewer" and "REVIEWER" both give REVIEWER. An unknown
     * name or null gives null rather than an exception.
     */
    public static Role fromSystemName(String systemName) {
        for (Role r : Role.values()) {
            if (r.name().equalsIgnoreCase(systemName)) {
                return r;
            }
        }
        return null;
    }
}
