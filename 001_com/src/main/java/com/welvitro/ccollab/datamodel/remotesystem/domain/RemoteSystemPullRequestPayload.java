/*
 * Pull request event carrying the repository, acting username and pull request.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

public interface RemoteSystemPullRequestPayload {

    RemoteSystemRepository getRepository();

    String getUsername();

    RemoteSystemPullRequest getPullRequest();
}
