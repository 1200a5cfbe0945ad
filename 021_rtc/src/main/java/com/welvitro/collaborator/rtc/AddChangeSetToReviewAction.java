/*
 * Turns a selection from the team client views into an add-to-review wizard: each selected object
 * becomes a description of changes, these are merged per repository and per change set, and each
 * change set becomes an RtcPatch on an atomic-changes selection page. getWizard first calls the
 * list-based extractChanges, which dispatches on the selected object's type, builds a
 * ChangeDescriptor and hands it to the two-argument extractChanges, which merges it into a map
 * keyed by repository. Work items and links are expanded into change sets through link queries,
 * following child work items recursively when the inherited action id asks for it. File paths are
 * rebuilt by finding the change set in a workspace's change history and walking each versionable's
 * ancestors.
 */
package com.welvitro.collaborator.rtc;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.ui.configuration.IHistoryEntry;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.common.providers.ProviderFactory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.welvitro.beans.ScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.ui.ide.actions.AddToReviewAction;
import com.welvitro.collaborator.ui.wizards.AddToReviewWizard;
import com.welvitro.collaborator.ui.wizards.AtomicChangesSelectionPage;
import com.welvitro.util.SmartBearUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * All the server work (queries, fetches, workspace lookups) runs synchronously inside getWizard,
 * before the wizard is returned.
 */
public class AddChangeSetToReviewAction extends AddToReviewAction {

    /**
     * Compared with the inherited actionId; when they match, a selected work item also brings in
     * the change sets of work items linked to it as children.
     */
    public static final String ADD_WORKITEM_WITH_CHILDREN_TO_REVIEW = "com.welvitro.collaborator.rtc.AddWorkItemWithChildrenToReview";
    /**
     * Link type id of work-item-to-change-set links, used both to classify a selected reference
     * and as the link name filter in loadWorkItemChangeSets.
     */
    public static String LINK_TYPE_CHANGE_SET = "com.ibm.team.filesystem.workitems.change_set";
    /**
     * Link type id of parent links; a link of this type whose target is a given work item has a
     * child work item as its source.
     */
    public static String LINK_TYPE_WORK_ITEM = "com.ibm.team.workitem.linktype.parentworkitem";

    static final Log LOG = LogFactory.getLog(AddChangeSetToReviewAction.class);

