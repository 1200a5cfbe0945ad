/*
 * Wraps one stored review row (data) and holds the rules around it: permission checks, assignment
 * and checklist upkeep, attaching and removing changelists, file attachments, rejection and
 * required custom-field checks. Most why... methods return null when an action is allowed and
 * otherwise the message or enum of the first rule that fails, usually checking the user first,
 * then the phase, then creator, assignment and role. Reads go through the Engine, and assignments,
 * changelist joins, comments, defects, conversations, user abbreviations and the canonical logical
 * changelists are cached in fields of the instance until purgeInternalCaches clears them; the
 * constructor, refresh, addChangelist, removeChangelist and setAssignments call it after those
 * rows change. Questions about file history (previous uploads, diffs, chat threads, metrics) all
 * go through getCanonicalLogicalFileHistory, which builds one consolidated logical changelist per
 * Scm from every joined changelist, valid or not.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.impl.DMDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.unversioned.PhaseHelper;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldBuilder;
import com.welvitro.ccollab.datamodel.customfields.MandatoryPhasesManager;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSetFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.collections.SetByCompare;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.SimpleThreadSafeDateFormat;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.utils.Hashing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Review state lives in data, the stored row (title, phaseId, deadline, groupId, creatorId,
 * template id, access code); the private fields further down are per-instance caches and flags
 * that only this object fills and clears, so two Review objects for the same row can hold
 * different cached views until each is refreshed.
 */
public final class Review extends EngineObjectBase<Review, ReviewData> implements IHasMetaData
{
    /**
     * Used to warn about assignments whose role is not in the current template, and to record
     * assignment changes or removals that setAssignments could not make.
     */
    private static final Log LOG = LogFactory.getLog(Review.class);

    /**
     * Metadata category under which each attachment key maps to the MD5 of its stored content; see
     * setAttachmentMd5 and getAttachmentMd5.
     */
    private static final String REVIEW_ATTACHMENTS_CATEGORY = "ReviewAttachments";
    /**
     * Category for single string values kept per review; only the reject reason is stored under it
     * here.
     */
    private static final String REVIEW_STRING_CATEGORY = "ReviewString";
    private static final String REVIEW_REJECT_REASON_METADATA = "ReviewRejectReason";
    /**
     * Public title string; nothing in this class reads it.
     */
    public static final String REVIEW_REJECT_REASONS_TITLE = "Review Reject Reasons";
    /**
     * Shared zero-length array for callers that need an empty Review[]; being empty it can be
     * shared without copying.
     */
    public static final Review[] EMPTY_ARRAY = new Review[0];
    /**
     * Section headings written into the message of checkRequiredCustomFields;
     * whyIsNotAllowedToFinishReview finds the failing section by searching that message for these
     * exact texts, so any change to one must be made in both uses.
     */
    private static final String REQUIRED_REVIEW_CUSTOM_FIELDS = "Required Review custom fields";
    private static final String REQUIRED_PARTICIPANT_CUSTOM_FIELDS = "Required Participant custom fields";
    private static final String REQUIRED_CHECKLIST_CUSTOM_FIELDS = "Required Checklist custom fields";

    /**
     * isUntitled treats a title equal to this text the same as a blank title.
     */
    public static final String UNTITLED_REVIEW_TITLE = "Untitled Review";

    /**
     * Upper bound on title length, also reused as the upper bound of checklistNameValidator.
     */
    public static final int MAX_TITLE_LENGTH = 255;

    /**
     * Result limits handed to the finder calls in preloadAssignments, getComments and getDefects;
     * rows past these counts are not loaded into the caches.
     */
    private static final int MAX_ASSIGNMENTS_IN_REVIEW = 10000;     // no more than 10,000 assignments per review object
    private static final int MAX_COMMENTS_IN_REVIEW = 999999;       // # comments per review
    private static final int MAX_DEFECTS_IN_REVIEW = 999999;        // # defects per review

    private static final String USER_MUST_NOT_BE_NULL = "User must not be null.";

    /**
     * Validator for checklist names with bounds 0 and MAX_TITLE_LENGTH, so checklist names share
     * the title limit.
     */
    public static final DataValidator checklistNameValidator = new DataValidator(0, MAX_TITLE_LENGTH).setSince(812);

    /**
     * Filled lazily by isCreatedByPR; null means the relation has not been queried yet.
     * purgeInternalCaches does not reset it, so the first answer is kept for the life of this
     * object.
     */
    private Boolean createdByPr = null;

    @SuppressWarnings("WeakerAccess")
    public Review(Engine engine, ReviewData reviewData)
    {
        // The base class takes ownership of reviewData; every getter below reads from that same
        // data object.
        super(engine, reviewData);
        // Starts every cache field in its empty state so the first getter call loads from the
        // Engine.
        purgeInternalCaches();
    }

    // Cascading delete handler

    @Override
    protected void deleteParts()
    {
        // review-owned events are encumbered in foreign keys; delete them now
        DataModelUtils.delete(getChecklistEvents());
        DataModelUtils.delete(getChecklistItems(null));
        DataModelUtils.delete(getReviewChecklists());

        // getComments may return the cached list; deleting through it does not clear commentCache,
        // which is harmless only because the review itself is being deleted.
        DataModelUtils.delete(getComments());

        DataModelUtils.delete(getDefects());

        // getAllAssignments drops assignments whose role is not in the current template (see
        // getAssignments), so only template-matching assignments are deleted by this call.
        DataModelUtils.delete(getAllAssignments());

        // chats should be deleted before conversation

        DataModelUtils.delete(getEngine().conversationFind(3000, this, null));

        DataModelUtils.delete(getActivity());

        DataModelUtils.delete(getEngine().todoFind(null, this, null, null, 300));

        DataModelUtils.delete(getEngine().userVersionActionsFind(3000, null, getId(), null));


        // reviewEventFind returns an Iterator, so it is wrapped in an Iterable whose iterator()
        // runs the query again each time it is called; delete receives a lazily queried sequence
        // rather than a list held in memory.
        DataModelUtils.delete(new Iterable<ReviewEvent>()
        {
            @Override
            public Iterator<ReviewEvent> iterator()
            {
                return getEngine().reviewEventFind(getId(), null, null, null, null);
            }
        });

        // getCustomFields throws IllegalStateException when the template cannot be loaded, which
        // makes the whole cascade stop before any version or changelist is deleted.
        MetaDataObject metaDataObj = getCustomFields();

        // Unsetting every key clears all stored custom field values of this review; the key set
        // comes from the template's review fields.
        for (String key : metaDataObj.getKeys())
            metaDataObj.unset(key);

        DataModelUtils.delete(getEngine().remoteSystemReviewRelationFind(3000, getId(), null, null, null, null, null));

        // Two sources are merged: getAllChangelists(false) reaches changelists that only hold
        // previous (base) versions, and getChangelists(false) reaches every joined changelist
        // including invalid ones. The HashSet keeps each changelist once; for example, a joined
        // changelist whose versions' previous versions live in a second, unjoined changelist puts
        // both into the set.
        Set<Changelist> changelistsWithPrev = new HashSet<Changelist>(getAllChangelists(false));
        changelistsWithPrev.addAll(getChangelists(false));

        // Changelist ids are passed to removeVersionsContent so that versions of these changelists
        // are not counted as other users of a content blob.
        final Set<Integer> changelistIds = changelistsWithPrev.stream().map(EngineObjectBase::getId).collect(Collectors.toSet());
        // Previous versions are included so base versions that belong only to this review are
        // deleted with it.
        final Set<Version> allVersionsWithPrevious = getAllVersionsWithPrevious(false);
        final Set<Integer> allVersionsWithPrevIds = allVersionsWithPrevious.stream().map(EngineObjectBase::getId).collect(Collectors.toSet());
        // Page coordinates and file metrics reference versions by id, so they are deleted before
        // the versions.
        DataModelUtils.delete(getEngine().pageCoordinatesFind(3000, null , null, null, null, new ArrayList<Integer>(allVersionsWithPrevIds), null));
        DataModelUtils.delete(getEngine().fileMetricsFind(3000, allVersionsWithPrevIds));

        // Runs while the Version objects are still in memory, because it needs each version's
        // content MD5; a blob is deleted only when versionsCount for its MD5, ignoring these
        // changelists, is zero.
        removeVersionsContent(allVersionsWithPrevious, changelistIds);

        DataModelUtils.delete(allVersionsWithPrevious);

        DataModelUtils.delete(changelistsWithPrev);

        // Joins go last, after the changelists they point to have been deleted; getChangelistJoins
        // may still return its cached list here.
        DataModelUtils.delete(getChangelistJoins());
    }

    /**
     * Set once by preloadObjects and never reset, not even by purgeInternalCaches or refresh, so
     * prefetching happens at most once per Review object.
     */
    boolean preloaded = false;

    /**
     * Warms several caches in one pass so later per-item access does not query one row at a time;
     * getConversations calls it before building chat threads.
     */
    public void preloadObjects()
    {
        if (!preloaded)
        {
            // eager load all single relationships of the versions associated with our changelists.
            final List<Changelist> changelists = getChangelists();
            // Loads versions and their previous versions for all valid changelists at once.
            Changelist.prefetchVersionsAndPrevious(changelists);

            // warm up comments cache
            getComments();

            // warm up defects cache
            getDefects();

            // prefetch the users of the assignments so that comparing Assignment.getUser() does not query per Assignment
            final List<Assignment> assignments = getUserAssignments();
            // getUserAssignments filled assignmentCache; this fetches the users of those
            // assignments so comparisons on Assignment.getUser() in the permission checks do not
            // run a query per assignment.
            Assignment.prefetchUsers(assignments);
            preloaded = true;
        }
    }

    @Override
    public void refresh()
    {
        // Caches are dropped before the base refresh so the next getter reloads from the refreshed
        // rows instead of returning lists built from the old ones.
        purgeInternalCaches();
        super.refresh();
    }

    // business logic

    public void setTemplate(ReviewTemplate template, User actor)
    {
        // A null actor is replaced by the system user, so the event below always has an actor.
        actor = actor == null ? getEngine().userGetSystem() : actor;
        // The event is created before the template id changes, so getTemplate() here still returns
        // the old template and the event records both new and old.
        getEngine().reviewEventCreate(this, EventType.TEMPLATE_CHANGED, template, getTemplate(), actor);
        ReviewTemplate oldTemplate = getTemplate();

        // Read once; null means the review has no group or the product lacks groups (see
        // getGroup), in which case assignments are left as they are when the role set is
        // unchanged.
        GroupDescription group = getGroup();

        // A different role set in the new template makes every user and pool assignment invalid,
        // so all are removed through the system user. These steps run while data still points at
        // the old template, so getAssignments filters by the old template's roles.
        if (oldTemplate.getRoleId() != template.getRoleId())
        {
            // Remove previous assignments
            setAssignments(Collections.<AssignmentInfo>emptyList());
            setPoolAssignments(Collections.<PoolAssignmentInfo>emptyList());
        }
        else if (group != null) //else we need to prune current assignments
        {
            //need to prune current user assignment list as well as group assignment elements to ensure
            //that we don't have users or groups in the assignment list who are not descendants of the
            //target review group.
            List<AssignmentInfo> currentUserAssignments = new ArrayList<AssignmentInfo>(getUserAssignmentInfos());
            // getUserAssignmentInfos returns a fresh list, so removing entries through the
            // iterator does not touch cached data. Users who cannot see reviews of the review's
            // group are dropped; setAssignments then removes their assignments.
            Iterator<Review.AssignmentInfo> userIter = currentUserAssignments.iterator();

            while (userIter.hasNext())
            {
                Review.AssignmentInfo userAssignment = userIter.next();
                if (!getEngine().userCanAccessReviewsByGroup(userAssignment.user, group))
                    userIter.remove();
            }
            setAssignments(currentUserAssignments);

            // Pool groups are kept only when groupIsDescendant(group, pool) holds, for example a
            // pool that is a subgroup of the review group.
            List<Review.PoolAssignmentInfo> currentGroupAssignments = getUnassignedReviewPoolAssignmentInfos();
            Iterator<Review.PoolAssignmentInfo> poolGroupIter = currentGroupAssignments.iterator();
            while (poolGroupIter.hasNext())
            {
                Review.PoolAssignmentInfo poolGroup = poolGroupIter.next();
                if (!getEngine().groupIsDescendant(group, poolGroup.pool))
                    poolGroupIter.remove();
            }
            setPoolAssignments(currentGroupAssignments);
        }

        // From here on getTemplate() returns the new template.
        data.customFieldTemplateId = template.getId();

        // Default custom field values from the new template are applied to the review and then to
        // each defect; the false argument is passed through unchanged to both calls.
        getEngine().saveDefaultReviewCustomFields(this, false);

        for (Defect defect : getDefects())
        {
            getEngine().saveDefaultDefectCustomFields(defect, false);
        }

        final List<Checklist> oldChecklists = getChecklists();
        // The checklists are replaced unless the review already has exactly one checklist equal to
        // the new template's default. For example, with [A] and default A nothing changes; with
        // [A, B] and default A both are removed and A is added again; with [A] and no default, A
        // is removed and nothing is added.
        if (oldChecklists.size() != 1 || !oldChecklists.get(0).equals(template.getDefaultCheckList()))
        {
            // A null user means no audit comment, but removeChecklist still records a
            // CHECKLIST_REMOVED event for each one.
            oldChecklists.forEach(checklist -> removeChecklist(checklist,null));
            addDefaultChecklist();
        }

        // Subscriptions are applied again for the files and the template now in effect.
        applyFileSubscriptions();
        applyTemplateSubscriptions();
    }

    /**
     * Makes the review's checklists equal the given list: checklists only in the argument are
     * added, those only on the review are removed. For example, current [A, B] and requested [B,
     * C] adds C and then removes A; B is untouched.
     */
    public void setChecklists(List<Checklist> checklists, User user)
    {
        // Copied so the caller's list is not changed by removeAll; getChecklists returns a new
        // list, so removing from it is local too.
        List<Checklist> checklistsToAdd = new ArrayList<>(checklists);
        List<Checklist> checklistsToRemove = getChecklists();

        checklistsToAdd.removeAll(checklistsToRemove);
        checklistsToAdd.forEach(checklist -> addChecklist(checklist, user));

        checklistsToRemove.removeAll(checklists);
        checklistsToRemove.forEach(checklist -> removeChecklist(checklist, user));
    }

    /**
     * Links the checklist to the review, then creates a review checklist item for each item of the
     * checklist, so completion can be tracked per review. No check for an existing link is made
     * here; setChecklists only calls it for checklists the review does not have.
     */
    public void addChecklist(Checklist checklist, User user)
    {
        getEngine().reviewChecklistCreate(getId(), checklist.getId());
        getEngine().getItemsForChecklist(checklist).forEach(item -> getEngine().reviewChecklistItemCreate(getId(), item));

        // An audit comment is written only when a user is given; the event below is created either
        // way, with the possibly null user.
        if (user != null)
        {
            Workflow.addChecklistAuditComment(this, user, checklist.getTitle(), true);
        }
        getEngine().reviewEventCreate(this, EventType.CHECKLIST_ADDED, checklist, user);
    }

    /**
     * Deletes the review's items of this checklist first, then the review-checklist link rows;
     * empty lookups are skipped.
     */
    public void removeChecklist(Checklist checklist, User user)
    {
        List<ReviewChecklistItem> checklistItems = getChecklistItems(checklist.getId());
        if (!CollectionUtils.isEmpty(checklistItems))
            DataModelUtils.delete(checklistItems);

        // The link rows are looked up by both review id and checklist id, so links of other
        // checklists stay.
        List<ReviewChecklists> oldReviewChecklists = getEngine().reviewChecklistsFind(getId(), checklist.getId());
        if (!CollectionUtils.isEmpty(oldReviewChecklists))
            DataModelUtils.delete(oldReviewChecklists);

        if (user != null)
        {
            Workflow.addChecklistAuditComment(this, user, checklist.getTitle(), false);
        }
        getEngine().reviewEventCreate(this, EventType.CHECKLIST_REMOVED, checklist, user);
    }

    /**
     * Does nothing when the template has no default checklist; the null user means no audit
     * comment is written.
     */
    public void addDefaultChecklist()
    {
        final Checklist templateDefaultChecklist = getTemplate().getDefaultCheckList();
        if (templateDefaultChecklist != null)
        {
            addChecklist(templateDefaultChecklist, null);
        }
    }

    /**
     * For each valid changelist, finds subscriptions matching the files it adds and applies them
     * to this review; with no changelists nothing happens.
     */
    private void applyFileSubscriptions()
    {
        Engine engine = getEngine();

        List<Changelist> changelists = getChangelists();
        if (!SmartBearUtils.isEmpty(changelists))
        {
            for (final Changelist changelist : changelists)
            {
                Workflow.applySubscriptions(this, engine.findSubscriptionsByFilesAdded(changelist.getFilePaths(), this));
            }
        }
    }

    /**
     * Applies subscriptions tied to the template; skipped when the template cannot be loaded.
     */
    private void applyTemplateSubscriptions()
    {
        Engine engine = getEngine();

        ReviewTemplate template = getTemplate();
        if (template != null)
            Workflow.applySubscriptions(this, engine.findSubscriptionsByTemplate(template));
    }

    /**
     * Loaded by the id stored in data; the result can be null, which getCustomFields turns into an
     * IllegalStateException while other callers dereference it directly.
     */
    public ReviewTemplate getTemplate()
    {
        return getEngine().loadEngineObjectById(ReviewTemplate.class, data.customFieldTemplateId);
    }

    /**
     * Loaded by id on each call; not cached.
     */
    public User getCreator()
    {
        return getEngine().loadEngineObjectById(User.class, data.creatorId);
    }

    public String getTitle()
    {
        return data.title;
    }

    /**
     * True for null, empty or whitespace-only titles, and for the exact UNTITLED_REVIEW_TITLE
     * text.
     */
    public boolean isUntitled()
    {
        return StringUtils.isBlank(getTitle()) || UNTITLED_REVIEW_TITLE.equals(getTitle());
    }

    /**
     * Null or empty titles are ignored, leaving the current title; any other value is stored and
     * passed to remote-system automatic linking with the new title.
     */
    public void setTitle(String title)
    {
        if (title != null && title.length() > 0)
        {
            data.title = title;
            getEngine().remoteSystemAutomaticLinking(this, title);
        }
    }

    public Date getCreationDate()
    {
        return data.creationDate;
    }

    /**
     * The stored value is whole seconds in an int; it is widened to long before multiplying,
     * because 1,700,000,000 * 1000 overflows int but fits in long as 1,700,000,000,000 ms.
     */
    public Date getLastPhaseChangeDate()
    {
        return UtcDateUtils.UTC(((long)data.lastPhaseChangeDateInSecs) * 1000L);
    }

    public Integer getLastPhaseChangeDateInSecs()
    {
        return data.lastPhaseChangeDateInSecs;
    }

    /**
     * Milliseconds are divided down to whole seconds, so 1,500 ms is stored as 1 and reads back as
     * 1,000 ms.
     */
    public void setLastPhaseChangeDate(Date lastPhaseChangeDate)
    {
        data.lastPhaseChangeDateInSecs = (int)(lastPhaseChangeDate.getTime() / 1000L);
    }

    /**
     * Returns null when deadlines are switched off globally or the stored value fails
     * ReviewDeadline.isValidDeadline, so callers treat null as no deadline.
     */
    public Date getDeadline()
    {
        return getEngine().getSystemGlobals().getDeadlinesSupported() && ReviewDeadline.isValidDeadline(data.deadline) ? data.deadline : null;
    }

    /**
     * Notifications are sent only when the raw stored deadline and the new one are both non-null
     * and differ. Because a cleared deadline is stored as Engine.MIN_DATABASE_DATE rather than
     * null, setting a date on a previously cleared review also takes this branch; a null argument
     * always takes the else branch.
     */
    public void setDeadline(final Date dueDate)
    {
        if (data.deadline != null && dueDate != null && data.deadline.compareTo(dueDate) != 0 )
        {
            data.deadline = dueDate;

            List<Assignment> assignments = getUserAssignments();
            // Each user assignment is notified separately, with the creator as the sender; a user
            // holding two assignments is notified twice.
            for(Assignment assignment : assignments)
            {
                User assignedUser = assignment.getUser();
                NotificationMessageFactory.sendNotifications(getEngine(), getCreator(), assignedUser, this, null, NotificationTemplate.TemplateType.REVIEW_DEADLINE_CHANGE);
            }
        }
        else
        {
            // A null due date is stored as Engine.MIN_DATABASE_DATE, so the data field is non-null
            // after this point.
            data.deadline = dueDate == null ? Engine.MIN_DATABASE_DATE : dueDate;
        }
        // Drops the cached ReviewDeadline so getDeadlineInfo builds one for the new date.
        reviewDeadline = null;

    }

