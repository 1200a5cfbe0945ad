/*
 * Builds the data model for a review's summary page for one user and one client build: general
 * info, participants, defect log, overall conversation, SCM materials and the phase-specific
 * "moving on" guidance. build() calls getReviewSummaryInitData, which calls each builder in turn.
 * When an inherited update memento is present, a section whose triggering events or comments have
 * not occurred since is returned as null. The defect log map is created first and filled as a side
 * effect while the overall conversation and file conversations are built, so it must pass through
 * those builders before it is returned. Client build numbers select older or newer data shapes.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.JiraAssignment;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.ParticipantConstraintViolation;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.JiraService;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Establish a data model for the summary page, and keep it up-to-date as the review changes.
 */
public class ReviewSummaryServerDMFactory extends AbstractReviewSummaryServerDMFactory {
    /**
     * Shared logger for this class.
     */
    private static final Log LOG = LogFactory.getLog(ReviewSummaryServerDMFactory.class);
    /**
     * Consolidation method chosen per SCM materials id; ids with no entry fall back to the current
     * user's preferred method, and the whole map is compared against the memento's copy to detect
     * a change of view.
     */
    protected final Map<String,ScmConsolidationMethod> consolidationMethods;
    /**
     * Built with the client build so custom field values are shaped for that client.
     */
    private final CustomFieldServerDMFactory customFieldFactory;

    public ReviewSummaryServerDMFactory(final Review review, final Map<String,ScmConsolidationMethod> consolidationMethods, final User currentUser,
                                        final String clientGuid, final int clientBuild, final String updateToken) {
        super(review, currentUser, clientGuid, clientBuild, updateToken);
        this.consolidationMethods = consolidationMethods;
        customFieldFactory = new CustomFieldServerDMFactory(clientBuild);
    }

    public Map<String, ScmConsolidationMethod> getConsolidationMethods() {
        // Returns a read-only view, so callers cannot alter the per-materials choices, though
        // later changes to the backing map still show through.
        return Collections.unmodifiableMap(consolidationMethods);
    }

    protected ScmConsolidationMethod getEffectiveConsolidationMethod(String scmMaterialsId) {
        // Looks up the explicit choice for this materials id and falls back to the user's
        // preference when there is none; the result can still be null if the user has no
        // preference, which newScmMaterials handles again.
        ScmConsolidationMethod consolidationMethod = consolidationMethods.get(scmMaterialsId);
        if (consolidationMethod == null)
            consolidationMethod = currentUser.getPreferredScmConsolidationMethod();
        return consolidationMethod;
    }

    /**
     * Builds the summary init data; parts unchanged since the update memento are left out.
     */
    protected DMReviewSummary.InitData getReviewSummaryInitData() {
        // Each section below is built independently; sections that the memento shows as unchanged
        // come back null.
        AbstractDMConversationProvider.InitData superInitData = getAbstractConversationProviderInitData();
        String name = review.getDisplayText(false);
        DMReviewGeneralInfo generalInfo = newReviewGeneralInfo();
        HashMap<Integer,DMReviewParticipant> participants = newParticipants();
        // Must be created before the overall conversation and the materials, because both add
        // defect entries to this map.
        HashMap<Integer,DMDefectLogEntry> defectLogAccumulator = newDefectLogAccumulator();
        DMConversation overallConversation = null;
        // The overall conversation is rebuilt only on a full build or when a new or redacted
        // overall comment has appeared; otherwise it stays null.
        if (updateMemento == null || isNewOverallComment() || isNewOverallCommentRedact()) {
            ChatThread thread = review.getConversation(null, OverallLocator.INSTANCE);
            // Both branches go through newOverallConversation so defects are logged the same way;
            // a review with no overall thread passes null.
            if (thread != null)
                overallConversation = newOverallConversation(thread, defectLogAccumulator);
            else
                overallConversation = newOverallConversation(null, defectLogAccumulator);
        }
        // Materials reuse the same accumulator, so file-level defects are logged alongside overall
        // ones.
        HashMap<String,DMScmMaterials> materials = newMaterials(defectLogAccumulator);
        DMReviewMovingOn movingOn = newReviewMovingOn();
        // Records the latest comment creation date, the latest review event timestamp and the
        // current consolidation methods, so the next request can tell which sections changed.
        UpdateMemento newUpdateMemento = new UpdateMemento(getNewLastCommentCreationDate(), getNewLastReviewEventTimestamp(), consolidationMethods);
        boolean isCommitTodo = true;
        Todo commitTodo = SmartBearUtils.getFirstObject(review.getEngine().todoFind(currentUser, review, Todo.Status.OPEN, Todo.Action.COMMIT_REVIEWED_MATERIALS, 1));
        if (commitTodo == null)
            isCommitTodo = false;
        return new DMReviewSummary.InitData(
                superInitData,
                newUpdateMemento == null ? null : newUpdateMemento.toMementoString(),
                name,
                isCommitTodo,
                generalInfo,
                participants,
                defectLogAccumulator,
                overallConversation,
                materials,
                movingOn);
    }

    /**
     * Returns null, meaning the defect log is unchanged, when a memento exists and neither a
     * changelist was added nor a defect-audit comment appeared; otherwise returns a map pre-seeded
     * with every defect id.
     */
    protected HashMap<Integer, DMDefectLogEntry> newDefectLogAccumulator() {

        final HashMap<Integer,DMDefectLogEntry> defectLogAccumulator;
        // The first clause that holds decides; for example, a memento plus a CHANGELIST_ADDED
        // event rebuilds the log even if no defect comments are new.
        if (updateMemento == null ||
                getNewEventTypes().contains(EventType.CHANGELIST_ADDED) ||
                Iterables.any(getNewCommentTypes(), new Predicate<CommentType>() {
                    @Override
                    public boolean apply(CommentType commentType) {
                        return CommentType.isDefectAudit(commentType);
                    }
                })) {
            List<Defect> defects = review.getDefects();
            defectLogAccumulator = new HashMap<Integer,DMDefectLogEntry>(defects.size());
            for (Defect defect : defects) {
                // Placeholder values: for defects with ids 5, 7 and 9 the map starts as {5:null,
                // 7:null, 9:null}, and an entry stays null unless a conversation builder later
                // finds that defect.
                defectLogAccumulator.put(defect.getId(), null);
            }
        } else {
            defectLogAccumulator = null;
        }
        return defectLogAccumulator;
    }

