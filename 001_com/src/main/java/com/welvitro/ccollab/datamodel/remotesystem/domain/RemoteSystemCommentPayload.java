/*
 * Comment event from a remote system, carrying the repository, the comment, the posting username
 * and the pull request.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

public interface RemoteSystemCommentPayload {

    RemoteSystemRepository getRepository();

    RemoteSystemComment getComment();

    String getUsername();

    RemoteSystemPullRequest getPullRequest();

}