    /**
     * When the product has no group support this returns null whatever groupId holds, and every
     * group-based rule then sees a review without a group.
     */
    public GroupDescription getGroup()
    {
        if (!Product.getFeatures().supportsGroups())
        {
            return null;
        }
        return getEngine().loadEngineObjectById(GroupDescription.class, data.groupId);
    }

    public void setGroup(GroupDescription group)
    {
        // A null group is stored as 0.
        data.groupId = group == null ? Integer.valueOf(0) : group.getId();
    }

    /**
     * Returns "N/A" for no deadline or a terminal phase; otherwise the date, in the user's format
     * or yyyy-MM-dd when user is null, followed by " (status)" when getDeadlineStatusText returns
     * a text.
     */
    public String getLongDeadlineDescription(final User user)
    {
        Date deadline = getDeadline();

        if ( deadline == null || getPhase().isTerminal())
            return "N/A";

        StringBuilder description = new StringBuilder();
        if(user == null)
        {
            description.append(defaultDeadlineFormat.format(deadline));
        }
        else
        {
            description.append(user.getFormattedDate(deadline));
        }

        String deadlineStatusText = getDeadlineStatusText();
        if(deadlineStatusText != null)
        {
            description.append(" (").append(deadlineStatusText).append(")");
        }

        return description.toString();
    }
    /**
     * Static and shared by all reviews; used only when no user is given.
     */
    private static SimpleThreadSafeDateFormat defaultDeadlineFormat = new SimpleThreadSafeDateFormat("yyyy-MM-dd");



    /**
     * Category names and field keys for review metadata; REVIEW_CUSTOM_FIELDS is the category
     * getUserDefinedFieldMetaData queries, and the INTERNAL_ keys are registered with defaults in
     * createSystemMetaData.
     */
    public static final String REVIEW_CUSTOM_FIELDS = "AdminReviewFields";
    public static final String REVIEW_PARTICIPANT_FIELDS = "AdminReviewParticipantFields";
    private static final String REVIEW_PURPOSE = "Purpose";
    public static final String REVIEW_OVERVIEW = "Overview";
    /**
     * Category of internal per-review values that are not shown to users: consolidated flag,
     * upload restriction, external task id, issue id and changelist log.
     */
    public static final String INTERNAL_METADATA_FIELDS = "ReviewInternalFields";
    private static final String INTERNAL_METADATA_CONSOLIDATED = "Consolidated";
    private static final String INTERNAL_METADATA_RESTRICTED_UPLOAD = "RestrictedUpload";
    public static final String INTERNAL_METADATA_EXTERNAL_TASK_ID = "ExternalTaskId";
    public static final String INTERNAL_METADATA_JIRA_ISSUE_ID = "JiraIssueId";
    public static final String INTERNAL_METADATA_CHANGELIST_LOG = "ChangelistLog";

    /**
     * Full assignment list of the review, sorted, loaded by preloadAssignments; getAssignments
     * filters it on every call rather than caching the filtered views.
     */
    private List<Assignment> assignmentCache;
    /**
     * Join rows between this review and its changelists, sorted; the source for every
     * getChangelists call.
     */
    private List<JoinReviewChangelist> changelistJoins;
    /**
     * Comments grouped by their stored version id, built from commentCache on first use by
     * getCommentsForVersions.
     */
    private HashMap<Integer, List<Comment>> commentsByVersionIdCache;
    private List<Comment> commentCache;
    private List<Defect> defectCache;
    /**
     * Chat thread set for the whole review, built by getConversations; a null value makes the
     * private getConversations build threads for one file only.
     */
    private ChatThreadSet conversations;

    /**
     * 0 unless a deadline exists and the phase is in progress; otherwise the priority of the
     * deadline's current status, which deadlineLooming compares with 0.
     */
    public int getPriority()
    {
        final ReviewDeadline deadlineInfo = getDeadlineInfo();
        return deadlineInfo != null && getPhase().inProgress() ? deadlineInfo.getStatus().getPriority() : 0;
    }

    public boolean deadlineLooming()
    {
        return getPriority() > 0;
    }

    /**
     * Terminal reviews get their status measured at the time of the last activity (or creation
     * when there is none); other phases use getStatusText() without a reference time.
     */
    String getDeadlineStatusText()
    {
        final ReviewDeadline deadlineInfo = getDeadlineInfo();
        if (deadlineInfo == null)
            return null;

        final Phase phase = getPhase();
        // The phase is set on the cached ReviewDeadline again before reading the text.
        deadlineInfo.setReviewPhase(phase);
        final Calendar deadlineReferenceTime = new GregorianCalendar();
        if (phase.isTerminal())
        {
            deadlineReferenceTime.setTime(getLastActivity());
            return deadlineInfo.getStatusText(deadlineReferenceTime);
        }
        else
        {
            return deadlineInfo.getStatusText();
        }
    }

    /**
     * Returns null when deadlines are off or no valid deadline exists. The ReviewDeadline is built
     * once and reused; only setDeadline discards it, since purgeInternalCaches leaves
     * reviewDeadline alone, and a phase change since the last call is pushed into the cached
     * object.
     */
    ReviewDeadline getDeadlineInfo()
    {
        if (!getEngine().getSystemGlobals().getDeadlinesSupported())
            return null;

        final Phase reviewPhase = getPhase();
        if (reviewDeadline == null)
        {
            final Date deadline = getDeadline();
            if (deadline == null)
                return null;

            reviewDeadline = new ReviewDeadline(deadline, 1, reviewPhase);
        }
        else if (reviewDeadline.getReviewPhase() != reviewPhase)
        {
            reviewDeadline.setReviewPhase(reviewPhase);
        }
        return reviewDeadline;
    }

    /**
     * Maps the stored phase code to the Phase enum on every call.
     */
    public Phase getPhase()
    {
        return Phase.fromDbCode(data.phaseId);
    }

    /**
     * A null phase is ignored and the stored phase stays; package-private, so phase changes come
     * from code in this package.
     */
    void setPhase(Phase phase)
    {
        if (phase != null)
            data.phaseId = phase.getDbCode();
    }

    /**
     * Plain text form; see the two-argument overload.
     */
    public String getDisplayText(boolean withTitle)
    {
        return getDisplayText(withTitle, false);
    }

    /**
     * Builds "Review #42", adds ': "Title"' when withTitle is set, then " (deadline status)" when
     * one exists. With withHtml the text is HTML-escaped, so a title Fix gives Review #42:
     * &quot;Fix&quot;.
     */
    String getDisplayText(boolean withTitle, boolean withHtml)
    {
        String result = "Review #" + (getId());
        if (withTitle)
        {
            result += ": \"" + getTitle() + "\"";
        }

        String deadlineText = getDeadlineStatusText();
        if (deadlineText != null)
        {
            // When a status exists, the plain part is escaped before the span tag is added and the
            // method returns early, so the escape below is not applied a second time to the tag.
            if (withHtml)
                result = StringEscapeUtils.escapeHtml(result) + "<span style=\"color: #900; font-weight: bold;\">";
            result += " (" + deadlineText + ")";
            if (withHtml)
            {
                result += "</span>";
                return result;
            }
        }

        if (withHtml)
        {
            result = StringEscapeUtils.escapeHtml(result);
        }

        return result;
    }

    /**
     * @return List of {@link Comment}s for entire review. If there n comments then we have only 1 query
     */
    public List<Comment> getComments()
    {
        // Loaded once and kept until purgeInternalCaches; every caller gets the same list object.
        if (commentCache == null)
            commentCache = getEngine().commentsFind(MAX_COMMENTS_IN_REVIEW, this, (User)null, null, null);
        return commentCache;
    }

    /**
     * Returns comments whose stored version id is in versionIds, sorted by Comment's natural
     * order. An empty set, or ids without comments, give an empty list.
     */
    public List<Comment> getCommentsForVersions(Set<Integer> versionIds)
    {
        if (commentsByVersionIdCache == null)
        {
            // The grouping map is built once from getComments and reused until purgeInternalCaches
            // resets both.
            commentsByVersionIdCache = new HashMap<Integer, List<Comment>>();
            for (Comment comment : getComments())
            {
                List<Comment> commentsForVersion = commentsByVersionIdCache.get(comment.data.versionId);
                if (commentsForVersion == null)
                {
                    commentsForVersion = new ArrayList<Comment>(30);
                    commentsByVersionIdCache.put(comment.data.versionId, commentsForVersion);
                }
                commentsForVersion.add(comment);
            }
        }

        // A new list on each call, so callers may change it without touching the cache.
        ArrayList<Comment> result = new ArrayList<Comment>(300);
        for (Integer versionId : versionIds)
        {
            List<Comment> commentsForVersion = commentsByVersionIdCache.get(versionId);

            if (commentsForVersion != null)
                result.addAll(commentsForVersion);
        }
        Collections.sort(result);
        return result;
    }
    /**
     * Null versions are skipped before their ids are collected.
     */
    public List<Comment> getCommentsForVersions(List<Version> versions)
    {
        return getCommentsForVersions(versions.stream().filter(Objects::nonNull).map(EngineObjectBase::getId).collect(Collectors.toSet()));
    }

    public List<Defect> getDefects()
    {
        if (defectCache == null)
            defectCache = getEngine().defectsFind(MAX_DEFECTS_IN_REVIEW, this, (User)null);
        return defectCache;
    }

    /**
     * Filters the cached defect list by version id on each call; the result is a new list.
     */
    public List<Defect> getDefectsForVersions(Set<Integer> versionIds)
    {
        List<Defect> defects = getDefects();
        ArrayList<Defect> result = new ArrayList<Defect>(defects.size());
        for (Defect defect : defects)
        {
            if (versionIds.contains(defect.getVersionId()))
                result.add(defect);
        }
        return result;
    }

    /**
     * A defect counts as open when it is neither marked fixed nor marked external; one such defect
     * is enough.
     */
    public boolean hasOpenDefects()
    {
        for (Defect defect : getDefects())
        {
            if (!defect.isMarkedFixed() && !defect.isMarkedExternal())
                return true;
        }
        return false;
    }

    /**
     * Allowed exactly when whyIsNotAllowedToAccessContent returns null.
     */
    public boolean canAccessContent(final User user)
    {
        return whyIsNotAllowedToAccessContent(user) == null;
    }

    /**
     * The effective access kind from getReviewAccess picks the rule through the visitor. The user
     * must be non-null for every kind except anyone, because those visitors call methods on it.
     */
    public String whyIsNotAllowedToAccessContent(final User user)
    {
        return getReviewAccess().accept(new ReviewAccess.IReviewAccessVisitor<String>()
        {
            public String visitAnyone()
            {
                return null;
            }

            // Either test passing is enough; when both fail the two messages are joined with " and
            // ".
            public String visitGroupOrParticipants()
            {
                String whyNotParticipant = visitParticipants();
                if (whyNotParticipant == null)
                    return null;
                String whyNotGroup = visitGroup();
                if (whyNotGroup == null)
                    return null;
                return whyNotParticipant + " and " + whyNotGroup;
            }

            // Administrators, the creator, any user assignment holder, and members of a pool group
            // assigned to the review may see the content.
            public String visitParticipants()
            {
                if (user.isAdministrator())
                    return null;
                if (getCreator().equals(user))
                    return null;
                if (getAssignmentForUser(user) != null)
                    return null;

                // Pool group membership means userCanAccessReviewsByGroup is true for at least one
                // group with a pool assignment.
                if (includedInReviewPoolGroups(user))
                    return null;

                return user.getDisplayName() + " is not a participant in " + getDisplayText(false);
            }

            // Unlike isAllowedToParticipate, a review without a group refuses non-administrators
            // here.
            public String visitGroup()
            {
                if (user.isAdministrator())
                    return null;

                GroupDescription group = getGroup();

                if(group == null)
                {
                    return user.getDisplayName() + " does not have access to any group";
                }

                if (getEngine().userCanAccessReviewsByGroup(user, group))
                    return null;
                return user.getDisplayName() + " does not have access to " + getEngine().getSystemGlobals().getGroupLabelSingular() + " '" + group.getTitle() + "'";
            }

            // Both tests must pass; the participant message is returned first when it fails.
            public String visitGroupParticipants()
            {
                String whyNot = visitParticipants();
                if (whyNot == null)
                    whyNot = visitGroup();
                return whyNot;
            }
        });
    }

    /**
     * True when the user can access reviews of any group that has a pool assignment on this
     * review; false when there are no pool assignments.
     */
    private boolean includedInReviewPoolGroups(User user)
    {
        Set<GroupDescription> reviewPoolGroups = getReviewPoolGroups();
        for (GroupDescription reviewPoolGroup : reviewPoolGroups)
        {
            if (getEngine().userCanAccessReviewsByGroup(user, reviewPoolGroup))
                return true;
        }
        return false;
    }

    /**
     * Collects the pool group of each group assignment; the set drops repeats.
     */
    private Set<GroupDescription> getReviewPoolGroups()
    {
        Set<GroupDescription> reviewPoolGroups = new HashSet<GroupDescription>();
        for (Assignment assignment : getGroupAssignments())
        {
            reviewPoolGroups.add(assignment.getPoolGroup());
        }
        return reviewPoolGroups;
    }

    /**
     * Phase rules come first and apply to everyone, administrators included. Creator, authors and
     * administrators then pass; other users must be participants, and participants are refused
     * when uploads are restricted.
     */
    public String whyIsNotAllowedToUploadContent(final User user)
    {
        if (user == null)
            return "Cannot upload files to a review if you are anonymous.";
        final Phase phase = getPhase();
        if (phase.isFail())
            return "Cannot upload files to a review after it has been " + DataModelUtils.getCustomName(phase, getEngine()) + ".";
        if (phase == Phase.COMPLETED)
            return "Cannot upload files to a review after it has been completed.";
        if (user.isAdministrator())
            return null;
        if (com.google.common.base.Objects.equal(getCreator(), user))
            return null;
        if (getAuthors().contains(user))
            return null;
        if (!isParticipant(user))
            return "Cannot upload files to a review if you are not a review participant.";
        if (isUploadRestricted())
            return "Cannot upload files to this Review; it is restricted to uploads by the Review creator or a system administrator.";
        return null;
    }

    /**
     * The user is only checked for null. Failed phases always refuse; terminal phases refuse only
     * when reopening reviews is not allowed.
     */
    public String whyIsNotAllowedToAccept(final User user)
    {
        if (user == null)
            return "You cannot accept conversations anonymously.";

        final Phase phase = getPhase();
        final SystemGlobals systemGlobals = getEngine().getSystemGlobals();

        if (phase.isFail())
            return "Cannot accept conversations after the Review has been " + DataModelUtils.getCustomName(phase, getEngine()) + ".";
        if (phase.isTerminal() && !systemGlobals.getAllowReopenReviews())
            return "Cannot accept comments after the Review has completed.";

        return null;
    }

    /**
     * Only failed phases refuse; completed reviews still allow marking read.
     */
    public String whyIsNotAllowedToMarkRead(final User user)
    {
        if (user == null)
            return "You cannot mark conversations \"read\" anonymously.";

        final Phase phase = getPhase();

        if (phase.isFail())
            return "Cannot mark a conversation \"read\" after the Review has been " + DataModelUtils.getCustomName(phase, getEngine()) + ".";

        return null;
    }

    public String whyIsNotAllowedToCreateComment(final User user)
    {
        // The check order matters: phase rules bind administrators too, while the access,
        // global-setting and workflow rules below are skipped for them.
        if (user == null)
            return "You cannot comment anonymously.";

        // Create comments on review allowed only if:
        //     1. Review has not failed, and is not terminal unless reopening is allowed
        //     2. User is granted access to this review content
        //     3. System Global setting allow_participant_comments set to true
        final Phase phase = getPhase();
        final SystemGlobals systemGlobals = getEngine().getSystemGlobals();

        if (phase.isFail())
            return "Cannot create comments after the Review has been " + DataModelUtils.getCustomName(phase, systemGlobals);

        // A terminal phase stays open for comments when reopening is allowed.
        if (phase.isTerminal() && !systemGlobals.getAllowReopenReviews())
            return "Cannot create comments after the Review has completed.";

        if (user.isAdministrator())
            return null;

        String reason = whyIsNotAllowedToAccessContent(user);
        if (reason != null)
            return reason;
        // The global setting is read only for non-administrators, after the access check.
        if (!systemGlobals.getAllowParticipantComments())
            return "Comments are disabled.";

        // Creator allowed to create comment in pre-inspection phase
        if (phase.isPreInspection() && user.equals(getCreator()))
            return null;

        // A null or empty result means no workflow restriction applies.
        String commentsWorkflowRestrictions = checkCommentsWorkflowRestrictions(phase, user, true);
        if (!Strings.isNullOrEmpty(commentsWorkflowRestrictions))
            return commentsWorkflowRestrictions;

        return null;
    }

    /**
     * Two template rules, each skipped for the creator, authors and administrators: no comments or
     * defects in REWORK unless enabled, and none after a passed deadline unless enabled. For
     * example, with a deadline before now and after-deadline entries disabled, a plain reviewer
     * creating a defect gets "Defects are disabled after reaching deadline."
     */
    private String checkCommentsWorkflowRestrictions(Phase phase, User user, boolean isComment)
    {
        String subject = isComment ? "Comments" : "Defects";

        if(!getTemplate().isCommentsDuringReworkEnabled() && com.google.common.base.Objects.equal(phase, Phase.REWORK) && !user.equals(getCreator()) && !getAuthors().contains(user) && !user.isAdministrator())
        {
            return subject + " are disabled in rework phase.";
        }

        // A null deadline skips this rule, and getDeadline returns null when deadlines are off
        // globally.
        if(!getTemplate().isCommentsAfterDeadlineEnabled() && getDeadline()!= null && getDeadline().before(new Date()) && !user.equals(getCreator()) && !getAuthors().contains(user) && !user.isAdministrator())
        {
            return subject + " are disabled after reaching deadline.";
        }

        return null;
    }

    /**
     * CREATE does not require a defect, so the null defect passes getDefectPermissionError's
     * check.
     */
    public String whyIsNotAllowedToCreateDefect(final User user)
    {
        Defect defect = null;
        return getDefectPermissionError(DefectAction.CREATE, user, defect);
    }


    public String whyIsNotAllowedToFixDefect(final User user, final Defect defect)
    {
        return getDefectPermissionError(DefectAction.FIX, user, defect);
    }

    public String whyIsNotAllowedToModifyDefect(final User user, final Defect defect)
    {
        return getDefectPermissionError(DefectAction.MODIFY, user, defect);
    }

    public String whyIsNotAllowedToDeleteDefect(final User user, final Defect defect)
    {
        return getDefectPermissionError(DefectAction.DELETE, user, defect);
    }

    /**
     * Each action supplies how to read a Role.DefectPrivilege; the shared getRoleError picks own
     * or other privileges by comparing the user with the defect's creator.
     */
    private enum DefectAction
    {
        /**
         * CREATE overrides getRoleError to test only whether the role may create defects, so its
         * hasPrivs is not reached from this class.
         */
        CREATE
        {
            @Override
            public boolean requiresDefect()
            {
                return false;
            }

            public String getRoleError(Assignment assignment, Defect defect)
            {
                final String defectsLabelPlural = assignment.getEngine().getSystemGlobals().getDefectsLabelPlural();
                final Role role = assignment.getRole();
                if (!role.isAllowedToCreateDefects())
                {
                    return "Your role in this Review -- " + role.getDisplayName() + " -- is not allowed to create " + defectsLabelPlural + ".";
                }
                return null;
            }

            protected boolean hasPrivs(Role.DefectPrivilege privs)
            {
                throw new UnsupportedOperationException("This method is never called.");
            }
        },

        FIX
                {
                    protected boolean hasPrivs(Role.DefectPrivilege privs)
                    {
                        return privs.canFixDefect();
                    }
                },

        MODIFY
                {
                    protected boolean hasPrivs(Role.DefectPrivilege privs)
                    {
                        return privs.canModifyDefect();
                    }
                },

