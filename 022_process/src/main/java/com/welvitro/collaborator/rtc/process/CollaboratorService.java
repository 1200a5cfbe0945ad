/*
 * Links work items in the team repository to reviews on a review server and wraps a work item's
 * linked change sets for upload. activate looks up the repository, link, SCM, contributor and work
 * item services and builds default connection options from configuration. Each review-server call
 * then goes through getConnectionOptions, which lays the per-call ConnectionInfo over a copy of
 * those defaults. A work item and its review are tied by a relatedReview link whose source
 * reference stores the review id in its extra info. findOrCreateReview follows that link, severs
 * it when the review is gone or failed, and creates a new review and link when none remains.
 */
package com.welvitro.collaborator.rtc.process;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.ccollab.client.commands.CommandAddChangelist;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewCreate;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewEdit;
import com.welvitro.ccollab.client.commands.admin.review.participant.CommandParticipantAssign;
import com.welvitro.ccollab.client.commands.argrefs.ChangelistRefByObject;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.RoleRefBySystemName;
import com.welvitro.ccollab.client.commands.argrefs.UserRefByLogin;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.collaborator.JsonBatchCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.review.response.Assignment;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.review.response.Role;
import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.collaborator.rtc.RtcUtil;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.util.SmartBearUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Users can use this service to fetch objects from RTC
 */
