package com.welvitro.scm.impl.rtc;

/** Decides whether a follow-up action applies to a work item that changed state. */
public final class CheckAccessUtils {
    private CheckAccessUtils() {
    }

    /**
     * True when the configuration names the pair of type and new state, or names the new state and
     * either names the type or names no type at all.
     */
    public static boolean checkAllowedStatus(IFollowupConfiguration config, String type, String state) {
        if (config.getStatuses().contains(new Status(type, state))) {
            return true;
        }
        return config.getStates().contains(state) && (config.getTypes().isEmpty() || config.getTypes().contains(type));
    }
}
