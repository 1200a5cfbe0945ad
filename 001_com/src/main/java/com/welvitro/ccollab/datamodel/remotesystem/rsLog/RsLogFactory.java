/*
 * Chooses the log for one kind of event. Each method returns a new wording-specific AbstractLog
 * subclass when enabled and a new DisabledRsLog otherwise, so each call yields a separate instance
 * with its own counters and context.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rsLog;

public class RsLogFactory {

    public static RemoteSystemLog pullRequestCreateLog(boolean enabled) {
        if(enabled) {
            return new CreatePRLog();
        }
        return new DisabledRsLog();
    }

    public static RemoteSystemLog pullRequestUpdateLog(boolean enabled) {
        if(enabled) {
            return new UpdatePRLog();
        }
        return new DisabledRsLog();
    }

    public static RemoteSystemLog pushLog(boolean enabled) {
        if(enabled) {
            return new PushLog();
        }
        return new DisabledRsLog();
    }

    public static RemoteSystemLog commitCommentedLog(boolean enabled) {
        if(enabled) {
            return new CommitCommentLog();
        }
        return new DisabledRsLog();
    }
}