        DELETE
                {
                    protected boolean hasPrivs(Role.DefectPrivilege privs)
                    {
                        return privs.canDeleteDefect();
                    }
                };

        /**
         * Lower-cased constant name used in messages, for example "Cannot fix ...".
         */
        public String getName()
        {
            return this.name().toLowerCase();
        }

        protected abstract boolean hasPrivs(Role.DefectPrivilege privs);

        /**
         * Chooses own-defect privileges when the assignment's user created the defect and
         * other-defect privileges otherwise, then tests them with this action's hasPrivs.
         */
        public String getRoleError(Assignment assignment, Defect defect)
        {
            final User user = assignment.getUser();
            final Role role = assignment.getRole();

            final SystemGlobals systemGlobals = user.getEngine().getSystemGlobals();
            final String defectLabelSingular = systemGlobals.getDefectLabelSingular();
            final String defectsLabelPlural = systemGlobals.getDefectsLabelPlural();

            // The defect must be non-null here; getDefectPermissionError enforces that for every
            // action except CREATE.
            final boolean userIsDefectCreator = user.equals(defect.getCreator());
            if (userIsDefectCreator)
            {
                final Role.DefectPrivilege privs = role.getOwnDefectPrivileges();
                if (!hasPrivs(privs))
                {
                    return "Your role in this Review -- " + role.getDisplayName() + " -- is not allowed to " + getName() + " " + defectsLabelPlural + " you created.";
                }
            }
            else
            {
                final Role.DefectPrivilege privs = role.getOtherDefectPrivileges();
                if (!hasPrivs(privs))
                {
                    return "Your role in this Review -- " + role.getDisplayName() + " -- is not allowed to " + getName() + " " + defectsLabelPlural + " created by other participants.";
                }
                // Checked only for defects created by someone else and only after their privileges
                // pass: with the global restriction on, fix, modify and delete on others' defects
                // are refused even for roles granted them.
                if (systemGlobals.getFixDefectRestricted())
                {
                    return "The creator of the " + defectLabelSingular + " is the only one allowed to " + getName() + " it.";
                }
            }
            return null;
        }

        /**
         * Only CREATE returns false; the other actions need a defect to decide between own and
         * other privileges.
         */
        public boolean requiresDefect()
        {
            return true;
        }
    }

    /**
     * Returns null when allowed or the first failing rule's message. A null user, or a missing
     * defect for FIX, MODIFY or DELETE, throws IllegalArgumentException instead of returning a
     * message.
     */
    private String getDefectPermissionError(DefectAction action, final User user, final Defect defect)
    {
        final SystemGlobals systemGlobals = getEngine().getSystemGlobals();
        final String defectLabelSingular = systemGlobals.getDefectLabelSingular();
        final String defectsLabelPlural = systemGlobals.getDefectsLabelPlural();
        final String actionName = action.getName();

        if (user == null)
            throw new IllegalArgumentException("You cannot " + actionName + " a " + defectLabelSingular + " anonymously.");

        if (action.requiresDefect() && defect == null)
            throw new IllegalArgumentException("A defect object is required to check permissions to " + actionName);

        // Content access is checked before the phase, so users who cannot see the review get the
        // access message.
        String reason = whyIsNotAllowedToAccessContent(user);
        if (reason != null)
            return reason;
        final Phase phase = getPhase();

        if (phase.isFail())
            return "Cannot " + actionName + " " + defectsLabelPlural + " after the Review has been " + DataModelUtils.getCustomName(phase, systemGlobals) + ".";

        // Only COMPLETED is refused here besides failed phases, and only when reopening is not
        // allowed.
        if (phase == Phase.COMPLETED && !systemGlobals.getAllowReopenReviews())
            return "Cannot " + actionName + " " + defectsLabelPlural + " after the Review has completed.";

        // Administrators skip the participant, workflow and role rules below.
        if (user.isAdministrator())
            return null;

        // Creator allowed to handle defects in pre-inspection phase
        if (phase.isPreInspection() && user.equals(getCreator()))
            return null;

        // Non-creators, and creators after pre-inspection, need a user assignment.
        Assignment assign = getAssignmentForUser(user);
        if (assign == null)
            return "Cannot " + actionName + " " + defectsLabelPlural + " unless you're a participant in the Review.";

        // Rework and deadline restrictions apply to creating defects only; fix, modify and delete
        // go straight to the role check.
        if (com.google.common.base.Objects.equal(DefectAction.CREATE, action))
        {
            String commentsWorkflowRestrictions = checkCommentsWorkflowRestrictions(phase, user, false);
            if (!Strings.isNullOrEmpty(commentsWorkflowRestrictions))
                return commentsWorkflowRestrictions;
        }

        // null means the role grants the action.
        String roleError = action.getRoleError(assign, defect);
        if (roleError != null)
            return roleError;
        else
            return null;
    }

    /**
     * Requires the general modify permission first, then that the user is a participant,
     * administrator or creator; group members allowed by whyIsNotAllowedToModify are refused here.
     * An assigned user also needs a role that may modify general info.
     */
    public String whyIsNotAllowedToModifyGeneralInfo(final User user)
    {
        String whyCanNotModReview = whyIsNotAllowedToModify(user);
        if (!StringUtils.isEmpty(whyCanNotModReview))
            return whyCanNotModReview;

        if (!isParticipant(user) && !user.isAdministrator() && !getCreator().equals(user))
            return "Cannot modify the review general information because you are not a participant of that review.";

        Assignment assignment = getAssignmentForUser(user);
        if (assignment != null)
        {
            if (!assignment.getRole().isAllowedToModifyReviewGeneralInfo() && !user.isAdministrator())
            {
                return String.format("Your role, %s, is not allowed to modify the review.", assignment.getRole().getDisplayName());
            }
            else
                return null;
        }
        else
            return null;
    }

    /**
     * Same as the one-argument form except the reopen-related completed check is skipped.
     */
    public String whyIsNotAllowedToModifyChecklistIgnoreCompleted(final User user)
    {
        return whyIsNotAllowedToModifyChecklist(user, false);
    }

    public String whyIsNotAllowedToModifyChecklist(final User user)
    {
        return whyIsNotAllowedToModifyChecklist(user, true);
    }

    /**
     * The first call always runs whyIsNotAllowedToModify with its completed check, so a COMPLETED
     * review is refused there unless editing details after completion is allowed; checkCompleted
     * only governs the later test against the reopen setting.
     */
    public String whyIsNotAllowedToModifyChecklist(final User user, boolean checkCompleted)
    {
        String whyCanNotModReview = whyIsNotAllowedToModify(user);
        if (!StringUtils.isEmpty(whyCanNotModReview))
            return whyCanNotModReview;

        // Participants, administrators and the creator pass; others are refused even if
        // whyIsNotAllowedToModify let them through.
        if (!isParticipant(user) && !user.isAdministrator() && !getCreator().equals(user))
            return "Cannot modify the review checklist because you are not a participant of that review.";

        // Users without an assignment, such as a non-participating creator, skip the role check.
        Assignment assignment = getAssignmentForUser(user);
        if ((assignment != null) && (!assignment.getRole().isAllowedToModifyChecklist() && !user.isAdministrator()))
        {
            return String.format("Your role, %s, is not allowed to modify the review checklist.", assignment.getRole().getDisplayName());
        }

        final Phase phase = getPhase();
        final SystemGlobals systemGlobals = getEngine().getSystemGlobals();

        if (checkCompleted && phase == Phase.COMPLETED && !systemGlobals.getAllowReopenReviews())
            return "Cannot modify review after it has been completed.";

        return null;
    }

    /**
     * True exactly when whyIsNotAllowedToModify returns null.
     */
    public boolean isAllowedToModify(final User user)
    {
        return whyIsNotAllowedToModify(user) == null;
    }

    public String whyIsNotAllowedToModify(final User user)
    {
        return whyIsNotAllowedToModify(user, true);
    }

    /**
     * Lets COMPLETED reviews be modified regardless of the edit-after-complete setting; the
     * javadoc below names custom fields during approval as the use.
     */
    public String whyIsNotAllowedToModifyIgnoreCompleted(final User user)
    {
        return whyIsNotAllowedToModify(user, false);
    }

    /**
     * @param checkCompleted - if false, permission to modify also allowed for Completed reviews. Used mainly to allow add custom fields during approve phase
     *
     * @return the reason the user may not modify the review, or null if allowed
     */
    private String whyIsNotAllowedToModify(final User user, boolean checkCompleted)
    {
        // The order puts visibility first, then phase, then who the user is.
        if (user == null)
            return "Cannot modify a review if you are anonymous.";

        if (!canAccessContent(user))
        {
            return "Cannot modify review due to security settings.";
        }

        // So far, we don't support modifying a review after it fails
        final Phase phase = getPhase();
        final SystemGlobals systemGlobals = getEngine().getSystemGlobals();
        if (phase.isFail())
            return String.format("Cannot modify review after it has been %s.", DataModelUtils.getCustomName(phase, systemGlobals));

        // With checkCompleted set, COMPLETED refuses unless editing details after completion is
        // allowed globally.
        if (checkCompleted && phase == Phase.COMPLETED && !systemGlobals.getAllowEditReviewDetailsAfterComplete())
            return "Cannot modify review after it has been completed.";

        // Administrators, the creator and participants pass without the group test.
        if (user.isAdministrator())
            return null;

        if (user.equals(getCreator()))
            return null;

        if (isParticipant(user))
            return null;

        // All users have access to reviews without a group.
        GroupDescription group = getGroup();
        // Reachable only for users who are not participants yet passed canAccessContent. They are
        // allowed when the review has no group, when they can access the group, or when access is
        // ANYONE.
        if (group != null)
        {
            boolean userCanAccessReviewByGroup = getEngine().userCanAccessReviewsByGroup(user, group);
            boolean anyoneCanAccessReview = ReviewAccess.ANYONE == getReviewAccess();
            if(!userCanAccessReviewByGroup && !anyoneCanAccessReview)
            {
                return "Cannot modify review unless you are a participant, an author, a member of the associated group, or an administrator.";
            }
        }
        return null;
    }

    /**
     * True exactly when whyIsNotAllowedToModifyParticipants returns null.
     */
    public boolean isAllowedToModifyParticipants(final User user)
    {
        return whyIsNotAllowedToModifyParticipants(user) == null;
    }

    /**
     * COMPLETED and failed phases refuse everyone, administrators included. The creator passes; an
     * assigned user needs a role that may modify participants; an unassigned non-creator passes
     * when the content is visible to them.
     */
    public String whyIsNotAllowedToModifyParticipants(final User user)
    {
        if (user == null)
            return "Cannot modify review participants if you are anonymous.";

        // So far, we don't support modifying participants after a review fails
        final Phase phase = getPhase();

        if (phase == Phase.COMPLETED)
            return "Cannot modify review participants after it has been completed.";

        if (phase.isFail())
            return String.format("Cannot modify review participants after it has been %s.", DataModelUtils.getCustomName(phase, getEngine()));

        if (user.isAdministrator())
            return null;

        if (user.equals(getCreator()))
            return null;

        final Assignment assignment = getAssignmentForUser(user);
        if (assignment != null)
        {
            if (assignment.getRole().isAllowedToModifyParticipants())
                return null;
            else
                return String.format("Your role, %s, is not allowed to modify review participants.", assignment.getRole().getDisplayName());
        }
        else if (!canAccessContent(user))
        {
            // An unassigned user who can see the content falls through to null and may modify
            // participants.
            return "Cannot access the review";
        }

        return null;
    }

    // the principles are the same as for whyIsNotAllowedToAccessContent
    public boolean isAllowedToParticipate(final GroupDescription reviewPool)
    {
        // Decides whether a pool group may be assigned, following the access visitor: anyone and
        // group-or-participants allow it, participants-only refuses it, and the group kinds need
        // the pool to descend from the review's group or the review to have no group.
        return getReviewAccess().accept(new ReviewAccess.IReviewAccessVisitor<Boolean>()
        {
            public Boolean visitAnyone()
            {
                return true;
            }

            public Boolean visitGroupOrParticipants()
            {
                return true;
            }

            public Boolean visitGroupParticipants()
            {
                return visitGroup();
            }

            public Boolean visitParticipants()
            {
                return false;
            }

            public Boolean visitGroup()
            {
                final GroupDescription group = getGroup();

                // If was created without a group then its visible to "All"
                return null == group || getEngine().groupIsDescendant(group, reviewPool);
            }
        });
    }


    // the principles are the same as for whyIsNotAllowedToAccessContent
    public boolean isAllowedToParticipate(final User user)
    {
        // Same as the pool form, except participants-only allows any user and the group kinds also
        // admit administrators and the creator.
        return getReviewAccess().accept(new ReviewAccess.IReviewAccessVisitor<Boolean>()
        {
            public Boolean visitAnyone()
            {
                return true;
            }

            public Boolean visitGroupOrParticipants()
            {
                return true;
            }

            public Boolean visitGroupParticipants()
            {
                return visitGroup();
            }

            public Boolean visitParticipants()
            {
                return true;
            }

            public Boolean visitGroup()
            {
                final GroupDescription group = getGroup();

                // If was created without a group then its visible to "All"
                return null == group || user.isAdministrator() || getCreator().equals(user) || getEngine().userCanAccessReviewsByGroup(user, group);
            }
        });
    }

    public boolean isAllowedToAnnotateReview(final User user)
    {
        return whyIsNotAllowedToAnnotateReview(user) == null;
    }

    /**
     * A null user throws. Only PLANNING reviews can move to annotating, and only administrators,
     * the creator or users with an author role may do it; required custom fields for the current
     * phase are checked last.
     */
    public String whyIsNotAllowedToAnnotateReview(final User user)
    {
        if (user == null)
            throw new IllegalArgumentException(USER_MUST_NOT_BE_NULL);
        else if (Phase.PLANNING != getPhase())
            return "Only a Review in " + Phase.PLANNING.getName() + " can be moved to " + Phase.ANNOTATING.getName() + ".";
        else
        {
            boolean hasPermission = false;

            if (user.isAdministrator() || com.google.common.base.Objects.equal(getCreator(), user))
                hasPermission = true;
            else
            {
                final Assignment assignment = getAssignmentForUser(user);
                hasPermission = assignment != null && assignment.getRole().isAuthor();
            }

            if (!hasPermission)
                return "You are not allowed to move this Review to " + Phase.ANNOTATING.getName() + ".";
            // A blank or null message means every required field is set.
            String customFieldError = checkRequiredCustomFields(user);
            if (!StringUtils.isBlank(customFieldError))
                return customFieldError;

            return null;
        }
    }

    /**
     * Checks against the current phase through the one-argument form.
     */
    public boolean isAllowedToFinishPreinspection(final User user)
    {
        return whyIsNotAllowedToFinishPreinspection(user) == null;
    }

    /**
     * Required custom fields are checked against targetPhase, so callers can validate fields for
     * the phase being entered. The title test refuses only a non-null title that trims to empty; a
     * null title passes it.
     */
    public String whyIsNotAllowedToFinishPreinspection(final User user, Phase targetPhase)
    {
        if (user == null)
            return "You cannot begin a Review anonymously";

        if (!getPhase().isPreInspection())
            return "Review is already in progress.";

        // The creator and administrators pass; other users need an author role on their
        // assignment.
        if (!user.isAdministrator() && !user.equals(getCreator()))
        {
            final Assignment assignment = getAssignmentForUser(user);
            boolean hasPermission = assignment != null && assignment.getRole().isAuthor();

            if (!hasPermission)
                return "Only the Review author or creator, or an administrator, may begin the Review.";
        }

        final String customFieldError = checkRequiredCustomFields(user, targetPhase);
        if (!StringUtils.isBlank(customFieldError))
            return customFieldError;

        if(getTitle() != null && getTitle().trim().length() == 0)
        {
            return "Review Title should not be empty.";
        }

        return null;
    }

    /**
     * Uses the current phase as the target phase.
     */
    public String whyIsNotAllowedToFinishPreinspection(final User user)
    {
        return whyIsNotAllowedToFinishPreinspection(user, getPhase());
    }

    public boolean isAllowedToFinishReview(final User user)
    {
        return whyIsNotAllowedToFinishReview(user) == null;
    }

    /**
     * Checks with FINISHED_UNTIL_ANY as the finish type.
     */
    public ReasonNotAllowedToFinishReview whyIsNotAllowedToFinishReview(final User user)
    {
        return whyIsNotAllowedToFinishReview(user, AssignmentState.FINISHED_UNTIL_ANY);
    }

    /**
     * Fixed texts; getReasonText ignores its SystemGlobals argument and returns the text given to
     * the constant.
     */
    public static enum ReasonNotAllowedToFinishReview
    {
        NOT_ASSIGNED("You are not assigned to this Review. \n Only participants can approve reviews."),
        ROLE_DOESNT_FINISH("Your role does not approve reviews. \n When all other participants have approved the Review it will automatically go to the next phase."),
        UNREAD_COMMENTS("You have unread comments.\n You must either post a response or mark the comment as \"read\" before you can approve the Review."),
        DISALLOWED_FINISHTYPE("Your role must read all comments. \n Therefore you may only 'Approve Until Any Activity'."),
        UNSET_REQUIRED_PARTICIPANT_CUSTOM_FIELDS("You cannot approve a Review until you set your participant custom fields."),
        UNSET_REQUIRED_REVIEW_CUSTOM_FIELDS("You cannot approve a Review until you set all required custom fields."),
        UNSET_REQUIRED_CHECKLIST_CUSTOM_FIELDS("You cannot approve a Review until you set your checklist custom fields."),
        SELF_WAIT("You're not allowed to wait on yourself."),
        NOT_IN_INSPECTING("This Review is not in progress."),
        CHECKLIST_NOT_COMPLETE("This template requires the checklist to be completed. The Review cannot be completed until all checklist items have been checked (either by you or other participants in the Review.)");

        private String reasonText;

        private ReasonNotAllowedToFinishReview(String text)
        {
            reasonText = text;
        }

        public String getReasonText (SystemGlobals systemGlobals)
        {
            return reasonText;
        }
    }

    /**
     * Required custom fields are checked before the phase, so a review outside INSPECTING with
     * unset fields reports the field reason. The message is searched for the section headings in
     * order review, participant, checklist; when several sections fail, the review reason wins.
     * For reworked finish types the custom-field check is skipped.
     */
    public ReasonNotAllowedToFinishReview whyIsNotAllowedToFinishReview(final User user, AssignmentState finishType)
    {
        final String customFieldError = finishType.isReworked() ? "" : checkRequiredCustomFields(user); // errors for custom fields on reworked are disabled.
        if (customFieldError != null && Strings.containsData(customFieldError))
        {
            if (customFieldError.contains(REQUIRED_REVIEW_CUSTOM_FIELDS))
                return ReasonNotAllowedToFinishReview.UNSET_REQUIRED_REVIEW_CUSTOM_FIELDS;

            if (customFieldError.contains(REQUIRED_PARTICIPANT_CUSTOM_FIELDS))
                return ReasonNotAllowedToFinishReview.UNSET_REQUIRED_PARTICIPANT_CUSTOM_FIELDS;

            if (customFieldError.contains(REQUIRED_CHECKLIST_CUSTOM_FIELDS))
                return ReasonNotAllowedToFinishReview.UNSET_REQUIRED_CHECKLIST_CUSTOM_FIELDS;
        }

        final Assignment assign = getAssignmentForUser(user);

        // Outside INSPECTING, an author in REWORK gets null (allowed to finish); every other case
        // is NOT_IN_INSPECTING.
        if (getPhase() != Phase.INSPECTING)
        {
            // determine if this is a case where an Author assignment can reset to reworked
            if (getPhase() == Phase.REWORK && assign != null && assign.getRole().isAuthor())
                return null;
            else
                return ReasonNotAllowedToFinishReview.NOT_IN_INSPECTING;
        }

        // The assignment was looked up before the phase test, so a user without one is reported as
        // NOT_ASSIGNED only during INSPECTING.
        if (assign == null)
            return ReasonNotAllowedToFinishReview.NOT_ASSIGNED;

        final Role role = assign.getRole();
        if (!role.isAllowedToFinishReviews())
            return ReasonNotAllowedToFinishReview.ROLE_DOESNT_FINISH;

        // a role set to "Until Author" cannot finish until someone else finishes, and the Author is allowed to finish
        // when there are no other assignments. Prohibit here, as this check requires access to all review assignments.
        if ((AssignmentState.FINISHED_UNTIL_AUTHOR.equals(finishType) || AssignmentState.REWORKED_UNTIL_AUTHOR.equals(finishType)) && assign.isOnlyAuthor())
            return ReasonNotAllowedToFinishReview.SELF_WAIT;

        // Roles that must read all comments may finish only with an until-any state and only with
        // no unread conversations.
        if (role.forcedToReadAllComments())
        {
            if (!AssignmentState.FINISHED_UNTIL_ANY.equals(finishType) && !AssignmentState.REWORKED_UNTIL_ANY.equals(finishType))
                return ReasonNotAllowedToFinishReview.DISALLOWED_FINISHTYPE;

            if (getConversations().hasNewConversations(user))
                return ReasonNotAllowedToFinishReview.UNREAD_COMMENTS;
        }

        // Each checklist on the review is looked up in the template's checklist settings; a
        // mandatory one with any unchecked item blocks finishing.
        if (Product.getFeatures().supportsChecklists())
        {
            for (Checklist checklist : getChecklists())
            {
                ReviewTemplateChecklists reviewTemplate = getEngine().reviewTemplateChecklistsFind(getTemplate().getId(), checklist.getId());
                if (reviewTemplate.isChecklistMandatory() && !isChecklistCompleted(checklist.getId()))
                {
                    return ReasonNotAllowedToFinishReview.CHECKLIST_NOT_COMPLETE;
                }
            }
        }

        return null;
    }