    protected HashMap<Integer,DMReviewParticipant> newParticipants() {
        List<Assignment> assignments = review.getUserAssignments();
        List<Assignment> reviewPoolAssignments;
        // Unassigned review-pool assignments are sent only to clients at build 8000 or later; for
        // example, build 7999 gets only user assignments.
        if (clientBuild >= 8000) {
            reviewPoolAssignments = review.getUnassignedReviewPoolAssignments();
        } else {
            reviewPoolAssignments = Collections.emptyList();
        }

        // Sized for both lists; entries are keyed by assignment id, so a repeated id would keep
        // the later assignment.
        HashMap<Integer,DMReviewParticipant> participants = new HashMap<Integer,DMReviewParticipant>(reviewPoolAssignments.size() + assignments.size());
        for (Assignment assignment : Iterables.concat(reviewPoolAssignments, assignments)) {
            DMReviewParticipant participant = newReviewParticipant(assignment);
            participants.put(assignment.getId(), participant);
        }
        return participants;
    }

    /**
     * Update the data model with new data from the Server.
     */
    public DMReviewSummary build() {
        // Each call builds a complete new summary object from fresh init data.
        return new DMReviewSummary(getReviewSummaryInitData());
    }

    private DMReviewGeneralInfo newReviewGeneralInfo() {
        String title = review.getTitle();
        DMReviewTemplate reviewTemplate = null;
        // The template and the JIRA default below are handled only on a full build, not on
        // incremental updates.
        if (updateMemento == null) {
            // Runs only when JIRA integration is on globally and the current user has a default
            // JIRA project.
            if (currentUser.getEngine().getSystemGlobals().getEnableJiraIntegration() && currentUser.getJiraDefaultProject() != null) {
                MetaDataObject obj = review.getUserDefinedFields();
                Integer selectInt = obj.getSelect("JIRA Project");
                // Both a missing value and 0 count as unset; only then is the user's default
                // written, so an existing choice is kept.
                if (selectInt == null || selectInt == 0) {
                    obj.setSelect("JIRA Project", currentUser.getJiraDefaultProject());
                    // Building this view persists the change through the engine, so it has a side
                    // effect on stored data.
                    review.getEngine().saveAll();
                }
            }
            reviewTemplate = ServerDMFactory.newReviewTemplate(currentUser, review.getTemplate(), false, clientBuild);
        }

        final DMGroup group;
        // Uses the review's own group only when the product supports groups and one is set;
        // otherwise falls back to the built-in ALL_USERS group.
        if ((Product.getFeatures().supportsGroups()) && (review.getGroup() != null)) {
            group = ServerDMFactory.newGroup(review.getGroup());
        } else {
            group = ServerDMFactory.newGroup(review.getEngine().groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS));
        }

