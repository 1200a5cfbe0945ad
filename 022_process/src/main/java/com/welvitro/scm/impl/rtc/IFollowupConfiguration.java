package com.welvitro.scm.impl.rtc;

import java.util.Set;

/** When an RTC follow-up action adds a work item's changes to a review. */
public interface IFollowupConfiguration {
    /** Work item types, by display name. */
    Set<String> getTypes();

    /** States a work item of one of the types must change to. */
    Set<String> getStates();

    /** Pairs of type and state that each allow the upload on their own. */
    Set<Status> getStatuses();
}