    /**
     * Checks with WAITING_FOR_ANY as the wait type.
     */
    public ReasonNotAllowedToWaitOnReview whyIsNotAllowedToWaitOnReview(final User user)
    {
        return whyIsNotAllowedToWaitOnReview(user, AssignmentState.WAITING_FOR_ANY);
    }

    /**
     * Reasons a participant may not wait; ALREADY_FINISHED builds its text from the defect label
     * in SystemGlobals, while the others return their fixed text.
     */
    public static enum ReasonNotAllowedToWaitOnReview
    {
        NOT_ASSIGNED("You are not assigned to this Review.  Only participants can wait on reviews."),
        /**
         * Built with null text, so only its overridden getReasonText produces a message.
         */
        ALREADY_FINISHED(null) {
            public String getReasonText (final SystemGlobals systemGlobals)
            {
                return "You have already indicated that you are finished with this Review." +
                       " You can still make comments or open " + systemGlobals.getDefectsLabelPlural() + ".";
            }
        },
        SELF_WAIT("You're not allowed to wait on yourself."),
        WRONG_PHASE_FOR_AUTHOR("You can only choose to wait in Inspection phase."),
        WRONG_PHASE_FOR_REVIEWER("You can choose to wait in Inspection or Rework phase."),
        LAST_ACTIVE_PARTICIPANT("You are the last active participant in review");

        private String reasonText;

        private ReasonNotAllowedToWaitOnReview(String text)
        {
            reasonText = text;
        }

        public String getReasonText (SystemGlobals systemGlobals)
        {
            return reasonText;
        }
    }

    /**
     * Order: assignment, already finished or reworked, waiting on oneself, phase by role, then
     * whether anyone else is still active.
     */
    public ReasonNotAllowedToWaitOnReview whyIsNotAllowedToWaitOnReview(final User user, final AssignmentState waitType)
    {
        final Assignment assign = getAssignmentForUser(user);

        if (assign == null)
            return ReasonNotAllowedToWaitOnReview.NOT_ASSIGNED;

        if (assign.isFinished() || assign.isReworked())
            return ReasonNotAllowedToWaitOnReview.ALREADY_FINISHED;

        // a role set to "Until Author" cannot finish until someone else finishes, and the Author is allowed to finish
        // when there are no other assignments. Prohibit here, as this check requires access to all review assignments.
        if (waitType == AssignmentState.WAITING_FOR_AUTHOR && assign.isOnlyAuthor())
            return ReasonNotAllowedToWaitOnReview.SELF_WAIT;

        // Authors may wait only in INSPECTING; other roles in INSPECTING or REWORK.
        if (assign.getRole().isAuthor())
        {
            if (getPhase() != Phase.INSPECTING)
                return ReasonNotAllowedToWaitOnReview.WRONG_PHASE_FOR_AUTHOR;
        }
        else
        {
            if (getPhase() != Phase.INSPECTING && getPhase() != Phase.REWORK)
                return ReasonNotAllowedToWaitOnReview.WRONG_PHASE_FOR_REVIEWER;
        }

        // Every other assignment, pool ones included, is tested for an active state. assign and
        // the list items come from the same cached assignment list, so the reference comparison
        // identifies the caller's own assignment. For example, with one reviewer and one author
        // whose state is finished, the reviewer is the last active participant and may not wait.
        boolean userIsLastActive = getAllAssignments().stream().filter(assgn -> assgn != assign).noneMatch(assgn -> assgn.getState().isActive());
        if(userIsLastActive)
        {
              return ReasonNotAllowedToWaitOnReview.LAST_ACTIVE_PARTICIPANT;
        }

        return null;
    }

    /**
     * True exactly when whyIsNotAllowedToCancelReview returns null.
     */
    public boolean isAllowedToCancelReview(final User user)
    {
        return whyIsNotAllowedToCancelReview(user) == null;
    }

    /**
     * Phase rules come first and bind administrators. After that administrators pass, then the
     * global setting refuses everyone else, so even the creator and authors cannot cancel when it
     * is off.
     */
    public String whyIsNotAllowedToCancelReview(final User user)
    {
        final Phase phase = getPhase();

        if (phase == Phase.CANCELLED)
            return "Review is already cancelled.";

        if (phase == Phase.REJECTED)
            return "Review is already rejected.";

        if (getPhase().isTerminal())
            return "Cannot cancel review because this Review is already complete.";

        if (user.isAdministrator())
            return null;

        if (!getEngine().getSystemGlobals().getAllowDeleteReviews())
            return "Cancelling of reviews is not allowed, only administrators are able to perform such a task.";

        if (user.equals(getCreator()))
            return null;

        final Assignment assign = getAssignmentForUser(user);

        if (assign != null && assign.getRole().isAuthor())
            return null;

        return "Cannot cancel Review unless you are the Review creator, an author, or an administrator.";
    }

    /**
     * True exactly when whyIsNotAllowedToUncancelReview returns null.
     */
    public boolean isAllowedToUncancelReview(final User user)
    {
        return whyIsNotAllowedToUncancelReview(user) == null;
    }

    /**
     * Only administrators may un-cancel; the phase is not checked here.
     */
    public String whyIsNotAllowedToUncancelReview(final User user)
    {
        if (user == null)
            return "Anonymous users cannot un-cancel a review.";
        else if (user.isAdministrator())
            return null;
        else
            return "Only system administrators are allowed to un-cancel reviews.";
    }

    /**
     * Administrators always pass; others pass only when reopening is allowed globally. The phase
     * is not checked here.
     */
    public String whyIsNotAllowedToReopenReview(final User user)
    {
        if (user == null)
            return "Anonymous users cannot reopen a review.";

        if (user.isAdministrator())
            return null;

        if (!getEngine().getSystemGlobals().getAllowReopenReviews())
            return "Only administrators are allowed to re-open a review once it has completed.";
        else
            return null;
    }

    /**
     * True exactly when whyIsNotAllowedToRejectReview returns null.
     */
    public boolean isAllowedToRejectReview(final User user)
    {
        return whyIsNotAllowedToRejectReview(user) == null;
    }
    /**
     * Map handed out to callers to fill and read; this class never writes to it, and
     * purgeInternalCaches does not clear it.
     */
    private Map<String, ILocator> mapLocatorCache = new HashMap<>();

    public Map<String, ILocator> getMapLocatorCache()
    {
        return mapLocatorCache;
    }

    /**
     * Mirrors cancel, except the global setting is the participant-reject one and any assigned
     * user whose role is not observer may reject.
     */
    public String whyIsNotAllowedToRejectReview(final User user)
    {
        final Phase phase = getPhase();
        if (phase == Phase.REJECTED)
            return "Review is already rejected.";

        if (phase == Phase.CANCELLED)
            return "Review is already cancelled.";

        if (getPhase().isTerminal())
            return "Cannot reject review because this Review is already complete.";

        if (user.isAdministrator())
            return null;

        if (!getEngine().getSystemGlobals().getAllowParticipantRejectReviews())
            return "Rejecting of reviews is not allowed, only administrators are able to perform such a task.";

        if (user.equals(getCreator()))
            return null;

        final Assignment assign = getAssignmentForUser(user);

        if (assign != null && !assign.getRole().isObserver())
            return null;

        return "Cannot reject Review unless you are an administrator or a non-observer Review participant.";
    }

    /**
     * Archiving needs product support, then a completed, cancelled or rejected review unless the
     * global setting allows any phase, then the configured access level. ADMINISTRATOR requires a
     * system administrator, GROUP_ADMINISTRATOR also accepts group administrators, and any other
     * level lets every user archive.
     */
    public String whyIsNotAllowedToArchiveReview(final User user)
    {
        final IFeatures features = Product.getFeatures();
        if (!features.supportsArchiveToZip())
            return features.getPrimaryName() + " " + features.getSecondaryName() + " does not support review archiving; please consider upgrading.";

        final Phase phase = getPhase();
        final SystemGlobals systemGlobals = getEngine().getSystemGlobals();
        if (!systemGlobals.getAllowToArchiveReviewInAnyPhase() && phase != Phase.COMPLETED && phase != Phase.CANCELLED && phase != Phase.REJECTED)
            return "Review is not in completed/cancelled/rejected phase.";

        final SystemGlobals.ReviewArchiveAccess reviewArchiveAccess = systemGlobals.getReviewArchiveAccessRestricted();

        if (reviewArchiveAccess == SystemGlobals.ReviewArchiveAccess.ADMINISTRATOR && !user.isAdministrator())
            return "Cannot archive Review unless you are an administrator";

        if (reviewArchiveAccess == SystemGlobals.ReviewArchiveAccess.GROUP_ADMINISTRATOR &&
                !User.isGroupAdmin(user) && !user.isAdministrator())
            return "Cannot archive Review unless you are an administrator or group administrator";

        return null;
    }

    public boolean isAllowedToCreateReviewPoolAssignment(final User user)
    {
        return whyIsNotAllowedToCreateReviewPoolAssignment(user) == null;
    }

    /**
     * A null actor gets a message, then the participant-modification rules apply. In PLANNING a
     * non-creator with an assignment must have an author role; a non-creator without an assignment
     * is not refused by this test.
     */
    public String whyIsNotAllowedToCreateReviewPoolAssignment(final User actor)
    {
        if (actor == null)
            return "You cannot create Review Pool assignments anonymously";

        String whyNot = whyIsNotAllowedToModifyParticipants(actor);
        if (whyNot != null)
            return whyNot;

        if (actor.isAdministrator())
            return null;

        Phase phase = getPhase();
        if (phase == Phase.PLANNING)
        {
            // editing assignment during PLANNING phase is allowed for review author or creator
            if (!actor.getId().equals(data.creatorId))
            {
                final Assignment assignment = getAssignmentForUser(actor);
                if (assignment != null && !assignment.getRole().isAuthor())
                    return "You must be the Review author or creator to add a Review Pool participant in the " + Phase.PLANNING.getName() + " phase.";
            }
        }

        return null;
    }

    /**
     * Returns null when the user may attach a changelist with this SCM id, otherwise the reason.
     * Terminal reviews refuse first; a COMPLETED review still accepts a changelist whose SCM id it
     * already holds. Administrators and the creator pass; with uploads restricted only authors
     * pass; otherwise the user must be a participant.
     */
    public String getNoChangelistAttachMessage(final User user, final String changelistScmId)
    {
        final Phase phase = getPhase();

        if (phase.isTerminal())
        {
            final String customName = DataModelUtils.getCustomName(phase, getEngine());
            return "Cannot upload changelists to a " + customName + " review.";
        }

        boolean changelistAlreadyInReview = false;

        // A changelist counts as already in the review when a valid one with the same SCM
        // identifier exists; a blank id never matches.
        if (StringUtils.isNotBlank(changelistScmId))
        {
            Changelist mostRecentChangelist = getMostRecentChangelist(changelistScmId);

            if (mostRecentChangelist != null)
            {
                changelistAlreadyInReview = true;
            }
        }

        // Anonymous users are refused only when uploads are restricted; otherwise a null user
        // continues and fails the participant tests below.
        if (user == null && isUploadRestricted())
        {
            return "Cannot upload changelists anonymously.";
        }

        //If we already have the changelist, we don't care in what phase the review is in
        if (!changelistAlreadyInReview && phase == Phase.COMPLETED)
        {
            return "Cannot upload changelists to a completed review.";
        }
        if (user != null && user.isAdministrator())
        {
            return null;
        }
        boolean isUserCreator = false;
        final User reviewCreator = getCreator();

        // The creator can be null, in which case no one is treated as creator.
        if (reviewCreator != null)
        {
            isUserCreator = reviewCreator.equals(user);
        }
        if (isUserCreator)
        {
            return null;
        }
        if (isUploadRestricted() && !getAuthors().contains(user))
        {

            return "Cannot upload changelists to this review, the creator has restricted upload ability to the creator, authors or administrator users.";
        }
        else
        {
            final boolean isParticipant = isParticipant(user);

            // Both branches require participation; the first only gives a message naming the
            // access restriction when the access kind requires participants.
            if (getReviewAccess().requiresParticipantAccess() && !isParticipant)
            {
                return "Cannot upload changelists to a review unless you are a creator, participant or administrator, due to review access restrictions in place.";
            }

            if (!isParticipant)
            {
                return "Cannot upload changelists to a review unless you are a participant or administrator.";
            }
        }

        return null;
    }

    // The chat thread set is cached until the internal caches are purged
    public ChatThreadSet getConversations()
    {
        // ensure our changelists are preloaded prior to getting threads.
        preloadObjects();
        // Built once from all threads of the review and kept until purgeInternalCaches.
        if (conversations == null)
        {
            conversations = ChatThreadSet.getAllThreadsForReview(this);
        }
        return conversations;
    }

    /**
     * The review-wide overall conversation is built through its own thread set each time and not
     * cached; any other version and locator returns the first matching thread or null.
     */
    public ChatThread getChatThread(Version version, ILocator locator)
    {
        if (version == null && locator == OverallLocator.INSTANCE)
        {
            final ChatThreadSet threads = ChatThreadSet.getOverallThreadForReview(this);
            return threads.getReviewOverallConversation();
        }

        final List<ChatThread> chatThreads = getConversations(version, locator,null);
        return chatThreads.size() > 0 ? chatThreads.get(0) : null;
    }

    /**
     * While the full thread set is not cached and a version is given, only that file's threads are
     * built, from its canonical file history and the diff options; the result is not cached.
     * Otherwise the full set is built or reused and the options are ignored.
     */
    private List<ChatThread> getConversations(Version version, ILocator locator, DMDiffViewerOptions diffViewerOptions)
    {
        if (conversations == null && version != null)
        {
            LogicalFileHistory canonicalFileHistory = getCanonicalLogicalFileHistory(version);
            ChatThreadSet threads = new ChatThreadSetFactory(this).getThreadSet(canonicalFileHistory,diffViewerOptions);
            List<ChatThread> chatThreads = threads.getThreads(version, locator);
            return chatThreads;
        }

        final List<ChatThread> chatThreads = getConversations().getThreads(version,locator);
        return chatThreads;
    }

    /**
     * A coordinate locator is tried against its locator version first and then against its own
     * version, since the two differ for diffs between versions of different changelists. One
     * thread is returned without further checks; otherwise exactly one thread must contain the
     * comment, or IllegalStateException is thrown.
     */
    public ChatThread getChatThread(final VersionLocatableEngineObjectBase<?, ?> locatable, DMDiffViewerOptions diffViewerOptions)
    {
        List<ChatThread> threads = getConversations(locatable.getLocatorVersion(), locatable.getLocator(), diffViewerOptions);
        if (threads.size() == 0 && com.google.common.base.Objects.equal(locatable.getLocatorType(), LocatorType.COORDINATE))
        {
            // Location version can change in case of diff between two versions from different changelists
            threads = getConversations(locatable.getVersion(), locatable.getLocator(), diffViewerOptions);
        }

        if (threads.size() == 1)
        {
            return threads.get(0);
        }
        else
        {
            // The same comment can be in multiple conversations, so find the ones that contain it.
            List<ChatThread> containing = new ArrayList<ChatThread>(threads.size());
            for (ChatThread thread : threads)
            {
                if (thread.getComments().contains(locatable))
                {
                    containing.add(thread);
                }
            }

            if (containing.size() == 1)
            {
                return containing.get(0);
            }
            else if (containing.size() > 1)
            {
                throw new IllegalStateException("Multiple conversations include comment " + locatable.getId());
            }
            else
            {
                throw new IllegalStateException("None of conversations include comment " + locatable.getId());
            }
        }
    }

    /**
     * Same lookup with no diff viewer options.
     */
    public ChatThread getChatThread(final VersionLocatableEngineObjectBase<?, ?> locatable)
    {
        return getChatThread(locatable, null);
    }

    // Signals function
    public boolean userHasUnreadComments(User user)
    {
        // Answered by a stored procedure on the review and user ids; the user must be non-null.
        return getEngine().getImplData().getStoredProcedures().userHasUnreadConversations(getId(), user.getId());

    }

    // Activity

    public List<Activity> getActivity()
    {
        return getEngine().activitiesFind(10000, this, null, null);
    }

    /**
     * Returns the creation date when there is no activity; otherwise the latest end date, folded
     * pairwise with CompareUtils.getLaterDate starting from the first entry.
     */
    public Date getLastActivity()
    {
        List<Activity> activity = getActivity();
        if (activity.isEmpty())
        {
            return getCreationDate();
        }

        Date latest = activity.get(0).getEndDate();
        for (final Activity a : activity)
        {
            latest = CompareUtils.getLaterDate(latest, a.getEndDate());
        }
        return latest;
    }

    // Possible Roles

    public List<Role> getPossibleRoles()
    {
        // Roles of the current template, from getRoles(true).
        return getTemplate().getRoles(true);
    }

    // Assignments

    //get all assignments made on the user, not for pool groups
    public List<Assignment> getUserAssignments()
    {
        // Assignments tied to a user; pool assignments that have a user as well are included.
        return getAssignments(new Predicate<Assignment>()
        {
            public boolean apply(final Assignment assignment)
            {
                return assignment.getUser() != null;
            }
        });
    }

    /**
     * One assignment per distinct user, in first-seen order; each user is mapped back through
     * getAssignmentForUser, so a user holding two assignments yields the first one in the sorted
     * cache.
     */
    public List<Assignment> getDistinctUserAssignments()
    {
        return getUserAssignments().stream()
                .map(a -> a.getUser())
                .distinct()
                .map(this::getAssignmentForUser)
                .collect(Collectors.toList());
    }

    // get all assignments made on the pool groups, not for user
    public List<Assignment> getGroupAssignments()
    {
        // Assignments tied to a pool group, whether or not a user has taken them.
        return getAssignments(new Predicate<Assignment>()
        {
            public boolean apply(final Assignment assignment)
            {
                return assignment.getPoolGroup() != null;
            }
        });
    }

    /**
     * Subscribed pool assignments for the given group object that no user has taken yet.
     */
    List<Assignment> getNotAssignedGroupPoolSubscribedAssignments(final GroupDescription group)
    {
        return getAssignments(new Predicate<Assignment>(){
            @Override
            public boolean apply(Assignment assignment)
            {
                return assignment.getPoolGroup() == group &&
                        assignment.isSubscribed() &&
                        assignment.getUser() == null;
            }
        });
    }

    /**
     * Selection is left to Assignment.isUnassignedReviewPool.
     */
    public List<Assignment> getUnassignedReviewPoolAssignments()
    {
        return getAssignments(new Predicate<Assignment>()
        {
            public boolean apply(final Assignment assignment)
            {
                return assignment.isUnassignedReviewPool() ;
            }
        });
    }

    /**
     * Still subject to the template role filter in getAssignments, as the comment inside it says.
     */
    public List<Assignment> getAllAssignments()
    {
        return getAssignments(Predicates.<Assignment>alwaysTrue());
    }