    /**
     * Builds one RtcPatch per collected change set, walking repositories and then their change
     * sets in merge order. The selection is cast to IStructuredSelection unchecked, so callers
     * must pass one. A change set that no workspace contains makes searchWorkspaceHandle throw,
     * and the generic catch turns that into a CoreException, so the whole wizard fails instead of
     * skipping that change set.
     */
    @Override
    protected AddToReviewWizard getWizard(ISelection selection) throws CoreException {
        // The result is the values of a HashMap, so the order of repositories is not defined; an
        // unchecked exception thrown here leaves getWizard directly because this call sits outside
        // the try block.
        Collection<RepositoryChanges> allChanges = extractChanges(((IStructuredSelection) selection).toList());

        List<RtcPatch> patches = new ArrayList<>();
        for (RepositoryChanges repoChanges : allChanges) {
                ITeamRepository repo = repoChanges.getRepository();

                // Determine the first Workspace that contains selected ChangeSet.
                // Collaborator will use this Workspace while fetching contents of artifacts from Jazz server
                //
                try {
                    for (ChangeSetSummary changeSetSummary : repoChanges.getChangeSetSummary().values()) {
                        IChangeSet changeSet = changeSetSummary.getChangeSet();
                        IContributor modifiedBy = changeSetSummary.getModifiedBy();

                        // findComponent logs and returns null on failure, so the configuration may
                        // carry a null component.
                        IComponent component = findComponent(repo, changeSet.getComponent());

                        IWorkspaceManager workspaceMgr = SCMPlatform.getWorkspaceManager(repo);
                        // Throws TeamRepositoryException when no workspace holds the change set;
                        // see the generic catch below.
                        IWorkspaceHandle workspace = searchWorkspaceHandle(workspaceMgr, changeSet);

                        RtcClientConfiguration config = new RtcClientConfiguration(repo, component, workspace);
                        RtcPatch patch = new RtcPatch(config, changeSet, modifiedBy);

                        for (ChangeSummary changeSummary : changeSetSummary.getChanges()) {
						// A deleted item has no after state, so its before state is used to decide
						// whether the item is a file.
						IVersionableHandle vh = changeSummary.getChange().afterState();
						if (vh == null)
						    vh = changeSummary.getChange().beforeState();

						IVersionable v;
						try {
						    v = config.fetchVersionable(vh, new NullProgressMonitor());

						    // Folders and other non-file versionables are left out; only file
						    // changes reach loadVersions.
						    if (!(v instanceof IFileItem)) {
							continue;
						    }

						    // Either path may be null, for example when fetchChangeSummaries found
						    // no history configuration for the change set or the change has no
						    // state on that side.
						    patch.add(RtcVersionFactory.loadVersions(config, patch, changeSummary.getChange(),
							    changeSummary.getAfterPath(), changeSummary.getBeforePath()));
						} catch (ScmCommunicationException e) {
						    // fail fast
						    throw new CoreException(new Status(Status.ERROR, "com.welvitro.collaborator.rtc",
							    e.getMessage(), e));
						}

                        }
                        // The patch is added even when every one of its changes was skipped as a
                        // non-file.
                        patches.add(patch);
                    }
                }
                catch (CoreException e) {
                    // Rethrown as is so the generic handler below does not wrap it a second time.
                    throw e;
                }
                catch (Exception e) {
                    LOG.error("Error finding Workspace for selected change set", e);
                    // Any other failure, a missing workspace included, aborts the wizard with an
                    // error status under the plug-in id.
                    throw new CoreException(new Status(Status.ERROR, "com.welvitro.collaborator.rtc",
                            e.getMessage(), e));
                }
        }

        ScmOptions scmOptions = new ScmOptions();
        scmOptions.setScm("rtc");
        // The repository URI is taken from the first patch when there is one; with no patches it
        // stays unset.
        scmOptions.setRtcImpl(RtcPluginApiConfigFactory.INSTANCE.name());
        RtcPatch first = SmartBearUtils.<RtcPatch> getFirstObject(patches);
        if (first != null) {
            String repoURI = first.getClientConfiguration().teamRepo.getRepositoryURI();
            scmOptions.setRtcRepositoryURI(repoURI);
        }
        AtomicChangesSelectionPage changesPage = new RtcAtomicChangesSelectionPage("Change Sets", scmOptions, patches);
        // Every patch starts selected on the page.
        changesPage.setDefaultSelection(new StructuredSelection(patches));

        return new AddToReviewWizard("Add Change Sets", changesPage);
    }

