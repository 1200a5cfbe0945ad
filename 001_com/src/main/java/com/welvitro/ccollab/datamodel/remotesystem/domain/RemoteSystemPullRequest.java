/*
 * A pull request as read from a hosting service: branches, id and human-readable id, text,
 * reviewers, state, head hashes and timestamp.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

import java.util.List;

public interface RemoteSystemPullRequest {

    String getDestinationBranch();

    int getId();

    String getSourceBranch();

    String getTitle();

    String getUrl();

    String getDescription();

    List<? extends RemoteSystemUser> getReviewers();

    boolean isActive();

    String getAction();

    String closedBy();

    String getReason();

    RemoteSystemRepository getForkRepo();

    int getHumanReadableId();

    String getReadableState();

    String getHeadHash();

    String getUpstreamHeadHash();

    long getTimestamp();
}