    /**
     * Applies the template role filter and the given predicate to the cached list and returns an
     * immutable copy, so callers cannot change the cache through it.
     */
    private List<Assignment> getAssignments(final Predicate<Assignment> predicate)
    {
        preloadAssignments();
        // An empty review returns early, which also skips loading the template.
        if (assignmentCache.isEmpty())
        {
            return Collections.emptyList();
        }

        // Keep only assignments whose role matches one of the roles of the current Review Template
        final Predicate<Assignment> filterRolesPredicate = new Predicate<Assignment>() {

            // The role ids are gathered from the template each time getAssignments runs, so a
            // template change shows up on the next call without purging.
            private Set<Integer> roleIds = new HashSet<Integer>();
            {
                for (Role role : getTemplate().getRoles(true))
                    roleIds.add(role.getId());
            }

            public boolean apply(Assignment input) {

                // Role ids are compared exactly. An assignment with no match is logged and
                // dropped from every getter built on getAssignments, getAllAssignments included.
                final int roleId = input.getRole().getId();
                if (roleIds.contains(roleId))
                    return true;
                else
                {
                    LOG.warn("No Role with id '" + roleId + "' on Review with id " + getId());
                    return false;
                }

            }
        };

        return ImmutableList.copyOf(Iterables.filter(assignmentCache,
                Predicates.<Assignment>and(filterRolesPredicate, predicate)));
    }

    private void preloadAssignments()
    {
        if (assignmentCache == null)
        {
            // Sorted by Assignment's natural order before caching; getAssignmentForUser and
            // getDistinctUserAssignments return the first match in this order.
            final List<Assignment> assignments = getEngine().assignmentsFindExtended(MAX_ASSIGNMENTS_IN_REVIEW, this, null, null, false);
            Collections.sort(assignments);
            assignmentCache = assignments;
        }
    }

    // get possible participant and groups
    public List<User> getPossibleParticipants()
    {
        // Candidate users come from the Engine, with null as the only argument.
        return getEngine().usersPossibleReviewParticipants(null);
    }

    /**
     * Users of all user assignments, with repeats removed by SetByCompare; pool groups without a
     * user are not included.
     */
    public List<User> getParticipants()
    {
        final List<Assignment> assignments = getUserAssignments();
        SetByCompare<User> users = new SetByCompare<User>(assignments.size());
        for (Assignment assignment : assignments)
        {
            users.add(assignment.getUser());
        }
        return new ArrayList<User>(users);
    }

    /**
     * Users whose assignment has an author role, with repeats removed.
     */
    public List<User> getAuthors()
    {
        final List<Assignment> assignments = getUserAssignments();
        SetByCompare<User> authors = new SetByCompare<User>(assignments.size());
        for (final Assignment assignment : assignments)
        {
            if (assignment.getRole().isAuthor())
            {
                authors.add(assignment.getUser());
            }
        }
        return new ArrayList<User>(authors);
    }


    // Foundation for notifications, permissions and logical groupings. Typically this is
    // the author if one exists, and the creator if one doesn't exist.
    public User getPrimaryUser()
    {
        // Before inspection the creator is the primary user; later the first author, or the
        // creator when there is none.
        if (getPhase().isPreInspection())
        {
            return getCreator();
        }

        final List<User> authors = getAuthors();

        return !authors.isEmpty() ? authors.get(0) : getCreator();
    }

    /**
     * Throws IllegalStateException when the template is missing, instead of failing later on a
     * null template.
     */
    public MetaDataObject getCustomFields()
    {
        final ReviewTemplate template = getTemplate();
        if (null == template)
            throw new IllegalStateException("Attempting to retrieve custom fields for review " + this + " but template was not found");
        return getTemplate().getUserDefinedReviewFields(this);
    }

    public List<User> getAllContributors()
    {
        return getEngine().usersFindContributors(this);
    }

    /**
     * Abbreviations are computed together for all contributors once, so they are distinct among
     * them, and then cached until purgeInternalCaches. A user who is not a contributor gets an
     * abbreviation computed alone on every call, which is not cached.
     */
    public String getUserAbbreviation(User user)
    {
        if (userAbbreviationCache == null)
        {
            userAbbreviationCache = User.getAbbreviations(getAllContributors(), getEngine().getSystemGlobals().getMinimumAbbreviationLength());
        }

        final String abbrev = userAbbreviationCache.get(user);
        if (abbrev != null)
        {
            return abbrev;
        }

        return User.getAbbreviation(user, getEngine().getSystemGlobals().getMinimumAbbreviationLength());
    }

    /**
     * Linear scan of the user assignments; null user or no match gives null.
     */
    public Assignment getAssignmentForUser(User user)
    {
        if (user == null)
            return null;
        for (Assignment assignment : getUserAssignments())
        {
            if (user.equals(assignment.getUser()))
            {
                return assignment;
            }
        }
        return null;
    }

    /**
     * Linear scan of the pool assignments using equals on the group; null group gives null.
     */
    public Assignment getAssignmentForGroup(GroupDescription group)
    {
        if (group == null)
            return null;
        for (Assignment assignment : getGroupAssignments())
        {
            if (group.equals(assignment.getPoolGroup()))
            {
                return assignment;
            }
        }
        return null;
    }

    /**
     * null when the user is null or has no assignment.
     */
    public Role getRoleForUser(User user)
    {
        if (user == null)
            return null;
        Assignment userAssignment = getAssignmentForUser(user);
        if (userAssignment == null)
        {
            return null;
        }
        return userAssignment.getRole();
    }

    /**
     * Runs the full setAssignments as the system user; its set of users that could not be changed
     * is dropped.
     */
    public void setAssignments(Collection<AssignmentInfo> assignments)
    {
        setAssignments(getEngine().userGetSystem(),assignments);
    }

    /**
     * Runs setPoolAssignments as the system user.
     */
    public void setPoolAssignments(List<PoolAssignmentInfo> poolAssignments)
    {
        setPoolAssignments(getEngine().userGetSystem(), poolAssignments);
    }

    /**
     * Reconciles unassigned pool assignments with the requested list, which it consumes: entries
     * are removed from poolAssignments as they are matched, so the caller's list must be mutable
     * and is changed. For example, current G1/Reviewer and G2/Observer against requested
     * G1/Reviewer, G2/Reviewer and G3/Reviewer keeps G1, changes G2's role to Reviewer and creates
     * G3.
     */
    public String setPoolAssignments(User actor, List<PoolAssignmentInfo> poolAssignments)
    {
        List<Assignment> currentPoolAssignments = new ArrayList<Assignment>(getUnassignedReviewPoolAssignments());
        List<Assignment> assignmentsToUpdate = new ArrayList<Assignment>();
        for (Assignment currentAssignment : currentPoolAssignments)
        {
            // Equality of this info uses both pool and role, so a pool with a new role is not a
            // match here and goes to the update pass.
            final Review.PoolAssignmentInfo currentAssignmentInfo = new Review.PoolAssignmentInfo(currentAssignment.getPoolGroup(), currentAssignment.getRole());

            //unchanged assignments need no further handling
            if (poolAssignments.contains(currentAssignmentInfo))
            {
                poolAssignments.remove(currentAssignmentInfo);
            }
            else
            {
                //mark arrangements for updating
                assignmentsToUpdate.add(currentAssignment);
            }
        }

        //update all arrangements which need to be updated and remove arrangements from assignmentsToUpdate which was checked
        List<Assignment> assignmentsToRemove = new ArrayList<Assignment>();
        // Every candidate starts out marked for removal; the loop below takes out the ones that
        // only need a new role.
        assignmentsToRemove.addAll(assignmentsToUpdate);
        for (Assignment currentAssignment : assignmentsToUpdate)
        {
            for (Review.PoolAssignmentInfo info : poolAssignments)
            {
                // Groups are matched by GUID, so a requested entry for the same pool with another
                // role turns into a role change.
                if (info.pool.getGuid().equals(currentAssignment.getPoolGroup().getGuid()))
                {
                    assignmentsToRemove.remove(currentAssignment);
                    // The list is changed while it is being iterated; the break right after stops
                    // the loop before the iterator would detect the change.
                    poolAssignments.remove(info);
                    Workflow.assignmentChange(actor, Review.this, currentAssignment, info.role);
                    break;
                }
            }
        }

        // Current pool assignments with no requested entry for their group are removed.
        for (Assignment assignmentToRemove : assignmentsToRemove)
        {
            Workflow.assignmentRemove(actor, this, assignmentToRemove);
        }

        // Whatever is still requested had no current assignment and is created; the false argument
        // is passed through unchanged.
        for (PoolAssignmentInfo assignmentToAdd : poolAssignments)
        {
            Workflow.createReviewPoolAssignment(actor, Review.this, assignmentToAdd.pool, assignmentToAdd.role, false);
        }
        // No error text is produced by this implementation.
        return null;
    }

    /**
     * Reconciles user assignments with the requested list and returns the users whose change or
     * removal failed. With an Engine proxy the whole request is sent in one remote call and an
     * empty set is returned, so failures show only in the log. Otherwise repeats per user are
     * merged, new users are checked, then assignments are added, changed and removed through
     * Workflow.
     */
    public Set<User> setAssignments(User actor, Collection<AssignmentInfo> assignments, boolean initDefaultParticipantCustomField, boolean copySubscritpions)
    {
        if (getEngine().getImplProxy() != null)
        {
            // Two parallel arrays, one index per requested entry, in the collection's order.
            User[] users = new User[assignments.size()];
            Role[] roles = new Role[assignments.size()];
            int k = 0;
            final Iterator<AssignmentInfo> iter = assignments.iterator();
            while (iter.hasNext())
            {
                AssignmentInfo info = iter.next();
                users[k] = info.user;
                roles[k] = info.role;
                k++;
            }
            String errorMessage = getEngine().getImplProxy().reviewSetAssignments(this, actor, users, roles);
            if (errorMessage.length() > 0)
            {
                getLog().warn("Error setting assignments: " + errorMessage);
            }
            // Cached rows are dropped, the review row is refreshed, and then the reloaded
            // assignments are refreshed as well, because the remote side changed them.
            purgeInternalCaches();
            refresh();
            Engine.refresh(getAllAssignments());
            return Collections.emptySet();
        }

         //ensure unique set of users for assignments and set the lowest inspector role for each user
        {
            // When a user appears more than once, the first info object is kept and its role
            // replaced by any later role that compares lower. For example, entries A/r1 then A/r2
            // with r2.compareTo(r1) < 0 leave one entry A/r2. This writes into the caller's
            // AssignmentInfo object.
            final HashMap<User, AssignmentInfo> map = Maps.newHashMapWithExpectedSize(assignments.size());
            boolean hasDupes = false;
            for (final AssignmentInfo info : assignments)
            {
                final AssignmentInfo prev = map.get(info.user);
                if (prev == null)
                {
                    map.put(info.user, info);
                }
                else
                {
                    if (info.role.compareTo(prev.role) < 0)
                    {
                        prev.role = info.role;
                    }
                    hasDupes = true;
                }
            }
            // Only with repeats is the collection replaced by the map's values, whose order can
            // differ from the input.
            if (hasDupes)
                assignments = map.values();
        }

        //Not actual participants
        final SetByCompare<User> usersCurrently = new SetByCompare<User>(getParticipants());
        // Starts as all current participants; whoever remains after removing the requested users
        // loses their assignment.
        final SetByCompare<User > usersToRemove = new SetByCompare<User>(usersCurrently);

        for (final AssignmentInfo info : assignments)
            usersToRemove.remove(info.user);

        //Not allowed to add
        final Set<User > usersNotAllowed = new HashSet<User>();
        // Only users being newly added are checked; current participants keep their place even if
        // they could no longer join.
        for (final AssignmentInfo info : assignments)
        {
            if (!usersCurrently.contains(info.user) && !isAllowedToParticipate(info.user))
                usersNotAllowed.add(info.user);
        }
        if (!usersNotAllowed.isEmpty())
        {
            final StringBuilder errorMessage = new StringBuilder();
            final Joiner userList = Joiner.on(", ");
            errorMessage.append("The following users cannot be added to Review ").append(getId()).append(" :");

            errorMessage.append(userList.join(Collections2.transform(usersNotAllowed, new Function<User, String>()
            {
                @Override
                public String apply(User user)
                {
                    return user.getDisplayName();
                }
            })));

            // Thrown before any assignment changes, listing display names joined with ", ".
            throw new IllegalArgumentException(errorMessage.toString());
        }

        //Remove stale participants and update ones who got new roles now
        // we have 3 cases: add new assignment, remove assignment, modify assignment
        final SetByCompare<User> usersCannotAlter = new SetByCompare<User>();
        boolean hadAssignmentChange = false;
        for (final AssignmentInfo info : assignments)
        {
            // Participants are matched through SetByCompare; the current assignment is taken from
            // the cache loaded before this loop.
            if (!usersCurrently.contains(info.user))
            {
                Workflow.assignmentAdd(actor, this, info.user, info.role, initDefaultParticipantCustomField);
                hadAssignmentChange = true;
            }
            else
            {
                final Assignment assignment = getAssignmentForUser(info.user);
                try
                {
                    // assignmentChange returns true only when something changed; a
                    // DataModelException is logged at debug level and the user is reported back
                    // instead of stopping the loop.
                    if (Workflow.assignmentChange(actor, this, assignment, info.role, copySubscritpions))
                    {
                        hadAssignmentChange = true;
                    }
                }
                catch (DataModelException exception)
                {
                    LOG.debug("Cannot change assignment", exception);
                    usersCannotAlter.add(info.user);
                }
            }
            usersToRemove.remove(info.user);
        }

        // Sorts author assignments before the others, because Boolean.compare(second, first) puts
        // true values first.
        final Comparator<Assignment> authorsFirstComparator = (assignment1, assignment2) -> Boolean.compare(assignment2.getRole().isAuthor(), assignment1.getRole().isAuthor());

        // Users without a current assignment are skipped; the rest are removed authors first.
        final List<Assignment> assignmentsToRemove = usersToRemove.stream()
                        .map(user -> getAssignmentForUser(user))
                        .filter(Objects::nonNull)
                        .sorted(authorsFirstComparator)
                        .collect(Collectors.toList());

        for (Assignment assignmentToDelete : assignmentsToRemove)
        {
            try
            {
                Workflow.assignmentRemove(actor, this, assignmentToDelete);
                hadAssignmentChange = true;
            }
            catch (DataModelException exception)
            {
                LOG.debug("Cannot remove assignment", exception);
                usersCannotAlter.add(assignmentToDelete.getUser());
            }
        }

        // Caches are dropped only after a real change, then the workflow checks whether the review
        // is now complete.
        if (hadAssignmentChange)
        {
            purgeInternalCaches();
            Workflow.checkForReviewComplete(this);
        }

        return usersCannotAlter;
    }

    /**
     * Main method that create and delete assignments
     *
     * @param actor (author of assignment operations)
     * @param assignments (collection of assignments infos. Empty assignment will be deleted. Assignment with not empty user and role will create or change one)
     */
    public Set<User> setAssignments(User actor, Collection<AssignmentInfo> assignments)
    {
        return setAssignments(actor, assignments, true, true);
    }

    /**
     * Plain mutable pair with no equals override, so list lookups compare identity; setAssignments
     * may rewrite role when it merges repeats.
     */
    public static class AssignmentInfo
    {
        public User user;
        public Role role;

        public AssignmentInfo(User user, Role role)
        {
            this.user = user;
            this.role = role;
        }
    }

    /**
     * Pool and role pair; setPoolAssignments relies on equals and hashCode for contains and
     * remove.
     */
    public static class PoolAssignmentInfo
    {
        public GroupDescription pool;
        public Role role;

        public PoolAssignmentInfo(GroupDescription pool, Role role)
        {
            this.pool = pool;
            this.role = role;
        }

        /**
         * Equal when both pool and role are equal; both fields are expected to be non-null.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj != null && obj instanceof PoolAssignmentInfo)
            {
                PoolAssignmentInfo other = (PoolAssignmentInfo)obj;
                return pool.equals(other.pool)
                        && role.equals(other.role);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(pool, role);
        }
    }

    /**
     * Snapshot of the current user assignments as new, mutable info objects; changing them does
     * not change the assignments.
     */
    public List<AssignmentInfo> getUserAssignmentInfos()
    {
        List<Assignment> assignments = getUserAssignments();
        ArrayList<AssignmentInfo> infos = new ArrayList<AssignmentInfo>(assignments.size());
        for (final Assignment assignment : assignments)
        {
            infos.add(new AssignmentInfo(assignment.getUser(), assignment.getRole()));
        }
        return infos;
    }

    /**
     * Snapshot of the unassigned pool assignments as a new mutable list; setTemplate prunes it and
     * passes it to setPoolAssignments.
     */
    public List<PoolAssignmentInfo> getUnassignedReviewPoolAssignmentInfos()
    {
        List<Assignment> assignments = getUnassignedReviewPoolAssignments();
        ArrayList<PoolAssignmentInfo> infos = new ArrayList<PoolAssignmentInfo>(assignments.size());
        for (final Assignment assignment : assignments)
        {
            infos.add(new PoolAssignmentInfo(assignment.getPoolGroup(), assignment.getRole()));
        }
        return infos;
    }

    /**
     * Loaded once by review id in ascending object id order, then sorted by the join's natural
     * order, and kept until purgeInternalCaches.
     */
    private List<JoinReviewChangelist> getChangelistJoins()
    {
        if (changelistJoins == null)
        {
            Map<String, Integer> criteria = getEngine().getImpl().createMap();
            criteria.put("reviewId", getId());
            changelistJoins = Lists.newArrayList(Engine.<JoinReviewChangelistData>
                getObjectIterator(getEngine(), JoinReviewChangelistData.class, criteria,
                    Engine.ObjectIdOrdering.ASCENDING, 300));
            Collections.sort(changelistJoins);
        }
        return changelistJoins;
    }

    /**
     * @param onlyValid Whether we should only include non upstreamed/rebased/edited Changelists
     * @return All the Changelists in this Review
     */
    public List<Changelist> getChangelists(boolean onlyValid, boolean withUpstreams)
    {
        // The join list is the cached one; a new result list is built on each call.
        final List<JoinReviewChangelist> joins = getChangelistJoins();
        ArrayList<Changelist> changelists = new ArrayList<Changelist>(joins.size());
        for (final JoinReviewChangelist join : joins)
        {
            final Changelist changelist = join.getChangelist();
            // Prevent NPE if some Changelists are absent
            if (changelist != null && (onlyValid && changelist.isValid() || !onlyValid))
            {
                // Upstream changelists are dropped only when withUpstreams is false. The validity
                // test above keeps a changelist when onlyValid is false or it is valid.
                if (withUpstreams || !changelist.isUpstream())
                {
                    // Each returned changelist is stamped with the review's pull-request flag and
                    // changelist log, so every call reads the log metadata and may query remote
                    // relations once.
                    changelist.setCreatedByPR(isCreatedByPR());
                    changelist.setChangelistLog(getChangelistLog());
                    changelists.add(changelist);
                }
            }
        }
        return changelists;
    }

    /**
     * @param onlyValid Whether we should only include non upstreamed/rebased/edited Changelists
     * @return All the Changelists in this Review
     */
    public List<Changelist> getChangelists(boolean onlyValid)
    {
        // Includes upstream changelists.
        return getChangelists(onlyValid, true);
    }

    /**
     * This method includes Changelists from Upstream (Changelist.isUpstream())
     * @return All the Changelists in this Review
     */
    public List<Changelist> getChangelists()
    {
        // Valid changelists only, upstreams included.
        return getChangelists(true);
    }

    /**
     * Changelists that own any version of the review, or a previous version of one, loaded by id
     * and sorted. This reaches changelists that hold only base versions and are not joined to the
     * review.
     */
    public List<Changelist> getAllChangelists(boolean onlyValid)
    {
        Set<Integer> changelistIDs = new HashSet<Integer>();

        final Set<Version> allVersionsWithPrevious = getAllVersionsWithPrevious(onlyValid);
        for (Version currentVersion : allVersionsWithPrevious)
        {
            int changelistId = currentVersion.data.changelistId;
            changelistIDs.add(changelistId);
        }

        final List<Changelist> changelists = getEngine().queryObjectsByIds(ChangelistData.class, changelistIDs);
        // A null query result becomes a new empty list, so callers can sort or add to the result.
        if (changelists == null)
        {
            return Lists.newArrayList();
        }

        Collections.sort(changelists);
        return changelists;
    }

    public List<Changelist> getAllChangelists()
    {
        return getAllChangelists(true);
    }