    /**
     * Converts each selected object into one or more ChangeDescriptors and merges them into
     * repoCache, so a change set reached from several selected objects ends up as one summary.
     * Objects of unknown type are logged at debug level and ignored, and failed lookups for
     * references are logged and skipped, so the result may be empty.
     */
    private Collection<RepositoryChanges> extractChanges(List<?> list) {
        Map<ITeamRepository, RepositoryChanges> repoCache = new HashMap<>();
        for (Object o : list) {
            ChangeDescriptor change = null;
            List<ChangeSummary> changes = new ArrayList<>();
            if (o instanceof IRemoteActivity) {
                IRemoteActivity activity = (IRemoteActivity) o;
                // An activity whose changes are not loaded in the view is filled by asking the
                // server, using the activity source's workspace.
                if (activity.getChanges().isEmpty()) {
                    changes = fetchChangeSummaries(activity);
                } else {
                    for (Object obj : activity.getChanges()) {
                        IRemoteChangeSummary remoteChangeSummary = (IRemoteChangeSummary) obj;
                        ChangeSummary changeSummary = new ChangeSummary(remoteChangeSummary);
                        changes.add(changeSummary);
                    }
                }

                change = new ChangeDescriptor(getTeamRepository(activity.getActivitySource()), activity.getChangeSet(),
                        activity.getModifiedBy(), changes);
                extractChanges(change, repoCache);
            } else if (o instanceof IRemoteChangeSummary) {
                // A single selected change brings in only that change, grouped under its
                // activity's change set.
                IRemoteChangeSummary remoteChange = (IRemoteChangeSummary) o;
                IRemoteActivity activity = remoteChange.getActivity();

                changes.add(new ChangeSummary(remoteChange));
                change = new ChangeDescriptor(getTeamRepository(activity.getActivitySource()), activity.getChangeSet(),
                        activity.getModifiedBy(), changes);
                extractChanges(change, repoCache);
            } else if (o instanceof IActivityFolder) {
                IActivityFolder activityFolder = (IActivityFolder) o;
                IRemoteActivity activity = activityFolder.getActivity();
                // Only the changes under the selected folder are taken, not the whole activity.
                for (Object obj : activity.getChanges(activityFolder)) {
                    IRemoteChangeSummary remoteChangeSummary = (IRemoteChangeSummary) obj;
                    changes.add(new ChangeSummary(remoteChangeSummary));
                }
                change = new ChangeDescriptor(getTeamRepository(activity.getActivitySource()), activity.getChangeSet(),
                        activity.getModifiedBy(), changes);
                extractChanges(change, repoCache);
            } else if (o instanceof ChangeSetWrapper) {
                change = processChangeSetWrapper((ChangeSetWrapper) o);
                extractChanges(change, repoCache);
            } else if (o instanceof IHistoryEntry) {

                change = processChangeSetWrapper(((IHistoryEntry) o).getChangeSet());
                extractChanges(change, repoCache);
            } else if (o instanceof IWorkItem) {
                // The inherited action id decides whether child work items are followed.
                boolean withChildren = ADD_WORKITEM_WITH_CHILDREN_TO_REVIEW.equals(actionId);
                List<ChangeSetWrapper> changeSetList = findWorkItemChangeSets((IWorkItem) o, withChildren);
                for (ChangeSetWrapper changeSet : changeSetList) {
                    change = processChangeSetWrapper(changeSet);
                    extractChanges(change, repoCache);
                }
                // Registered after the work item's change sets are merged; the two-argument
                // extractChanges also registers a handler for each descriptor it merges.
                setAddToReviewListener(new RtcReviewFinishedHandler((IWorkItem) o));
            } else if (o instanceof IReference) {
                IReference reference = (IReference) o;
                if (reference != null) {
                    ILink link = reference.getLink();
                    if (link != null) {
                        if (LINK_TYPE_CHANGE_SET.equals(link.getLinkTypeId())) {
                            // A change-set link is read from its source side to reach the change
                            // set, whose repository is the origin of the resolved handle.
                            IChangeSetHandle changeSetHandle = (IChangeSetHandle) link.getSourceRef().resolve();
                            ITeamRepository repo = (ITeamRepository) changeSetHandle.getOrigin();
                            try {
                                IChangeSet changeSet = (IChangeSet) repo.itemManager().fetchCompleteItem(changeSetHandle,
                                        IItemManager.DEFAULT, null);
                                change = processChangeSetWrapper(new ChangeSetWrapper(repo, changeSet));
                                extractChanges(change, repoCache);
                            } catch (TeamRepositoryException e) {
                                LOG.error("Error fetching changes", e);
                            }
                        } else if (LINK_TYPE_WORK_ITEM.equals(link.getLinkTypeId())) {
                            // For a parent link the source is the child work item; its own change
                            // sets are added without following its children.
                            IWorkItemHandle workItemHandle = (IWorkItemHandle) link.getSourceRef().resolve();
                            ITeamRepository repo = (ITeamRepository) workItemHandle.getOrigin();
                            try {
                                IWorkItem workItem = (IWorkItem) repo.itemManager().fetchCompleteItem(
                                        workItemHandle, IItemManager.DEFAULT, null);
                                List<ChangeSetWrapper> changeSetList = findWorkItemChangeSets(workItem, false);
                                for (ChangeSetWrapper changeSet : changeSetList) {
                                    change = processChangeSetWrapper(changeSet);
                                    extractChanges(change, repoCache);
                                }
                            } catch (TeamRepositoryException e) {
                                LOG.error("Error fetching changes", e);
                            }
                        }
                    }
                }
            } else {
                LOG.debug("Unhandled type while extracting changes" + o);
            }
        }
        return repoCache.values();
    }