        Date deadline = review.getDeadline();
        String deadlineText = review.getLongDeadlineDescription(currentUser);
        Date creationDate = null;
        // Creation date never changes, so it is sent only on a full build and left null in
        // updates.
        if (updateMemento == null) {
            creationDate = review.getCreationDate();
        }
        Phase phase = review.getPhase();
        Date completionDate;
        // Only terminal phases get a completion date; open reviews send null.
        if (phase.isTerminal()) {
            // the last activity stands in for the completion time
            completionDate = review.getLastActivity();
        } else {
            completionDate = null;
        }
        ReviewAccess reviewAccess = review.getReviewAccess();
        boolean uploadRestricted = review.isUploadRestricted();
        // Each of these strings explains why the current user cannot perform the named action on
        // this review.
        String whyNotAllowedToCancel = review.whyIsNotAllowedToCancelReview(currentUser);
        String whyNotAllowedToUnCancel = review.whyIsNotAllowedToUncancelReview(currentUser);
        String whyNotAllowedToModify = review.whyIsNotAllowedToModifyGeneralInfo(currentUser);
        String whyNotAllowedToModifyParticipants = review.whyIsNotAllowedToModifyParticipants(currentUser);
        String whyNotAllowedToAddReviewPoolParticipant = review.whyIsNotAllowedToCreateReviewPoolAssignment(currentUser);
        String whyNotAllowedToReopen = review.whyIsNotAllowedToReopenReview(currentUser);
        String whyNotAllowedToReject = review.whyIsNotAllowedToRejectReview(currentUser);
        String whyNotAllowedToArchive = review.whyIsNotAllowedToArchiveReview(currentUser);
        String rejectDescription = review.getRejectEventText();
        // Whether the current user passes the global access rule for the detailed reports page.
        boolean isAllowedToAccessDetailedReportPage = review.getEngine().getSystemGlobals().getShowReportsAccess().hasAccess(currentUser);
        // Only review-level field descriptions marked user-visible are sent; the null user means
        // the values are not for a specific participant.
        HashMap<String, HashSet<String>> customFieldValues = customFieldFactory.getValues(
                Iterables.filter(review.getTemplate().getReviewFieldDescriptions(true), MetaDataUtilities.USER_VISIBLE_PREDICATE),
                review.getUserDefinedFields(),
                null);
        // Assumes the review always has a creator.
        int reviewCreatorID = review.getCreator().getId();
        return new DMReviewGeneralInfo(
                title,
                reviewTemplate,
                group, 
                deadline,
                deadlineText,
                creationDate,
                completionDate,
                whyNotAllowedToCancel,
                whyNotAllowedToUnCancel,
                whyNotAllowedToModify,
                whyNotAllowedToModifyParticipants,
                whyNotAllowedToAddReviewPoolParticipant,
                whyNotAllowedToReopen,
                whyNotAllowedToReject,
                whyNotAllowedToArchive,
                rejectDescription,
                isAllowedToAccessDetailedReportPage,
                reviewAccess,
                customFieldValues,
                reviewCreatorID,
                uploadRestricted);
    }

    private DMReviewParticipant newReviewParticipant(Assignment assignment) {
        Integer userId = null;
        String userEmail = null;
        String userPhone = null;
        // A review-pool assignment may have no user, in which case id, email and phone stay null.
        User user = assignment.getUser();
        if (user != null) {
            userId = user.getId();
            userEmail = user.getEmail();
            userPhone = user.getPhone();
        }
        List<MetaDataDescription> participantCustomFields;
        // Participant custom fields are sent only when the product supports them; otherwise an
        // empty description list yields values for no fields.
        if (Product.getFeatures().supportsParticipantCustomFields()) {
            participantCustomFields = review.getTemplate().getParticipantFieldDescriptions(true);
        } else {
            participantCustomFields = Collections.emptyList();
        }
        // Values are read from the review's participant fields for this assignment's user.
        HashMap<String, HashSet<String>> customFieldValues = customFieldFactory.getValues(
                participantCustomFields,
                review.getParticipantFields(),
                user);
        SignatureStatus signatureStatus = assignment.getSignatureStatus();
        String whyIsNotAllowedToCreateJiraTicket = null;
        String jiraTicketLink = null;
        // Authors, and assignments with no user, cannot get a JIRA ticket; the null check runs
        // first so a missing user never reaches the role lookup.
        if (user == null || review.getAssignmentForUser(user).getRole().isAuthor()) {
            whyIsNotAllowedToCreateJiraTicket = "JIRA ticket can't be created for this user";
        } else if (!assignment.getEngine().canCreateJiraTicket(review)) {
            whyIsNotAllowedToCreateJiraTicket = "JIRA integration is disabled or JIRA Project custom field is absent in review template";
        } else {
            // An existing JIRA assignment for this user and review blocks a new ticket and lets
            // the UI link to the existing one instead.
            if (user != null && !user.getEngine().jiraAssignmentFind(1, user.getId(), review.getId(), null, null, null).isEmpty()) {
                whyIsNotAllowedToCreateJiraTicket = "JIRA ticket is already created for this user";
                List<JiraAssignment> assignments = user.getEngine().jiraAssignmentFind(1, user.getId(), review.getId(), null, null, null);
                JiraLegacyConfigJson jiraConfigJson= new JiraService().checkConfiguration(user.getEngine());
                // The link is built from the first matching assignment's issue key, and only when
                // the JIRA configuration check returns a configuration; otherwise the link stays
                // null.
                if (jiraConfigJson != null) {
                    jiraTicketLink = jiraConfigJson.getJiraTicketLink(assignments.get(0).getIssueKey());
                }
            }
        }


        // Pool assignments carry their pool group; user assignments send null for it.
        return new DMReviewParticipant(userId,
                                assignment.getPoolGroup() == null ? null : ServerDMFactory.newGroup(assignment.getPoolGroup()),
                                assignment.getRole().getId(),
                                assignment.getState(),
                                Strings.emptyToNull(userEmail),
                                Strings.emptyToNull(userPhone),
                                assignment.whyIsNotAllowedToBePokedBy(currentUser),
                                assignment.whyIsNotAllowedToRemove(currentUser),
                                assignment.whyIsNotAllowedToBeTakenBy(currentUser),
                                assignment.whyIsNotAllowedToChangeRole(currentUser),
                                assignment.whyIsNotAllowedToAccessContent(),
                                whyIsNotAllowedToCreateJiraTicket,
                                customFieldValues,
                                signatureStatus,
                                jiraTicketLink);
    }

    /**
     * Returns null when a memento exists and nothing affecting materials has changed; otherwise
     * rebuilds materials for every SCM materials id.
     */
    protected final HashMap<String, DMScmMaterials> newMaterials(Map<Integer,DMDefectLogEntry> defectLogAccumulator) {
        // The empty block means "rebuild": a full build, a new materials comment, a redacted file
        // comment, a role change, a pool assignment being taken or a changed consolidation-method
        // map all force it.
        if (updateMemento == null ||
                isNewMaterialsComment() ||
                isNewFileCommentRedact() ||
                getNewEventTypes().contains(EventType.PARTICIPANT_USER_ROLE_SET) ||
                getNewEventTypes().contains(EventType.REVIEW_POOL_TAKEN) ||
                ! consolidationMethods.equals( updateMemento.getConsolidationMethods())) {}
        else if (! getNewEventTypes().contains(EventType.CHANGELIST_ADDED) && ! getNewEventTypes().contains(EventType.CHANGELIST_REMOVED)) {
            return null;
        }
        // Groups the review's changelists by SCM materials id; each group becomes one
        // DMScmMaterials entry.
        Map<String,List<Changelist>> changelistsById = ServerDMFactory.groupChangelists(review.getChangelists());
        HashMap<String,DMScmMaterials> materials = Maps.newHashMapWithExpectedSize(changelistsById.size());
        for (Map.Entry<String,List<Changelist>> changelistsEntry : changelistsById.entrySet()) {
            String scmMaterialsId = changelistsEntry.getKey();
            // Each group uses its own effective consolidation method, so different materials can
            // be consolidated differently.
            materials.put(scmMaterialsId, newScmMaterials(
                    changelistsEntry.getValue(),
                    getEffectiveConsolidationMethod(scmMaterialsId),
                    defectLogAccumulator));
        }
        return materials;
    }

    private DMScmMaterials newScmMaterials(List<Changelist> serverChangelists, ScmConsolidationMethod consolidationMethod, final Map<Integer,DMDefectLogEntry> defectLogAccumulator) {
        DMScm.InitData superInitData;
        // SCM header data is sent only on a full build or after a changelist is added; it is taken
        // from the first changelist's SCM, so the list must not be empty.
        if (updateMemento == null || getNewEventTypes().contains(EventType.CHANGELIST_ADDED)) {
            superInitData = getScmInitData(serverChangelists.get(0).getScm());
        } else {
            superInitData = null;
        }
        // Clients older than build 7025 receive every consolidation layout at once through the
        // deprecated path.
        if (clientBuild < 7025)
            return newScmMaterialsAllConsolidationMethods(superInitData, serverChangelists, defectLogAccumulator);
        ScmConsolidationMethod defaultConsolidationMethod = currentUser.getPreferredScmConsolidationMethod();
        // Second fallback to the user's preference, since the caller's value may still be null.
        if(consolidationMethod == null)
            consolidationMethod = defaultConsolidationMethod;
        final Collection<LogicalChangelist> logicalChangelists = new LogicalChangelistFactory().createLogicalChangelists(consolidationMethod, serverChangelists);
        final Collection<LogicalChangelist> consolidateAllChangelists;
        // The CONSOLIDATE_ALL grouping is reused when it is already the chosen method, to avoid
        // building it twice.
        if(consolidationMethod == ScmConsolidationMethod.CONSOLIDATE_ALL)
            consolidateAllChangelists = logicalChangelists;
        else
            consolidateAllChangelists = new LogicalChangelistFactory().createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_ALL, serverChangelists);
        // The canonical changelist is the single all-consolidated view; file conversations are
        // always looked up against its file histories so threads line up across views; Guava's
        // getOnlyElement throws if there is not exactly one.
        final LogicalChangelist canonicalLogicalChangelist = Iterables.getOnlyElement(consolidateAllChangelists);
        // Shared by every changelist in these materials, so each canonical file's threads are
        // loaded and its defects logged only once.
        final Map<LogicalFileHistory, ChatThreadSet> fileConvosCache = Maps.newHashMap();

        // Builds the per-changelist map; which logical changelists appear depends on the
        // consolidation method.
        Map<Integer,DMReviewSummaryChangelist> changelists = consolidationMethod.accept(new ScmConsolidationMethod.IScmConsolidationMethodVisitor<Map<Integer,DMReviewSummaryChangelist>>() {
            @Override
            public Map<Integer, DMReviewSummaryChangelist> visitNone() {
                Map<Integer, DMReviewSummaryChangelist> changelists = Maps.newHashMapWithExpectedSize(logicalChangelists.size());
                for (LogicalChangelist logicalChangelist : logicalChangelists) {
                    // With no consolidation, each entry is keyed by the id of the last component
                    // changelist.
                    Changelist changelist = logicalChangelist.getChangelists().get(logicalChangelist.getChangelists().size() - 1);
                    changelists.put(changelist.getId(), newReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator));
                }
                return changelists;
            }

            @Override
            public Map<Integer, DMReviewSummaryChangelist> visitAll() {
                // With full consolidation there are no separate changelists; everything goes into
                // the consolidated changelist built below.
                return Collections.emptyMap();
            }

            @Override
            public Map<Integer, DMReviewSummaryChangelist> visitNonAtomic() {
                HashMap<Integer, DMReviewSummaryChangelist> changelists = Maps.newHashMapWithExpectedSize(logicalChangelists.size());
                for (LogicalChangelist logicalChangelist : logicalChangelists) {
                    final Changelist changelist = logicalChangelist.getChangelists().get(0);
                    // Only atomic changelists are listed individually; non-atomic ones are covered
                    // by the consolidated entry picked in the next visitor.
                    if (!changelist.isAtomic())
                        continue;
                    changelists.put(changelist.getId(), newReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator));
                }
                return changelists;
            }
        });
        // Picks the logical changelist shown as the consolidated one, or null when the method has
        // none.
        final LogicalChangelist logicalConsolidatedChangelist = consolidationMethod.accept(new ScmConsolidationMethod.IScmConsolidationMethodVisitor<LogicalChangelist>() {
            @Override
            public LogicalChangelist visitNone() {
                return null;
            }

            @Override
            public LogicalChangelist visitAll() {
                return Iterables.getOnlyElement(logicalChangelists);
            }

            @Override
            public LogicalChangelist visitNonAtomic() {
                // Returns the first logical changelist whose first component is non-atomic; null
                // if all are atomic.
                for (LogicalChangelist logicalChangelist : logicalChangelists) {
                    Changelist changelist = logicalChangelist.getChangelists().get(0);
                    if (!changelist.isAtomic()) {
                        return logicalChangelist;
                    }
                }
                return null;
            }
        });
        final DMReviewSummaryChangelist consolidatedChangelist;
        Set<Integer> consolidatedChangelistIds;
        // When a consolidated changelist exists, its component changelist ids are sent so the
        // client knows which changelists it covers.
        if(logicalConsolidatedChangelist != null) {
            consolidatedChangelist = newReviewSummaryChangelist(logicalConsolidatedChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator);
            if(consolidatedChangelist == null)
                consolidatedChangelistIds = null;
            else {
                consolidatedChangelistIds = Sets.newHashSet(Engine.getIds(logicalConsolidatedChangelist.getChangelists()));
            }
        }
        else {
            // Without consolidation the id set is empty rather than null.
            consolidatedChangelistIds = Collections.emptySet();
            consolidatedChangelist = null;
        }
        // Passes fresh copies of the map and id set, so later changes to the locals do not reach
        // the model.
        return new DMScmMaterials(superInitData, defaultConsolidationMethod, Maps.newHashMap(changelists), consolidatedChangelistIds == null ? null : Sets.newHashSet(consolidatedChangelistIds), consolidatedChangelist);
    }

    /**
     * @deprecated only used for clients older than build 7025.
     */
    @Deprecated
    private DMScmMaterials newScmMaterialsAllConsolidationMethods(DMScm.InitData superInitData, final List<Changelist> changelists, final Map<Integer,DMDefectLogEntry> defectLogAccumulator) {
        // Builds every consolidation layout in one pass and lets the old client choose; the user's
        // preference is sent as the default.
        ScmConsolidationMethod defaultConsolidationMethod = currentUser.getPreferredScmConsolidationMethod();
        final LogicalChangelist canonicalLogicalChangelist = Iterables.getOnlyElement(new LogicalChangelistFactory().createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_ALL, changelists));
        final Map<LogicalFileHistory,ChatThreadSet> fileConvosCache = Maps.newHashMap();
        // These holders let the anonymous visitors hand their results back to this method.
        final ClosureReturn<HashMap<Integer,DMReviewSummaryChangelist>> allChangelists = ClosureReturn.create();
        final ClosureReturn<HashMap<Integer,DMReviewSummaryChangelist>> atomicChangelists = ClosureReturn.create();
        final ClosureReturn<DMReviewSummaryChangelist> rolledUpNonAtomicChangelist = ClosureReturn.create();
        final ClosureReturn<DMReviewSummaryChangelist> rolledUpAllChangelist = ClosureReturn.create();
        // Visits every enum value once, so each holder is filled by its matching visitor.
        for(final ScmConsolidationMethod consolidationMethod : ScmConsolidationMethod.values()) {
            consolidationMethod.accept(new ScmConsolidationMethod.IScmConsolidationMethodVisitor<Void>() {
                @Override
                public Void visitNone() {
                    Collection<LogicalChangelist> logicalChangelists = new LogicalChangelistFactory().createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_NONE, changelists);
                    allChangelists.set(Maps.newHashMapWithExpectedSize(logicalChangelists.size()));
                    for (LogicalChangelist logicalChangelist : logicalChangelists) {
                        // Unlike the newer path, this layout keys each changelist by its first
                        // component's id.
                        Changelist changelist = logicalChangelist.getChangelists().get(0);
                        // The per-changelist layouts pass null for the defect log; only the
                        // all-consolidated layout below passes the accumulator.
                        allChangelists.get().put(changelist.getId(), newReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, null));
                    }
                    return null;
                }

                @Override
                public Void visitNonAtomic() {
                    Collection<LogicalChangelist> logicalChangelists = new LogicalChangelistFactory().createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_NONATOMIC, changelists);
                    atomicChangelists.set(Maps.newHashMapWithExpectedSize(logicalChangelists.size()));
                    // Reset so the duplicate check below starts clean.
                    rolledUpNonAtomicChangelist.set(null);
                    for (LogicalChangelist logicalChangelist : logicalChangelists) {
                        final Changelist changelist = logicalChangelist.getChangelists().get(0);
                        if (!changelist.isAtomic()) {
                            // At most one non-atomic logical changelist is expected; finding a
                            // second aborts the whole build with a RuntimeException.
                            if (rolledUpNonAtomicChangelist.get() != null) {
                                throw new RuntimeException("More than one rolled-up non-atomic changelist found");
                            }
                            rolledUpNonAtomicChangelist.set(newReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, null));
                        }
                        else {
                            atomicChangelists.get().put(changelist.getId(), newReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, null));
                        }
                    }
                    return null;
                }

                @Override
                public Void visitAll() {
                    // The canonical changelist doubles as the rolled-up view of everything.
                    rolledUpAllChangelist.set(newReviewSummaryChangelist(canonicalLogicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator));
                    return null;
                }
            });

        }
        return new DMScmMaterials(superInitData, defaultConsolidationMethod, allChangelists.get(), rolledUpAllChangelist.get(), atomicChangelists.get(), rolledUpNonAtomicChangelist.get());
    }

    protected final DMReviewSummaryChangelist.InitData newReviewSummaryChangelistInitData(LogicalChangelist logicalChangelist) {
        // Returns null, meaning the changelist header is unchanged, unless this is a full build,
        // the consolidation map changed, or a changelist was added or removed.
        if (updateMemento == null ||
                ! consolidationMethods.equals(updateMemento.getConsolidationMethods()) ||
                getNewEventTypes().contains(EventType.CHANGELIST_ADDED) ||
                getNewEventTypes().contains(EventType.CHANGELIST_REMOVED))
        {}
        else return null;

        List<Changelist> componentChangelists = logicalChangelist.getChangelists();
        String scmId;
        // A single-component logical changelist exposes its SCM identifier; a merged one has no
        // single identifier, so null is sent.
        if (componentChangelists.size() == 1) {
            scmId = componentChangelists.get(0).getScmIdentifier();
        } else {
            scmId = null;
        }
        return new DMReviewSummaryChangelist.InitData(
                scmId,
                logicalChangelist.getLongChangeId(),
                Lists.newArrayList(logicalChangelist.getAuthors()),
                logicalChangelist.getDate(),
                logicalChangelist.getDescription());
    }

    protected final Collection<DMReviewSummaryFile> newReviewSummaryChangelistFiles(final LogicalChangelist logicalChangelist, final LogicalChangelist canonicalLogicalChangelist, final Map<LogicalFileHistory,ChatThreadSet> fileConvosCache, final Map<Integer,DMDefectLogEntry> defectLogAccumulator) {
        // Only non-canonical file histories are listed; each is paired with its counterpart in the
        // canonical changelist for conversation lookup.
        List<LogicalFileHistory> fileHistories = logicalChangelist.getNonCanonicalFileHistories();
        Collection<DMReviewSummaryFile> files = Lists.newArrayListWithCapacity(fileHistories.size());
        for (LogicalFileHistory fileHistory : fileHistories) {
            DMReviewSummaryFile canonicalFileHistory = newReviewSummaryFile(
                    fileHistory,
                    canonicalLogicalChangelist.getFileHistory(fileHistory),
                    fileConvosCache,
                    defectLogAccumulator);
            files.add(canonicalFileHistory);
        }
        return files;
    }

    protected DMReviewSummaryChangelist newReviewSummaryChangelist(LogicalChangelist logicalChangelist, LogicalChangelist canonicalLogicalChangelist, final Map<LogicalFileHistory,ChatThreadSet> fileConvosCache, final Map<Integer,DMDefectLogEntry> defectLogAccumulator) {
        DMReviewSummaryChangelist.InitData initData = newReviewSummaryChangelistInitData(logicalChangelist);
        // Files are rebuilt even when the header init data is null, so conversation and defect
        // data stay current.
        Collection<DMReviewSummaryFile> files = newReviewSummaryChangelistFiles(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator);
        return new DMReviewSummaryChangelist(initData, files);
    }

    private DMReviewSummaryFile newReviewSummaryFile(final LogicalFileHistory file, final LogicalFileHistory canonicalFile, final Map<LogicalFileHistory,ChatThreadSet> fileConvosCache, final Map<Integer,DMDefectLogEntry> defectLogAccumulator) {
        // The current logical version of the file in this view supplies id, path, source and
        // metrics.
        LogicalVersion logicalVersion = file.getCurrent();
        Version version = logicalVersion.getRealVersion();
        int versionId = version.getId();
        String path = version.getFilePath();
        String localFilePath;
        // The local file path is sent only to the client that uploaded the changelist, matched by
        // host guid; commons-lang equals also treats two nulls as equal.
        if (StringUtils.equals(clientGuid, version.getChangelist().getHostGuid())) {
            localFilePath = version.getLocalFilePath();
        } else {
            localFilePath = null;
        }
        FileSource fileSource = version.getFileSource();
        LogicalFileHistory history = logicalVersion.getHistory();
        ChangeType changeType = history.getChangeType(logicalVersion);
        // The metrics array holds lines added, modified and deleted in that order, with -1 meaning
        // unknown.
        int[] versionMetrics = history.getMetrics();
        // For example, metrics [12, -1, 3] give added 12, modified null, deleted 3.
        Integer linesAdded = versionMetrics[0] == -1 ? null : versionMetrics[0];
        Integer linesModified = versionMetrics[1] == -1 ? null : versionMetrics[1];
        Integer linesDeleted = versionMetrics[2] == -1 ? null : versionMetrics[2];
        String statusText = file.getStatusMessage(logicalVersion);
        int numReworks = file.getNumReworks(logicalVersion);

        // Conversations come from the canonical file history through the shared cache, which may
        // also record its defects in the log.
        ChatThreadSet convos = getFileConvos(canonicalFile, fileConvosCache, defectLogAccumulator);
        ChatThread annotationConvo = convos.getAnnotationForVersion(logicalVersion);
        Comment annotationComment = annotationConvo == null ? null : annotationConvo.getMostRecentComment();
        // A file with no annotation thread or comment gets an empty string, not null.
        String annotation = annotationComment == null ? "" : annotationComment.getText();

        List<ILocator> locators = convos.getLocatorsForVersion(logicalVersion);
        ArrayList<DMConversationSummary> dmConvos = Lists.newArrayListWithCapacity(locators.size());
        // One summary per thread at each locator on this version.
        for (ILocator locator : locators) {
            for (ChatThread chatThread : convos.getThreads(logicalVersion, locator)) {
                dmConvos.add(newConversationSummary(logicalVersion, chatThread));
            }
        }
        return new DMReviewSummaryFile(versionId, path, localFilePath, changeType, fileSource, linesAdded, linesModified, linesDeleted, statusText, numReworks, annotation, dmConvos);
    }

    /**
     * Returns the thread set for a canonical file history, loading and caching it on first use.
     */
    protected ChatThreadSet getFileConvos(LogicalFileHistory canonicalFileHistory, Map<LogicalFileHistory,ChatThreadSet> fileConvosCache, Map<Integer,DMDefectLogEntry> defectLogAccumulator) {
        ChatThreadSet fileConvos = fileConvosCache.get(canonicalFileHistory);
        // On a cache hit the defect log is not touched again, so each file's defects are logged at
        // most once per cache.
        if (fileConvos == null) {
            fileConvos = new ChatThreadSet.ChatThreadSetFactory(review).getThreadSet(canonicalFileHistory);
            fileConvosCache.put(canonicalFileHistory, fileConvos);
            // A null accumulator means the defect log is not being rebuilt, so no entries are
            // written.
            if (defectLogAccumulator != null) {
                // Defects are located against the latest version of the canonical file.
                LogicalVersion latestVersion = canonicalFileHistory.getCurrent();
                for (ILocator locator : fileConvos.getLocatorsForVersion(latestVersion)) {
                    for (ChatThread thread : fileConvos.getThreads(latestVersion, locator)) {
                        for (Defect defect : thread.getDefects()) {
                            DMDefect dmDefect = newDefect(defect);
                            // Each entry records the thread locator, latest version id, the
                            // defect's own locator and version id, and the latest file path.
                            DMDefectLogEntry defectLogEntry = new DMDefectLogEntry(dmDefect, locator, latestVersion.getId(), defect.getLocator(), defect.getVersionId(), latestVersion.getRealVersion().getFilePath());
                            // Overwrites the null placeholder seeded for this defect id, or adds a
                            // new key.
                            defectLogAccumulator.put(defect.getId(), defectLogEntry);
                        }
                    }
                }
            }
        }
        return fileConvos;
    }

    /**
     * Provides a more concise representation of the overall conversation, based on {@link #newConversation(ChatThread)}
     */
    protected DMConversation newOverallConversation(ChatThread thread, Map<Integer,DMDefectLogEntry> defectLogAccumulator) {
        // Reuses the general conversation builder and then logs its defects.
        DMConversation convo = super.newConversation(thread);
        if (defectLogAccumulator != null) {
            for (DMDefect defect : convo.defects.values()) {
                // Overall defects have no file, so version ids and path are null and the locator
                // is the overall one.
                defectLogAccumulator.put(defect.getId(), new DMDefectLogEntry(defect, OverallLocator.INSTANCE, null, null, null, null));
            }
        }
        return convo;
    }

    /**
     * Provides a more concise representation, based on {@link #newConversation(ChatThread)}
     */
    protected DMConversationSummary newConversationSummary(LogicalVersion fileVersion, ChatThread conversation) {
        // The thread's locator for this particular file version.
        ILocator locator = conversation.getAllLocators().get(fileVersion.getId());
        // A first-unread index of -1 means the current user has read every comment.
        boolean isUnread = conversation.getFirstUnreadComment(currentUser) > -1;
        boolean containsUserComment = false;
        // Stops at the first USER_COMMENT, so threads of only system comments report false.
        for (Comment comment : conversation.getComments()) {
            if (comment.getType() == CommentType.USER_COMMENT) {
                containsUserComment = true;
                break;
            }
        }
        List<Assignment> assignments = review.getUserAssignments();
        // The current user's own state is fetched with flag false, while the per-participant
        // states below use true.
        UserThreadState state = conversation.getUserState(currentUser, false);
        HashMap<Integer, UserThreadState> states = new HashMap<Integer, UserThreadState>(assignments.size());
        // Every assigned user gets a state entry keyed by user id; assignments with no user are
        // skipped.
        for (Assignment assignment : assignments) {
            User user = assignment.getUser();
            if (user != null)
                states.put(user.getId(), conversation.getUserState(user, true));
        }
        return new DMConversationSummary(
                    getAbstractConversationInitData(conversation),
                    locator,
                    isUnread,
                    containsUserComment,
                    state,
                    states,
                    conversation.getFirstEntryId());
    }

    private DMReviewMovingOn newReviewMovingOn() {
        // Both texts come from phase visitors, so each phase supplies its own wording.
        String explanation = review.getPhase().accept(new ExplanationGenerator(review, currentUser));
        String approveText = review.getPhase().accept(new ApproveTextGenerator(review, currentUser));
        Phase phase = review.getPhase();
        Assignment assignment = review.getAssignmentForUser(currentUser);
        HashMap<ActivityType, String> whyNotAllowedToWait = Maps.newHashMap();
        // Only waiting assignment states are checked; each maps its activity type to a reason
        // text, or to null when waiting is allowed.
        for (AssignmentState assignmentState : AssignmentState.values()) {
            if (!assignmentState.isWaiting())
                continue;
            String whyNot = null;
            Review.ReasonNotAllowedToWaitOnReview whyNotReason = review.whyIsNotAllowedToWaitOnReview(currentUser, assignmentState);
            if (whyNotReason != null)
                whyNot = whyNotReason.getReasonText(currentUser.getEngine().getSystemGlobals());
            whyNotAllowedToWait.put(assignmentState.getActivityType(), whyNot);
        }
        HashMap<ActivityType, String> whyNotAllowedToFinish = Maps.newHashMap();
        // Before inspection one reason covers every activity: the first participant-constraint
        // violation if any, otherwise the pre-inspection finish check.
        if (review.getPhase().isPreInspection()) {
            String whyNot;
            ParticipantConstraintViolation violation = SmartBearUtils.getFirstObject(Workflow.verifyParticipantContraints(review, false));
            if (violation != null)
                whyNot = violation.getMessage();
            else
                whyNot = review.whyIsNotAllowedToFinishPreinspection(currentUser);
            for (ActivityType activityType : ActivityType.values()) {
                whyNotAllowedToFinish.put(activityType, whyNot);
            }
        } else if (review.getPhase() == Phase.INSPECTING) {
            for (AssignmentState assignmentState : AssignmentState.values()) {
                if (assignmentState.isFinished()) {
                    String whyNot = null;
                    Review.ReasonNotAllowedToFinishReview whyNotReason = review.whyIsNotAllowedToFinishReview(currentUser, assignmentState);
                    if (whyNotReason != null)
                        whyNot = whyNotReason.getReasonText(currentUser.getEngine().getSystemGlobals());
                    whyNotAllowedToFinish.put(assignmentState.getActivityType(), whyNot);
                }
            }
        }
        String whyNotAllowedToAnnotate = review.whyIsNotAllowedToAnnotateReview(currentUser);
        // False for users not assigned to the review.
        boolean authorRole = (assignment != null) && assignment.getRole().isAuthor();
        String authorRoleName = null;
        // The author role name is sent only on a full build, and requires an author among the
        // review's possible roles.
        if (updateMemento == null)
            authorRoleName = Role.findAuthor(review.getPossibleRoles()).getDisplayName();
        boolean needsSignatures;
        // Signatures are needed only when electronic signatures are enabled globally and this
        // review requires one.
        needsSignatures = review.getEngine().getSystemGlobals().getEnableESigs() && review.requiresSignature();
        return new DMReviewMovingOn(
                explanation,
                phase,
                whyNotAllowedToWait,
                whyNotAllowedToFinish,
                whyNotAllowedToAnnotate,
                authorRole,
                authorRoleName,
                needsSignatures,
                review.getSignatureStatus()).withApplyText(approveText);
    }

    /**
     * Produces the explanatory text for the review's current phase; only the inspecting and rework
     * texts depend on the review's state and the current user.
     */
    private static class ExplanationGenerator implements Phase.IPhaseVisitor<String> {
        private final Review review;
        private final User currentUser;

        public ExplanationGenerator(Review review, User currentUser) {
            this.review = review;
            this.currentUser = currentUser;
        }

        @Override
        public String visitCancelled() {
            return "This Review has been cancelled.";
        }

        @Override
        public String visitCompleted() {
            return "This Review has been completed.";
        }

        @Override
        public String visitRejected() {
            return "This Review has been rejected.";
        }

        @Override
        public String visitInspecting() {
            Review.ReasonNotAllowedToWaitOnReview waitReason = review.whyIsNotAllowedToWaitOnReview(currentUser);
            Review.ReasonNotAllowedToFinishReview finishReason = review.whyIsNotAllowedToFinishReview(currentUser);
            SystemGlobals systemGlobals = review.getEngine().getSystemGlobals();
            String defectsLabelPlural = systemGlobals.getDefectsLabelPlural();
            StringBuilder explanation = new StringBuilder();
            // Priority: a wait block first, then a finish block, then the defect situation. For
            // example, a wait reason with no finish reason yields "Cannot complete this Review:"
            // followed by the wait reason text.
            if (waitReason != null) {
                explanation.append("Cannot complete this Review:\n");
                if (finishReason != null) {
                    explanation.append(finishReason.getReasonText(systemGlobals));
                } else {
                    explanation.append(waitReason.getReasonText(systemGlobals));
                }
            } else if (finishReason != null) {
                explanation.append(finishReason.getReasonText(systemGlobals));
            } else if (review.getDefects().size() == 0) {
                // The configured plural defect label is inserted into the texts below.
                explanation.append("No ").append(defectsLabelPlural).append(" have been opened.\n")
                        .append("If you 'Send to Completed', you are accepting the changes as-is.");
            } else if (review.hasOpenDefects()) {
                explanation.append("This Review has open ").append(defectsLabelPlural).append(".\n")
                           .append('\n')
                           .append("If you 'Send to Rework', you are instructing the Author to fix these ").append(defectsLabelPlural).append(".");
            } else {
                explanation.append("All ").append(defectsLabelPlural).append(" have been fixed.\n")
                           .append('\n')
                           .append("If you 'Send to Completed', you are accepting the changes as-is.");
            }
            return explanation.toString();
        }

        @Override
        public String visitPlanning() {
            return new StringBuilder().append("When you have finished preparing the Review, you may start the ").append(Phase.INSPECTING.getName()).append(" phase. ")
                                      .append("To invite selected participants to comment and add materials before ").append(Phase.INSPECTING.getName()).append(", start the ").append(Phase.ANNOTATING.getName()).append(" phase.")
                                      .toString();
        }

        @Override
        public String visitAnnotating() {
            return "When participants have completed annotating the Review, start the " + Phase.INSPECTING.getName() + " phase.";
        }

        @Override
        public String visitRework() {
            // The text depends on the current user's role in the review.
            Assignment assignment = review.getAssignmentForUser(currentUser);
            StringBuilder explanation = new StringBuilder();
            // Unassigned users get a single sentence and an early return.
            if (assignment == null) {
                explanation.append("Because you are not assigned to this Review, you cannot take any action here.");
                return explanation.toString();
            } else if (assignment.getRole().isAuthor()) {
                explanation.append("Upload your fixes.\n");
                explanation.append('\n');
                explanation.append("When you're finished, proceed to verification.  The other participants will be invited back to verify your fixes.");
            } else {
                explanation.append("The author is responsible for uploading fixes for the ").append(review.getEngine().getSystemGlobals().getDefectsLabelPlural()).append(".\n");
                explanation.append("When this happens, you'll get a notification and the Review will become active again for you.");
            }
            return explanation.toString();
        }
    }


    /**
     * Produces the label for the phase's approve action, or an empty string for phases where this
     * generator offers none.
     */
    private static class ApproveTextGenerator implements Phase.IPhaseVisitor<String> {
        private final Review review;
        private final User currentUser;

        public ApproveTextGenerator(Review review, User currentUser) {
            this.review = review;
            this.currentUser = currentUser;
        }

        @Override
        public String visitCancelled() {
            return "";
        }

        @Override
        public String visitCompleted() {
            return "";
        }

        @Override
        public String visitRejected() {
            return "";
        }

        /**
         * Scans every defect and stops at the first one in the OPEN state.
         */
        public boolean hasReviewOpenDefects() {
            for (Defect defect : review.getDefects()) {
                if (defect.getState() == DefectState.OPEN) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Users without an assignment are never treated as the author.
         */
        public boolean isAuthor(User user) {
            Assignment assignment = review.getAssignmentForUser(user);
            if (assignment != null){
                return assignment.getRole().isAuthor();
            }
            return false;
        }

        @Override
        public String visitInspecting() {
            // Open defects make the approve action send the review to rework; otherwise it sends
            // it to completed.
            return hasReviewOpenDefects() ? "Send to Rework" : "Send to Completed";
        }

        @Override
        public String visitPlanning() {
            return "";
        }

        @Override
        public String visitAnnotating() {
            return "";
        }

        @Override
        public String visitRework() {
            // During rework the author sends the review on to inspection, while other participants
            // see "Send to Rework".
            if (isAuthor(currentUser)) {
                return "Send to Inspection";
            } else {
                return "Send to Rework";
            }
        }
    }
}