    /**
     * @param version The Version to look for
     * @return The Version in the Review that matches the specified Version, taking into account
     * valid/invalid Versions if the Review consolidates Changelists
     */
    public Version validateVersion(Version version)
    {
        // Searches all versions, including those of invalid changelists. A match in a valid
        // changelist returns itself; a match in an invalid one returns the current valid logical
        // version's real version, or null. A version that is only some version's previous version
        // is returned as is; anything else gives null.
        final int versionId = version.getId();
        for (final Version foundVersion : getAllVersions(false))
        {
            if (foundVersion.equals(version))
            {
                if (version.getChangelist().isValid())
                    return version;

                // Find the 'current' Valid Version
                final LogicalVersion currentValid = getCanonicalLogicalFileHistory(version).getCurrentValid();
                return currentValid != null ? currentValid.getRealVersion() : null;
            }
            else if (foundVersion.data.prevVersionId.intValue() == versionId)
            {
                return version;
            }
        }
        return null;
    }

    /**
     * Like validateVersion but over valid versions only, answering whether the version or a
     * version's previous one is it.
     */
    public boolean contains(Version version)
    {
        final int versionId = version.getId();
        for (final Version foundVersion : getAllVersions())
        {
            if (foundVersion.equals(version))
                return true;
            else if (foundVersion.data.prevVersionId.intValue() == versionId)
                return true;
        }
        return false;
    }

    /**
     * Same test as contains, by id.
     */
    public boolean containsVersion(int versionId) {
        final List<Version> allVersions = getAllVersions();
        for (final Version foundVersion : allVersions) {
            if (foundVersion.getId().intValue() == versionId) {
                return true;
            } else if (foundVersion.data.prevVersionId.intValue() == versionId) {
                return true;
            }
        }
        return false;
    }

    public List<Version> getAllVersions()
    {
        return getAllVersions(true);
    }

    /**
     * Versions of the joined changelists, filtered by validity as in getChangelists.
     */
    public List<Version> getAllVersions(boolean onlyValid)
    {
        return Changelist.getAllVersions(getChangelists(onlyValid));
    }

    public Set<Version> getAllVersionsWithPrevious()
    {
        return getAllVersionsWithPrevious(true);
    }

    /**
     * Adds each version's previous version, as a set so a shared base appears once.
     */
    public Set<Version> getAllVersionsWithPrevious(boolean onlyValid)
    {
        return Changelist.getAllVersionsWithPrevious(getChangelists(onlyValid));
    }

    public List<Version> getAllUrlVersions()
    {
        final ArrayList<Version> versions = new ArrayList<Version>(30);

        for (final Changelist changelist : getChangelists())
        {
            // URL Versions belong in the local, non-SCM changelist with scmIdentifier "URL".
            if ("URL".equals(changelist.getScmIdentifier()) && changelist.isLocal() && changelist.isNoneScm())
            {
                for (final Version version : changelist.getVersions())
                {
                    if (version.isRemoteUrl())
                        versions.add(version);
                }
            }
        }
        return versions;
    }

    /**
     * @return The list of Versions that represent the most up-to-date version of every File in the Review.
     */
    public List<Version> getMostRecentVersions()
    {
        final ArrayList<Version> versions = new ArrayList<Version>();
        for (LogicalChangelist canonicalChangelist : getCanonicalLogicalChangelistsByScm().values())
        {
            for (LogicalFileHistory canonicalHistory : canonicalChangelist.getFileHistories())
            {
                if (canonicalHistory.hasValidVersions())
                {
                    final Version version = canonicalHistory.getCurrent().getRealVersion();
                    // Filter out the ADDEDDIRECTORY version, as it's a pseudo-Versions and should not be exposed to the user directly.
                    if (version != null && version.getChangeType() != ChangeType.ADDEDDIRECTORY)
                        versions.add(version);
                }
            }
        }
        return versions;
    }

    /**
     * Among valid changelists with the SCM id, the one with the latest date; on equal dates the
     * earlier one in list order is kept, since only a strictly later time replaces it. A null or
     * empty id gives null.
     */
    public Changelist getMostRecentChangelist(String scmId)
    {
        if (scmId == null || scmId.length() == 0)
            return null;

        Changelist winner = null;
        for (Changelist changelist : getChangelists())
        {
            if (scmId.equals(changelist.getScmIdentifier()))
            {
                if (winner == null || changelist.getDate().getTime() > winner.getDate().getTime())
                {
                    winner = changelist;
                }
            }
        }
        return winner;
    }

    /**
     * Returns changelists, optionally of one Scm, that still determine file contents: local
     * changelists are dropped when a changelist met earlier in the walk already touched one of
     * their files. getChangelists returns a fresh list, so sorting it here is local.
     */
    public List<Changelist> getChangelistsActive(Scm scm)
    {
        List<Changelist> changelists = getChangelists();
        Collections.sort(changelists, Changelist.getComparatorByDate());
        HashSet<String> filesAlreadyEncountered = new HashSet<String>();
        ArrayList<Changelist> result = new ArrayList<Changelist>(changelists.size());

        // Walks from the end of the date-sorted list to its start. For example, if local C3 and
        // then local C2 both touch a.txt in walk order, C3 is kept and C2 is dropped.
        int c = changelists.size();
        while (c-- > 0)
        {
            Changelist current = changelists.get(c);
            // Changelists of other SCMs are skipped before their files are recorded, so they never
            // make another changelist inactive.
            if (scm != null && !current.getScm().equals(scm))
                continue;

            List<Version> versions = current.getVersions();
            boolean isActive = true;
            // Non-local changelists are always active; only local ones can be shadowed.
            if (current.isLocal())
            {
                for (Version v : versions)
                {
                    if (filesAlreadyEncountered.contains(v.getFilePath()))
                    {
                        isActive = false;
                        break;
                    }
                }
            }
            if (isActive)
            {
                result.add(current);
                for (Version version : versions)
                {
                    filesAlreadyEncountered.add(version.getFilePath());
                }
            }
        }

        return result;
    }

    /**
     * The changelist's own user is the actor and may be null; the message returned by the full
     * overload is dropped.
     */
    public void addChangelist(Changelist cl)
    {
        User clUser = cl.getUser();
        this.addChangelist(cl, clUser);
    }

    /**
     * Not post-commit; see the full overload.
     */
    public String addChangelist(Changelist cl, User user)
    {
        return addChangelist(cl, user, false);
    }

    /**
     * Defaults: no duplicate skipping, default participant custom fields initialised and
     * subscriptions copied.
     */
    public String addChangelist(Changelist cl, User user, boolean postCommit)
    {
        return addChangelist(cl, user, postCommit, false, true, true);
    }

    /**
     * Returns null on success or a message on refusal. A null user becomes the system user, but
     * whether a user was passed is remembered for the author rule below. Steps: refuse already
     * attached or duplicate changelists, check MD5s, create the join and event, add the author,
     * run workflow hooks, add file-upload comments outside PLANNING, update metrics, purge and
     * fire triggers.
     */
    public String addChangelist(Changelist cl, User user, boolean postCommit, boolean skipIfExist, boolean initDefaultParticipantCustomField, boolean copySubscriptions)
    {
        if (cl == null)
            return "Changelist is null.";
        final boolean userWasPassed = user != null;
        if (!userWasPassed)
            user = cl.getEngine().userGetSystem();

        Engine engine = getEngine();
        // The same changelist object, by equals, cannot be attached twice.
        for (final Changelist changelist : getChangelists())
        {
            if (changelist.equals(cl))
            {
                return "Changelist is already attached to review.";
            }
        }

        // A changelist is treated as a duplicate when author, comment, date, host and local GUIDs,
        // SCM identifier and Scm all match and both have the same number of versions with equal
        // content MD5s at each position.
        if (skipIfExist)
        {
            boolean skipChangelist = false;
            for (final Changelist changelist : getChangelists())
            {
                if (com.google.common.base.Objects.equal(changelist.getAuthor(), cl.getAuthor())
                        && com.google.common.base.Objects.equal(changelist.getComment(), cl.getComment())
                        && com.google.common.base.Objects.equal(changelist.getDate(), cl.getDate())
                        && com.google.common.base.Objects.equal(changelist.getHostGuid(), cl.getHostGuid())
                        && com.google.common.base.Objects.equal(changelist.getLocalGuid(), cl.getLocalGuid())
                        && com.google.common.base.Objects.equal(changelist.getScmIdentifier(), cl.getScmIdentifier())
                        && com.google.common.base.Objects.equal(changelist.getScm(), cl.getScm()))
                {
                    final List<Version> versionsCurrent = changelist.getVersions();
                    final List<Version> versionsNew = cl.getVersions();
                    if (versionsCurrent.size() == versionsNew.size())
                    {
                        boolean versionComparison = true;
                        for (int vIndex = 0; vIndex < versionsCurrent.size(); vIndex++)
                        {
                            if (!versionsCurrent.get(vIndex).getContentMD5().equals(versionsNew.get(vIndex).getContentMD5()))
                            {
                                versionComparison = false;
                                break;
                            }
                        }
                        if (versionComparison)
                        {
                            skipChangelist = true;
                        }
                    }
                }
                if (skipChangelist)
                {
                    return "Changelist was skipped as it already exist in review.";
                }
            }
        }

        // Every non-URL version must carry a valid MD5; the first bad one stops the attach before
        // anything is written.
        for (Version version : cl.getVersions())
        {
            if (!version.isRemoteUrl() && !Hashing.isValidMd5(version.getContentMD5()))
                return "Version " + version.getFilePath() + " has invalid md5:" + version.getContentMD5() + ".";
        }

        engine.joinReviewChangelistCreate(this, cl, user);
        engine.reviewEventCreate(this, EventType.CHANGELIST_ADDED, cl, user);

        // if there's an author role and a user associated with the most recent changeset,
        // and she's not currently a participant, add the user to the review
        final Role authorRole = Role.findAuthor(getPossibleRoles());
        // Without an author role in the template, no participant is added.
        if (authorRole != null)
        {
            User author = cl.getUser();
            // A local changelist without its own user takes the passed user as author; the system
            // user substituted above is not used this way.
            if (author == null && userWasPassed && cl.isLocal())
            {
                author = user;
            }
            // The author is added only if active and not already a participant, with the actor as
            // the one adding.
            if (author != null && !getParticipants().contains(author) && author.isActive())
            {
                Workflow.assignmentAdd(user, this, author, authorRole, initDefaultParticipantCustomField, copySubscriptions);
            }
        }

        // Purged before the workflow hook so it sees the new changelist.
        purgeInternalCaches();
        Workflow.doChangelistAdded(this, user, cl, copySubscriptions);

        // In PLANNING, conversations are not compared with the new upload; only metrics are
        // updated.
        if (getPhase() != Phase.PLANNING )
        {
                    // Check for comments on each of the versions in this changelist.
                    // If we find a comment, add a file upload comment for that version.
                    Set<Version> reviewVersions = new HashSet<Version>();
                    // Versions of all other valid changelists, used to avoid upload comments for
                    // content that is already in the review.
                    for (Changelist charlist : getChangelists())
                    {
                        if (charlist.getId().equals(cl.getId()))
                            continue;

                        reviewVersions.addAll(charlist.getVersions());
                    }

                    // Metrics are updated before threads are scanned; getConversations below
                    // preloads the changelists.
                    updateMetrics(cl);

                    // Filter out only comments that are attached to file's versions of this changelist
                    Set<Version> versions = new SetByCompare<Version>(cl.getVersions());
                    // Versions are kept in a SetByCompare so thread versions match by comparison;
                    // overall review threads and annotations are excluded.
                    final List<ChatThread> conversations = getConversations().getAllThreads(false)
                            .stream()
                            .filter(conversation -> !conversation.isOverall() && !conversation.isAnnotation())
                            .filter(conversation -> conversation.getVersion() != null && versions.contains(conversation.getVersion()))
                            .collect(Collectors.toList());
                    final List<ChatThread> overallThreads = conversations.stream()
                            .filter(ChatThread::isFileOverall)
                            .collect(Collectors.toList());
                    // File paths that already got an upload comment, so each file gets at most one
                    // during this attach.
                    final Set<String> threadsWithOverallAdded = new HashSet<String>();

                    for (final ChatThread conversation : conversations)
                    {
                        final Version version = conversation.getVersion();
                        // Upload comments go into the file's overall conversation when one exists,
                        // otherwise into a new conversation (null).
                        final ChatThread overallThread = findMatchingOverall(conversation, overallThreads);
                        Conversation conversationOverall = overallThread == null ? null : overallThread.getConversation();
                        // Only versions whose content differs from the previous upload, as
                        // computed by isChangedFromPrevious, get a comment; postCommit decides
                        // whether checked-in versions count as previous uploads.
                        if (isChangedFromPrevious(version, false, postCommit) && !threadsWithOverallAdded.contains(version.getFilePath()))
                        {
                            // Upload comments are placed on the whole file rather than a line.
                            ILocator locator = OverallLocator.INSTANCE;
                            Version commentVersion = conversation.getOriginVersion();
                            // Also requires that the thread's origin version holds different
                            // content and that no other changelist already has identical content.
                            // For example, a thread on v1 with MD5 X and a new upload with MD5 Y
                            // not found elsewhere gets one upload comment on v1.
                            if (!com.google.common.base.Objects.equal(commentVersion.getContentMD5(), version.getContentMD5()))
                            {
                                if (!isVersionAlreadyPresentInReview(version, reviewVersions))
                                {
                                    commentCreateFileUpload(user, commentVersion, version, locator, conversationOverall);
                                    threadsWithOverallAdded.add(version.getFilePath());
                                }
                            }
                        }
                    }
        }
        else
        {
            // In PLANNING phase we don't check against currently uploaded versions
            updateMetrics(cl);
        }

        // Purged again because the comments and assignments created above changed cached rows.
        purgeInternalCaches();
        TriggerFactory.getTriggers().addedFiles(this, cl, user);

        return null;  // all is good
    }

    /**
     * A file-overall thread is its own match; otherwise the first overall thread on the same
     * version.
     */
    private ChatThread findMatchingOverall(final ChatThread conversation, List<ChatThread> overallThreads)
    {
        if (conversation.isFileOverall())
        {
            return conversation;
        }

        return overallThreads
                .stream()
                .filter((chat) -> com.google.common.base.Objects.equal(chat.getVersion(), conversation.getVersion()))
                .findAny()
                .orElse(null);
    }

    /**
     * For each version in the changelist, metrics are computed between the base and the current
     * valid logical versions of its file; files missing either are skipped.
     */
    private void updateMetrics(Changelist cl)
    {
        for (final Version version : cl.getVersions())
        {
            final LogicalFileHistory logicalFileHistory = getCanonicalLogicalFileHistory(version);
            final LogicalVersion base = logicalFileHistory.getBase();
            final LogicalVersion last = logicalFileHistory.getCurrentValid();
            if (base != null && last != null)
            {
                version.updateMetrics(base.getRealVersion(), last.getRealVersion());
            }
        }
    }