    /**
     * Looks up the remote repository by reflection, trying remoteTeamRepository first and
     * getRemoteOutgoingTeamRepository second, because IComponentSyncContext may declare only one
     * of them; getMethod throws when a name is absent and that is logged at info level. A null
     * result from either call also moves on to the next step, ending with the activity source's
     * own repository.
     */
    private ITeamRepository getTeamRepository(IActivitySource activitySource) {

        ITeamRepository teamRepo = null;

        Method remoteRepositoryMethod = null;
        IComponentSyncContext component = activitySource.getModel();
        try {
            remoteRepositoryMethod = IComponentSyncContext.class.getMethod("remoteTeamRepository", (Class<?>[]) null);
            teamRepo = (ITeamRepository) remoteRepositoryMethod.invoke(component, (Object[]) null);
        } catch (Exception e) {
            LOG.info("Method remoteTeamRepository() i snot exists in IComponentSyncContext class.", e);
        }

        if (teamRepo == null) {
            try {
                remoteRepositoryMethod = IComponentSyncContext.class.getMethod("getRemoteOutgoingTeamRepository",
                        (Class<?>[]) null);
                teamRepo = (ITeamRepository) remoteRepositoryMethod.invoke(component, (Object[]) null);
            } catch (Exception e) {
                LOG.info("Method getRemoteOutgoingTeamRepository() i snot exists in IComponentSyncContext class.", e);
            }
        }

        if (teamRepo == null) {
            // fall back to the repository of the activity source
            teamRepo = activitySource.getTeamRepository();
        }

        return teamRepo;
    }

