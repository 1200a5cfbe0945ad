/*
 * Wraps a repository work item so callers get its properties as plain values, the change sets
 * linked to it, review links and its review approvals. Property getters first check isPropertySet
 * and return null for unset properties; getters that need a contributor or a type look it up in
 * the team repository from the client configuration and turn any failure into
 * IllegalStateException. The three approval methods share one sequence: connect a working copy,
 * look up the contributor by user id, change the approvals, save only when dirty, and disconnect
 * in finally. The two review-link methods query relatedReview links from this work item and find a
 * review by matching the decimal review id against the target reference's extra info.
 */
package com.welvitro.scm.impl.rtc;

import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.internal.LinkQueryPage;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.IContributorManager;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchCriteria;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchResult;
import com.ibm.team.workitem.client.IDetailedStatus;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.IWorkItemWorkingCopyManager;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.welvitro.cmdline.ScmCommunicationException;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class RtcWorkItem extends AbstractRtcItem
{
    private static final Log LOG = LogFactory.getLog(RtcWorkItem.class);

    /**
     * The item passed in must be an IWorkItem, because getWorkItem casts the base-class item back
     * to that type.
     */
    public RtcWorkItem(IWorkItem workItem, RtcClientConfiguration clientConfiguration)
    {
        super(workItem, clientConfiguration);
    }

    protected IWorkItem getWorkItem()
    {
        return (IWorkItem)getItem();
    }

    /**
     * The numeric id returned here also appears in the status messages and error messages further
     * down.
     */
    public int getIdentifier()
    {
        return getWorkItem().getId();
    }

    /**
     * The creator is stored as a handle, so the full contributor is fetched through the
     * repository's item manager and its display name is returned. Null means the creator property
     * is unset. Any failure, including a repository error, is rethrown as IllegalStateException,
     * so callers handle no checked exception.
     */
    public String getAuthor()
    {
        IWorkItem workItem = getWorkItem();
        if (!workItem.isPropertySet(IWorkItem.CREATOR_PROPERTY))
            return null;

        try
        {
            IItemManager itemManager = getClientConfiguration().getTeamRepository(new NullProgressMonitor()).itemManager();
            IContributorHandle authorHandle = workItem.getCreator();
            IContributor author = (IContributor)itemManager.fetchCompleteItem(authorHandle, 0, null);
            return author.getName();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot access the Author property of the RTC work item", ex);
        }
    }

    /**
     * Works like getAuthor but resolves the owner handle instead. It returns null only when the
     * owner property is unset, and wraps any lookup failure in IllegalStateException.
     */
    public String getOwner()
    {
        IWorkItem workItem = getWorkItem();
        if (!workItem.isPropertySet(IWorkItem.OWNER_PROPERTY))
            return null;

        try
        {
            IItemManager itemManager = getClientConfiguration().getTeamRepository(new NullProgressMonitor()).itemManager();
            IContributorHandle ownerHandle = getWorkItem().getOwner();
            IContributor owner = (IContributor)itemManager.fetchCompleteItem(ownerHandle, 0, null);
            return owner.getName();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot access the Owner property of the RTC work item", ex);
        }
    }

    public Date getCreationDate()
    {
        IWorkItem workItem = getWorkItem();
        // A new Date is built from the millisecond value, so the returned object is separate from
        // the work item's own timestamp.
        return workItem.isPropertySet(IWorkItem.CREATION_DATE_PROPERTY) ? new Date(workItem.getCreationDate().getTime()) : null;
    }

    public String getSummary()
    {
        IWorkItem workItem = getWorkItem();
        // The summary is held as HTML; getPlainText gives the text without markup. The same
        // approach is used for the description below.
        return workItem.isPropertySet(IWorkItem.SUMMARY_PROPERTY) ? workItem.getHTMLSummary().getPlainText() : null;
    }

    public String getDescription()
    {
        IWorkItem workItem = getWorkItem();
        return workItem.isPropertySet(IWorkItem.DESCRIPTION_PROPERTY) ? workItem.getHTMLDescription().getPlainText() : null;
    }

    /**
     * The work item stores only a type identifier, so the type is looked up in the work item's own
     * project area and its display name is returned.
     */
    public String getType()
    {
        IWorkItem workItem = getWorkItem();
        if (!workItem.isPropertySet(IWorkItem.TYPE_PROPERTY))
            return null;

        try
        {
            IProgressMonitor monitor = new NullProgressMonitor();
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
            IWorkItemCommon workItemCommon = (IWorkItemCommon)teamRepository.getClientLibrary(IWorkItemCommon.class);
            IProjectAreaHandle projectArea = workItem.getProjectArea();
            IWorkItemType workItemType = workItemCommon.findWorkItemType(projectArea, workItem.getWorkItemType(), monitor);
            // This exception is thrown inside the try, so the catch below wraps it again; the
            // caller sees "Cannot access the Type property" with "Unknown work item type" as the
            // cause.
            if (workItemType == null)
                throw new IllegalStateException("Unknown work item type");

            return workItemType.getDisplayName();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot access the Type property of the RTC work item", ex);
        }
    }

    /**
     * There is no isPropertySet check here, so an unset property never makes this return null; the
     * URL is built from the work item and the repository URI as a named location, and any failure
     * becomes IllegalStateException.
     */
    public String getUrl()
    {
        try
        {
            IProgressMonitor monitor = new NullProgressMonitor();
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
            Location location = Location.namedLocation(getWorkItem(), teamRepository.getRepositoryURI());
            return location.toAbsoluteUri().toString();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot access the URL property of the RTC work item", ex);
        }
    }

    /**
     * Works in three stages: collect the change sets linked to this work item, keep only those
     * found in at least one workspace from the client configuration, then fetch the full change
     * sets and wrap them. For example, if three change sets are linked and only two appear in any
     * configured workspace, the list holds two RtcChangeSet objects.
     */
    public List<RtcChangeSet> getLinkedChangeSets(IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            RtcCore.putStatusMessage(monitor, String.format("Retrieving changsets linked to the '%d' work item...", getIdentifier()));
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
            IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(teamRepository);

            IItemManager itemManager = teamRepository.itemManager();
            ILinkManager linkManager = (ILinkManager)teamRepository.getClientLibrary(ILinkManager.class);
            IItemReference workItemReference = IReferenceFactory.INSTANCE.createReferenceToItem(getWorkItem());
            // The work item is the target of these change-set links, so the change set is read
            // from each link's source reference below.
            ILinkQueryPage linkPage = linkManager.findLinks("com.ibm.team.filesystem.workitems.change_set", workItemReference, monitor);

            List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
            // Links are taken from this page and every page after it, so links beyond the first
            // page are included. Each resolved source is cast to a change-set handle.
            for (ILink link : linkPage.getAllLinksFromHereOn())
                changeSetHandles.add((IChangeSetHandle)link.getSourceRef().resolve());

            List<RtcWorkspace> workspaces = getClientConfiguration().getWorkspaces(monitor);
            List<IWorkspaceHandle> workspaceHandles = new ArrayList<IWorkspaceHandle>();
            for (RtcWorkspace workspace: workspaces)
                workspaceHandles.add(workspace.getWorkspace());

            List<IChangeSetHandle> filteredChangeSetHandles = new ArrayList<IChangeSetHandle>();
            // The criteria pair every linked change set with every configured workspace; each
            // result then lists which of those workspaces contain that change set.
            ILocateChangeSetsSearchCriteria locateChangesetsCriteria = ILocateChangeSetsSearchCriteria.FACTORY.create(changeSetHandles, workspaceHandles,
                    Collections.emptyList(), Collections.emptyList());
            List<ILocateChangeSetsSearchResult> changesetsLocation = workspaceManager.locateChangeSets(locateChangesetsCriteria, monitor);
            for (ILocateChangeSetsSearchResult changesetLocation: changesetsLocation)
            {
                // An empty workspace list means the change set is in none of the configured
                // workspaces, so it is dropped.
                if (changesetLocation.getWorkspaces().size() != 0)
                    filteredChangeSetHandles.add(changesetLocation.getChangeSet());
            }

            List<IChangeSet> changeSets = itemManager.fetchCompleteItems(filteredChangeSetHandles, 0, monitor);
            return RtcCore.toRtcList(RtcChangeSet.class, IChangeSet.class, getClientConfiguration(), changeSets);
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(ex);
        }
    }

    /**
     * Creates a relatedReview link from this work item to the review URI unless one already exists
     * for this review id; a duplicate raises the exception built by RtcCore.processException. Only
     * TeamRepositoryException is converted in the catch, so other exceptions propagate unchanged.
     */
    public void addReviewLink(int reviewId, URI reviewURI, IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            RtcCore.putStatusMessage(monitor, String.format("Creating a link between the '%d' work item and the Collaborator review...", getIdentifier()));
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);

            ILinkManager linkManager = (ILinkManager)teamRepository.getClientLibrary(ILinkManager.class);
            IReferenceFactory referenceFactory = linkManager.referenceFactory();

            IWorkItem workItem = getWorkItem();
            IReference workItemReference = referenceFactory.createReferenceToItem(workItem);

            // This decimal string, for example "42" for review 42, is both the duplicate key and
            // the extra info stored on the new reference, so deleteReviewLink can match on the
            // same value later.
            String reviewIdString = String.valueOf(reviewId);

            ILinkQueryPage links = linkManager.findLinksBySource("com.welvitro.collaborator.rtc.process.relatedReview", workItemReference, monitor);
            Collection<ILink> linkCollection = getLinkCollection(links);
            for (ILink link : linkCollection)
            {
                IReference currentReviewRefeference = link.getTargetRef();
                if (reviewIdString.equals(currentReviewRefeference.getExtraInfo()))
                    throw RtcCore.processException("Link to the Collaborator review already exists");
            }

            String reviewLabel = String.format("Review #%d (created manually)", reviewId);
            // The URI reference carries a display label, for example "Review #42 (created
            // manually)", and the id string as its extra info.
            IURIReference reviewReference = referenceFactory.createReferenceFromURI(reviewURI, reviewLabel, reviewIdString);

            ILink link = linkManager.createLink("com.welvitro.collaborator.rtc.process.relatedReview", workItemReference, reviewReference);
            // createLink only builds the link object; saveLink is the call that stores it in the
            // repository.
            linkManager.saveLink(link, monitor);
        }
        catch (TeamRepositoryException ex)
        {
            throw RtcCore.processException(ex);
        }
    }

    /**
     * Reads all links held by the query page through its internal "contents" field,
     * falling back to the page's own links if that field cannot be read.
     */
    private Collection<ILink> getLinkCollection(ILinkQueryPage linkQueryPage)
    {
        try
        {
            // The reflective read is tried only when the page is the concrete LinkQueryPage class;
            // any other implementation goes straight to getLinks.
            if (linkQueryPage instanceof LinkQueryPage)
            {
                Field contentsField = LinkQueryPage.class.getDeclaredField("contents");
                contentsField.setAccessible(true);
                return (Collection<ILink>)contentsField.get(linkQueryPage);
            }
        }
        catch (Exception ex) {}
        // Reached when the page is of another type or when any step of the reflective read throws,
        // because the catch above ignores the exception.
        return linkQueryPage.getLinks();
    }

    /**
     * Makes the user with the given user id a review approver of this work item. A user who
     * already holds a review-type approval is left alone and nothing is saved. Otherwise the
     * approval uses the first review descriptor, or a new descriptor named "Review", and the
     * working copy is saved. Any failure becomes IllegalStateException naming the user and the
     * work item id.
     */
    public void addApproval(String approvalName, IProgressMonitor monitor)
    {
        // This starts as null so that finally disconnects only after the manager was obtained; a
        // failure before that point skips the disconnect.
        IWorkItemWorkingCopyManager workingCopyManager = null;
        try
        {
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
            IContributorManager contributorManager = teamRepository.contributorManager();

            IWorkItemClient workItemClient = (IWorkItemClient)teamRepository.getClientLibrary(IWorkItemClient.class);
            workingCopyManager = workItemClient.getWorkItemWorkingCopyManager();
            // connect must come before getWorkingCopy; the full profile loads all attributes,
            // approvals included. Every path out of the try, the early return included, reaches
            // the disconnect in finally.
            workingCopyManager.connect(getWorkItem(), IWorkItem.FULL_PROFILE, null);
            WorkItemWorkingCopy workItemCopy = workingCopyManager.getWorkingCopy(getWorkItem());
            IApprovals approvals = workItemCopy.getWorkItem().getApprovals();

            IContributor newApproval = contributorManager.fetchContributorByUserId(approvalName, monitor);
            // Returning here still runs the finally block, so the working copy is disconnected
            // without saving.
            if (approverExists(approvals, newApproval))
                return;

            IApprovalDescriptor approvalDescriptor = findOrAddReviewDescriptor(approvals);
            IApproval approval = approvals.createApproval(approvalDescriptor, newApproval);
            approvals.add(approval);

            LOG.debug("Reviewer " + newApproval.getUserId() + "-" + newApproval.getName() + " was added to RTC reviewers");

            saveWorkItemCopy(workItemCopy);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(String.format("Unable to add approver '%s' to workItem '%d' ", approvalName, getWorkItem().getId()), ex);
        }
        finally
        {
            if (workingCopyManager != null)
                workingCopyManager.disconnect(getWorkItem());
        }
    }

    /**
     * A save the server rejects becomes an IllegalStateException. Nothing is sent when the working
     * copy is unchanged.
     */
    private void saveWorkItemCopy(WorkItemWorkingCopy workItemCopy)
    {
        // isDirty reflects any change made to the working copy since connect, such as an approval
        // added or removed or a state changed.
        if (workItemCopy.isDirty())
        {
            LOG.debug("WorkItem was changed and will be saved");
            IDetailedStatus status = workItemCopy.save(null);

            // The status message is appended to the exception text, so the server's reason reaches
            // the caller.
            if (!status.isOK())
                throw new IllegalStateException("Error saving updated work item:" + status.getMessage());

            LOG.debug(status.getDetails());
        }
        else
        {
            LOG.debug("WorkItem was not changed.");
        }
    }

    /**
     * Removes this user's review approval if one exists, then saves the working copy. A failure in
     * any step becomes IllegalStateException.
     */
    public void deleteApproval(String approvalName, IProgressMonitor monitor)
    {
        IWorkItemWorkingCopyManager workingCopyManager = null;
        try
        {
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
            IContributorManager contributorManager = teamRepository.contributorManager();

            IWorkItemClient workItemClient = (IWorkItemClient)teamRepository.getClientLibrary(IWorkItemClient.class);
            workingCopyManager = workItemClient.getWorkItemWorkingCopyManager();
            workingCopyManager.connect(getWorkItem(), IWorkItem.FULL_PROFILE, null);
            WorkItemWorkingCopy workItemCopy = workingCopyManager.getWorkingCopy(getWorkItem());

            IContributor contributor = contributorManager.fetchContributorByUserId(approvalName, monitor);
            IApprovals approvals = workItemCopy.getWorkItem().getApprovals();
            IApproval approver = findApproval(approvals, contributor);
            if (approver != null)
            {
                if (!approvals.remove(approver))
                    LOG.error("Approval for user "+ approvalName + " was not removed.");
                else
                    LOG.debug("Approval "+ approvalName + " was removed on RTC side.");
            }
            else
            {
                // This branch runs whenever findApproval returns null, which also covers an
                // existing contributor who holds no review approval.
                LOG.debug("Contributor "+ approvalName + " doesn't exist on RTC side.");
            }

            // The save runs in both branches; when nothing was removed the copy is not dirty and
            // nothing is sent.
            saveWorkItemCopy(workItemCopy);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(String.format("Unable to delete approver '%s' to workItem '%d' ", approvalName, getWorkItem().getId()), ex);
        }
        finally
        {
            if (workingCopyManager != null)
                workingCopyManager.disconnect(getWorkItem());
        }
    }

    /**
     * Sets the state of this user's review approval to the given state's identifier. It returns
     * without saving when the user holds no review approval, and turns any failure into
     * IllegalStateException.
     */
    public void updateApprovalState(String approvalName, IApprovalState state, IProgressMonitor monitor)
    {
        IWorkItemWorkingCopyManager workingCopyManager = null;
        try
        {
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
            IContributorManager contributorManager = teamRepository.contributorManager();

            IWorkItemClient workItemClient = (IWorkItemClient)teamRepository.getClientLibrary(IWorkItemClient.class);
            workingCopyManager = workItemClient.getWorkItemWorkingCopyManager();
            workingCopyManager.connect(getWorkItem(), IWorkItem.FULL_PROFILE, null);
            WorkItemWorkingCopy workItemCopy = workingCopyManager.getWorkingCopy(getWorkItem());

            IApprovals approvals = workItemCopy.getWorkItem().getApprovals();

            IContributor newApproval = contributorManager.fetchContributorByUserId(approvalName, monitor);
            IApproval approval = findApproval(approvals, newApproval);

            // Only review-type approvals are changed; in any other case the method returns before
            // saving, and the working copy is still disconnected in finally.
            if (approval == null || !approval.getDescriptor().getTypeIdentifier().equals(WorkItemApprovals.REVIEW_TYPE.getIdentifier()))
                return;

            approval.setStateIdentifier(state.getIdentifier());

            LOG.debug("Reviewer " + newApproval.getUserId() + "-" + newApproval.getName() + " was updated with RTC status ");
            saveWorkItemCopy(workItemCopy);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(String.format("Unable to update approver '%s' to workItem '%d' ", approvalName, getWorkItem().getId()), ex);
        }
        finally
        {
            if (workingCopyManager != null)
                workingCopyManager.disconnect(getWorkItem());
        }
    }

    /**
     * Deletes the relatedReview link whose target extra info equals the decimal review id. If none
     * matches, nothing changes. Only TeamRepositoryException is converted to the caller's
     * exception.
     */
    public void deleteReviewLink(int reviewId, IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
            ILinkManager linkManager = (ILinkManager)teamRepository.getClientLibrary(ILinkManager.class);
            IReferenceFactory referenceFactory = linkManager.referenceFactory();

            // The link query runs with a null monitor; only the delete call below reports progress
            // to the caller's monitor.
            ILinkQueryPage links = linkManager.findLinksBySource("com.welvitro.collaborator.rtc.process.relatedReview", referenceFactory.createReferenceToItem(getWorkItem()), null);
            String reviewIdString = String.valueOf(reviewId);

            Collection<ILink> linkCollection = getLinkCollection(links);
            for (ILink link : linkCollection)
            {
                IReference currentReviewRefeference = link.getTargetRef();
                if (reviewIdString.equals(currentReviewRefeference.getExtraInfo()))
                {
                    linkManager.deleteLink(link, monitor);
                    // Stops after the first match, so when several links carry the same id only
                    // one is deleted.
                    break;
                }
            }
        }
        catch (TeamRepositoryException ex)
        {
            throw RtcCore.processException(ex);
        }
    }

    /**
     * Wraps findApproval and logs the result at debug level; addApproval uses it to avoid adding
     * the same reviewer twice.
     */
    private boolean approverExists(IApprovals approvals, IContributor contributor)
    {
        boolean exists = findApproval(approvals, contributor) != null;
        LOG.debug("Approver " + contributor.getName() + " exists = " + exists + " on RTC side");
        return exists;
    }

    /**
     * Finds existing review approval for specified contributor by contributor id.
     *
     * @param approvals approvals to find approval by contributor
     * @param contributor contributor to find approval
     *
     * @return == null if this user is not approver, != null approval is found
     */
    private IApproval findApproval(IApprovals approvals, IContributor contributor)
    {
        // Approvals are checked in the order getContents returns them, and the first match is
        // returned.
        for (IApproval approval : approvals.getContents())
        {
            // Both conditions must hold: same contributor item id and review type. An approval of
            // another type for the same user does not count, so addApproval can still add a review
            // approval for that user.
            if (approval.getApprover().sameItemId(contributor) &&
                    WorkItemApprovals.REVIEW_TYPE.getIdentifier().equals(approval.getDescriptor().getTypeIdentifier()))
            {
                return approval;
            }
        }
        LOG.debug("Can't find approval on RTC side for contributor " + contributor.getName());
        return null;
    }

    /**
     * Returns the first descriptor of review type, or creates one named "Review" when none exists,
     * so addApproval always has a descriptor for the new approval.
     */
    private IApprovalDescriptor findOrAddReviewDescriptor(IApprovals approvers)
    {
        String approvalType = WorkItemApprovals.REVIEW_TYPE.getIdentifier();
        IApprovalDescriptor approvalDescriptor = null;

        for (IApprovalDescriptor descriptor : approvers.getDescriptors())
        {
            if (approvalType.equals(descriptor.getTypeIdentifier()))
            {
                approvalDescriptor = descriptor;
                break;
            }
        }

        if (approvalDescriptor == null)
            approvalDescriptor = approvers.createDescriptor(approvalType, "Review");

        LOG.debug("approvalDescriptor " + approvalDescriptor.getName());
        return approvalDescriptor;
    }
}