    /**
     * True when any version in the set has the same content MD5.
     */
    private boolean isVersionAlreadyPresentInReview(Version version, Set<Version> allReviewVersions)
    {
        for (final Version addedVersion : allReviewVersions)
        {
            if (com.google.common.base.Objects.equal(addedVersion.getContentMD5(), version.getContentMD5()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates a FILE_UPLOAD comment on commentVersion describing uploadedVersion.
     */
    private Comment commentCreateFileUpload(User user, Version commentVersion, Version uploadedVersion, ILocator locator, Conversation conversation)
    {

        // A deletion with a blank SCM version passes its file path to the text factory.
        List<String> pathList = null;
        // if we delete the file without SCM version, we need to update all comments where the version actually deleted
        if (uploadedVersion != null && uploadedVersion.getChangeType() == ChangeType.DELETED && StringUtils.isBlank(uploadedVersion.getScmVersion()))
            pathList = Lists.newArrayList(uploadedVersion.getFilePath());

        return getEngine().commentCreate(this,
                user,
                commentVersion,
                locator,
                CommentType.FILE_UPLOAD,
                CommentType.FILE_UPLOAD.accept(new CommentTextFactory(user, null, this, uploadedVersion, null, null, pathList, null)), conversation);
    }

    /**
     * Removes the changelist and every row that depends on its versions, plus base versions held
     * in changelists not joined to the review. For example, removing joined CL5 whose version's
     * previous lives in unjoined CL4 deletes CL4 and that version too; if CL4 is joined it stays.
     * A null changelist is ignored.
     */
    public void removeChangelist(Changelist changelist, User actor)
    {
        if (changelist == null)
            return;

        final List<Version> versions = changelist.getVersions();
        final Set<Version> versionsToDelete = new HashSet<>(versions);
        final List<Changelist> changelistsToDelete = new ArrayList<>(Arrays.asList(changelist));
        final List<JoinReviewChangelist> joinReviewChangelists = getChangelistJoins();

        for (final Version version : versions)
        {
            final Version prevVersion = version.getPreviousVersion();

            // Only previous versions whose changelist has no join to this review are removed with
            // it.
            if (prevVersion != null && !joinReviewChangelists.stream().anyMatch(param -> param.getChangelistId() == prevVersion.getChangelistId()))
            {
                versionsToDelete.add(prevVersion);
                changelistsToDelete.add(prevVersion.getChangelist());
            }
        }

        // Join rows are selected by changelist equality against the full delete list.
        final List<JoinReviewChangelist> joinReviewChangelistsToDelete = joinReviewChangelists.stream().filter(param -> changelistsToDelete.contains(param.getChangelist())).collect(Collectors.toList());

        final Set<Integer> changelistIdsToDelete = changelistsToDelete.stream().map(EngineObjectBase::getId).collect(Collectors.toSet());
        final Set<Integer> versionIdsToDelete = versionsToDelete.stream().map(EngineObjectBase::getId).collect(Collectors.toSet());

        // Dependent rows go first: page coordinates, file metrics, comments, defects and per-user
        // version actions of every version being deleted.
        DataModelUtils.delete(getEngine().pageCoordinatesFind(3000, null, null, null, null, new ArrayList<Integer>(versionIdsToDelete), null));
        DataModelUtils.delete(getEngine().fileMetricsFind(3000, versionIdsToDelete));
        // These lookups use the comment and defect caches, which purgeInternalCaches drops at the
        // end.
        DataModelUtils.delete(getCommentsForVersions(versionIdsToDelete));
        DataModelUtils.delete(getDefectsForVersions(versionIdsToDelete));

        DataModelUtils.delete(getEngine().userVersionActionsFind(3000, null, getId(), versionIdsToDelete));

        // The workflow hook and the event run before content and rows are deleted, so they can
        // still read them.
        Workflow.doChangelistRemoved(this, actor, changelist);
        getEngine().reviewEventCreate(this, EventType.CHANGELIST_REMOVED, changelist, actor);

        // Runs before the version rows are deleted; blobs still counted by versions outside these
        // changelists stay.
        removeVersionsContent(versionsToDelete, changelistIdsToDelete);

        final DocumentProvider documentProvider = getEngine().getDocumentProvider();

        // Each version's pending document conversion task is cancelled.
        for (final Version version : versionsToDelete)
        {
            documentProvider.removeConversionTask(version);
        }

        DataModelUtils.delete(versionsToDelete);
        DataModelUtils.delete(changelistsToDelete);
        DataModelUtils.delete(joinReviewChangelistsToDelete);

        // Every cache is cleared so the removed changelist no longer appears.
        purgeInternalCaches();
    }

    /**
     * Deletes the stored content of each version when the store holds it and versionsCount reports
     * zero versions using that MD5 outside ignoreChangelistIds. A null or empty set does nothing,
     * and an IOException is logged for that version while the loop goes on.
     */
    private void removeVersionsContent(Set<Version> versions, Set<Integer> ignoreChangelistIds)
    {
        if (CollectionUtils.isEmpty(versions))
            return;

        final ILargeObjectStore store = getEngine().getLargeObjectStore();

        for (final Version version : versions)
        {
            try
            {
                final String md5 = version.getContentMD5();

                if (store.exists(md5) && getEngine().versionsCount(md5, ignoreChangelistIds) == 0)
                    store.delete(md5);
            }
            catch (IOException e)
            {
                LOG.error("Can't delete file for versionId " + version.getId(), e);
            }
        }
    }

    /**
     * This method returns true if the review has any Local changelists and false if it doesn't.
     * Local changelists are any that have been added to the Review but not checked in.
     *
     * @return true if Review has Local Changelists, false otherwise.
     */
    public boolean requiresCheckin()
    {
        final List<Changelist> changelists = getChangelists();

        for (final Changelist changelist : changelists)
        {
            if (changelist.isLocal())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects the versions of a file uploaded before the given one, optionally the given one
     * itself and the base versions, and returns them sorted by Version.getComparatorByDate. With
     * showConsolidated at most two come back: the first and last after sorting when includeSelf is
     * set, otherwise the first.
     */
    public Version[] getAllUploadedVersions(final Version version, final boolean includeSelf, final boolean includeBaseVersions, boolean showConsolidated)
    {
        SetByCompare<Version> predecessorVersions = new SetByCompare<Version>();

        if (includeSelf)
            predecessorVersions.add(version);

        // Local uploads are included until the first checked-in one is met; after that only
        // checked-in uploads are followed further back.
        boolean includeLocalVersions = true;
        // Only this first step honours showConsolidated; later steps use the plain lookup.
        Version curr = getPreviouslyUploadedVersion(version, includeLocalVersions, true, showConsolidated);

        while (curr != null)
        {
            predecessorVersions.add(curr);
            if (! curr.getChangelist().isLocal())
                includeLocalVersions = false;

            curr = getPreviouslyUploadedVersion(curr, includeLocalVersions, true);
        }

        // Adds each collected version's previous version, and the given version's, so the bases of
        // the uploads appear too.
        if (includeBaseVersions)
        {
            // scan through our existing version, looking for their previous versions and add all those in.
            final SetByCompare<Version> versionsToScan = predecessorVersions.copy();
            versionsToScan.add(version);
            for (final Version scanVersion : versionsToScan)
            {
                final Version scanPrevious = scanVersion.getPreviousVersion();
                if (scanPrevious != null)
                    predecessorVersions.add(scanPrevious);
            }
        }


        final ArrayList<Version> sortedVersions = new ArrayList<Version>(predecessorVersions);

        Collections.sort(sortedVersions, Version.getComparatorByDate());

        // For example, sorted [v1, v2, v3] with includeSelf gives [v1, v3]; without it gives [v1];
        // one version gives just that one and none gives an empty array.
        if (showConsolidated)
        {
            int numSortedVersions = sortedVersions.size();

            if (numSortedVersions == 0)
            {
                return new Version[0];
            }
            else if (numSortedVersions == 1)
            {
                return new Version[]{sortedVersions.get(0)};
            }
            else if (includeSelf)
            {
                return new Version[]{sortedVersions.get(0), sortedVersions.get(sortedVersions.size() - 1)};
            }
            else
            {
                return new Version[]{sortedVersions.get(0)};
            }

        }
        else
        {
            return sortedVersions.toArray(new Version[sortedVersions.size()]);
        }
    }

    /**
     * Non-consolidated lookup.
     */
    public Version getPreviouslyUploadedVersion(final Version version, final boolean includeLocalVersions,
                                                final boolean includeCheckedInVersions)
    {
        return getPreviouslyUploadedVersion(version, includeLocalVersions, includeCheckedInVersions, false);
    }

    /**
     * Returns the nearest earlier logical version of the same file that was reviewed and passes
     * the local or checked-in filter, or null. With both flags false, a null version, a version
     * missing from its history, or no previous version, the result is null.
     */
    public Version getPreviouslyUploadedVersion(final Version version, final boolean includeLocalVersions,
            final boolean includeCheckedInVersions, boolean showConsolidated)
    {
        if (version != null && (includeLocalVersions || includeCheckedInVersions))
        {
            LogicalFileHistory history = getCanonicalLogicalFileHistory(version);
            LogicalVersion current = history.getLogicalVersion(version);

            if (null == current)
                return null;

            LogicalVersion mostRecentToConsider = current.getPrevious();
            if (null == mostRecentToConsider)
                return null;

            // Consolidated: we are looking for the previous version uploaded to the Review. If 2 changelists are
            // attached that revise a file, a consolidated diff view will want to diff the uploaded versions, not the
            // intermediate versions of file. So we prefer the immediate base (the point of divergence) if available,
            // thus will find the base in logical hierarchy order prior to looking at the closest previously
            // uploaded version.
            if (showConsolidated)
            {
                // Consolidated mode first walks forward from the base up to the version just
                // before the given one, checking that one too before stopping, so the earliest
                // qualifying upload wins over the nearest.
                LogicalVersion lv;
                for (Iterator<LogicalVersion> iter = history.forwardOrder(history.getBase()).iterator(); iter.hasNext(); )
                {
                    lv = iter.next();
                    if (history.isReviewedVersion(lv) && isPreviouslyUploadedVersion(lv, includeLocalVersions, includeCheckedInVersions))
                        return lv.getRealVersion();
                    else if (lv == mostRecentToConsider)
                        break;
                }
            }

            // Otherwise, or if the forward walk found nothing, walks backwards from the previous
            // version and returns the first that qualifies.
            for (LogicalVersion lv: history.reverseOrder(mostRecentToConsider))
            {
                if (history.isReviewedVersion(lv) && isPreviouslyUploadedVersion(lv, includeLocalVersions, includeCheckedInVersions))
                    return lv.getRealVersion();
            }
        }
        return null;
    }

    /**
     * Local versions count only with includeLocalVersions; checked-in versions only with
     * includeCheckedInVersions.
     */
    private boolean isPreviouslyUploadedVersion(LogicalVersion lv, boolean includeLocalVersions, boolean includeCheckedInVersions)
    {
        final Version realVersion = lv.getRealVersion();
        final boolean isLocal = realVersion.isLocalVersion();
        return (isLocal && includeLocalVersions || includeCheckedInVersions && !isLocal);
    }

    /**
     * Stores only this review's code; the effective access also depends on the global limit.
     */
    public void setReviewAccess(ReviewAccess restricted)
    {
        data.privateView = restricted.getCode();
    }

    /**
     * Combines the stored code with the global limit, so the result can be stricter than what
     * setReviewAccess stored.
     */
    public ReviewAccess getReviewAccess()
    {
        // combine the local value with the global limit
        final ReviewAccess localAccess = ReviewAccess.fromCode(data.privateView);
        final ReviewAccess globalAccess = getEngine().getSystemGlobals().getReviewAccessRestricted();
        return ReviewAccess.combineAccessLimits(globalAccess, localAccess) ;
    }

    /**
     * Writes 'Y' or 'N'; once set, the review no longer follows the global default that 'D' stands
     * for in isUploadRestricted.
     */
    public void setUploadRestricted(boolean restricted)
    {
        final MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
        metaData.setChar(INTERNAL_METADATA_RESTRICTED_UPLOAD, restricted ? 'Y' : 'N');
    }

    /**
     * @return true if only review author (and administrators) are allowed to add files to review
     */
    public boolean isUploadRestricted()
    {
        // 'D', the default set in createSystemMetaData, follows the global upload setting; 'Y'
        // means restricted, and any other value means not restricted.
        final MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
        final char restricted =  metaData.getChar(INTERNAL_METADATA_RESTRICTED_UPLOAD);

        if ( restricted == 'D')
            return getEngine().getSystemGlobals().getReviewUploadRestricted();
        else
            return  restricted == 'Y' ? true : false;
    }

    /**
     * External task id and issue id are stored as strings in the internal category, with "" as the
     * default from createSystemMetaData.
     */
    public void setExternalTaskId(String taskId)
    {
        final MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
        metaData.setString(INTERNAL_METADATA_EXTERNAL_TASK_ID, taskId);
    }

    public String getExternalTaskId()
    {
        final MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
        return metaData.getString(INTERNAL_METADATA_EXTERNAL_TASK_ID);
    }

    public void setJiraIssueId(String issueId)
    {
        final MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
        metaData.setString(INTERNAL_METADATA_JIRA_ISSUE_ID, issueId);
    }

    public String getJiraIssueId()
    {
        final MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
        return metaData.getString(INTERNAL_METADATA_JIRA_ISSUE_ID);
    }

    /**
     * True for a null version, or when no previous upload exists; otherwise true when the previous
     * upload's content MD5 differs. Local uploads always count as previous; checked-in ones only
     * when postCommit is set. For example, identical MD5s on both sides give false.
     */
    public boolean isChangedFromPrevious(final Version version, final boolean useOldest, boolean postCommit)
    {
        if (version == null)
            return true;

        // useOldest is passed on as the consolidated flag.
        Version versionPreviouslyUploaded = getPreviouslyUploadedVersion(version, true, postCommit, useOldest);
        if (versionPreviouslyUploaded == null)
            return true;

        return !com.google.common.base.Objects.equal(versionPreviouslyUploaded.getContentMD5(), version.getContentMD5());
    }

    /**
     *
     * @param user - user for check
     * @return true if user is participant of this review. Otherwise - false
     */
    public boolean isParticipant(User user)
    {
        // Only user assignments count; belonging to an assigned pool group does not make a user a
        // participant here.
        return getParticipants().contains(user);
    }


    /**
     * Returns the real version of the default previous logical version for diffs, or null when
     * there is none.
     */
    public Version getDefaultPrevVersionToDiff(final User user, final Version version)
    {
        final LogicalVersion prev = DataModelUtils.getDefaultPrevVersionToDiff(user, this, version);
        if (prev != null)
            return prev.getRealVersion();
        else
            return null;
    }

    /**
     * Drops the assignment objects from the Engine cache, then resets every derived cache so the
     * next getter reloads. preloaded, createdByPr, reviewDeadline and mapLocatorCache are kept.
     */
    final void purgeInternalCaches()
    {
        getEngine().purgeFromCache(assignmentCache);
        assignmentCache = null;
        changelistJoins = null;
        commentCache = null;
        commentsByVersionIdCache = null;
        defectCache = null;
        conversations = null;
        userAbbreviationCache = null;
        canonicalChangelistCacheByScm = null;
        canonicalChangelistCacheByScmConfig = null;
    }

    /**
     * Same fields as getCustomFields, without its null-template check.
     */
    @Override
    public MetaDataObject getUserDefinedFields()
    {
        return getTemplate().getUserDefinedReviewFields(this);
    }

    public MetaDataObject getParticipantFields()
    {
        return getTemplate().getUserDefinedParticipantFields(this);
    }

    public MetaDataObject getChecklistCustomFields()
    {
        // A null checklist id reads the review's items across checklists; no items gives null,
        // which getCustomFieldErrors treats as no errors.
        final List<ReviewChecklistItem> reviewChecklistItems = getChecklistItems(null);
        if (CollectionUtils.isEmpty(reviewChecklistItems))
            return null;

        // Only the first checklist item's custom fields are used.
        final ReviewChecklistItem reviewChecklistItem = reviewChecklistItems.get(0);
        return getTemplate().getUserDefinedChecklistItemsFields(reviewChecklistItem);
    }

    /**
     * Empty when the template has no Purpose field, or when its value is unset;
     * getUserDefinedFields is fetched again for each access.
     */
    public String getPurpose()
    {
        if (getUserDefinedFields().getKeys().contains(REVIEW_PURPOSE))
        {
            return getUserDefinedFields().getString(REVIEW_PURPOSE, "");
        }
        else
        {
            return "";
        }
    }

    /**
     * Ignored when the template has no Purpose field.
     */
    public void setPurpose(String purpose)
    {
        if (getUserDefinedFields().getKeys().contains(REVIEW_PURPOSE))
        {
            getUserDefinedFields().setString(REVIEW_PURPOSE, purpose);
        }
    }

    /**
     * Same pattern as getPurpose for the Overview field.
     */
    public String getOverview()
    {
        if (getUserDefinedFields().getKeys().contains(REVIEW_OVERVIEW))
        {
            return getUserDefinedFields().getString(REVIEW_OVERVIEW, "");
        }
        else
        {
            return "";
        }
    }

    /**
     * Ignored when the template has no Overview field.
     */
    public void setOverview(String overview)
    {
        if (getUserDefinedFields().getKeys().contains(REVIEW_OVERVIEW))
        {
            getUserDefinedFields().setString(REVIEW_OVERVIEW, overview);
        }
    }

    /**
     * Real versions that came before the given one in its file's logical history, newest first;
     * with includeBase all of them, otherwise only reviewed ones. A deleted version gives an empty
     * array.
     */
    public Version[] getReviewableRelatedVersions(Version version, boolean includeBase)
    {
        if (version.getChangeType().equals(ChangeType.DELETED))
        {
            return new Version[]{};
        }

        final ArrayList<Version> results = new ArrayList<Version>(30);

        final LogicalFileHistory lfh = getCanonicalLogicalFileHistory(version);
        for (LogicalVersion lv: lfh.reverseOrder(lfh.getLogicalVersion(version).getPrevious()))
        {
            if (includeBase || lfh.isReviewedVersion(lv))
                results.add(lv.getRealVersion());
        }

        return results.toArray(Version.EMPTY_ARRAY);
    }


    // Read-only accessors for the canonical logical changelists of this Review, keyed by Scm and by ScmConfig.
    public Iterable<LogicalChangelist> getCanonicalLogicalChangelists()
    {
        return getCanonicalLogicalChangelistsByScm().values();
    }

    /**
     * Keyed by the Scm of each logical changelist; built on first use.
     */
    Map<Scm, LogicalChangelist> getCanonicalLogicalChangelistsByScm()
    {
        precacheCanonicalChangelists();
        return canonicalChangelistCacheByScm;
    }

    /**
     * Same logical changelists keyed by ScmConfig, for Scm objects that have one.
     */
    Map<ScmConfig, LogicalChangelist> getCanonicalLogicalChangelistsByScmConfig()
    {
        precacheCanonicalChangelists();
        return canonicalChangelistCacheByScmConfig;
    }

    /**
     * Builds both maps from every joined changelist, invalid ones included, consolidated with
     * CONSOLIDATE_ALL. If two logical changelists share a key, the later one replaces the earlier.
     * Both maps are unmodifiable and kept until purgeInternalCaches.
     */
    private void precacheCanonicalChangelists()
    {
        // Rebuilt when either map is missing, so both always come from the same build.
        if (canonicalChangelistCacheByScm == null || canonicalChangelistCacheByScmConfig == null)
        {
            LogicalChangelistFactory factory = new LogicalChangelistFactory();
            final ScmConsolidationMethod consolidationMethod = ScmConsolidationMethod.CONSOLIDATE_ALL;
            final List<Changelist> realChangelists = this.getChangelists(false);
            Collection<LogicalChangelist> changelists = factory.createLogicalChangelists(
                consolidationMethod, realChangelists);

            HashMap<Scm, LogicalChangelist> byScm = new HashMap<Scm, LogicalChangelist>();
            HashMap<ScmConfig, LogicalChangelist> byScmConfig = new HashMap<ScmConfig, LogicalChangelist>();
            for (final LogicalChangelist changelist : changelists)
            {
                Scm scm = changelist.getScm();
                byScm.put(scm, changelist);
                if (scm.getScmConfig() != null)
                    byScmConfig.put(scm.getScmConfig(), changelist);
            }
            canonicalChangelistCacheByScm = Collections.unmodifiableMap(byScm);
            canonicalChangelistCacheByScmConfig = Collections.unmodifiableMap(byScmConfig);
        }
    }

    /**
     * Looks up by the changelist's Scm first and then by its ScmConfig, so a changelist on another
     * Scm object with the same configuration still resolves. Throws IllegalArgumentException when
     * neither matches.
     */
    public LogicalChangelist getCanonicalLogicalChangelist(Changelist changelist)
    {
        Map<Scm, LogicalChangelist> canonicalChangelistsByScm = getCanonicalLogicalChangelistsByScm();
        Scm scm = changelist.getScm();
        LogicalChangelist logicalChangelist = canonicalChangelistsByScm.get(scm);
        if (logicalChangelist == null)
        {
            Map<ScmConfig, LogicalChangelist> canonicalChangelistsByScmConfig = getCanonicalLogicalChangelistsByScmConfig();
            logicalChangelist = canonicalChangelistsByScmConfig.get(scm.getScmConfig());
        }
        if (logicalChangelist == null)
        {
            throw new IllegalArgumentException("The provided changelist is not included in this Review.");
        }

        return logicalChangelist;
    }

    /**
     * Both failures surface as IllegalArgumentException: a changelist outside the review, rethrown
     * with the original as its cause, or a version with no history in its logical changelist.
     */
    public LogicalFileHistory getCanonicalLogicalFileHistory(Version version)
    {
        LogicalChangelist changelist;
        try
        {
            changelist = getCanonicalLogicalChangelist(version.getChangelist());
        }
        catch (IllegalArgumentException iae)
        {
            throw new IllegalArgumentException("The provided version in not included in this Review.", iae);

        }
        LogicalFileHistory result = changelist.getFileHistory(version);
        if (result == null)
            throw new IllegalArgumentException("The provided version is not included in this Review.");

        return result;
    }

    /**
     * Stores content under the given key: the key and user are checked, access is required, the
     * stream is hashed while it is copied into memory, saved to the large object store under its
     * MD5, and the key then points at the new MD5. The content stream is closed in every case,
     * including failures.
     */
    public void attach (final User user, final String key, final InputStream content)
            throws IOException, PermissionException
    {
        try
        {
            final Engine engine = getEngine();
            checkAttachmentKey(key);
            if (user == null)
                throw new IllegalArgumentException(USER_MUST_NOT_BE_NULL);

            if (!canAccessContent(user))
                throw new PermissionException(whyIsNotAllowedToAccessContent(user));

            // The old MD5 is read before saving, so the previous blob can be deleted once the new
            // one is in place.
            final String oldMD5 = getAttachmentMd5(engine, key);

            final String md5;
            try
            {
                // DigestInputStream updates the digest as bytes pass through, so the MD5 is ready
                // once the copy ends without a second read of the data.
                final MessageDigest digest = MessageDigest.getInstance("MD5");
                final DigestInputStream digester = new DigestInputStream(content, digest);
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(1048576);
                IOUtils.copy(digester, baos);
                md5 = Hashing.getHexFromBytes(digester.getMessageDigest().digest());

                // The whole attachment is held in a byte array before it is saved.
                engine.getLargeObjectStore().save(md5, new ByteArrayInputStream(baos.toByteArray()), new NullProgressMonitor());

                // Re-attaching identical content gives the same MD5, so nothing is deleted; a
                // failed delete is only logged and the attach continues.
                if (StringUtils.isNotEmpty(oldMD5) && !oldMD5.equals(md5))
                {
                    try
                    {
                        engine.getLargeObjectStore().delete(oldMD5);
                    }
                    catch (IOException ioe)
                    {
                        engine.getLog().warn("Could not delete old attachment: " + oldMD5, ioe);
                    }
                }
            }
            catch (NoSuchAlgorithmException e)
            {
                // MD5 is a required MessageDigest algorithm on the Java platform, so this branch
                // is treated as impossible.
                throw new AssertionError("No MD5 algorithm available.");
            }
            setAttachmentMd5(engine, key, md5);
            engine.reviewEventCreate(this, EventType.ATTACHMENT_ATTACHED, user, null);
        }
        finally
        {
            IOUtils.closeQuietly(content);
        }
    }

    /**
     * The key and user are checked before access; a user who cannot see the content gets
     * PermissionException with the reason.
     */
    public InputStream getAttachment(final User user, final String key) throws IOException, PermissionException
    {
        final Engine engine = getEngine();
        checkAttachmentKey(key);
        if (user == null)
            throw new IllegalArgumentException(USER_MUST_NOT_BE_NULL);

        if (canAccessContent(user))
        {
            final String md5 = getAttachmentMd5(engine, key);
            return engine.getLargeObjectStore().load(md5);
        }
        else
            throw new PermissionException(whyIsNotAllowedToAccessContent(user));
    }

    /**
     * Saves the metadata right after setting it.
     */
    private void setAttachmentMd5(final Engine engine, final String key, final String md5)
    {
        final MetaDataObject metaData = getReviewStringMetadata(engine, REVIEW_ATTACHMENTS_CATEGORY, key);
        metaData.setString(key, md5);
        metaData.save(true);
    }

    /**
     * Reads the MD5 stored for the key through a one-field metadata object.
     */
    private String getAttachmentMd5(final Engine engine, final String key)
    {
        final MetaDataObject metaData = getReviewStringMetadata(engine, REVIEW_ATTACHMENTS_CATEGORY, key);
        final String md5 = metaData.getString(key);
        return md5;
    }

    /**
     * Reads the reason stored by reject.
     */
    String getRejectReason()
    {
        final MetaDataObject metaData = getReviewStringMetadata(getEngine(), REVIEW_STRING_CATEGORY, REVIEW_REJECT_REASON_METADATA);
        return metaData.getString(REVIEW_REJECT_REASON_METADATA);
    }

    private void setRejectReason(String reason)
    {
        MetaDataObject metaData = getReviewStringMetadata(getEngine(), REVIEW_STRING_CATEGORY, REVIEW_REJECT_REASON_METADATA);
        metaData.setString(REVIEW_REJECT_REASON_METADATA, reason);
    }

    /**
     * The allowed reasons come from the template; null or empty means any reason is accepted.
     */
    public List<String> getRejectReasons()
    {
        return getTemplate().getReviewRejectReason();
    }

    /**
     * A null user throws, and users who cannot see the content get PermissionException. When the
     * template lists reasons, the given one must be among them; otherwise any reason, null
     * included, is stored. The phase is not changed here; only the reason and a REVIEW_REJECTED
     * event are written.
     */
    void reject(final User user, final String reason) throws PermissionException
    {
        if (user == null)
            throw new IllegalArgumentException(USER_MUST_NOT_BE_NULL);

        if (!canAccessContent(user))
            throw new PermissionException(whyIsNotAllowedToAccessContent(user));

        final List<String> rejectReasons = getRejectReasons();
        // For example, with allowed reasons Scope and Duplicate, reason Other throws
        // IllegalArgumentException listing both quoted.
        if ((rejectReasons != null && !rejectReasons.isEmpty()) && (reason == null || !rejectReasons.contains(reason)))
        {
            String errorMsg = "Reject reason must be one of: ";
            errorMsg += Strings.joinHumanReadable(rejectReasons, new Function<String, String>()
            {
                @Override
                public String apply(String reason)
                {
                    return Strings.quote(reason);
                }
            }, true);

            throw new IllegalArgumentException(errorMsg);
        }

        final Engine engine = getEngine();
        setRejectReason(reason);
        engine.reviewEventCreate(this, EventType.REVIEW_REJECTED, user, null);
    }

    /**
     * Grabs reject reason record to display it. If there are more then one review reject event we use the last one.
     *
     * @return correctly formatted reason text. For example:<br>
     *         [1] Rejected by &lt;user&gt;<br>
     *         [2] Rejected by &lt;user&gt;: '&lt;reason&gt;'<br>
     *         [3] null<br>
     */
    public String getRejectEventText()
    {
        // The last event the iterator yields is used.
        final Iterator<ReviewEvent> iter = getEngine().reviewEventFind(this, EventType.REVIEW_REJECTED, null, null, null);
        final ReviewEvent rejectEvent = SmartBearUtils.getLastObject(iter);

        if (rejectEvent != null)
        {
            return rejectEvent.getEventType().accept(rejectEvent, new EventType.AbstractEventVisitor<String>()
            {
                @Override
                public String visitReviewRejected(final User user, final String reason)
                {
                    // The login, not the display name, appears in the text; the reason is added
                    // only when not empty.
                    final StringBuilder sb = new StringBuilder("Rejected by ").append(user.getLogin());
                    if (StringUtils.isNotEmpty(reason))
                    {
                        sb.append(": '").append(reason).append('\'');
                    }
                    return sb.toString();
                }
            });
        }

        return null;
    }

    /**
     * Obtains a category of meta data created for this {@link Review}
     *
     * @return The category of meta data specifying any internal fields.
     */
    public MetaDataObject getInternalReviewFields()
    {
        return MetaDataObject.createFromCategory(this.getEngine(), Review.INTERNAL_METADATA_FIELDS, this);
    }

    /**
     * Builds a one-field description for the key in the category on every call and wraps it in a
     * metadata object for this review.
     */
    private MetaDataObject getReviewStringMetadata(final Engine engine, String category, String key)
    {
        MetaDataDescription description = CustomFieldBuilder.reviewString(category, key).build(engine);
        final MetaDataObject metaData = MetaDataObject.createFromFields(engine, Collections.singletonList(description), this);
        return metaData;
    }

    /**
     * Keys must be 1 to 255 characters of letters, digits, dot or underscore; for example
     * notes_v2.txt passes and my file fails on the space. The empty check comes first because the
     * pattern would accept an empty key.
     */
    private void checkAttachmentKey(final String key) throws IllegalArgumentException
    {
        if (key == null)
            throw new IllegalArgumentException("No name provided.");

        if (key.length() == 0)
            throw new IllegalArgumentException("Name must not be empty.");

        if (key.length() > 255)
            throw new IllegalArgumentException("Attachment name too long: " + key.length());

        if (!key.matches("[a-zA-Z0-9._]*"))
            throw new IllegalArgumentException("Invalid characters in name: " + key);
    }

    /**
     * Built by getUserAbbreviation and reset by purgeInternalCaches.
     */
    private Map<User, String> userAbbreviationCache = null;
    /**
     * Both canonical maps are null until precacheCanonicalChangelists and are reset together by
     * purgeInternalCaches.
     */
    private Map<Scm, LogicalChangelist> canonicalChangelistCacheByScm = null;
    private Map<ScmConfig, LogicalChangelist> canonicalChangelistCacheByScmConfig = null;
    /**
     * Cached deadline status object, reset only by setDeadline.
     */
    private ReviewDeadline reviewDeadline = null;


    /**
     * Registers review metadata. An Overview field is created only when no review custom fields
     * exist yet; the internal keys are registered every time.
     */
    static void createSystemMetaData(Engine engine)
    {
        final List<MetaDataDescription> descs = getUserDefinedFieldMetaData(engine);
        if (descs.isEmpty())
        {
            CustomFieldBuilder.reviewField(REVIEW_OVERVIEW, CustomFieldBuilder.Type.BIG_STRING).setSequence(1).build(engine);
        }
        // These are not redundant with the user defined fields.  These are fields that are used for adding internal
        // object data to a review and not exposed to the user.
        engine.metaDataDescriptionCreate(INTERNAL_METADATA_FIELDS, INTERNAL_METADATA_CONSOLIDATED, MetaDataDescription.Type.CHARACTER, Review.class);
        engine.metaDataDescriptionCreate(INTERNAL_METADATA_FIELDS, INTERNAL_METADATA_RESTRICTED_UPLOAD, MetaDataDescription.Type.CHARACTER, Review.class);
        engine.metaDataDescriptionCreate(INTERNAL_METADATA_FIELDS, INTERNAL_METADATA_EXTERNAL_TASK_ID, MetaDataDescription.Type.STRING, Review.class);
        engine.metaDataDescriptionCreate(INTERNAL_METADATA_FIELDS, INTERNAL_METADATA_JIRA_ISSUE_ID, MetaDataDescription.Type.STRING, Review.class);
        engine.metaDataDescriptionCreate(INTERNAL_METADATA_FIELDS, INTERNAL_METADATA_CHANGELIST_LOG, MetaDataDescription.Type.STRINGBIG, Review.class);

        // Defaults for the internal keys: 'D' makes isUploadRestricted follow the global setting
        // until setUploadRestricted is called, consolidated starts as Engine.CHAR_N, and the
        // strings start empty.
        final MetaDataObject defaultMetaObject = MetaDataObject.createForDefaults(engine, INTERNAL_METADATA_FIELDS);
        defaultMetaObject.setCharacter(INTERNAL_METADATA_RESTRICTED_UPLOAD, Character.valueOf('D'));
        defaultMetaObject.setCharacter(INTERNAL_METADATA_CONSOLIDATED, Engine.CHAR_N);
        defaultMetaObject.setString(INTERNAL_METADATA_EXTERNAL_TASK_ID, "");
        defaultMetaObject.setString(INTERNAL_METADATA_JIRA_ISSUE_ID, "");
        defaultMetaObject.setString(INTERNAL_METADATA_CHANGELIST_LOG, "");

    }

    /**
     * Review custom field descriptions registered under REVIEW_CUSTOM_FIELDS.
     */
    private static List<MetaDataDescription> getUserDefinedFieldMetaData(Engine engine)
    {
        return engine.metaDataDescriptionsForCategory(REVIEW_CUSTOM_FIELDS);
    }

    /**
     * Searches all joined changelists, invalid ones included, and returns the version with the id
     * or a version's previous version with it; null otherwise.
     */
    public Version getVersion(int versionID)
    {
        for (final Changelist cl : getChangelists(false))
        {
            for (final Version v : cl.getVersions())
            {
                // if we match an actual version, return it.
                if (v.getId() == versionID)
                    return v;

                // if we match the version, but the matched value represents the previous (since versions are immutable) return it.
                final Version prev = v.getPreviousVersion();
                if ((prev != null) && (prev.getId() == versionID))
                    return prev;
            }
        }

        return null;
    }

    /**
     * Text of the most recent comment in the version's annotation thread, or "" when there is no
     * thread or comment.
     */
    public String getAnnotation(final Version version)
    {
        final ChatThread annotationThread = getConversations().getAnnotationForVersion(version);

        if (annotationThread == null)
            return "";

        final Comment comment = annotationThread.getMostRecentComment();

        return comment == null ? "" : comment.getText();
    }

    /**
     * Returns overall review signature status. If one user is rejected we return rejected. Otherwise if one is unsigned we return unsigned.
     * @return    SignatureStatus
     */
    public SignatureStatus getSignatureStatus()
    {
        // With electronic signatures disabled the result is UNSIGNED. Only assignments whose role
        // must sign count: the first DECLINED returns at once, any other non-SIGNED status makes
        // the result UNSIGNED. For example, signer states SIGNED and PENDING give UNSIGNED.
        if (!getEngine().getSystemGlobals().getEnableESigs())
        {
            return SignatureStatus.UNSIGNED;
        }
        boolean unsigned = false;
        for (Assignment assignment : getUserAssignments())
        {
            SignatureStatus s = assignment.getSignatureStatus();
            if (SystemGlobals.isRequiredToSign(assignment.getEngine(), assignment.getRole()))
            {
                if (s != SignatureStatus.SIGNED)
                {
                    unsigned = true;
                    if (s == SignatureStatus.DECLINED)
                    {
                        return s;
                    }
                }
            }
        }
        return unsigned ? SignatureStatus.UNSIGNED : SignatureStatus.SIGNED;
    }

    public boolean requiresSignature()
    {
        List<Todo> todo = getEngine().todoFind(null, this, Todo.Status.OPEN, Todo.Action.SIGN_REVIEWED_MATERIALS, 1);
        return todo.size() > 0;
    }

    /**
     * Checks against the current phase.
     */
    private String checkRequiredCustomFields(User actor)
    {
        return checkRequiredCustomFields(actor, getPhase());
    }

    /**
     * Returns null when nothing is missing or the phase is a failed one; otherwise a header line
     * followed by one line per failing section, field titles joined with commas. For example:
     * "...are set.\nRequired Review custom fields : Purpose,Risk". Sections depend on product
     * features.
     */
    private String checkRequiredCustomFields(User actor, Phase phase)
    {
        if (phase.isFail())
            return null;

        final StringBuilder errorMessage = new StringBuilder();
        final Joiner commaSeparatorJoiner = Joiner.on(",");

        // Review errors keep field order; participant and checklist errors use sets, so repeats
        // merge and order is not kept.
        final List<String> reviewFieldErrors = Lists.newArrayList();
        if (Product.getFeatures().supportsReviewCustomFields())
        {
            final MetaDataObject customFields = getCustomFields();
            reviewFieldErrors.addAll(getCustomFieldErrors(customFields, phase, null));
        }

        final Set<String> participantFieldErrors = Sets.newHashSet();
        if (Product.getFeatures().supportsParticipantCustomFields())
        {
            final MetaDataObject participantFields = getParticipantFields();
            participantFieldErrors.addAll(getCustomFieldErrors(participantFields, phase, actor));
        }

        final Set<String> checklistFieldErrors = Sets.newHashSet();
        if (Product.getFeatures().supportsChecklists())
        {
            final MetaDataObject checklistFields = getChecklistCustomFields();
            checklistFieldErrors.addAll(getCustomFieldErrors(checklistFields, phase, null));
        }

        if (reviewFieldErrors.isEmpty() && participantFieldErrors.isEmpty() && checklistFieldErrors.isEmpty())
        {
            return null;
        }

        errorMessage.append("The Review cannot move forward until all required fields are set.");

        if (!reviewFieldErrors.isEmpty())
        {
            errorMessage.append("\n").append(REQUIRED_REVIEW_CUSTOM_FIELDS).append(" : ").append(commaSeparatorJoiner.join(reviewFieldErrors));
        }

        if (!participantFieldErrors.isEmpty())
        {
            errorMessage.append("\n").append(REQUIRED_PARTICIPANT_CUSTOM_FIELDS).append(" : ").append(commaSeparatorJoiner.join(participantFieldErrors));
        }

        if (!checklistFieldErrors.isEmpty())
        {
            errorMessage.append("\n").append(REQUIRED_CHECKLIST_CUSTOM_FIELDS).append(" : ").append(commaSeparatorJoiner.join(checklistFieldErrors));
        }

        return errorMessage.toString();
    }

    /**
     * Titles of required fields in customFields that fail for the phase. A non-null actor reads
     * that user's per-user values; null customFields gives an empty list.
     */
    private List<String> getCustomFieldErrors(final MetaDataObject customFields, final Phase currentPhase, final User actor)
    {
        final List<String> errors = Lists.newArrayList();
        if (customFields == null)
            return errors;

        for (final MetaDataDescription field : customFields.getFields())
        {
            final String fieldTitle = field.getTitle();
            Object currentValue;
            boolean isValueUnassigned;

            if (actor == null)
            {
                currentValue = customFields.getObject(fieldTitle);
                isValueUnassigned = customFields.isValueUnassigned(fieldTitle);
            }
            else
            {
                currentValue = customFields.getPerUserObject(fieldTitle, actor);
                isValueUnassigned = customFields.isValueUnassigned(fieldTitle, actor);
            }

            final ReviewCustomFieldProperties customFieldProperties = new ReviewCustomFieldProperties(field);

            // Only fields visible in the phase and not hidden are checked, and a field whose
            // mandatory phases do not include the current phase is skipped.
            final Set<Phase> visiblePhases = customFieldProperties.getVisiblePhasesManager().getLogicalWorkingPhases();
            if (visiblePhases.contains(currentPhase) && !MetaDataUtilities.isHiddenCustomField(field))
            {
                final MandatoryPhasesManager mandatoryPhasesManager = customFieldProperties.getMandatoryPhasesManager();
                final Set<Phase> mandatoryPhases = mandatoryPhasesManager.getMandatoryPhases();

                final boolean isPhaseMandatory = PhaseHelper.isPhaseMandatory(currentPhase, mandatoryPhases);
                if (!isPhaseMandatory)
                    continue;

                final boolean isAnyPhaseMandatory = mandatoryPhasesManager.isAnyPhaseIncluded();
                final boolean isCompletedMandatory = mandatoryPhasesManager.isReworkAllowed();

                // Fields tied to the any-phase or rework flags are checked only in some
                // situations. For example, with the rework flag on and the any-phase flag off, a
                // field is skipped in INSPECTING while defects are open and always skipped in
                // REWORK; with both flags off it is checked in every mandatory phase.
                if (!isCompletedMandatory && !isAnyPhaseMandatory || (currentPhase != Phase.INSPECTING || !hasOpenDefects()) && (currentPhase != Phase.REWORK || isAnyPhaseMandatory))
                {
                    // A value is invalid when unassigned or when validateValue returns a message.
                    boolean isValueInvalid = isValueUnassigned || field.validateValue(currentValue) != null;
                    if (!isValueInvalid)
                        continue;

                    // An unassigned any-phase field counts only in INSPECTING with no open
                    // defects, for example not in PLANNING; an assigned but invalid value always
                    // counts.
                    if (isValueUnassigned && isAnyPhaseMandatory)
                    {
                        if(currentPhase == Phase.INSPECTING && !hasOpenDefects())
                        {
                            errors.add(field.getTitle());
                        }
                    }
                    else
                    {
                        errors.add(field.getTitle());
                    }
                }
            }
        }
        return errors;
    }

    /**
     * All checklist events of the review, with null as the second argument.
     */
    public List<ReviewChecklistEvent> getChecklistEvents()
    {
        return getEngine().getReviewChecklistEvents(this,null);
    }

    /**
     * A null checklist id is used by callers here to read items across the review.
     */
    public List<ReviewChecklistItem> getChecklistItems(Integer checklistId)
    {
        return getEngine().getReviewChecklistItems(getId(), checklistId);
    }

    public List<RemoteSystemReviewRelation> getRemoteSystemItems()
    {
        return getEngine().remoteSystemReviewRelationFind(1000, getId(), null, null, null, null, null);
    }

    /**
     * Id of the initial version in the file's canonical history; allChangelists is passed on
     * unchanged.
     */
    public Integer getInitialVersion(Version version, boolean allChangelists)
    {
        return getCanonicalLogicalFileHistory(version).getInitial(allChangelists).getId();
    }

    /**
     * Ids of every real version in the file's canonical history; a null version gives null.
     */
    public List<Integer> getRealVersionIds(Version version)
    {
        if (version == null)
            return null;

        List<Integer> realVersionIds = new ArrayList<>();
        for (Version logicalVersion : getCanonicalLogicalFileHistory(version).getRealVersions())
        {
            realVersionIds.add(logicalVersion.getId());
        }
        return realVersionIds;
    }

    /**
     * Asks once for a pull-request relation, limited to one result, and caches the answer in
     * createdByPr.
     */
    public boolean isCreatedByPR()
    {
        if (createdByPr == null)
        {
            createdByPr = !getEngine().remoteSystemReviewRelationFind(1, getId(), null, null, null, null, RemoteSystemReviewRelation.Type.PR.name()).isEmpty();
        }
        return createdByPr;
    }

    /**
     * Stored as one comma-joined string, so entries must not contain commas to come back
     * unchanged. For example, [a, b] is stored as a,b.
     */
    public void setChangelistLog(List<String> changelistLog)
    {
        final MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
        metaData.setString(INTERNAL_METADATA_CHANGELIST_LOG, Joiner.on(",").join(changelistLog));
    }

    /**
     * Splits on commas; an empty or missing value gives an empty list.
     */
    public List<String> getChangelistLog()
    {
        List<String> changelistLog = new ArrayList<>();
        final MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
        String rawScmLog = metaData.getString(INTERNAL_METADATA_CHANGELIST_LOG);
        if (StringUtils.isNotEmpty(rawScmLog))
            changelistLog.addAll(Arrays.asList(rawScmLog.split(",")));

        return changelistLog;
    }

    /**
     * External base URL plus "/" and the review summary path for this id.
     */
    public String getWebLink()
    {
        return getEngine().getSystemGlobals().getUrlExternal(false) + "/" + WebUi.getReviewSummaryLink(getId());
    }

    /**
     * Link rows between the review and its checklists.
     */
    public List<ReviewChecklists> getReviewChecklists()
    {
        return getEngine().reviewChecklistsFind(getId(), null);
    }

    /**
     * Checklists of the link rows; links whose checklist resolves to null are dropped.
     */
    public List<Checklist> getChecklists()
    {
        return getReviewChecklists().stream().map(ReviewChecklists::getChecklist).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * True when every item is checked; a checklist with no items counts as completed.
     */
    public boolean isChecklistCompleted(Integer checklistId)
    {
        final List<ReviewChecklistItem> checklistItems = getChecklistItems(checklistId);
        for (ReviewChecklistItem item : checklistItems)
        {
            if (!item.isChecked())
                return false;
        }
        return true;
    }

    /**
     * First relation marked as a pull request, or null.
     */
    public RemoteSystemReviewRelation getPullRequestRelation()
    {
        final List<RemoteSystemReviewRelation> reviewRelations = getRemoteSystemItems();
        RemoteSystemReviewRelation pullRequestRelation = reviewRelations.stream().filter(rel -> rel.isPullRequest()).findFirst().orElse(null);

        return pullRequestRelation;
    }

    /**
     * Relations marked as build statuses, in the order returned.
     */
    public List<RemoteSystemReviewRelation> getBuildStatuses()
    {
        final List<RemoteSystemReviewRelation> reviewRelations = getRemoteSystemItems();

        return reviewRelations.stream().filter(rel -> rel.isBuildStatus()).collect(Collectors.toList());
    }
}