    /**
     * Appends to changeSets, an accumulator owned by the caller, the change sets linked to
     * workItem in repo; when withChildren is set it then recurses into every work item whose
     * parent link targets this one, passing the same list. Both queries bind the work item id as
     * their single UUID argument and read only the first result page. A TeamRepositoryException at
     * any level is logged and ends that level, keeping what was already added. Duplicates are not
     * removed here.
     */
    public void loadWorkItemChangeSets(
            ITeamRepository repo, 
            IWorkItem workItem, 
            List<IChangeSet> changeSets, 
            boolean withChildren) {
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel linkQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;

        IItemManager itemManager = repo.itemManager();
        // The cast requires that the repository object also implements IClientLibraryContext; it
        // is the route to the query service.
        IClientLibraryContext clientContext = (IClientLibraryContext) repo;
        IQueryService queryService = (IQueryService) clientContext.getServiceInterface(IQueryService.class);

        IItemQuery changeSetQuery = IItemQuery.FACTORY.newInstance(linkQueryModel);
        // Selects links named as change-set links whose target item is this work item, so the
        // source of each match is a change set.
        changeSetQuery.filter(linkQueryModel.name()._eq(LINK_TYPE_CHANGE_SET)
                ._and(linkQueryModel.targetRef().referencedItem().itemId()._eq(changeSetQuery.newUUIDArg())));

        try {
            IItemQueryPage changeSetQueryPage = queryService.queryItems(changeSetQuery,
                    new Object[] { workItem.getItemId() }, 512);

            List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
            for (ILink link : (List<ILink>) itemManager.fetchCompleteItems(changeSetQueryPage.getItemHandles(),
                    IItemManager.DEFAULT, null)) {
                IChangeSetHandle changeSetHandle = (IChangeSetHandle) link.getSourceRef().resolve();
                changeSetHandles.add(changeSetHandle);
            }

            // All change set handles are completed in one batch fetch.
            changeSets.addAll(itemManager.fetchCompleteItems(changeSetHandles, IItemManager.DEFAULT, null));

            // now checking if there are some children (workitems) with change sets
            if (withChildren) {
                IItemQuery workItemQuery = IItemQuery.FACTORY.newInstance(linkQueryModel);
                workItemQuery.filter(linkQueryModel.name()._eq(LINK_TYPE_WORK_ITEM)
                        ._and(linkQueryModel.targetRef().referencedItem().itemId()._eq(workItemQuery.newUUIDArg())));


                IItemQueryPage workItemQueryPage = queryService.queryItems(workItemQuery,
                        new Object[] { workItem.getItemId() }, 512);
                List<ILink> workItemLinkList = itemManager.fetchCompleteItems(workItemQueryPage.getItemHandles(),
                        IItemManager.DEFAULT, null);

                if (!workItemLinkList.isEmpty()) {
                    // the source of each parent link is a child work item
                    List<IWorkItemHandle> workItemHandles = new ArrayList<IWorkItemHandle>();
                    for (ILink link : workItemLinkList) {
                        IWorkItemHandle workItemHandle = (IWorkItemHandle) link.getSourceRef().resolve();
                        workItemHandles.add(workItemHandle);
                    }

                    // Children are completed in one batch, then each is searched with the same
                    // flag, so grandchildren are followed as well.
                    List<IWorkItem> workItems = itemManager.fetchCompleteItems(workItemHandles, IItemManager.DEFAULT, null);

                    for (IWorkItem childWorkItem : workItems)
                        loadWorkItemChangeSets(repo, childWorkItem, changeSets, withChildren);
                }
            }
        } catch (TeamRepositoryException e) {
            LOG.error("Error fetching changes", e);
        }
    }

    /**
     * Queries every team repository the platform knows, not only the one the work item came from,
     * and wraps each change set with the repository where it was found. A repository whose query
     * fails adds nothing.
     */
    public List<ChangeSetWrapper> findWorkItemChangeSets(IWorkItem workItem, boolean withChildren) {

        ITeamRepositoryService repoService = TeamPlatform.getTeamRepositoryService();
        ITeamRepository[] repos = repoService.getTeamRepositories();

        List<ChangeSetWrapper> items = new ArrayList<ChangeSetWrapper>();

        for (ITeamRepository repo : repos) {
            List<IChangeSet> changeSets = new ArrayList<IChangeSet>();
            loadWorkItemChangeSets(repo, workItem, changeSets, withChildren);
            for (IChangeSet changeSet : changeSets)
                items.add(new ChangeSetWrapper(repo, changeSet));
        }

        return items;
    }

    /**
     * Resolves the contributor of the change set's last modification and its change summaries; the
     * workspace is passed as null, so fetchChangeSummaries searches for one. A failure to fetch
     * the contributor is rethrown unchecked, which escapes extractChanges and getWizard.
     */
    private ChangeDescriptor processChangeSetWrapper(ChangeSetWrapper wrapper) {
        ITeamRepository remote = wrapper.getRepository();
        IChangeSet changeSet = wrapper.getChangeSet();
        IContributor modifiedBy = null;

        RtcClientConfiguration config = new RtcClientConfiguration(remote,
                findComponent(remote, changeSet.getComponent()));
        try {
            modifiedBy = config.fetchContributor(changeSet.getModifiedBy(), new NullProgressMonitor());
        } catch (ScmCommunicationException e) {
            LOG.error(e);
            throw new RuntimeException(e);
        }

        List<ChangeSummary> changes = fetchChangeSummaries(remote, changeSet, null);
        return new ChangeDescriptor(remote, changeSet, modifiedBy, changes);
    }

