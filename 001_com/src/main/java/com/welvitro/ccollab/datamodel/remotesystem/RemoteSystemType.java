/*
 * Remote system categories. pullRequestSystemTypes builds a new set of PR and PR_WORKITEM on each
 * call, and isPullRequest matches a name exactly and case-sensitively, returning false for null.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import java.util.HashSet;
import java.util.Set;

public enum RemoteSystemType {

    WORKITEM,
    PR,
    PR_WORKITEM,
    BUILD,
    NONE;

    public static Set<RemoteSystemType> pullRequestSystemTypes() {
        Set<RemoteSystemType> types = new HashSet<>();
        types.add(PR);
        types.add(PR_WORKITEM);
        return types;
    }

    public static boolean isPullRequest(String type) {
        return pullRequestSystemTypes().stream().map(Enum::name).anyMatch(t -> t.equals(type));
    }
}
