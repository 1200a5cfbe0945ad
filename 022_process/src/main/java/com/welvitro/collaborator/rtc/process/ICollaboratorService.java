/*
 * Declares the Collaborator server calls and RTC lookups that CreateOrUpdateReviewTask needs, so
 * the task holds no server or repository code of its own. The server operations after jsonLogin,
 * other than findReview, take the UserInfo that jsonLogin returns.
 */
package com.welvitro.collaborator.rtc.process;

import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;

import java.util.Collection;
import java.util.List;

/**
 * An abstraction of a service that allows interaction with Collaborator.
 */
public interface ICollaboratorService {
    /**
     * The task resolves the registered service and then calls every operation on the object this
     * returns.
     */
    ICollaboratorService getActualService();

    // operations on the collaborator server
    UserInfo jsonLogin(ConnectionInfo connection) throws CollabClientException;

    ReviewInfo findReview(ConnectionInfo connection, IWorkItem workItem) throws CollabClientException;

    /**
     * The task calls this with the login from jsonLogin and then reads the returned review's
     * internal custom fields for an ExternalTaskId.
     */
    ReviewInfo findOrCreateReview(UserInfo login, IWorkItem workItem, Configuration configuration) throws CollabClientException;

    void addParticipants(ConnectionInfo connection, ReviewInfo review, UserInfo login, Collection<String> newUserLogins) throws CollabClientException;

    void addChangelists(ConnectionInfo connection, ReviewInfo review, UserInfo login, IScmClientConfiguration config, Collection<? extends IScmChangelist> changes) throws CollabClientException;

    // operations on RTC artifacts, but in Collaborator context
    RtcWorkItem extractScmWorkItem(IWorkItem workItem) throws TeamRepositoryException;

    ILinkCollection findWorkItemChangeSetLinks(IWorkItem workItem) throws TeamRepositoryException;

    RtcConfig newRtcConfig();

    <T extends IItem> T fetch(Class<T> itemType, IItemHandle handle) throws TeamRepositoryException;

    RtcChangeSet wrapReferencedChangeSet(RtcConfig config, IReference changeSetReference) throws TeamRepositoryException;

    /**
     * The task passes the RtcConfig from newRtcConfig, calls isEmpty on the returned list and
     * hands it to addChangelists.
     */
    List<RtcChangeSet> wrapLinkedChangeSets(RtcConfig rtcConfig, ILinkCollection changeSetLinks) throws TeamRepositoryException;

    /**
     * The task calls this only when the review has no non-blank ExternalTaskId internal custom
     * field, and passes the numeric work item id as a string.
     */
    void setWorkItemId(ConnectionInfo connection, ReviewInfo review, String workItemId, UserInfo login) throws CollabClientException;
}