    // merges the change into the per-repository cache, grouped by change set
    private void extractChanges(ChangeDescriptor change, Map<ITeamRepository, RepositoryChanges> repoCache) {
        ITeamRepository remote = change.repository;
        IChangeSet changeSet = change.changeSet;
        IContributor modifiedBy = change.modifiedBy;
        List<ChangeSummary> changes = change.changes;

        // One RepositoryChanges per repository, created the first time that repository is seen.
        RepositoryChanges repo = repoCache.get(remote);
        if (repo == null) {
            repo = new RepositoryChanges(remote);
            repoCache.put(remote, repo);
        }

        // The contributor is taken from the first descriptor seen for a change set. Later changes
        // for the same change set are appended, skipping any change already present for the
        // same item.
        ChangeSetSummary changeSetSummary = repo.getChangeSetSummary().get(changeSet);
        if (changeSetSummary == null) {
            changeSetSummary = new ChangeSetSummary(changeSet);
            changeSetSummary.modifiedBy = modifiedBy;
            repo.getChangeSetSummary().put(changeSet, changeSetSummary);
        }
        for (ChangeSummary added : changes) {
            if (!containsChange(changeSetSummary.getChanges(), added)) {
                changeSetSummary.getChanges().add(added);
            }
        }

        // Costs one server lookup per merged descriptor; the handler receives null when no work
        // item is linked to the change set.
        setAddToReviewListener(new RtcReviewFinishedHandler(findWorkItemByChange(change)));
    }

