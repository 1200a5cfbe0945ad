/*
 * Reports a pull request's state: whether it is open, has conflicts or an out-of-date branch, and
 * two build-status flags.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface IPullRequestInfo extends IsSerializable {
    boolean isOpen();

    boolean hasConflicts();

    boolean isBranchIsOutOfDate();

    boolean hasOtherBuilds();

    boolean hasUnfinishedBuilds();
}