public class CollaboratorService extends AbstractService implements
        ICollaboratorService {

    /**
     * Expected start of a change-set reference's extra info; extractWorkspaceHandle reads the
     * remainder as a workspace item id.
     */
    private static final String CHANGE_SET_WORKSPACE_HINT_PREFIX = "Workspace=";
    /**
     * Lets substring skip exactly the prefix, so "Workspace=abc" yields "abc".
     */
    private static final int CHANGE_SET_WORKSPACE_HINT_PREFIX_LENGTH = CHANGE_SET_WORKSPACE_HINT_PREFIX.length();

    /**
     * Default connection options, replaced as a whole by configurationChanged;
     * getConnectionOptions copies them before applying per-call overrides, so callers never change
     * the defaults.
     */
    private IGlobalOptions options;

    /**
     * Set in activate, as are the other service fields below; any other method used before
     * activate finds them null.
     */
    private ILinkService linkService;

    /**
     * Server-side link library used for every link query, creation and deletion in this class.
     */
    private ILinkServiceLibrary linkServiceLibrary;

    /**
     * Builds references to items and references from URIs for the two ends of a link.
     */
    private IReferenceFactory referenceFactory;

    /**
     * Fetches complete items from handles, both in fetch and when wrapping change sets.
     */
    private IRepositoryItemService repositoryItemService;

    /**
     * Passed on only to RtcConfig, together with scmService, in newRtcConfig.
     */
    private IServerSideVersionedContentService serverSideVersionedContentService;
    private IServerDescriptionService serverDescriptionService;

    private IScmService scmService;

    /**
     * Maps review-server user ids to contributor handles so severLink can find their approvals.
     */
    private IContributorService contributorService;

    /**
     * Saves the work item copy after severLink removes approvals.
     */
    private IWorkItemServer workItemServer;

    /**
     * The link library must come from linkService and the reference factory from that library, so
     * these first three steps keep their order; configurationChanged runs last to build the
     * initial options.
     */
    protected void activate() {
        linkService = getService(ILinkService.class);
        linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
        referenceFactory = linkServiceLibrary.referenceFactory();
        repositoryItemService = getService(IRepositoryItemService.class);
        serverSideVersionedContentService = getService(IServerSideVersionedContentService.class);
        serverDescriptionService = getService(IServerDescriptionService.class);
        scmService = getService(IScmService.class);
        contributorService = getService(IContributorService.class);
        workItemServer = getService(IWorkItemServer.class);
        configurationChanged();
    }

    /**
     * Reads each setting as a string property; an empty URL, user or password falls back to a
     * default, while proxy host and port are passed through as read, possibly null.
     */
    protected void configurationChanged() {
        GlobalOptions newOptions = new GlobalOptions();

        String collabURL = getStringConfigProperty("com.welvitro.collaborator.URL");
        try {
            newOptions.setUrl(new URL(StringUtils.defaultIfEmpty(collabURL, "http://collaborator:8080/")));
        } catch (MalformedURLException e) {
            // Only logged: the new options keep no URL from this property and still replace the
            // old ones below.
            getLog().error("Collaborator URL is Malformed", e);
        }
        String collabProxyHost = getStringConfigProperty("com.welvitro.collaborator.ProxyHost");
        newOptions.setServerProxyHost(collabProxyHost);
        String collabProxyPort = getStringConfigProperty("com.welvitro.collaborator.ProxyPort");
        newOptions.setServerProxyPort(collabProxyPort);

        String collabUser = getStringConfigProperty("com.welvitro.collaborator.Login");
        newOptions.setUser(StringUtils.defaultIfEmpty(collabUser, "admin"));

        String collabPassword = getStringConfigProperty("com.welvitro.collaborator.Password");
        newOptions.setPassword(StringUtils.defaultIfEmpty(collabPassword, ""));

        // Assigned only after every property is set, so readers never see a half-built options
        // object.
        options = newOptions;
    }

    public ICollaboratorService getActualService() {
        return this;
    }

    /**
     * Throws if the review or its id is null, then runs a single add command on the review as the
     * actor. The changelists collection must not be null, since its size is read and it is
     * iterated.
     */
    public void addChangelists(ConnectionInfo connection, ReviewInfo review, UserInfo actor,
            IScmClientConfiguration defaultConfig, Collection<? extends IScmChangelist> changelists)
            throws CollabClientException {
        if (review == null || review.getReviewId() == null) {
            throw new CollabClientException("Adding changelists was failed because review is null ");
        }

        getLog().info("Adding changelists to review " + review.getReviewId() + " - " + changelists);

        CommandAddChangelist command = new CommandAddChangelist(defaultConfig);
        // The array is sized from size() and filled through the counter, so the iteration must
        // yield exactly size() elements.
        IChangelistRef[] refs = new IChangelistRef[changelists.size()];
        int i = 0;
        for (IScmChangelist changeSet : changelists) {
            refs[i++] = new ChangelistRefByObject(changeSet);
        }

        command.setPostCommit(true);
        command.setSkipIfExists(true);
        command.setIgnoreEmptyChangelists(true);
        command.setChangelists(refs);
        // The review is addressed by the decimal string of its id.
        command.setReview(new ReviewRefBySpec(review.getReviewId().toString()));

        command.validateAndExecute(actor, Collaborator.getClientInterface(), getConnectionOptions(connection),
                new ScmOptions(), new NullProgressMonitor());
    }

    /**
     * Runs one assign command per login, each with the reviewer role. Duplicate logins are sent
     * again, and a failing command stops the loop, leaving earlier assignments in place.
     */
    public void addParticipants(ConnectionInfo connection, ReviewInfo review, UserInfo actor, Collection<String> userLogins)
            throws CollabClientException {
        if (review == null || review.getReviewId() == null) {
            throw new CollabClientException("Adding participants was failed because review is null ");
        }

        getLog().info("Adding participants to review " + review.getReviewId() + " - " + userLogins);

        for (String user : userLogins) {
            CommandParticipantAssign command = new CommandParticipantAssign();

            command.setReview(new ReviewRefBySpec(review.getReviewId().toString()));
            command.setRoleRef(new RoleRefBySystemName("reviewer"));
            command.setParticipant(new UserRefByLogin(user));

            command.validateAndExecute(actor, Collaborator.getClientInterface(), getConnectionOptions(connection),
                    new ScmOptions(), new NullProgressMonitor());
        }
    }

    /**
     * A missing link surfaces as a CollabClientException from the private findReview; repository
     * errors are wrapped in an unchecked RuntimeException.
     */
    public ReviewInfo findReview(ConnectionInfo connectionInfo, IWorkItem workItem) throws CollabClientException {
        try {
            return findReview(connectionInfo, workItem, findLinkToReview(workItem));
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Locks on the interned string of the work item's UUID. Equal strings intern to one object, so
     * concurrent calls for the same work item run one at a time in this JVM and cannot each create
     * a review and link. Calls for different work items do not block each other.
     */
    public ReviewInfo findOrCreateReview(UserInfo creator, IWorkItem workItem, Configuration configuration)
            throws CollabClientException {
        synchronized (workItem.getItemId().getUuidValue().intern()) {
            try {
                return doFindOrCreateReview(workItem, creator, configuration);
            } catch (TeamRepositoryException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The review id comes from the link source's extra info, where addLink stores it: extra info
     * "42" fetches review 42 through a fresh JSON batch. Non-numeric extra info throws
     * NumberFormatException.
     */
    private ReviewInfo findReview(ConnectionInfo connectionInfo, IWorkItem workItem, ILink reviewLink)
            throws CollabClientException {
        if (reviewLink == null) {
            throw new CollabClientException("No review found for workItem " + workItem.getId() + " - "
                + workItem.getItemId() + ". ReviewLink is null");
        }
        int reviewId = Integer.valueOf(reviewLink.getSourceRef().getExtraInfo());

        getLog().info("Found review " + reviewId + " for workItem " + workItem.getId() + " - " + workItem.getItemId());
        JsonBatchCommand jsonBatchCommand = new JsonBatchCommand(getConnectionOptions(connectionInfo));
        CollaboratorJsonApi jsonApi = jsonBatchCommand.getCollaboratorJsonApi();
        return jsonApi.reviewApi().utilitiesApi().findReviewById(reviewId);
    }

    /**
     * Returns null for a null review; otherwise fetches the participant assignments by review id
     * with the effective connection options.
     */
    private List<Assignment> getReviewParticipants(ConnectionInfo connectionInfo, ReviewInfo reviewInfo)
            throws CollabClientException {
        if (reviewInfo == null) {
            return null;
        }
        JsonBatchCommand jsonBatchCommand = new JsonBatchCommand(getConnectionOptions(connectionInfo));
        CollaboratorJsonApi jsonApi = jsonBatchCommand.getCollaboratorJsonApi();
        return jsonApi.reviewApi().participantsApi().getParticipants(reviewInfo.getReviewId());
    }

    /**
     * Looks up the link and review, severs a dead or failed one, then creates a review when none
     * remains or rejects a finished one.
     */
    private ReviewInfo doFindOrCreateReview(IWorkItem workItem, UserInfo creator, Configuration configuration)
            throws TeamRepositoryException, CollabClientException {
        final ILink link = findLinkToReview(workItem);
        ReviewInfo review = null;
        Phase phase = null;
        final Log log = getLog();

        // Any CollabClientException, including the one for a null link, is logged and leaves
        // review null, so the method goes on to create a review.
        try {
            review = findReview(configuration.getConnectionInfo(), workItem, link);
            phase = JsonAPIHandler.fromReviewPhase(review.getReviewPhase());
        } catch (CollabClientException e) {
            log.info("Can't find review for workItem " + workItem.getId() + " - " + workItem.getItemId(), e);
        }

        // && binds tighter than ||. The first case is a link whose review could not be fetched,
        // for example a deleted review. The second is a failed-phase review when the configuration
        // asks for new reviews. Either way the link is severed and review reset so a new review
        // follows.
        if (review == null && link != null || (configuration.createNewReviews() && review != null && phase.isFail())) {
            log.info("Severe review link for workItem " + workItem.getId() + " - " + workItem.getItemId()
                + " as review was deleted or terminated");
            severLink(configuration.getConnectionInfo(), review, workItem, link, creator);
            review = null;
        }

        // No link, or a link just severed, leads to creation; a remaining review in a terminal
        // phase cannot take uploads and is refused.
        if (review == null) {
            log.info("Create new review for workItem " + workItem.getId() + " - " + workItem.getItemId());
            review = createReviewWithLink(configuration.getConnectionInfo(), workItem, creator);
        } else if (phase.isTerminal()) {
            throw new CollabClientException(
                    "You cannot upload files to a finished review. If the review has been completed, you can reopen the review and try again.\nCheck with your administrator if you can reopen Completed or Cancelled reviews.\nIf the reivew has been Cancelled or Rejected you can configure the follow-up action to create new reviews by adding the <newReviewOnCancel value=\"true\"/> setting\n in order to create new reviews if the previous review was Cancelled or Rejected.");
        }

        return review;
    }

    /**
     * The review is created before the link because the link needs the new review id. The link's
     * URI uses the effective connection URL, so it points at the server that was called.
     */
    private ReviewInfo createReviewWithLink(ConnectionInfo connection, IWorkItem workItem, UserInfo creator)
            throws CollabClientException, TeamRepositoryException {
        RtcWorkItem rtcWorkItem = extractScmWorkItem(workItem);
        ReviewInfo createdReview = createReview(connection, rtcWorkItem, creator);
        addLink(workItem, createdReview, getConnectionOptions(connection).getUrl());
        getLog().info("Created review " + createdReview.getReviewId() + " for workItem " + workItem.getId() + " - "
                + workItem.getItemId());

        return createdReview;
    }

    /**
     * Backwards lookup: finds relatedReview links whose target is this work item, and only the
     * first one returned is used.
     */
    private ILink findLinkToReview(IWorkItem workItem) throws TeamRepositoryException {
        // backwards lookup
        ILinkQueryPage links = linkServiceLibrary.findLinksByTarget("com.welvitro.collaborator.rtc.process.relatedReview",
                referenceFactory.createReferenceToItem(workItem));
        return SmartBearUtils.getFirstObject(links.getAllLinksFromHereOn());
    }

    /**
     * With a known review, removes its reviewers' review approvals from the work item and clears
     * the review's external task id. The link is deleted in every case, including when review is
     * null.
     */
    private void severLink(ConnectionInfo connection, ReviewInfo review, IWorkItem workItem, ILink link,
            UserInfo login) throws TeamRepositoryException, CollabClientException {
        if (review != null) {
            // Approvals are edited on a working copy of a freshly fetched, complete work item,
            // which workItemServer then saves.
            IWorkItem copy = fetch(IWorkItem.class, workItem);
            copy = (IWorkItem) copy.getWorkingCopy();
            IApprovals approvals = copy.getApprovals();

            boolean dirty = false;
            // Safe from null here, because getReviewParticipants returns null only for a null
            // review and this block runs only when review is non-null.
            for (Assignment assignment : getReviewParticipants(connection, review)) {
                if (Role.REVIEWER != assignment.getRole()) {
                    continue;
                }
                IContributorHandle contributorHandle = contributorService.fetchContributorByUserId(assignment.getUser());
                IApproval approval = findApproval(approvals, contributorHandle);
                if (approval != null) {
                    approvals.remove(approval);
                    dirty = true;
                }
            }

            // Saves only when at least one approval was removed, avoiding a needless work item
            // save.
            if (dirty) {
                workItemServer.saveWorkItem2(copy, null, null);
            }

            // The empty string replaces the review's external task id, detaching it from the work
            // item.
            setWorkItemId(connection, review, "", login);
        }

        removeLink(link);

        getLog().debug("Removed link from workItem " + workItem.getId() + " - " + workItem.getItemId());
    }

    /**
     * Returns the first approval that belongs to the contributor and has the review approval type,
     * or null. The caller removes at most one such approval per reviewer per pass.
     */
    private IApproval findApproval(IApprovals approvals, IContributorHandle contributor) {
        for (IApproval approval : approvals.getContents()) {
            if (approval.getApprover().sameItemId(contributor)
                    && WorkItemApprovals.REVIEW_TYPE.getIdentifier().equals(approval.getDescriptor().getTypeIdentifier())) {
                return approval;
            }
        }
        return null;
    }

    /**
     * Collects the owner's user id, the approvers' user ids as a set so duplicates collapse, the
     * numeric work item id as friendly name, the plain-text summary, and the work item's absolute
     * URI under the public repository URL.
     */
    public RtcWorkItem extractScmWorkItem(IWorkItem workItem) throws TeamRepositoryException {
        String owner = fetch(IContributor.class, workItem.getOwner()).getUserId();
        Set<String> extraLogins = new HashSet<String>();
        for (IApproval a : workItem.getApprovals().getContents()) {
            IContributor c = fetch(IContributor.class, a.getApprover());
            extraLogins.add(c.getUserId());
        }

        String friendlyName = Integer.toString(workItem.getId());
        String shortDescription = workItem.getHTMLSummary().getPlainText();

        Location namedLocation = Location.namedLocation(workItem, getPublicRepositoryURL());
        String workItemUrl = namedLocation.toAbsoluteUri().toString();

        RtcWorkItem result = new RtcWorkItem(owner, friendlyName, shortDescription, workItemUrl, extraLogins);
        getLog().debug("workItem metadata:\n" + result);

        return result;
    }

    /**
     * Returns every link of the change-set type whose target is this work item, reading all pages
     * from the current one.
     */
    public ILinkCollection findWorkItemChangeSetLinks(IWorkItem workItem) throws TeamRepositoryException {
        // doing reverse link lookup (aka backwards)
        IItemReference ref = referenceFactory.createReferenceToItem(workItem);
        getLog().debug("looking up changeset links to " + ref);
        ILinkQueryPage linkQueryPage = linkServiceLibrary.findLinksByTarget(new String("com.ibm.team.filesystem.workitems.change_set"),
                ref);
        return linkQueryPage.getAllLinksFromHereOn();
    }

    /**
     * Fetches the complete item; a handle of another item type makes the cast throw
     * ClassCastException.
     */
    public <T extends IItem> T fetch(Class<T> clazz, IItemHandle handle) throws TeamRepositoryException {
        IItem item = repositoryItemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
        return clazz.cast(item);
    }

    /**
     * The work item owner becomes the review creator, and the work item number becomes the
     * external task id. StringUtils.abbreviate caps the title at 255 characters: a 300-character
     * title becomes its first 252 characters plus "...".
     */
    private ReviewInfo createReview(ConnectionInfo connection, RtcWorkItem rtcWorkItem, UserInfo login)
            throws CollabClientException {
        CommandReviewCreate command = new CommandReviewCreate();

        command.setCreator(new UserRefByLogin(rtcWorkItem.owner));

        command.setTitle(StringUtils.abbreviate(rtcWorkItem.friendlyName + " - " + rtcWorkItem.shortDescription + " - "
                + rtcWorkItem.url, 255));
        command.setExternalTaskId(rtcWorkItem.friendlyName);

        command.validateAndExecute(login, Collaborator.getClientInterface(), getConnectionOptions(connection),
                new ScmOptions(), new NullProgressMonitor());

        return command.getCreatedReviewInfo();
    }

    /**
     * The source is a URI reference to the review with comment "Review #id" and extra info holding
     * the bare id, which findReview parses back. The target is the work item, matching the type
     * that findLinkToReview queries.
     */
    private void addLink(IWorkItem workItem, ReviewInfo review, URL externalUrl) throws TeamRepositoryException,
            CollabClientException {
        String extraInfo = review.getReviewId().toString();
        String comment = "Review #" + review.getReviewId();

        IReference reviewRef = referenceFactory.createReferenceFromURI(RtcUtil.computeReviewURI(review, externalUrl), comment,
                extraInfo);
        IReference workItemRef = referenceFactory.createReferenceToItem(workItem);

        ILink link = linkServiceLibrary.createLink("com.welvitro.collaborator.rtc.process.relatedReview", reviewRef, workItemRef);

        linkServiceLibrary.saveLink(link);
    }

    private void removeLink(ILink link) throws TeamRepositoryException {
        linkServiceLibrary.deleteLink(link);
    }

    /**
     * A non-blank, well-formed URL overrides the default; a malformed one is logged and the
     * default kept. Proxy host, proxy port and password override whenever non-null, while the user
     * overrides only when non-blank. For example, a blank user keeps the default user, but a
     * non-null empty password replaces the default password.
     */
    private IGlobalOptions getConnectionOptions(ConnectionInfo connection) {
        ISettableGlobalOptions connectionOptions = GlobalOptions.copy(options);

        if (StringUtils.isNotBlank(connection.getUrl())) {
            try {
                connectionOptions.setUrl(new URL(connection.getUrl()));
            } catch (MalformedURLException e) {
                getLog().warn("Invalid URL: " + connection.getUrl(), e);
            }
        }

        if (connection.getProxyHost() != null) {
            connectionOptions.setServerProxyHost(connection.getProxyHost());
        }

        if (connection.getProxyPort() != null) {
            connectionOptions.setServerProxyPort(connection.getProxyPort());
        }

        if (StringUtils.isNotBlank(connection.getUserID())) {
            connectionOptions.setUser(connection.getUserID());
        }

        if (connection.getUserPassword() != null) {
            connectionOptions.setPassword(connection.getUserPassword());
        }

        return connectionOptions;
    }

    /**
     * Logs in with the effective options for this connection and returns the resulting user.
     */
    public UserInfo jsonLogin(ConnectionInfo connection) throws CollabClientException {
        IGlobalOptions options = getConnectionOptions(connection);

        return LoginUtils.jsonLogin(options, new NullClient());
    }

    /**
     * Builds a new config on each call, bundling this service, the SCM services and the public
     * repository URL.
     */
    public RtcConfig newRtcConfig() {
        return new RtcConfig(this, scmService, serverSideVersionedContentService, getPublicRepositoryURL());
    }

    /**
     * Skips links whose source is not an item reference and results that are not change sets,
     * keeping the others in link order.
     */
    public List<RtcChangeSet> wrapLinkedChangeSets(RtcConfig rtcConfig, ILinkCollection changeSetLinks)
            throws TeamRepositoryException {
        List<RtcChangeSet> changeSets = new ArrayList<RtcChangeSet>();

        for (ILink link : changeSetLinks) {
            if (!link.getSourceRef().isItemReference()) {
                getLog().debug("skipping non item reference: " + link.getLinkTypeId());
                continue;
            }

            IReference sourceRef = link.getSourceRef();
            RtcChangeSet scmChangeSet = wrapReferencedChangeSet(rtcConfig, sourceRef);
            if (scmChangeSet == null) {
                continue;
            }

            changeSets.add(scmChangeSet);
        }

        return changeSets;
    }

    /**
     * Forward lookup: the cast assumes an item reference, which wrapLinkedChangeSets checks first.
     * A handle that is not a change set yields null.
     */
    public RtcChangeSet wrapReferencedChangeSet(RtcConfig config, IReference changeSetRef) throws TeamRepositoryException {
        // we're doing forward lookup (aka non-backwards)
        IItemHandle itemHandle = ((IItemReference) changeSetRef).getReferencedItem();
        if (!(itemHandle instanceof IChangeSetHandle)) {
            getLog().debug("skipping non changeset link: " + itemHandle.getItemType().getName());
            return null;
        }

        IChangeSetHandle changeSetHandle = (IChangeSetHandle) itemHandle;
        IWorkspaceHandle workspaceHandle = extractWorkspaceHandle(changeSetRef);

        IChangeSet changeSet = (IChangeSet) repositoryItemService.fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
        IContributorHandle author = changeSet.getAuthor();
        IContributor contributor = (IContributor) repositoryItemService.fetchItem(author, IRepositoryItemService.COMPLETE);
        // The change set, its author and its component are each fetched as complete items.
        IComponent component = (IComponent) repositoryItemService.fetchItem(changeSet.getComponent(), IRepositoryItemService.COMPLETE);

        // Sets the component on the caller's shared config, so after a loop it holds the component
        // of the last change set wrapped.
        config.setComponent(component);

        return new RtcChangeSet(config, changeSet, component, workspaceHandle, contributor);
    }

    /**
     * Returns null when extra info is empty, lacks the prefix, or has nothing after it. For
     * "Workspace=abc" it builds a workspace handle for item id "abc" with no state id.
     */
    private IWorkspaceHandle extractWorkspaceHandle(IReference sourceRef) {
        String extraInfo = sourceRef.getExtraInfo();
        if (StringUtils.isEmpty(extraInfo)) {
            return null;
        }
        if (!extraInfo.startsWith(CHANGE_SET_WORKSPACE_HINT_PREFIX)) {
            return null;
        }
        String workspaceItemIdString = extraInfo.substring(CHANGE_SET_WORKSPACE_HINT_PREFIX_LENGTH);
        if (StringUtils.isEmpty(workspaceItemIdString)) {
            return null;
        }
        UUID workspaceItemId = UUID.valueOf(workspaceItemIdString);
        getLog().debug("workspaceItemId=" + workspaceItemIdString);

        IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(workspaceItemId, null);

        return workspaceHandle;
    }

    /**
     * Throws if the review or its id is null; otherwise edits the review's external task id as the
     * actor, and an empty string clears it.
     */
    public void setWorkItemId(ConnectionInfo connection, ReviewInfo review, String workItemId, UserInfo actor)
            throws CollabClientException {
        if (review == null || review.getReviewId() == null) {
            throw new CollabClientException("Setting workItemId was failed because review is null ");
        }

        CommandReviewEdit command = new CommandReviewEdit();

        command.setReview(new ReviewRefBySpec(review.getReviewId().toString()));
        command.setExternalTaskId(workItemId);

        command.validateAndExecute(actor, Collaborator.getClientInterface(), getConnectionOptions(connection),
                new ScmOptions(), new NullProgressMonitor());
    }
}