    /**
     * Matches by versionable item id rather than by state, so the first change kept for an item
     * wins. If an activity precedes one of its own changes in the selection, the activity's list
     * is merged first and the single change then adds nothing.
     */
    private static boolean containsChange(List<ChangeSummary> existing, ChangeSummary summary) {
        for (ChangeSummary present : existing) {
            if (present.getChange().item().sameItemId(summary.getChange().item())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries the result of one selection branch to the merge step; the changes list is stored as
     * given, not copied.
     */
    private static class ChangeDescriptor {
        private final ITeamRepository repository;
        private final IChangeSet changeSet;
        private final IContributor modifiedBy;
        private final List<ChangeSummary> changes;

        public ChangeDescriptor(ITeamRepository repository, IChangeSet changeSet, IContributor modifiedBy,
                List<ChangeSummary> changes) {
            super();
            this.repository = repository;
            this.changeSet = changeSet;
            this.modifiedBy = modifiedBy;
            this.changes = changes;
        }

    }

    /**
     * Holds the change set summaries of one repository; equality and hash follow the repository.
     */
    private static class RepositoryChanges {
        private ITeamRepository repository;

        /**
         * Insertion order is kept, so change sets appear on the selection page in the order they
         * were first merged; lookup relies on the IChangeSet's own equals and hashCode.
         */
        private Map<IChangeSet, ChangeSetSummary> changeSetSummary = new LinkedHashMap<>();

        public RepositoryChanges(ITeamRepository repository) {
            this.repository = repository;
        }

        public Map<IChangeSet, ChangeSetSummary> getChangeSetSummary() {
            return changeSetSummary;
        }

        public ITeamRepository getRepository() {
            return repository;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (!(obj instanceof RepositoryChanges))
                return false;
            RepositoryChanges other = (RepositoryChanges) obj;
            return repository.equals(other.repository);
        }

        @Override
        public int hashCode() {
            return repository.hashCode();
        }

    }

    /**
     * Accumulates one change set; modifiedBy is set only when extractChanges creates the entry,
     * and changes grows as descriptors merge. Equality compares the change sets.
     */
    private static class ChangeSetSummary {
        private IChangeSet changeSet;
        private IContributor modifiedBy;

        public ChangeSetSummary(IChangeSet changeSet) {
            super();
            this.changeSet = changeSet;
        }

        private List<ChangeSummary> changes = new ArrayList<>();

        public List<ChangeSummary> getChanges() {
            return changes;
        }

        public IChangeSet getChangeSet() {
            return changeSet;
        }

        public IContributor getModifiedBy() {
            return modifiedBy;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (!(obj instanceof ChangeSetSummary))
                return false;
            ChangeSetSummary other = (ChangeSetSummary) obj;
            return changeSet.equals(other.changeSet);
        }

    }

    /**
     * Pairs one change with its repository paths; fetchChangeSummaries uses the empty constructor
     * and fills the fields directly, while the other constructor copies them from a view summary.
     */
    private static class ChangeSummary {
        private String afterPath;
        private String beforePath;
        private IChange change;

        public ChangeSummary() {
        }

        public ChangeSummary(IRemoteChangeSummary remoteChangeSummary) {
            this.afterPath = remoteChangeSummary.getAfterPath();
            this.beforePath = remoteChangeSummary.getBeforePath();
            this.change = remoteChangeSummary.getChange();
        }

        public String getAfterPath() {
            return afterPath;
        }

        public String getBeforePath() {
            return beforePath;
        }

        public IChange getChange() {
            return change;
        }

    }

    // fetches the full component for a handle; null if it can't be retrieved
    private IComponent findComponent(ITeamRepository repository, IComponentHandle handle) {

        IComponent component = null;

        try {
            component = (IComponent) repository.itemManager().fetchCompleteItem(handle, IItemManager.DEFAULT,
                    new NullProgressMonitor());
        } catch (TeamRepositoryException e) {
            LOG.error("Could not retrieve component. Setting component to null", e);
        }
        return component;
    }

    /**
     * Uses the activity source's workspace, so this route skips the workspace search.
     */
    private List<ChangeSummary> fetchChangeSummaries(IRemoteActivity activity) {
        ITeamRepository repository = getTeamRepository(activity.getActivitySource());
        IChangeSet changeSet = activity.getChangeSet();
        IWorkspace workspace = activity.getActivitySource().getWorkspace();
        return fetchChangeSummaries(repository, changeSet, workspace);
    }

    /**
     * Lists every change of the change set with its after and before paths, resolved in the
     * configuration where the change set shows up in the workspace history. Returns an empty list
     * when no workspace contains the change set, and a partial list when a fetch or path lookup
     * fails midway, because the catch only logs.
     */
    private List<ChangeSummary> fetchChangeSummaries(ITeamRepository repository, IChangeSet changeSet,
            IWorkspaceHandle workspace) {

        IComponent component = findComponent(repository, changeSet.getComponent());

        RtcClientConfiguration config = new RtcClientConfiguration(repository, component);

        List<ChangeSummary> changes = new ArrayList<>();

        try {
            IWorkspaceManager workspaceMgr = SCMPlatform.getWorkspaceManager(repository);
            if (workspace == null) {
                try {
                    workspace = searchWorkspaceHandle(workspaceMgr, changeSet);
                } catch (Exception e) {
                    // Without a workspace no history can be searched, so the empty list is
                    // returned.
                    return changes;
                }
            }
            IWorkspaceConnection connection = workspaceMgr.getWorkspaceConnection(workspace,
                    new NullProgressMonitor());

            // Null when the change set is not found in this component's history; findPath then
            // yields null paths.
            IConfiguration workspaceConfig = findConfiguration(changeSet, connection, component);

            for (Object chgObj : changeSet.changes()) {
            	IChange change = (IChange)chgObj;
                // A change with neither state has nothing to fetch or locate.
                if (change.afterState() == null && change.beforeState() == null) {
                    continue;
                }
                IVersionable file = config.fetchVersionable(change.afterState(), new NullProgressMonitor());
                IVersionable previous = config.fetchVersionable(change.beforeState(), new NullProgressMonitor());

                ChangeSummary summary = new ChangeSummary();
                summary.afterPath = findPath(file, workspaceConfig);
                summary.beforePath = findPath(previous, workspaceConfig);
                summary.change = change;

                changes.add(summary);

            }
        } catch (ScmCommunicationException | TeamRepositoryException e) {
            LOG.error("Error fetching changes", e);
        }
        return changes;
    }

    /**
     * Walks the component's history from the newest page backwards through previousHistory until
     * an entry whose change set has the same item id is found, and returns that page's
     * configuration. Entries of other types are ignored, and the result is null once
     * previousHistory returns null without a match.
     */
    private IConfiguration findConfiguration(IChangeSet changeSet, IWorkspaceConnection connection,
            IComponentHandle component) throws TeamRepositoryException {

        IChangeHistory history = connection.changeHistory(component);
        while (history != null) {
        	List changesets = history.recent(new NullProgressMonitor());
            for (Object chgObj : changesets) {
	        if (chgObj instanceof IChangeHistoryEntryChange) {
		        IChangeHistoryEntryChange recentChange = (IChangeHistoryEntryChange) chgObj;
		        if (recentChange.changeSet().sameItemId(changeSet)) {
		           return history.configuration();
		        }
		    }
            }
	    history = history.previousHistory(new NullProgressMonitor());
        }
        return null;
    }

    /**
     * Joins the non-null names of the file's ancestor chain, each prefixed with a slash; pairs
     * named null, "src" and "Main.java" give "/src/Main.java". Only the first report is read since
     * a single file is asked for. Returns null when the file or configuration is null and throws
     * when no report comes back, which fetchChangeSummaries catches and logs.
     */
    private String findPath(IVersionable file, IConfiguration configuration) throws TeamRepositoryException {
        if (file != null && configuration != null) {
            StringBuilder path = new StringBuilder();

            List<AncestorReport> ancestorReport = configuration.determineAncestorsInHistory(
                    Collections.singletonList(file), null);

            if (!ancestorReport.isEmpty()) {
                List<NameItemPair> nameItemPairs = ancestorReport.get(0).getPairs();
                for (NameItemPair step : nameItemPairs) {
                    String itemName = step.getName();
                    if (itemName != null) {
                        path.append("/" + step.getName());
                    }
                }
                return path.toString();
            } else {
                throw new TeamRepositoryException("Can't find file path");
            }
        }
        return null;
    }

    /**
     * Returns the first workspace in the server's list of those containing the change set, so the
     * server's ordering decides which one is used. It throws rather than returning null, so every
     * caller must handle the absent case.
     */
    private IWorkspaceHandle searchWorkspaceHandle(IWorkspaceManager workspaceMgr, IChangeSet changeSet)
            throws TeamRepositoryException {
        IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance().setKind(2);
        List<IWorkspaceHandle> workspaces = workspaceMgr.findWorkspacesContainingChangeset(changeSet, criteria, 100,
                new NullProgressMonitor());
        if (workspaces != null && !workspaces.isEmpty()) {
            return workspaces.get(0);
        }
        throw new TeamRepositoryException("Can't find workspace");
    }

    // returns the first work item linked to the change set, or null
    private IWorkItem findWorkItemByChange(ChangeDescriptor changeDescriptor) {
        // Only the first link whose target references a work item is used; any exception, the
        // provider lookup included, is logged and yields null.
        try {
            List<ILink> links = ChangeSetLinks.findLinks(
                    (ProviderFactory) changeDescriptor.repository.getClientLibrary(ProviderFactory.class),
                    changeDescriptor.changeSet, new NullProgressMonitor());
            for (ILink link : links) {
                IReference targetRef = link.getTargetRef();
                if (targetRef.isItemReference()) {
                    if (((IItemReference) targetRef).getReferencedItem() instanceof IWorkItemHandle) {
                        IWorkItemHandle workItemHandle = (IWorkItemHandle) ((IItemReference) targetRef)
                                .getReferencedItem();
                        return (IWorkItem) changeDescriptor.repository.itemManager()
                                .fetchCompleteItem(workItemHandle, IItemManager.DEFAULT, null);
                    }
                }
            }
        } catch (Exception e) {
        	LOG.error(e);
        }
        return null;
    }
}
