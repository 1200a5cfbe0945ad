package com.welvitro.ccollab.datamodel;

import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.welvitro.ccollab.datamodel.NotificationTemplate.TemplateType;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.collections.Pair;
import com.welvitro.util.Hashing;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * <p/>
 * Business logic for the creation and life-cycle of the various things that can be affected by humans. This
 * class does not have any methods to support the programmatic side of accessing stored data (which is found
 * in {@link Engine}), but rather aspects of object life-cycle that represent responses from human behavior,
 * either direct interactions with Collaborator or indirect activity performed in other tools, such as
 * checking in new versions of files. Methods here access such behavior, make necessary updates to one or
 * more data objects, and take actions such as generating events for those changes, send notifications to
 * users, and anything else needed.
 *
 * @see Engine
 */
public final class Workflow {
    /**
     * The lock applies only when this property has at least one character; both lock checks test
     * its length first.
     */
    private final static String REVIEWPOOL_LOCK_REGEX = System.getProperty("com.welvitro.reviewpools.lock.regex", "");
    /**
     * Unset leaves this false, so locked pools also refuse role changes; BooleanUtils accepts
     * true, on or yes.
     */
    private final static boolean REVIEWPOOL_LOCK_ALLOW_ROLE_CHANGE = BooleanUtils.toBoolean(System.getProperty("com.welvitro.reviewpools.lock.allowrolechange"));
    /**
     * Entries are lowercased and compared to the lowercased role system name as-is, so names must
     * be listed without surrounding spaces.
     */
    private final static Set<String> REVIEWPOOL_LOCK_ROLES_ALLOWED_TO_MODIFY = new HashSet<String>(Arrays.asList(System.getProperty("com.welvitro.reviewpools.lock.rolesallowedtomodify", "").toLowerCase().split(",")));
    private static final String DEFAULT_UPLOAD_COMMENT = "Attached URLs";

    /**
     * Static methods only; no instances.
     */
    private Workflow() {
    }

    public static void cancelReview(final User actor, final Review review) throws WorkflowException {
        final Phase phase = review.getPhase();
        // A review already in a terminal phase is not re-checked or moved. Only its page
        // coordinate locks are cleared.
        if (!phase.isTerminal()) {
            final String whyCannotCancel = review.whyIsNotAllowedToCancelReview(actor);
            if (whyCannotCancel != null) {
                review.getEngine().getLog().warn("Review #" + review.getId() + " cannot be cancelled by " + actor.getDisplayName() + ": " + whyCannotCancel);
                throw new WorkflowPermissionException(actor.getDisplayName() + " does not have permission to cancel review " + review.getDisplayText(false) + ": " + whyCannotCancel);
            }

            changeReviewPhase(actor, review, Phase.CANCELLED);
        }
        // Locks are cleared for every call, including reviews that were already terminal.
        review.getEngine().clearPageCoordinateLockMap(review);
    }    

    public static void uncancelReview(final User actor, final Review review) throws WorkflowException {
        // Verify that the review is already in Cancelled phase.
        if (review.getPhase() != Phase.CANCELLED) {
            throw new WorkflowPermissionException(review.getDisplayText(false) + " is not currently canceled.");
        }

        // Verify that the actor has permission to Un-Cancel.
        final String whyNotAllowed = review.whyIsNotAllowedToUncancelReview(actor);
        if (whyNotAllowed != null) {
            final String longReason = actor.getDisplayName() + " does not have permission to un-cancel review " + review.getDisplayText(false) + ": " + whyNotAllowed;
            review.getEngine().getLog().warn(longReason);
            throw new WorkflowPermissionException(longReason);
        }

        // Move review to INSPECTION phase.
        changeReviewPhase(actor, review, Phase.INSPECTING);
    }

    public static void reopenReview(final User actor, final Review review) throws WorkflowException {
        // Verify that the review is Completed.
        if (review.getPhase() != Phase.COMPLETED) {
            throw new WorkflowPermissionException(review.getDisplayText(false) + " is not currently complete.");
        }

        // Verify that the actor is allowed to reopen the review.
        final String whyNotAllowed = review.whyIsNotAllowedToReopenReview(actor);
        if (whyNotAllowed != null) {
            final String longReason = actor.getDisplayName() + " does not have permission to re-open review " + review.getDisplayText(false) + ": " + whyNotAllowed;
            review.getEngine().getLog().warn(longReason);
            throw new WorkflowPermissionException(longReason);
        }

        changeReviewPhase(actor, review, Phase.INSPECTING);
    }

    public static void rejectReview(final User actor, final Review review, final String rejectionReason) throws WorkflowException {
        // Rejecting an already rejected review is a silent no-op.
        if (review.getPhase() == Phase.REJECTED) {
            return;
        }
        try {
            // The review's own reject runs first; its failures are rethrown as WorkflowException
            // before the phase is touched.
            review.reject(actor, rejectionReason);
        }
        catch (IllegalArgumentException e) {
            // report the reason the review could not be rejected
            throw new WorkflowException(e.getMessage());
        }
        catch (PermissionException e) {
            throw new WorkflowException(e);
        }
        changeReviewPhase(actor, review, Phase.REJECTED);
        review.getEngine().clearPageCoordinateLockMap(review);
    }

    /**
     * Changes the Review's phase to the newly specified phase. The actions depend upon the phase
     * transition requested and include sending Notifications and changing the Review status.
     * This method should not be called if the user cannot move the Review to the requested Phase.
     *
     * @param actor    the User taking the action that requests the phase change
     * @param newPhase the Phase we wish to move to
     */
    public static void changeReviewPhase(final User actor, final Review review, final Phase newPhase) {
        //  validate arguments
        if (null == review) {
            return;
        }
        if (null == newPhase) {
            return;
        }
        final Phase previousPhase = review.getPhase();
        if (previousPhase.equals(newPhase)) {
            return;
        }
        if (review.getEngine().getImplProxy() != null) {
            review.getEngine().getImplProxy().workflowChangeReviewPhase(actor, review, newPhase);
            refreshReviewItemsThatWorkflowCanChange(review);
            return;
        }


        // Trigger exceptions are logged and swallowed on both sides of the change, so a failing
        // trigger never stops or undoes a phase change.
        try {
            TriggerFactory.getTriggers().reviewPhaseChanging(review, previousPhase, newPhase, actor);
        }
        catch (Exception e) {
            review.getEngine().getLog().warn("Phase changing trigger threw an exception: ", e);
        }
        if (previousPhase == Phase.COMPLETED && review.getEngine().getSystemGlobals().getEnableESigs()) {
            for (final Assignment currentAssignment : review.getUserAssignments()) {
                if (SystemGlobals.isRequiredToSign(review.getEngine(), currentAssignment.getRole())) {
                    currentAssignment.setSignatureStatus(SignatureStatus.UNSIGNED);
                    currentAssignment.save();
                }
            }

            final Todo todo = SmartBearUtils.getFirstObject(
                    review.getEngine().todoFind(null, review, Todo.Status.OPEN, Todo.Action.SIGN_REVIEWED_MATERIALS, 1)
            );
            if (null != todo) {
                todo.markDefunct();
                todo.save();
            }
        }
        // The phase is set, its event recorded and the review saved before any assignment or
        // notification work below.
        review.setPhase(newPhase);
        review.getEngine().reviewEventCreate(review, EventType.PHASE_CHANGED, previousPhase, newPhase);
        review.save(true);

        if (newPhase == Phase.PLANNING) {
            // Returning to PLANNING resets every user assignment to NEW.
            for (final Assignment currentAssignment : review.getUserAssignments()) {
                currentAssignment.setState(AssignmentState.NEW);
                currentAssignment.save();
            }
            NotificationMessageFactory.sendNotifications(review.getEngine(), actor, review.getCreator(), review,
                    null, NotificationTemplate.TemplateType.AUTHOR_CONTINUE_PLANNING);

            NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review,
                    null, NotificationTemplate.TemplateType.LIST_CONTINUE_PLANNING);

        }
        else if (newPhase == Phase.ANNOTATING) {

            // Every user with a user assignment is collected, whatever the role. The set removes
            // duplicates so each user gets one notice, and the actor is skipped.
            final List<Assignment> authorAssignments = review.getUserAssignments();
            final Set<User> authors = new HashSet<User>(authorAssignments.size());
            for (final Assignment authorAssignment : authorAssignments) {
                authors.add(authorAssignment.getUser());
            }
            for (final User author : authors) {
                if (!Objects.equal(actor, author)) {
                    NotificationMessageFactory.sendNotifications(review.getEngine(), actor, author, review,
                            null, NotificationTemplate.TemplateType.USER_ANNOTATING_START);
                }
            }

            NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review,
                    null, NotificationTemplate.TemplateType.LIST_ANNOTATING_START);

            // Each pool group missing a participant is notified once, however many slots it has.
            final List<Assignment> reviewPoolAssignments = review.getUnassignedReviewPoolAssignments();
            if (!reviewPoolAssignments.isEmpty()) {
                final Set<GroupDescription> groups = new HashSet<GroupDescription>();
                for (final Assignment assignment : reviewPoolAssignments) {
                    groups.add(assignment.getPoolGroup());
                }

                for (final GroupDescription group : groups) {
                    NotificationMessageFactory.sendGroupNotifications(review.getEngine(), actor, group, review,
                            null, NotificationTemplate.TemplateType.REVIEW_POOL_PARTICIPANT_REQUIRED);
                }
            }

        }
        else if (newPhase == Phase.INSPECTING) {
            final Assignment actorAssignment = review.getAssignmentForUser(actor);
            final Role actorRole;
            if (actorAssignment != null) {
                actorRole = actorAssignment.getRole();
            }
            else {
                actorRole = null;
            }

            final List<Assignment> assignments = review.getUserAssignments();
            for (final Assignment assignment : assignments) {
                final AssignmentState actionCode = assignment.getState();

                final User assignedUser = assignment.getUser();
                final boolean isActor = ObjectUtils.equals(actor, assignedUser);
                // Active authors who are the actor fall to the else branch below. So when isActor
                // is true inside this branch, the role is always a passive author.
                if (assignment.getRole().isPassiveAuthor() || (assignment.getRole().isAuthor() && !isActor)) {
                    boolean useWaiting = false;
                    boolean sendNotification = false;
                    if (isActor) {
                        useWaiting = true;
                    }
                    else {
                        // Authors come back waiting when inspection starts fresh or returns from
                        // REWORK. Coming back from COMPLETED, only passive authors with no unread
                        // comments wait, and active authors become ACTIVE.
                        if (previousPhase.isPreInspection() || previousPhase == Phase.REWORK) {
                            useWaiting = true;
                        }
                        else {
                            if (!review.userHasUnreadComments(assignment.getUser())) {
                                if (assignment.getRole().isPassiveAuthor()) {
                                    useWaiting = true;
                                }
                            }
                        }
                    }
                    if (useWaiting) {
                        assignment.setState(AssignmentState.WAITING_FOR_ANY);
                        // A waiting author is mailed only with preference -1 or 1; the isActor
                        // test adds no case because -1 already passes the else test. A non-waiting
                        // author is always mailed.
                        final int notif_pref = assignedUser.getNotificationPreference();
                        if (isActor && (notif_pref == -1)) {
                            sendNotification = true;
                        }
                        else {
                            if ((notif_pref == -1) || (notif_pref == 1)) {
                                sendNotification = true;
                            }
                        }
                    }
                    else {
                        assignment.setState(AssignmentState.ACTIVE);
                        sendNotification = true;
                    }

                    if (sendNotification) {
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser,
                                review, null, NotificationTemplate.TemplateType.AUTHOR_INSPECTION);
                    }
                }
                else {
                    // already active participants are left untouched
                    if (actionCode.equals(AssignmentState.ACTIVE)) {
                        continue;
                    }
                    if (actionCode.equals(AssignmentState.NEW)) {
                        assignment.setState(AssignmentState.ACTIVE);
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser,
                                review, null, NotificationTemplate.TemplateType.USER_INSPECTION_START);
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null,
                                review, null, NotificationTemplate.TemplateType.LIST_INSPECTION_START);
                    }
                    else {
                        // For participants who are neither ACTIVE nor NEW, actorRole is null when
                        // the actor has no assignment, as in the null actor passed from
                        // checkForReviewComplete. In that case the invite-back rule alone decides.
                        if (assignment.wantsInvitedBackOnCommentBy(actorRole) || isActor) {
                            NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser,
                                    review, null, NotificationTemplate.TemplateType.USER_INSPECTION_RESUME);
                            assignment.setState(AssignmentState.ACTIVE);
                            NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review,
                                    null, NotificationTemplate.TemplateType.LIST_INSPECTION_RESUME);
                        }
                    }
                }
                assignment.save();
            }

            //
            // if all "finisher" roles have permanently finished their review, then we should
            // move the participants who were waiting back into active status because this
            // review will never be moved out of inspecting.
            //
            boolean foundActiveFinisher = false;
            // This also holds when no assignment's role is required to finish: foundActiveFinisher
            // stays false, but the loop below then has no one to reactivate.
            for (final Assignment assignment : assignments) {
                if (assignment.getRole().isRequiredToFinishReviews() &&
                        !assignment.getState().isFinished()) {
                    foundActiveFinisher = true;
                    break;
                }
            }
            if (!foundActiveFinisher) {
                for (final Assignment assignment : assignments) {
                    if (assignment.getRole().isRequiredToFinishReviews()) {
                        // LIST_INSPECTION_RESUME goes out once per finisher reactivated, not once
                        // per phase change.
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignment.getUser(),
                                review, null, NotificationTemplate.TemplateType.USER_INSPECTION_RESUME);
                        assignment.setState(AssignmentState.ACTIVE);
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review,
                                null, NotificationTemplate.TemplateType.LIST_INSPECTION_RESUME);
                        assignment.save();
                    }
                }
            }
        }
        else if (newPhase == Phase.REWORK) {
            final List<Assignment> userAssignments = review.getUserAssignments();
            for (final Assignment assignment : userAssignments) {
                final User one = assignment.getUser();
                // In REWORK authors become ACTIVE and everyone else waits.
                if (assignment.getRole().isAuthor()) {
                    NotificationMessageFactory.sendNotifications(review.getEngine(), actor, one,
                            review, null, NotificationTemplate.TemplateType.AUTHOR_REWORK);
                    NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null,
                            review, null, NotificationTemplate.TemplateType.LIST_REWORK);
                    assignment.setState(AssignmentState.ACTIVE);
                    assignment.save();
                }
                else {
                    // Non-authors are mailed about rework only with preference -1.
                    if (one.getNotificationPreference() == -1) {
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor,
                                one, review, null, NotificationTemplate.TemplateType.USER_REWORK);
                    }
                    assignment.setState(AssignmentState.WAITING_FOR_ANY);
                    assignment.save();
                }
            }
        }
        else if (newPhase == Phase.COMPLETED) {

            final List<Assignment> userAssignments = review.getUserAssignments();
            final boolean eSigsEnabled = review.getEngine().getSystemGlobals().getEnableESigs();

            boolean hasSignatory = false;
            if (eSigsEnabled) {
                for (final Assignment assignment : userAssignments) {
                    if (SystemGlobals.isRequiredToSign(review.getEngine(), assignment.getRole())) {
                        hasSignatory = true;
                        break;
                    }
                }
            }

            final TemplateType listNotifType;
            if(hasSignatory){
                listNotifType = TemplateType.LIST_COMPLETE_CHECKIN_WAITFORSIGNATURE;
                review.getEngine().todoCreate(null, Todo.Action.SIGN_REVIEWED_MATERIALS, review);
            } else {
                final boolean hasUnread = review.userHasUnreadComments(review.getCreator());

                if (review.requiresCheckin()) {
                    if (hasUnread) {
                        listNotifType = TemplateType.LIST_COMPLETE_CHECKIN_UNREAD;
                    } else {
                        listNotifType = TemplateType.LIST_COMPLETE_CHECKIN;
                    }
                }
                else {
                    if (hasUnread) {
                        listNotifType = TemplateType.LIST_COMPLETE_NOCHECKIN_UNREAD;
                    } else {
                        listNotifType = TemplateType.LIST_COMPLETE_NOCHECKIN;
                    }
                }
            }
            NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review, null, listNotifType);

            final boolean createActionItem = review.getEngine().getSystemGlobals().getCreateReviewCommitActionItem();
            final boolean reviewRequiresSignature = review.requiresSignature();

            for (final Assignment assignment : userAssignments) {
                final User one = assignment.getUser();

                TemplateType userNotifType;
                if (eSigsEnabled && reviewRequiresSignature && SystemGlobals.isRequiredToSign(review.getEngine(), assignment.getRole())) {
                    userNotifType = TemplateType.USER_COMPLETE_SIGNATURE;
                    NotificationMessageFactory.sendNotifications(review.getEngine(), actor, one, review, null, userNotifType);
                } else {
                    if (assignment.getRole().isAuthor()) {
                        userNotifType = null;

                        if (!eSigsEnabled || !reviewRequiresSignature) {
                            if (review.requiresCheckin()) {
                                if (review.userHasUnreadComments(one)) {
                                    userNotifType = TemplateType.AUTHOR_COMPLETE_CHECKIN_UNREAD;
                                }
                                else {
                                    userNotifType = TemplateType.AUTHOR_COMPLETE_CHECKIN;
                                }

                                if(createActionItem){
                                    review.getEngine().todoCreate(one, Todo.Action.COMMIT_REVIEWED_MATERIALS, review);
                                }
                            }
                            else {
                                if (review.userHasUnreadComments(one)) {
                                    userNotifType = TemplateType.AUTHOR_COMPLETE_NOCHECKIN_UNREAD;
                                } else {
                                    userNotifType = TemplateType.AUTHOR_COMPLETE_NOCHECKIN;
                                }
                            }
                        }

                        if(null != userNotifType){
                            NotificationMessageFactory.sendNotifications(review.getEngine(), actor,
                                one, review, null, userNotifType);
                        }
                    }
                    else if (one.getNotificationPreference() == -1) {
                        if (review.userHasUnreadComments(one)) {
                            userNotifType = TemplateType.USER_COMPLETE_UNREAD;
                        }
                        else {
                            userNotifType = TemplateType.USER_COMPLETE;
                        }
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, one, review,
                                null, userNotifType);
                    }
                }
            }

            // Review was completed, so remove all PageCoordinateLocks. No need to check return value.
            review.getEngine().clearPageCoordinateLockMap(review);

        }
        else if (newPhase.isFail()) {
            final List<Assignment> assignments = review.getUserAssignments();
            for (final Assignment assignment : assignments) {
                // A review cancelled or rejected while still in PLANNING notifies no one.
                if (previousPhase != Phase.PLANNING) {
                    final User one = assignment.getUser();
                    NotificationMessageFactory.sendNotifications(review.getEngine(), actor, one, review,
                            null, (newPhase == Phase.CANCELLED) ?
                                    NotificationTemplate.TemplateType.USER_CANCEL : NotificationTemplate.TemplateType.USER_REJECT);
                }
            }
            if (previousPhase != Phase.PLANNING) {
                NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review,
                        null, (newPhase == Phase.CANCELLED) ?
                                NotificationTemplate.TemplateType.LIST_CANCEL : NotificationTemplate.TemplateType.LIST_REJECT);
            }
        }
        if (previousPhase == Phase.COMPLETED) {
            final Collection<Todo> todos = review.getEngine().todoFind(
                    null, review, Todo.Status.OPEN, null, 1000
            );
            for(final Todo todo : todos){
                todo.markDefunct();
            }
        }
        review.getEngine().saveAll();
        try {
            TriggerFactory.getTriggers().reviewPhaseChanged(review, previousPhase, newPhase, actor);
        }
        catch (Exception e) {
            review.getEngine().getLog().warn("Phase changed trigger threw an exception.", e);
        }
    }

    private static Conversation getReviewOverallConversation(final Review review) {
        return review.getEngine().conversationFindOrCreate(
                review, null, OverallLocator.INSTANCE
        );
    }

    private static Conversation getAnnotationConversation(final Review review, final Version version){
        return review.getEngine().conversationFindOrCreate(
            review, version, AnnotationLocator.INSTANCE
        );
    }

    private static <V extends VersionLocatableEngineObjectBase<?, ?>> Conversation getConversationFromVersionLocatableObject(V obj) {
        Conversation conversation = null;
        // An id of 0 or less means no stored conversation, and null is returned; callers pass that
        // null straight on to addComment.
        if(obj.getConversationId() > 0){
            conversation = obj.getEngine().loadEngineObjectById(
                Conversation.class, obj.getConversationId()
            );
        }
        return conversation;
    }

    static void doChangelistAdded(final Review review, final User actor, final Changelist changelist) {
        final Engine engine = review.getEngine();
        
        final Phase phase = review.getPhase();
        if (phase.isFail()) {
            review.getLog().warn("Files added to " + review + " in phase " + phase + "; shouldn't get here; ignoring in Workflow.filesAdded()");
            return;
        }

        // Subscriptions are applied in every non-failed phase, before the phase decides anything
        // else.
        applySubscriptions(review, engine.subscriptionsFindByFilesAdded(changelist.getFilePaths()));

        // A completed review is reopened first and the method returns, so no upload comment or
        // USER_NEWFILES notice is produced in that case. Subscriptions above have already been
        // applied.
        if (phase == Phase.COMPLETED) {
            // If a review is completed and new files arrive, then we move 
            // the state of the review to Inspecting. 
            changeReviewPhase(actor, review, Phase.INSPECTING);
            return;
        }

        // Check to see if there are any new changes, even on new changelists. If so, add a comment.
        if (phase == Phase.REWORK || phase == Phase.INSPECTING) {

            final List<String> updatedPaths = getUpdatedFilePaths(review, actor, changelist);
            if (!SmartBearUtils.isEmpty(updatedPaths)) {
                review.getEngine().commentCreate(review, actor, null, OverallLocator.INSTANCE,
                        CommentType.FILE_UPLOAD, CommentType.FILE_UPLOAD.accept(new CommentTextFactory(actor, null, review, null, null, null,
                                updatedPaths)),
                        getReviewOverallConversation(review)
                );
            }
        }

        // REWORK gets the upload comment above but no invitations; only INSPECTING continues.
        if (phase != Phase.INSPECTING) {
            review.getLog().debug("Files added to " + review + " in phase " + phase + "; ignoring in Workflow.filesAdded()");
            return;
        }

        // Get the author's role for users who want to be notified when new
        // files were added to the review
        final Assignment authorAssignment = review.getAssignmentForUser(actor);
        Role authorRole = null;
        if (authorAssignment != null)
            authorRole = authorAssignment.getRole();

        final List<Assignment> assignments = review.getUserAssignments();
        for (final Assignment assignment : assignments) {
            final Role role = assignment.getRole();
            // Authors are never invited back by new files. Others come back if they are paying
            // attention or asked to be invited on files from the actor's role.
            if (!role.isAuthor()
                    && (assignment.isPayingAttention() || assignment.wantsInvitedBackOnFilesBy(authorRole))
                )
            {
                final User assignedUser = assignment.getUser();
                NotificationMessageFactory.sendNotifications(engine, actor, assignedUser, review, role,
                        NotificationTemplate.TemplateType.USER_NEWFILES);
                assignment.setState(AssignmentState.ACTIVE);
                assignment.save();
            }
        }
        NotificationMessageFactory.sendNotifications(engine, actor, null, review, null,
                NotificationTemplate.TemplateType.LIST_NEWFILES);
    }

    static void doChangelistRemoved(final Review review, final User actor, final Changelist changelist) {

        final Phase phase = review.getPhase();
        if (phase.isFail()) {
            review.getLog().warn("Files removed from " + review + " in phase " + phase +
                    "; shouldn't get here; ignoring in Workflow.doChangelistRemoved()");
            return;
        }

        // As with additions, a completed review reopens and nothing else is done.
        if (phase == Phase.COMPLETED) {
            // If a review is completed and files are removed, then we move
            // the state of the review to Inspecting.
            changeReviewPhase(actor, review, Phase.INSPECTING);
            return;
        }

        if (phase == Phase.REWORK || phase == Phase.INSPECTING) {
            final List<String> updatedPaths = getUpdatedFilePaths(review, actor, changelist);
            if (!SmartBearUtils.isEmpty(updatedPaths)) {
                review.getEngine().commentCreate(review, actor, null, OverallLocator.INSTANCE,
                        CommentType.FILES_REMOVED, CommentType.FILES_REMOVED.accept(new CommentTextFactory(actor, null, review, null, null, null,
                                updatedPaths)),
                        getReviewOverallConversation(review)
                );
            }
        }

        // No invitations are sent for removals; this only logs phases outside INSPECTING.
        if (phase != Phase.INSPECTING) {
            review.getLog().debug("Files removed from " + review + " in phase " + phase +
                    "; ignoring in Workflow.doChangelistRemoved()");
            return;
        }

    }

    /**
     * Compare the files in the given Changelist with the files in the given review and generate a list of the
     * files whose content differs from the previously uploaded version.
     *
     * @param review   the Review to which the files may have been added
     * @param author   the User who made the changes (not used)
     * @param changelist the new Changelist being added
     * @return the list of file paths that were updated (possibly empty)
     */
    static List<String> getUpdatedFilePaths(final Review review, final User author, final Changelist changelist) {
        final List<Version> newVersions = changelist.getVersions();
        final ArrayList<String> pathsWithChanges = new ArrayList<String>(newVersions.size());
        for (final Version version : newVersions) {
            // A path with no earlier upload in this review is always reported as updated.
            final Version previouslyUploadedVersion = review.getPreviouslyUploadedVersion(version, true, true);
            // ObjectUtils.equals is null-safe: two null MD5 values count as unchanged, and one
            // null against a value counts as changed.
            if (previouslyUploadedVersion == null || !ObjectUtils.equals(previouslyUploadedVersion.getContentMD5(), version.getContentMD5())) {
                pathsWithChanges.add(version.getFilePath());
            }
        }
        return pathsWithChanges;
    }


    /**
     * Indicates that the actor is finished with the pre-inspection phase (and presumably has appropriate
     * authority to indicate this). This generally means that a meeting can be held and inspection may start, or
     * if the review is already in inspection mode, that all inspection comments are ready to be read. Actionable
     * items may be created by this call.
     *
     * @param actor  the User indicating that pre-inspection is done
     * @param review the Review whose pre-inspection phase is ending
     */
    public static void finishPlanningPhase(final User actor, final Review review) {
        if (null == review) {
            throw new WorkflowException("Attempting to begin inspection of null Review");
        }

        // check participant/role cardinality constraints first.  
        List<? extends ParticipantConstraintViolation> constraintViolations = verifyParticipantContraints(review,true);

        // if no constraints exist that prevent the checkFinishPreinspection
        // block is fired below.
        ParticipantConstraintViolation violation = SmartBearUtils.getFirstObject(constraintViolations);
        if (violation != null) {
            throw new WorkflowException(violation.getMessage());
        }

        String whyNot = review.whyIsNotAllowedToFinishPreinspection(actor);
        if (whyNot != null) {
            throw new WorkflowException(whyNot);
        }
        // At this point in execution the only constraint violations possible are either those regarding 
        // the number of participants or an insufficient combination of participants.  Since this state of the
        // review may change when a user/review pool Assignment is created, we should move the review to endAnnotating.
        //
        // Worth noting is that if a constraint violation were to have existed prior to finish pre-inspection then another exception would have
        // been already been thrown.  If another constraint violation existed but
        // the phase is already PLANNING, we need to move it to ANNOTATING
        // and allow remaining participants to be configured.
        constraintViolations  = verifyParticipantContraints(review, false);
        // The second check leaves out unassigned review pools. Example: the template needs 3
        // participants and the review has 2 users plus 1 untaken pool. The first check counts 3
        // and passes, this one counts 2 and fails, so PLANNING moves to ANNOTATING instead of
        // INSPECTING.
        violation = SmartBearUtils.getFirstObject(constraintViolations);  
        
        // test for ANNOTATING first
        if (review.getPhase() == Phase.PLANNING && violation != null) {
            changeReviewPhase(actor, review, Phase.ANNOTATING);
        }
        else if (violation != null) {
            //review must be in ANNOTATING so throw an exception to prevent going to next phase
            throw new WorkflowException(violation.getMessage());
        }
        else {
            // if review is in PLANNING phase check more exceptions related to whether it is the actors job to finish planning
            if (review.getPhase() == Phase.PLANNING) {
                whyNot = review.whyIsNotAllowedToFinishPreinspection(actor, Phase.ANNOTATING);
                if (whyNot != null) {
                    throw new WorkflowException(whyNot);
                }
            }
            changeReviewPhase(actor, review, Phase.INSPECTING);
        }
    }


    /**
     * Indicates that the actor has completed participating in the review until a certain state is reached or until
     * the given trigger happens.
     *
     * @param assignment    the assignment of the participant who is finishing.
     * @param untilActivity type of activity that ends the finished state.
     */
    public static void finishReview(final Assignment assignment, ActivityType untilActivity) {
        try {
            // Null arguments are rejected before any proxy or local work.
            if (assignment==null || untilActivity==null) {
                throw new WorkflowException("finishReview called with null assignment:"+assignment+" or activity: "+untilActivity);
            }
            final Engine engine = assignment.getEngine();
            final Review review = assignment.getReview();

            // A role that must read every comment cannot finish until only file activity, so File
            // is widened to Any before the finish state is derived.
            if (ActivityType.File.equals(untilActivity) && assignment.getRole().forcedToReadAllComments()){
                //role enforces that all comments must be read 
                //so if Files is specified 
                untilActivity = ActivityType.Any;
            }
            final AssignmentState finishState = untilActivity.getAssignmentFinishState();
            if (engine.getImplProxy() != null) {
                if (finishState.equals(AssignmentState.FINISHED_UNTIL_ANY)) {
                    engine.getImplProxy().workflowFinishReviewUntilAnyActivity(assignment);
                }
                else if (finishState.equals(AssignmentState.FINISHED_UNTIL_AUTHOR)) {
                    engine.getImplProxy().workflowFinishReviewUntilAuthorActivity(assignment);
                }
                else if (finishState.equals(AssignmentState.FINISHED_UNTIL_FILES)) {
                    engine.getImplProxy().workflowFinishReviewUntilFileActivity(assignment);
                }
                else if (finishState.equals(AssignmentState.FINISHED_UNTIL_POKE)) {
                    engine.getImplProxy().workflowFinishReviewUntilPoked(assignment);
                }
                refreshReviewItemsThatWorkflowCanChange(review);
                return;
            }

            // Activity is recorded before the phase checks, so it is logged even when the review
            // is terminal and nothing else happens.
            applyReviewActivity(review, assignment.getUser(), "finish review"); 

            if(review.getPhase().isPreInspection()) {
                finishPlanningPhase(assignment.getUser(), review);
                return;
            }
            else if (review.getPhase().isTerminal()) {
                //The review is either completed, cancelled, or rejected, and this model
                //isn't doing anything with this request anymore.
                return;
            }
            else if (review.getPhase() == Phase.REWORK) {
                // in the case of a review being in rework, the finishing
                // of the review will be handled by the calling code
                // the change of phase back to inspection is done here
                // or by any other participant (with proper authority)
                // indicating they are done annotating
                if (review.isAllowedToFinishReview(assignment.getUser())) {
                    changeReviewPhase(assignment.getUser(), review, Phase.INSPECTING);
                }
                return;
            }

            final Review.ReasonNotAllowedToFinishReview finishReason = review.whyIsNotAllowedToFinishReview(assignment.getUser(), finishState);
            if (null != finishReason) {
                throw new WorkflowException(finishReason.getReasonText(review.getEngine().getSystemGlobals()));
            }

            // Already finished means only the kind of finish changed. Completion was checked when
            // the assignment first finished, so it is not checked again.
            final boolean wasFinished = assignment.isFinished();
            assignment.setState(finishState);

            assignment.save();

            /*
             * If the assignment was Finished before we changed it, don't need to check that all are finished.
             */
            if (wasFinished) {
                return;
            }

            checkForReviewComplete(review);

            //if the actor just completed their review, they may have been the only non-finished participant
            if(review.getPhase() == Phase.INSPECTING){
                activateIfAllWaiting(review, assignment.getUser());
            }
        }
        catch (DataModelException dme) {
            throw new WorkflowException(dme);
        }
    }
/**
     * Used by a participant with a signature request to sign a Completed/Approved {@link Review}.
     *
     * @param assignment {@link Assignment} corresponding ot a signature request.
     */
    public static void signReview(final Assignment assignment) {
        try {
            if (assignment == null) {
                throw new IllegalArgumentException("signReview called with null assignment:" + assignment + ".");
            }
            final Engine engine = assignment.getEngine();
            if (!engine.getSystemGlobals().getEnableESigs()) {
                throw new WorkflowException("Cannot sign this Review because Electronic Signatures are not enabled");
            }
            final Review review = assignment.getReview();
            // Activity is recorded before the checks below, so a refused signing attempt still
            // counts as activity.
            applyReviewActivity(review, assignment.getUser(), "sign review");
            if (review.getPhase() != Phase.COMPLETED) {
                throw new WorkflowException("Cannot sign this Review because the Review is not Completed");
            }
            if (assignment.getSignatureStatus() == SignatureStatus.SIGNED) {
                throw new WorkflowException("Cannot sign this Review because the signature request was already signed");
            }
            if (!SystemGlobals.isRequiredToSign(engine, assignment.getRole())) {
                throw new WorkflowException("Cannot sign this Review because the your role is not allowed to sign reviews");
            }

            // The audit comment is added and the status saved before the review-wide status is
            // recomputed, so this signature is part of the aggregate.
            addCommentSigned(review, assignment.getUser());
            assignment.setSignatureStatus(SignatureStatus.SIGNED);
            assignment.save();


            updateReviewSignatureStatus(review);
        }
        catch (DataModelException dme) {
            throw new WorkflowException(dme);
        }
    }

    /**
     * Used by a participant with a signature request declined to sign a Completed/Approved {@link Review}.
     * The Review will be transitioned to {@link com.welvitro.ccollab.datamodel.client.SignatureStatus#DECLINED}.
     * This will notify the creator of the review of the decline.
     *
     * @param assignment {@link Assignment} corresponding ot a signature request.
     */
    public static void declineReviewSignOff(final Assignment assignment) {
        try {
            if (assignment == null) {
                throw new IllegalArgumentException("declineReviewSignOff called with null assignment:" + assignment + ".");
            }
            final Engine engine = assignment.getEngine();
            if (!engine.getSystemGlobals().getEnableESigs()) {
                throw new WorkflowException("Cannot sign this Review because Electronic Signatures are not enabled");
            }
            final Review review = assignment.getReview();

            applyReviewActivity(review, assignment.getUser(), "decline sign review");

            if (review.getPhase() != Phase.COMPLETED) {
                throw new WorkflowException("Cannot decline signing this Review because the Review is not Completed");
            }
            if (assignment.getSignatureStatus() == SignatureStatus.DECLINED) {
                throw new WorkflowException("Cannot decline signing this Review because the signature request was already declined");
            }
            if (!SystemGlobals.isRequiredToSign(engine, assignment.getRole())) {
                throw new WorkflowException("Cannot decline signing this Review because the your role is not allowed to sign reviews");
            }

            addCommentDeclinedToSign(review, assignment.getUser());
            assignment.setSignatureStatus(SignatureStatus.DECLINED);
            assignment.save();


            updateReviewSignatureStatus(review);
        }
        catch (DataModelException dme) {
            throw new WorkflowException(dme);
        }
    }


    /**
     * Indicates that the actor who is marking their assignment WAITING wants to be notified when a state other
     * than the current state has come about. If every remaining participant ends up waiting, all of them
     * automatically become active. This prevents the case where almost all participants are waiting and the one
     * "Active" participant just happens to not notice the waiting participants.
     *
     * @param assignment    the assignment of the participant who is waiting
     * @param untilActivity description of the activity that needs to happen before inspecting resumes
     */
    public static void waitForResponse(final Assignment assignment, ActivityType untilActivity) {
        // Null arguments are rejected before any proxy or local work.
        if( assignment == null || untilActivity == null){
            throw new WorkflowException("Invalid Args to waitForResponse()");
        }

        final AssignmentState waitState = untilActivity.getAssignmentWaitState();
        final Engine engine = assignment.getEngine();
        if (engine.getImplProxy() != null) {
            if (waitState.equals(AssignmentState.WAITING_FOR_ANY)) {
                engine.getImplProxy().workflowWaitForAnyActivity(assignment);
            }
            else if (waitState.equals(AssignmentState.WAITING_FOR_AUTHOR)) {
                engine.getImplProxy().workflowWaitForAuthorActivity(assignment);
            }
            else if (waitState.equals(AssignmentState.WAITING_FOR_FILES)) {
                engine.getImplProxy().workflowWaitForFileActivity(assignment);
            }
            else if (waitState.equals(AssignmentState.WAITING_FOR_POKE)) {
                engine.getImplProxy().workflowWaitForPoke(assignment);
            }
            refreshReviewItemsThatWorkflowCanChange(assignment.getReview());
            return;
        }

        final Review review = assignment.getReview();
        final User user = assignment.getUser();
        
        // The wait is refused before any state is set.
        final Review.ReasonNotAllowedToWaitOnReview reasonNot = review.whyIsNotAllowedToWaitOnReview(user);
        if (null != reasonNot) {
            throw new WorkflowException(reasonNot.getReasonText(review.getEngine().getSystemGlobals()));
        }

        assignment.setState(waitState);
        assignment.save();

        // This can undo the wait just set: if no one else is paying attention, this assignment is
        // made ACTIVE again along with everyone else.
        activateIfAllWaiting(review, user);

        applyReviewActivity(review, user, "wait for review activity"); 
    }

    /**
     * This helper method will move all user {@link Assignment}s of a {@link Review} to the ACTIVE state (and send
     * notification emails) when someone is waiting and nobody else is paying attention any more. This prevents
     * having a review where all the remaining participants are waiting.
     *
     * @param review the {@link Review} to check
     * @param actor  the {@link User} that performed the action
     */
    public static void activateIfAllWaiting(final Review review, final User actor) {
        final Engine engine = review.getEngine();
        boolean nobodyPayingAttention = true;
        boolean someoneWaiting = false;
        // All assignments, pools included, are scanned to decide, but only user assignments are
        // reset. Example: A and B wait and C is neither waiting nor paying attention, so A, B and
        // C all become ACTIVE and each gets USER_WAITINGFAILED. If C were paying attention,
        // nothing would change.
        for (final Assignment participant : review.getAllAssignments()) {
            if (participant.isWaiting()) {
                someoneWaiting = true;
            }
            else if (participant.isPayingAttention()) {
                nobodyPayingAttention = false;
            }
        }
        if (someoneWaiting && nobodyPayingAttention) {
            for (final Assignment participant : review.getUserAssignments()) {
                final User user = participant.getUser();
                final Role role = participant.getRole();
                NotificationMessageFactory.sendNotifications(engine, actor, user, review, role,
                        NotificationTemplate.TemplateType.USER_WAITINGFAILED);
                participant.setState(AssignmentState.ACTIVE);
                participant.save();
            }
        }
    }
    /**
     * This helper method will move {@link Assignment}s that are dependant on a nonexistent author
     * from the WAITING state to the ACTIVE state
     *
     * @param review the {@link Review} to check
     * @param actor  the {@link User} that performed the action
     */
    private static void activateParticipantsWaitingForNonexistantAuthor(final Review review, final User actor) {
        final Engine engine = review.getEngine();
        for (final Assignment participant : review.getUserAssignments()) {
            if (participant.dependingOnAuthor() && participant.isOnlyAuthor()) {
                final User user = participant.getUser();
                final Role role = participant.getRole();
                NotificationMessageFactory.sendNotifications(engine, actor, user, review, role,
                        NotificationTemplate.TemplateType.USER_WAITINGFAILED);
                participant.setState(AssignmentState.ACTIVE);
                participant.save();
            }
        }
    }


    /**
     * Will traverse the list of participants in a {@link Review} checking the following constraints:
     * <p/>
     * <ul><li>that sufficient participants (i.e. {@link DataModelUtils#getMinimumNumberOfParticipants(List)}) exist
     * for this {@link Review} to proceed</li>
     * <li>that there are a sufficient number of participants per role so that the {@link Review} can proceed</li>
     * <li>that there are a sufficient number of roles to allow  the {@link Review} to finish/li>
     * </ul>
     * <p/>
     * If this method returns a non empty list there is an impediment to this {@link Review} from changing from {@link Phase#PLANNING} -> {@link Phase#ANNOTATING}
     *
     * @param review                    {@link Review} to validate
     * @param includeUnassignedReviewPools Whether or not to include unassigned reviews pool assignments in participant total. 
     * @return list of constraint violations. If this list is non-empty the caller should not attempt to finish planning. both illegal phase
     *         change attempts and illegal role assignments will be reported
     */
    public static List<? extends ParticipantConstraintViolation> verifyParticipantContraints(final Review review, final boolean includeUnassignedReviewPools) {
        final ArrayList<ParticipantConstraintViolation> result = new ArrayList<ParticipantConstraintViolation>();

        final List<Role> roles = review.getPossibleRoles();
        final int[] roleCount = new int[roles.size()];
        int phaseMoverCount = 0;
        final List<Assignment> assignments = includeUnassignedReviewPools ? review.getAllAssignments() : review.getUserAssignments();
        for (final Assignment assignment : assignments) {
            // Each assignment is counted under the first possible role equal to its own. An
            // assignment whose role is not among the possible roles adds to the total below but to
            // no role count.
            for (int r = 0; r < roles.size(); r++) {
                final Role role = roles.get(r);
                if (assignment.getRole().equals(role)) {
                    roleCount[r]++;
                    if (role.isRequiredToFinishReviews()) {
                        phaseMoverCount++;
                    }
                    break;
                }
            }
        }

        //	verify number of free participants
        final int minTotalParticipants = DataModelUtils.getMinimumNumberOfParticipants(roles);
        // Example: the template needs 3 in total, the review has 2 →
        // InsufficientParticipantsViolation(3).
        if (assignments.size() < minTotalParticipants) {
            result.add(new InsufficientParticipantsViolation(minTotalParticipants));
        }

        //verify role cardinality constraints
        for (int r = 0; r < roles.size(); r++) {
            final Role role = roles.get(r);
            if (roleCount[r] < role.getMinimumRequiredInReview()) {
                result.add(new InsufficientParticipantsInRole(role.getDisplayName(),
                        role.getMinimumRequiredInReview(), roleCount[r]));
            }
            // Example: Reviewer allows at most 3 and 4 are assigned →
            // TooManyParticipantsInRole("Reviewer", 3, 4). Minimum and maximum are checked
            // separately, so one role can add only one of the two.
            if (roleCount[r] > role.getMaximumAllowedInReview()) {
                result.add(new TooManyParticipantsInRole(role.getDisplayName(),
                        role.getMaximumAllowedInReview(), roleCount[r]));
            }
        }

        // The no-finisher check runs only when nothing else is wrong, so it is reported alone. It
        // is a configuration error if the template has no finishing role at all, otherwise a
        // NoFinishersViolation listing the roles that could be assigned.
        if (result.isEmpty() && phaseMoverCount == 0) {
            final ArrayList<Role> rolesRequiredToFinish = new ArrayList<Role>();
            for (final Role role : roles) {
                if (role.isRequiredToFinishReviews()) {
                    rolesRequiredToFinish.add(role);
                }
            }

            if (rolesRequiredToFinish.isEmpty()) {
                result.add(new RoleConfigurationError("No roles have the ability to advance reviews to the next phase."));
            }
            else {
                result.add(new NoFinishersViolation(rolesRequiredToFinish));
            }
        }

        return result;
    }

    private static void updateReviewSignatureStatus(final Review review) {
        review.getSignatureStatus().accept(new SignatureStatus.ISignatureStatusVisitor<Void>() {
            @Override
            public Void visitDeclined() {
                NotificationMessageFactory.sendNotifications(review.getEngine(), review.getCreator(), null, review,
                        null, NotificationTemplate.TemplateType.REVIEW_SIGNATURE_DECLINED);
                final Todo todo = SmartBearUtils.getFirstObject(review.getEngine().todoFind(null, review, Todo.Status.OPEN, Todo.Action.SIGN_REVIEWED_MATERIALS, 1));
                if (null != todo) {
                    todo.markDefunct();
                    todo.save();
                }

                return null;
            }

            @Override
            public Void visitSigned() {
                TemplateType templateType = TemplateType.AUTHOR_REVIEW_SIGNED_NOCHECKIN;
                boolean createActionItem = false;
                if(review.requiresCheckin()){
                   templateType = TemplateType.AUTHOR_REVIEW_SIGNED_CHECKIN;
                   createActionItem = review.getEngine().getSystemGlobals().getCreateReviewCommitActionItem();
                }

                final List<User> authors = review.getAuthors();
                for (final User author : authors) {

                    NotificationMessageFactory.sendNotifications(review.getEngine(), review.getCreator(), author, review,
                            null, templateType);
                    if(createActionItem){
                        review.getEngine().todoCreate(author, Todo.Action.COMMIT_REVIEWED_MATERIALS, review);
                    }
                }
                final Todo todo = SmartBearUtils.getFirstObject(review.getEngine().todoFind(null, review, Todo.Status.OPEN, Todo.Action.SIGN_REVIEWED_MATERIALS, 1));
                if (null != todo) {
                    todo.markClosed();
                    todo.save();
                }

                return null;
            }

            @Override
            public Void visitUnsigned() {
                return null;
            }
        });
    }

    /**
     * Check if the review is complete.
     *
     * @param review    the review to check
     */
    public static void checkForReviewComplete(Review review) {

        // If review configuration isn't correct, don't move it
        List<? extends ParticipantConstraintViolation> constraints = Workflow.verifyParticipantContraints(review, true);
        // Any constraint violation, counting unassigned pools, freezes the phase, and no author
        // notice is sent either.
        if (!constraints.isEmpty()) {
            return;
        }

        boolean shouldGoNextPhase = true;
        List<Assignment> assignments = review.getAllAssignments();

        // Build a map with all the required roles and a counter of the ones
        // that are waiting for the review to finish; note that some roles
        // can be required to finish, some can be allowed to finish, and
        // some can not finish -- there should always be at least one that
        // can finish.
        Hashtable<Role, Pair<MutableInt, MutableInt>> requiredRoles = new Hashtable<Role, Pair<MutableInt, MutableInt>>();
        // Only template roles required to finish get a counter pair: A counts assigned
        // participants, B counts finished ones. Assignments whose role is not a key are skipped by
        // the null check below.
        for (Role r : review.getTemplate().getRoles(true)) {
            if (r.isRequiredToFinishReviews()) {
                requiredRoles.put(r, new Pair<MutableInt, MutableInt>(new MutableInt(0), new MutableInt(0)));
            }
        }

        // calculate the number of participants that can still act: The reviews that are not finished
        // will only allow movement out of inspecting until all that are required to finsh are finished.
        for (Assignment assignment : assignments) {
            Role r = assignment.getRole();
            // Only assignments in required-to-finish roles affect whether the review can move.
            if (r.isRequiredToFinishReviews()) {
                final Pair<MutableInt, MutableInt> pair = requiredRoles.get(r);
                if (pair == null) {
                    continue;
                }

                final MutableInt totalInRole = pair.getA();
                totalInRole.increment();

                // A participant can move us past inspection if all of the ones that
                // are required to finish the review are actually finished.
                if (!assignment.isFinished()) {
                    shouldGoNextPhase = false;
                }
                else {
                    MutableInt totalFinishedInRole = pair.getB();
                    totalFinishedInRole.increment();
                }
            }
        }

        // continue with the computed value of shouldGoNextPhase
                 boolean metMinimumRequirements = true;
                 // Not everyone required has finished, but the review may still advance if every
                 // required role meets its own minimum. Example: a role has 3 assigned and 2
                 // finished; it passes when metMinimumNumberRequiredToFinish(3, 2) is true. One
                 // failing role blocks.
                 if (!shouldGoNextPhase) {
                     for (Role role : requiredRoles.keySet()) {
                         final Pair<MutableInt, MutableInt> pair = requiredRoles.get(role);
                         final int totalInRole = pair.getA().intValue();
                         final int totalFinishedInRole = pair.getB().intValue();
                         if (!role.metMinimumNumberRequiredToFinish(totalInRole, totalFinishedInRole)) {
                             metMinimumRequirements = false;
                             break;
                         }
                     }

                     if (metMinimumRequirements) {
                         shouldGoNextPhase = true;
                     }
                 }

        // should go next phase will be true if the current phase can move out
        // of inspecting mode due to all of the "finishes" having been performed.
        // However, the author can move the phase forward regardless of the others,
        // but if the author needs to perform that action, we will send out
        // a notification.
        if (!shouldGoNextPhase) {
            sendAuthorNeedsToFinishNotifications(review);

        }

        // if we should go to the next phase, lets figure out which one to go to.
        // If the state is "planning", and we should go next, then our next phase
        // is inspecting.
        if (shouldGoNextPhase) {
            // All transitions here pass a null actor. Pre-inspection goes straight to INSPECTING
            // without the checks in finishPlanningPhase.
            final Phase currentPhase = review.getPhase();
            if (currentPhase.isPreInspection()) {
                changeReviewPhase(null, review, Phase.INSPECTING);
            }
            else if (currentPhase == Phase.INSPECTING) {
                // does review have any OPEN defects that are not marked as External?
                if (review.hasOpenDefects()) {
                    // defects?  go to rework.
                    changeReviewPhase(null, review, Phase.REWORK);
                }
                else {
                    // no defects?  go to completed
                    changeReviewPhase(null, review, Phase.COMPLETED);
                }
            }
            else if (currentPhase == Phase.REWORK) {
                // to get out of rework, someone, usually the author must "finish" inspection.
                // That call should do the right thing, so we should never wind up here; we should never
                // be able to go from rework to something other than inspecting.
                changeReviewPhase(null, review, Phase.INSPECTING);
            }
            else if (currentPhase == Phase.COMPLETED) {
                // do nothing; we should never skip this phase; we shouldn't get
                // here if shouldGoNextPhase() was true since that's the farthest
                // you can get will all the proper finishes.
            }
        }
    }

    private static void sendAuthorNeedsToFinishNotifications(final Review review) {
        final Engine engine = review.getEngine();

        // without an author role there is nobody to notify
        final Role authorRole = Role.findAuthor(review.getTemplate().getRoles(true));
        // Without an author role, or with an author not required to finish, no notice is sent.
        if (authorRole == null) {
            return;
        }

        // only relevant when the author is required to finish reviews
        if (!authorRole.isRequiredToFinishReviews()) {
            return;
        }

        // if all participants have finished the review, tell the Author to finish the review.

        final List<Assignment> assignments = review.getUserAssignments();

        // notify the author only if all of the others are finished.
        int countNonAuthorRequiredToFinish = 0;
        int countNonAuthorRequiredToFinishAreFinished = 0;
        int countNonAuthorCanFinishOnly = 0;
        int countNonAuthorCanFinishOnlyAreFinished = 0;

        // Authors are excluded from both counts; non-authors that may neither finish nor must
        // finish are ignored.
        for (Assignment assignment : assignments) {
            if (!assignment.getRole().isAuthor()) {
                if(assignment.getRole().isRequiredToFinishReviews()) {
                    countNonAuthorRequiredToFinish++;
                    if(assignment.isFinished()) {
                        countNonAuthorRequiredToFinishAreFinished++;
                    }
                } else if (assignment.getRole().isAllowedToFinishReviews()) {
                    countNonAuthorCanFinishOnly++;
                    if (assignment.isFinished()) {
                        countNonAuthorCanFinishOnlyAreFinished++;
                    }
                }
            }
        }


            // If  onle 1 or more participants is REQUIRED to finish
            // and they are all finished, then notify the Author
            // if no one is required to finish, then at least one participant must  USER_CAN_FINISH
            // if all of participants that can finish are finished, notify the author
        if (countNonAuthorRequiredToFinish > 0 &&
                countNonAuthorRequiredToFinish == countNonAuthorRequiredToFinishAreFinished ||
                (countNonAuthorRequiredToFinish == 0 &&
                    countNonAuthorCanFinishOnly == countNonAuthorCanFinishOnlyAreFinished)
                ) {
            for (final Assignment assignment : assignments) {
                // LIST_AUTHOR_FINISH_REVIEW_REQUIRED is sent once per unfinished author
                // assignment.
                if (assignment.getRole().isAuthor() && !assignment.isFinished()) {
                    // send only to author assignments that are not finished.
                    NotificationMessageFactory.sendNotifications(engine, null, assignment.getUser(),
                            review, null, NotificationTemplate.TemplateType.AUTHOR_FINISH_REVIEW_REQUIRED);
                    NotificationMessageFactory.sendNotifications(engine, null, null, review,
                            null, NotificationTemplate.TemplateType.LIST_AUTHOR_FINISH_REVIEW_REQUIRED);
                }
            }
        }
    }


    /**
     * Adds a comment to a review with the specified line number, bound to the specified version.
     *
     * @param review   the review to add the comment to
     * @param user     user making the comment
     * @param version  version the comment is being made on
     * @param lineNumber   the line number the comment is related to. Use '0' to indicate that the comment
     *                 isn't associated with any particular line
     * @param text     the text of the comment. This can be null or blank (e.g. to toggle a comment
     *                 read/unread)
     * @deprecated use addComment(final Review review, final User user, final Version version, final ILocator locator, final String text)
     */
    @Deprecated
    public static void addComment(final Review review, final User user, final Version version, final Integer lineNumber, final String text) {
        final ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
        addComment(review, user, version, locator, text, null);
    }

    /**
     * Adds a comment to a review with the specified line number, bound to the specified version.
     *
     * @param review   the review to add the comment to
     * @param user     user making the comment
     * @param version  version the comment is being made on
     * @param locator  the {@link ILocator} the comment is related to. <code>null</code> indicates that the comment
     *                 isn't associated with any particular line.
     * @param text     the text of the comment. This can be null or blank (e.g. to toggle a comment
     *                 read/unread)
     */
    public static int addComment(final Review review, final User user, final Version version, final ILocator locator, final String text) {
        return addComment(review, user, version, locator, text, null);
    }

    /**
     * Adds a comment to a review with the specified line number, bound to the specified version and {@link Conversation}.
     *
     * @param review   the review to add the comment to
     * @param user     user making the comment
     * @param version  version the comment is being made on
     * @param locator  the {@link ILocator} the comment is related to. <code>null</code> indicates that the comment
     *                 isn't associated with any particular line.
     * @param text     the text of the comment. This can be null or blank (e.g. to toggle a comment
     *                 read/unread)
     * @param conversation {@link Conversation} of the comment to add
     */
    public static int addComment(final Review review, final User user, final Version version,
                                 final ILocator locator, final String text, final Conversation conversation) {
        // With a proxy the comment is made remotely, no id is available, and -1 is returned.
        final IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowAddComment(review, user, version, locator, text);
            refreshReviewItemsThatWorkflowCanChange(review);
            return -1;
        }

        return addComment(review, user, version, locator, (Defect) null, (ReviewChecklistItem) null, CommentType.USER_COMMENT, text, conversation);
    }

    /**
     * Utility method to add a comment etc, with the specified text. Doesn't need to be well-formatted text, but it must be at least
     * plain text; HTML text is appropriate. If null is passed, we will generate appropriate text instead.
     *
     * @param user        user performing the action that created the comment
     * @param version     Version of the file, if applicable
     * @param locator  the {@link ILocator} the comment is related to. <code>null</code> indicates that the comment
     *                 isn't associated with any particular line.
     * @param defect      the associated defect, if applicable (may be null)
     * @param type        CommentType of the object being created
     * @param userText    text to use in representing the creation of a comment (may be blank)
     * @param conversation {@link Conversation} of the comment.
     * @return <code>-1</code> if no comment was added, otherwise the id of the new comment
     */
    private static int addComment(final Review review, final User user, final Version version, final ILocator locator,
                                  final Defect defect, final ReviewChecklistItem checklistItem,
                                  CommentType type, final String userText, final Conversation conversation) {
        final int FAILURE = -1;

        if (null == type) {
            type = CommentType.USER_COMMENT;
        }

        final Engine engine = user.getEngine();

        // Audit messages are always created, regardless of permissions.
        // Every other comment type is checked against the review's
        // permissions; a non-null reason means the action is not allowed.
        if (!type.isAuditMessage()) {
            String reason = null;

            switch (type) {
                case ACCEPT:
                    reason = review.whyIsNotAllowedToAccept(user);
                    break;
                case MARK_READ:
                    reason = review.whyIsNotAllowedToMarkRead(user);
                    break;
                case FILE_ANNOTATION:
                    // File annotations require permission to modify the review.
                    reason = review.whyIsNotAllowedToModify(user);

                    break;

                default:
                    reason = review.whyIsNotAllowedToCreateComment(user);
                    break;
            }
            checkPermission(reason);
        }

        // A version from another review is refused even for audit messages, because this check
        // sits outside the isAuditMessage branch.
        if (null != version && null == review.getVersion(version.getId())) {
            throw new WorkflowPermissionException("That version is not attached to review #" + review.getId());
        }

        // we have all potentially affected entities, now decide what to do about comment generation/bookkeeping
        final String commentText = type.accept(new CommentTextFactory(user, userText, review, version, defect, checklistItem, null));

        // if the comment being added is blank, then we want to return right away as we don't have any bookkeeping to do
        // this prevents the creation of audit messages that state this.
        // Annotations are allowed to be blank.
        if (!canBeBlank(locator, type) && StringUtils.isBlank(commentText)) {
            engine.getLog().trace("addComment: not adding comment: comment text is empty");
            return FAILURE;
        }

        applyReviewActivity(review, user, "add comment");

        final Comment newComment = engine.commentCreate(review, user, version, locator, type,
                commentText, conversation);

        // This is a notifiable comment if it is visible outside of the Tool
        final boolean notifiableComment = type.isVisible()
                && type != CommentType.SIGNED
                && type != CommentType.DECLINED_TO_SIGN
                && type != CommentType.ACCEPT
                && !review.getPhase().isPreInspection()
                && review.getPhase() != Phase.REWORK;

        // A notifiable comment already excludes pre-inspection and REWORK, so this fires for the
        // remaining non-INSPECTING phases such as COMPLETED and reopens the review.
        // changeReviewPhase then does the invite-back work, which is why the else branch is
        // skipped.
        final boolean willSwitchPhases = notifiableComment && review.getPhase() != Phase.INSPECTING;
        if (willSwitchPhases) {
            changeReviewPhase(user, review, Phase.INSPECTING);
        }
        else {
            // Upload and removal comments skip invite-back here because doChangelistAdded sends
            // USER_NEWFILES and reactivates participants itself.
            if (notifiableComment && type != CommentType.FILE_UPLOAD && type != CommentType.FILES_REMOVED) {
                final Role userRole = review.getRoleForUser(user);
                final List<Assignment> assignments = review.getUserAssignments();

                // Only non-ACTIVE assignments are touched. Other users come back only if they
                // asked to be invited back on comments from the commenter's role. The commenter's
                // own non-active assignment is always reactivated, without a notice.
                for (final Assignment assignment : assignments) {
                    if (!assignment.getState().equals(AssignmentState.ACTIVE)) {
                        final User assignedUser = assignment.getUser();

                        if (!assignedUser.equals(user)) {
                            final Role role = assignment.getRole();
                            if (assignment.wantsInvitedBackOnCommentBy(userRole)) {
                                NotificationMessageFactory.sendNotifications(engine, user, assignedUser,
                                        review, role, NotificationTemplate.TemplateType.USER_INSPECTION_RESUME_CHAT);
                                NotificationMessageFactory.sendNotifications(engine, user, null, review, role,
                                        NotificationTemplate.TemplateType.LIST_INSPECTION_RESUME_CHAT);
                                assignment.setState(AssignmentState.ACTIVE);
                                assignment.save();
                            }
                        }
                        else {
                            assignment.setState(AssignmentState.ACTIVE);
                            assignment.save();
                        }
                    }
                }
            }
        }

        review.purgeInternalCaches();
        return newComment.getId();
    }

    /**
     * Either test is enough: annotation type, or the annotation locator with any type.
     */
    private static boolean canBeBlank(final ILocator locator, final CommentType type) {
        return type == CommentType.FILE_ANNOTATION || locator == AnnotationLocator.INSTANCE;
    }

    /**
     * Adds an "Accept" comment, which indicates that the person making the comment agrees with the comment being added.
     * This generates an audit comment. Note that file, line # and all other values may be null in the case of a
     * total comment being added.
     *
     * @param review      the review to add the comment to
     * @param actor       user making the comment
     * @param version     Version the comment is being made on
     * @param lineNumber  the line number the comment is related to. Use '0' to indicate that the comment
     *                    isn't associated with any particular line
     * @deprecated use addCommentAccept(final Review review, final User actor, final Version version, final ILocator locator)
     */
    @Deprecated
    static void addCommentAccept(final Review review, final User actor, final Version version, final Integer lineNumber) {
        final ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
        addCommentAccept(review, actor, version, locator, null);
    }


    /**
     * Adds a "signed" comment, which indicates signature of a closed/approved {@link com.welvitro.ccollab.datamodel.Review}.
     * This generates an audit message.
     *
     * @param review   the review to add the comment to
     * @param actor    user making the comment
     */
    public static void addCommentSigned(final Review review, final User actor) {
        addComment(review, actor, null, OverallLocator.INSTANCE,
                (Defect) null, (ReviewChecklistItem) null, CommentType.SIGNED, null,
                getReviewOverallConversation(review));
    }

    /**
     * Adds a "declined to sign" comment, which indicates the signed off request was declined by a user.
     * This generates an audit message.
     *
     * @param review   the review to add the comment to
     * @param actor    user making the comment
     */
    public static void addCommentDeclinedToSign(final Review review, final User actor) {
        addComment(review, actor, null, OverallLocator.INSTANCE,
                (Defect) null, (ReviewChecklistItem) null, CommentType.DECLINED_TO_SIGN, null,
                getReviewOverallConversation(review));
    }


    /**
     * Adds an "Accept" comment, which indicates that the person making the comment agrees with a comment being added.
     * This generates an audit comment. Note that file, line # and all other values may be null in the case of a
     * total comment being added.
     *
     * @param review      the review to add the comment to
     * @param actor       user making the comment (as well as the person being agreed with)
     * @param version     the {@link Version} the comment is being made on
     * @param locator  the {@link ILocator} the comment is related to.
     *                    <code>null</code>> indicates that the comment isn't associated with any particular
     *                    line.
     */
    public static void addCommentAccept(final Review review, final User actor, final Version version, final ILocator locator) {
        addCommentAccept(review, actor, version, locator, null);
    }

    /**
     * Adds an "Accept" comment, which indicates that the person making the comment agrees with a comment being added.
     * This generates an audit comment. Note that file, line # and all other values may be null in the case of a
     * total comment being added.
     *
     * @param review      the {@link Review} to add the comment to
     * @param actor       the {@link User} making the comment
     * @param version     the {@link Version} to place the comment on
     * @param locator  the {@link ILocator} the comment is related to. <code>null</code> indicates that the
     *                    comment isn't associated with any particular line.
     * @param conversation the {@link Conversation} the comment is in.
     */
    public static void addCommentAccept(final Review review, final User actor,
                                        final Version version, final ILocator locator, final Conversation conversation) {
        final IEngineImplementationProxy implProxy = actor.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowAddCommentAccept(review, actor, version, locator);
            refreshReviewItemsThatWorkflowCanChange(review);
            return;
        }

        addComment(review, actor, version, locator,
                (Defect) null, (ReviewChecklistItem) null,
                CommentType.ACCEPT, null, conversation);
    }

    /**
     * Adds an "Accept"/"Agree" {@link Comment} reply which indicates that the person making the {@link Comment} agrees
     * an {@link Comment} being added.
     *
     * @param actor   the {@link User} making the {@link Comment}
     * @param comment the {@link Comment} being replied to
     */
    public static void addCommentAccept(final User actor, final Comment comment) {
        final Review review = comment.getReview();
        final ChatThread conversation = comment.getConversation();
        final ILocator locator = conversation.getOriginLocation();
        final Version version = conversation.getOriginVersion();
        // Version and locator come from the replied-to comment's thread origin, so the accept
        // lands beside the original. The conversation may be null when the comment has no
        // conversation id.
        final Conversation convo = getConversationFromVersionLocatableObject(comment);
        addCommentAccept(review, actor, version, locator, convo);
    }

    /**
     * Adds an "moved" Audit Comment which indicates that a comment has been moved from one file/line to another.
     * This is here to allow plugins to "move" comments to reflect changes in the underlying review artifact. Note
     * that file, line # and all other values may be null in the case of a total comment being added.
     *
     * @param review      the review to add the comment to
     * @param actor       user making the comment
     * @param version     the {@link Version} the comment is about
     * @param locator  the {@link ILocator} the comment is related to.
     *                    <code>null</code>> indicates that the comment isn't associated with any particular
     *                    line.
     * @param conversation the {@link Conversation} the comment is in.
     */
    public static void addCommentMoved(final Review review, final User actor, final Version version, final ILocator locator, final Conversation conversation) {
        addComment(review, actor, version, locator,
                (Defect) null, (ReviewChecklistItem) null, CommentType.COMMENT_MOVED, null, conversation);
    }

    /**
     * Marks a conversation at a given location in a version as read, by the given user.
     * This generates an audit comment. Note that all the values (other than the review and actor) may be null in the
     * case of a total review.
     *
     * @param review  the review we're dealing with
     * @param actor   user making the comment
     * @param version Version the comment is being made on
     * @param lineNumber  the line number the comment is related to. Use '0' to indicate that the comment
     *                isn't associated with any particular line
     * @deprecated use markConversationRead(final Review review, final User actor, final Version version, final ILocator locator)
     */
    @Deprecated
    static void markConversationRead(final Review review, final User actor, final Version version, final Integer lineNumber) {
        final ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
        markConversationRead(review, actor, version, locator, null);
    }

    /**
     * Marks a conversation at a given location in a version as read, by the given user.
     * This generates an audit comment. Note that all the values (other than the review and actor) may be null in the
     * case of a total review.
     *
     * @param review the {@link Review} we're dealing with
     * @param actor  the {@link User} making the comment
     * @param version the {@link Version} the comment is being made on
     * @param locator  the {@link ILocator} the comment is related to.
     *                    <code>null</code>> indicates that the comment isn't associated with any particular
     *                    line.
     */
    public static void markConversationRead(final Review review, final User actor, final Version version, final ILocator locator) {
        markConversationRead(review, actor, version, locator, null);
    }

    /**
     * Marks a conversation at a given location in a version as read, by the given user.
     * This generates an audit comment. Note that all the values (other than the review and actor) may be null in the
     * case of a total review.
     *
     * @param review   the {@link Review} we're dealing with
     * @param actor    the {@link User} making the comment
     * @param version  the {@link Version} the comment is being made on
     * @param locator  the {@link ILocator} the comment is related to.
     *                    <code>null</code>> indicates that the comment isn't associated with any particular
     *                    line.
     * @param conversation the {@link Conversation} to mark read.
     */
    public static void markConversationRead(final Review review, final User actor,
                                            final Version version, final ILocator locator,
                                            final Conversation conversation) {
        final IEngineImplementationProxy implProxy = actor.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowMarkConversationRead(review, actor, version, locator);
            refreshReviewItemsThatWorkflowCanChange(review);
            return;
        }
        addComment(review, actor, version, locator,
                (Defect) null, (ReviewChecklistItem) null,
                CommentType.MARK_READ, null, conversation);
    }

    /**
     * Marks a {@link Comment} at a given location in a version as read by the {@link User} corresponding
     * to the conversationId.
     *
     * @param actor          the {@link User} performing the action
     * @param conversationId id corresponding to the {@link Comment} to be marked read
     */
    public static void markConversationRead(final User actor, final int conversationId) {
        final Engine engine = actor.getEngine();
        // The id is loaded as a Comment; its thread origin gives the version and locator.
        final Comment comment = engine.loadEngineObjectById(Comment.class, conversationId);

        if(comment == null) {
            throw new WorkflowException("No such comment ID: " + conversationId);
        }
        final Conversation conv = getConversationFromVersionLocatableObject(comment);
        final Review review = comment.getReview();
        final ChatThread conversation = comment.getConversation();
        final ILocator locator = conversation.getOriginLocation();
        final Version version = conversation.getOriginVersion();
        markConversationRead(review, actor, version, locator, conv);
    }

    /**
     * Redacts the {@link Comment} by the {@link User}
      * @param actor the {@link User} performing the action
     * @param comment the {@link Comment} that is being redacted
     */
    public static void redactComment(final User actor, final Comment comment) {
        // Permission is checked before redaction; save(true) persists the redacted comment.
        final String reason = comment.whyIsNotAllowedToRedact(actor);
        checkPermission(reason);

        comment.redact(actor);
        comment.save(true);
    }

    /**
     * Adds an annotation to a review's version.  This is effectively an Overall comment bound to a file.
     *
     * @param review  the review into which the annotation is to be attached
     * @param actor   the user associated with the annotation
     * @param version the version to which the annotation is being attached; if null, nothing is done
     * @param text    the annotation.  This is plain text and may be blank.
     */
    public static void annotateVersion(final Review review,
                                       final User actor,
                                       final Version version,
                                       final String text) {

        final IEngineImplementationProxy implProxy = actor.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowAnnotateVersion(review, actor, version, text);
            refreshReviewItemsThatWorkflowCanChange(review);
            return;
        }

        // A null version does nothing on the local path, but is still passed on to the proxy.
        if (null != version) {
            addComment(
                    review, actor, version, AnnotationLocator.INSTANCE,
                    (Defect) null, (ReviewChecklistItem) null,
                    CommentType.FILE_ANNOTATION, text, getAnnotationConversation(review, version)
            );
        }
    }

    /**
     * Defects are commentes that are bound to particular file versions and lines in those files.  The defect itself
     * is a comment of type Defect, which holds the text describing the defect, as well as the review, version and line
     * number of the defect.
     * <p/>
     * This is an older mechanism for allowing the creation of a defect.  This has been replaced with a mechanism
     * that no longer explicitly labels "Severity" and "Type", but allows an application customization layer to create
     * fields whose names are meaningful to the application for the purpose of this use.  Instead of the common set
     * of names, we now have meta data (name/value pairs) that we generically pass in.  Where a "Type" or "Severity"
     * field are needed, they can be passed in as generically as any other meta data.
     *
     * @param review   the review we're adding the defect to.
     * @param user     the user creating the defect.
     * @param version  the version of the file to which the comment is bound to
     * @param lineNumber   the 1 based line number within the file if needed
     * @param text     the text description of the defect, if given
     * @param severityId the severity value to associate with the defect
     * @param typeId     the type value to associate with the defect
     * @throws WorkflowException if the review is null or if the user is null
     * @deprecated use addDefect(final Review review, final User user, final Version version, final ILocator locator, final String text, final Map metaData)
     */
    @Deprecated
    public static void addDefect(final Review review, final User user,
                                 final Version version, final Integer lineNumber, String text,
                                 final String severityId,
                                 final String typeId) throws WorkflowException {
        final Map<String, Object> metaData = new HashMap<String, Object>();
        // The legacy severity and type are stored under the fixed keys Severity and Type.
        metaData.put("Severity", severityId);
        metaData.put("Type", typeId);
        addDefect(review, user, version, lineNumber, text, metaData);
    }

    /**
     * Defects are commentes that are bound to particular file versions and lines in those files.  The defect itself
     * is a comment of type Defect, which holds the text describing the defect, as well as the review, version and line
     * number of the defect.
     * <p/>
     * This mechanism provides for the generic ability to add name/value pairs (aka "meta data") to the comments such that
     * fields that were previously known (e.g. "Severity" and "Type") can be abitrarily added and named where needed for
     * second level filtering of defects.  For example, a defect may capture values for "Verb Tense" or similar
     * attributes that an organization desires to examine in filtering or grouping of a set of defects.
     *
     * @param review  the review we're adding the defect to.
     * @param user    the user creating the defect.
     * @param version the version of the file to the comment is bound to
     * @param lineNumber  the 1 based line number within the file if needed
     * @param text    the text description of the defect, if given
     * @param metaData the set of additional fields captured with the creation of the defect.
     * @throws WorkflowException if the review is null or if the user is null
     * @deprecated use addDefect(final Review review, final User user, final Version version, final ILocator locator, final String text, final Map metaData)
     */
    @Deprecated
    public static void addDefect(final Review review,
                                 final User user,
                                 final Version version,
                                 final Integer lineNumber,
                                 String text,
                                 final Map<String, Object> metaData
    ) throws WorkflowException {
        final ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
        addDefect(review, user, version, locator, text, metaData, null);
    }

    /**
     * Defects are commentes that are bound to particular file versions and lines in those files.  The defect itself
     * is a comment of type Defect, which holds the text describing the defect, as well as the review, version and line
     * number of the defect.
     * <p/>
     * This mechanism provides for the generic ability to add name/value pairs (aka "meta data") to the comments such that
     * fields that were previously known (e.g. "Severity" and "Type") can be abitrarily added and named where needed for
     * second level filtering of defects.  For example, a defect may capture values for "Verb Tense" or similar
     * attributes that an organization desires to examine in filtering or grouping of a set of defects.
     *
     * @param review  the review we're adding the defect to.
     * @param user    the user creating the defect.
     * @param version the version of the file to the comment is bound to
     * @param locator  the {@link ILocator} for the comment being created. <code>null</code> indicates that the comment
     *                is not associated with any particular line.
     * @param text    the text description of the defect, if given
     * @param metaData the set of additional fields captured with the creation of the defect.
     * @return The id of the defect created defect.
     * @throws WorkflowException if the review is null or if the user is null
     */
    public static int addDefect(final Review review,
                                final User user,
                                final Version version,
                                final ILocator locator,
                                final String text,
                                final Map<String, Object> metaData
    ) throws WorkflowException {
        return addDefect(review, user, version, locator, text, metaData, null);
    }

    /**
     * Defects are commentes that are bound to particular file versions and lines in those files.  The defect itself
     * is a comment of type Defect, which holds the text describing the defect, as well as the review, version and line
     * number of the defect.
     * <p/>
     * This mechanism provides for the generic ability to add name/value pairs (aka "meta data") to the comments such that
     * fields that were previously known (e.g. "Severity" and "Type") can be abitrarily added and named where needed for
     * second level filtering of defects.  For example, a defect may capture values for "Verb Tense" or similar
     * attributes that an organization desires to examine in filtering or grouping of a set of defects.
     *
     * @param review the {@link Review} we're adding the defect to.
     * @param user the {@link User} creating the defect.
     * @param version the {@link Version} of the file to the comment is bound to
     * @param locator the {@link ILocator} for the comment being created. <code>null</code> indicates that the comment
     *                    is not associated with any particular line.
     * @param text the {@link String} description of the defect, if given
     * @param metaData the set of additional fields captured with the creation of the defect.
     * @param conversation the {@link Conversation} to add the defect to.
     * @return The id of the defect created defect.
     * @throws WorkflowException if the review is null or if the user is null
     */
    public static int addDefect(final Review review,
                                final User user,
                                final Version version,
                                final ILocator locator,
                                String text,
                                Map<String, Object> metaData,
                                Conversation conversation
    ) throws WorkflowException {
        if (null == user) {
            throw new WorkflowException("User may not be null");
        }
        if (null == review) {
            throw new WorkflowException("Review may not be null.");
        }
        // Null text and metadata become empty values so the proxy and local paths never receive
        // null.
        if (null == text) {
            text = "";
        }
        if (null == metaData) {
            metaData = new HashMap<String, Object>();
        }

        final Engine engine = user.getEngine();
        if (engine.getImplProxy() != null) {
            engine.getImplProxy().workflowAddDefect(review, user, version, locator, text, metaData);
            refreshReviewItemsThatWorkflowCanChange(review);
            return -1;
        }

        // Permission is checked only on the local path; with a proxy the check is left to the
        // proxy.
        checkPermission(review.whyIsNotAllowedToCreateDefect(user));

        // Defaults are saved first and supplied fields applied after, so a supplied key is written
        // last.
        final Defect defect = engine.defectCreate(review, user, version, locator, text, conversation);
        engine.saveDefaultDefectCustomFields(defect);
        if (metaData.size() > 0) {
            defect.getUserDefinedFields().fromMap(metaData);
        }

        addDefectAuditComment(user, defect, CommentType.DEFECT_NEW, conversation);

        pullDefectActivityTrigger(user, defect);

        return defect.getId();
    }

    private static void addDefectAuditComment(final User user, final Defect defect, final CommentType commentType,
                                              final Conversation conversation) {
        addComment(defect.getReview(), user, defect.getVersion(), defect.getLocator(),
                defect, (ReviewChecklistItem) null, commentType, null, conversation);
    }

    private static void validateDefectParameters(final User user, final Defect defect) {
        if (null == user) {
            throw new WorkflowException("User must be specified when modifying defects");
        }
        if (null == defect) {
            throw new WorkflowException("Defect must be specified when modifying defects");
        }
    }


    /**
     * Deletes a defect and adds an audit comment recording the deletion.
     *
     * @param user   the User doing the deleting
     * @param defect the defect to delete
     */
    public static void deleteDefect(final User user, final Defect defect) {
        validateDefectParameters(user, defect);

        // Permission is checked before the proxy branch here, unlike addDefect and changeDefect.
        checkPermission(defect.getReview().whyIsNotAllowedToModifyDefect(user, defect));

        final Engine engine = user.getEngine();

        final IEngineImplementationProxy implProxy = engine.getImplProxy();
        if (null != implProxy) {
            implProxy.workflowDeleteDefect(user, defect);
            refreshReviewItemsThatWorkflowCanChange(defect.getReview());
            defect.refresh();
            return;
        }

        final Conversation conversation = getConversationFromVersionLocatableObject(defect);

        // The audit comment recording the deletion is added before the
        // defect itself is deleted.
        engine.getLog().debug("Added comment about defect being deleted.");
        addDefectAuditComment(user, defect, CommentType.DEFECT_DELETE, conversation);

        engine.getLog().debug("Deleting defect " + defect);
        defect.delete();

        // The trigger receives the defect object after delete() has run.
        pullDefectActivityTrigger(user, defect);
    }

    private static void pullDefectActivityTrigger(final User actor, final Defect defect) {
        try {
            TriggerFactory.getTriggers().defectActivity(actor, defect);
        }
        catch (Exception e) {
            defect.getEngine().getLog().warn("Defect activity trigger threw an exception.", e);
        }
    }

    public static void markDefectExternal(final User user, final Defect defect, final String integrationNameAndID) {
        validateDefectParameters(user, defect);

        checkPermission(defect.getReview().whyIsNotAllowedToModifyDefect(user, defect));

        // no reason to mark external if already marked fixed or external; ignore this marking request.
        if (defect.isMarkedFixed() || defect.isMarkedExternal()) {
            return;
        }

        final IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (null != implProxy) {
            implProxy.workflowMarkDefectExternal(user, defect, integrationNameAndID);
            refreshReviewItemsThatWorkflowCanChange(defect.getReview());
            defect.refresh();
            return;
        }

        defect.setMarkedExternal(integrationNameAndID);
        defect.save();
        final Conversation conversation = getConversationFromVersionLocatableObject(defect);
        addDefectAuditComment(user, defect, CommentType.DEFECT_MARK_EXTERNAL, conversation);

        pullDefectActivityTrigger(user, defect);
    }

    public static void markDefectNotExternal(final User user, final Defect defect) {
        validateDefectParameters(user, defect);
        checkPermission(defect.getReview().whyIsNotAllowedToModifyDefect(user, defect));

        // If you try to mark this not external if it already isn't then don't bother trying to do anything.
        if (!defect.isMarkedExternal()) {
            return;
        }

        final IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (null != implProxy) {
            implProxy.workflowMarkDefectNotExternal(user, defect);
            refreshReviewItemsThatWorkflowCanChange(defect.getReview());
            defect.refresh();
            return;
        }

        // Not-external goes back to open, not to any earlier fixed state.
        defect.setMarkedOpen();
        defect.save();
        final Conversation conversation = getConversationFromVersionLocatableObject(defect);
        addDefectAuditComment(user, defect, CommentType.DEFECT_MARK_NOT_EXTERNAL, conversation);

        pullDefectActivityTrigger(user, defect);
    }

    public static void changeDefect(final User user, final Defect defect, String text, Map<String, Object> metaData) {
        validateDefectParameters(user, defect);

        if (null == text) {
            text = "";
        }
        if (null == metaData) {
            metaData = new HashMap<String, Object>();
        }

        final Review review = defect.getReview();
        final IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (null != implProxy) {
            implProxy.workflowChangeDefect(user, defect, text, metaData);
            refreshReviewItemsThatWorkflowCanChange(review);
            defect.refresh();
            return;
        }

        // Here the proxy branch runs before the permission check, so proxied changes skip the
        // local check.
        checkPermission(review.whyIsNotAllowedToModifyDefect(user, defect));

        String defectLabel = review.getEngine().getSystemGlobals().getDefectLabelSingular();

        // External and fixed defects are read-only for text and field changes.
        if (defect.isMarkedExternal()) {
            throw new WorkflowPermissionException(defectLabel + " is being tracked externally.");
        }
        if (defect.isMarkedFixed()) {
            throw new WorkflowPermissionException(defectLabel + " is marked as fixed.");
        }

        boolean changed = false;

        // Blank text leaves the stored text untouched, so this method cannot clear it. An empty
        // map leaves fields untouched.
        if (StringUtils.isNotBlank(text)) {
            defect.setText(text);
            changed = true;
        }
        if (metaData.size() > 0) {
            defect.getUserDefinedFields().fromMap(metaData);
            changed = true;
        }

        // No audit comment or trigger is produced when nothing changed.
        if (changed) {
            defect.save();
            addDefectAuditComment(user, defect, CommentType.DEFECT_CHANGE, getConversationFromVersionLocatableObject(defect));

            pullDefectActivityTrigger(user, defect);
        }
    }

    public static void updateInternalReviewFields(final User actor, final Review review, final Map<String, Object> metaData) throws WorkflowException {
        checkPermission(review.whyIsNotAllowedToModify(actor));

        // An empty map is refused rather than saved as a no-op.
        if (metaData.size() == 0) {
            throw new WorkflowException("no internal review field values were specified");
        }

        MetaDataObject fields = review.getInternalReviewFields();
        checkMetaDataValues(fields, metaData);

        review.getInternalReviewFields().fromMap(metaData);
        review.save();
    }

    public static void updateReviewCustomFields(final User actor, final Review review, final Map<String, Object> metaData) throws WorkflowException {
        checkPermission(review.whyIsNotAllowedToModify(actor));

        if (metaData.size() == 0) {
            throw new WorkflowException("no custom field values were specified");
        }

        // Values are checked against the template's defaults, while the review's own fields
        // receive them.
        MetaDataObject fields = review.getTemplate().getUserDefinedReviewFieldDefaults();
        checkMetaDataValues(fields, metaData);

        review.getUserDefinedFields().fromMap(metaData);
        review.save();
    }

    private static void checkMetaDataValues(final MetaDataObject fields, final Map<String, Object> metaData) throws WorkflowException {
        // no validation is performed on the values
    }

    /**
     * A null reason means permitted; any non-null text is the refusal message.
     */
    private static void checkPermission(final String error) throws WorkflowPermissionException {
        if (null != error) {
            throw new WorkflowPermissionException(error);
        }
    }

    public static void markDefectFixed(final User user, final Defect defect) {
        validateDefectParameters(user, defect);

        final Review review = defect.getReview();
        checkPermission(review.whyIsNotAllowedToModifyDefect(user, defect));

        // no reason to mark fixed if already marked fixed or external; ignore this marking request.
        if (defect.isMarkedFixed() || defect.isMarkedExternal()) {
            return;
        }

        final IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (null != implProxy) {
            implProxy.workflowMarkDefectFixed(user, defect);
            refreshReviewItemsThatWorkflowCanChange(review);
            defect.refresh();
            return;
        }

        defect.setMarkedFixed();
        defect.save();
        addDefectAuditComment(user, defect, CommentType.DEFECT_MARK_FIXED, getConversationFromVersionLocatableObject(defect));

        pullDefectActivityTrigger(user, defect);
    }

    public static void markDefectOpen(final User user, final Defect defect) {
        validateDefectParameters(user, defect);

        checkPermission(defect.getReview().whyIsNotAllowedToModifyDefect(user, defect));

        // no reason to mark open if its not already marked fixed
        if (!defect.isMarkedFixed()) {
            return;
        }

        final IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (null != implProxy) {
            implProxy.workflowMarkDefectOpen(user, defect);
            refreshReviewItemsThatWorkflowCanChange(defect.getReview());
            defect.refresh();
            return;
        }

        defect.setMarkedOpen();
        defect.save();
        addDefectAuditComment(user, defect, CommentType.DEFECT_MARK_OPEN, getConversationFromVersionLocatableObject(defect));

        pullDefectActivityTrigger(user, defect);
    }

    /**
     * Tells us to update all internal bookkeeping fields for user activity
     * and activity that can be attributed to a user, such as actions that
     * could occur in a review that can be attributed to a user whether or not
     * through the Web UI.
     *
     * This must NOT make a call to generate any indirect call to a routine
     * that may eventually call this later (e.g. do on review changes, but do
     * not pass GO as you're going to infinite recursion).
     *
     * @param user {@link User} to apply changes to
     * @param review {@link Review} context to apply changes to
     * @param source is the originating code coming as a result of an HTML page
     *               or REST API. This is for debugging only.
     */
    public static void registerUserActivity(final User user, final Review review, final String source) {
        // A null user records nothing.
        if (null == user) {
            return;
        }

        // Record the user's last activity
        user.updateLastActivity(false, source);

        // If context sensitive ...
        if (null != review) {
            // With a null review only the user's last activity is updated.
            Activity.applyActivity(review, user, System.currentTimeMillis(), 60);
        }
    }

    /**
     * Uploads one or more http urls to the review as a new external changelist
     * @param user user who will be attached to the comment
     * @param review review where the comment will be attached
     * @param urls list of urls to be attached to the comment
     * @param uploadComment the comment text if left null, generic text will be used
     * @throws com.welvitro.ccollab.datamodel.WorkflowException if a url is already attached to the review or the user cannot upload to it
     */
    public static void addURLs(final User user, final Review review,
                               final List<String> urls,
                               String uploadComment) throws WorkflowException{
        // A null comment falls back to DEFAULT_UPLOAD_COMMENT; an empty string is kept as given.
        if (uploadComment == null) {
            uploadComment = DEFAULT_UPLOAD_COMMENT;
        }
        final Engine engine = review.getEngine();
        //Make sure that our user has permission to add any changes to the review
        validateReviewForUploadTo(user, review, null);
        
        //make sure each url is not already attached to the review
        for (final Version version : review.getAllUrlVersions()) {
            if (urls.contains(version.getFilePath())) {
                throw new WorkflowException("URL has already been added to " + review.getDisplayText(false) + ": " + version.getFilePath());
            }
        }

        final Date now = new Date();
        
        //create an external changelist with the upload comment
        final Changelist changelist = engine.changelistCreate("URL", engine.scmNone(), Hashing.getGuid(), now, user.getLogin(), uploadComment);
        for (final String url : urls) {
            engine.versionCreate(changelist, url, null, null, ChangeType.UPLOADED, FileSource.URL);
        }
        // Attaching goes through the review, which can lead to doChangelistAdded with its phase
        // and notification effects.
        review.addChangelist(changelist, user);

    }

    /**
     * Validates if the user can upload files to the review
     * An exception will be thrown if the review is in a state that does not allow for files to be uploaded
     * @param user user seeking to upload files
     * @param review review to upload files to
     * @param scmChangelistId changelist to be uploaded
     * @throws WorkflowException if the user cannot upload changes to this review
     */
    private static void validateReviewForUploadTo(final User user, final Review review, final String scmChangelistId) throws WorkflowException {
        final String errMsg = review.getNoChangelistAttachMessage(user, scmChangelistId);
        // Null or empty means the upload is permitted.
        if (StringUtils.isNotEmpty(errMsg)) {
            throw new WorkflowException(errMsg);
        }
    }

    private static void resetAssignmentState(final Assignment assignment) {
        final Review review = assignment.getReview();
        final Phase phase = review.getPhase();
        // Depending on the phase, the assignment is set to the appropriate
        // state.
        if (phase.isPreInspection()) {
            assignment.setState(AssignmentState.NEW);
        }
        else if (phase.isTerminal()) {
            // Anyone added or changed after the review ends starts out finished.
            assignment.setState(AssignmentState.FINISHED_UNTIL_ANY);
        }
        else if (phase == Phase.INSPECTING) {
            // A passive author joining during inspection waits unless conversations are new to
            // that user.
            if (assignment.getRole().isPassiveAuthor() && !review.getConversations().hasNewConversations(assignment.getUser())) {
                assignment.setState(AssignmentState.WAITING_FOR_ANY);
            }
            else {
                assignment.setState(AssignmentState.ACTIVE);
            }
        }
        else if (phase == Phase.REWORK) {
            if (assignment.getRole().isAuthor()) {
                assignment.setState(AssignmentState.ACTIVE);
            }
            else {
                assignment.setState(AssignmentState.WAITING_FOR_ANY);
            }
        }
        else {
            assignment.getLog().error("Unhandled assignment state in resetAssignmentState(): "+assignment+ " in review "+review);
            assignment.setState(AssignmentState.ACTIVE);
        }
    }


    /**
     * Assigns a user to the {@link Review} with the given {@link com.welvitro.ccollab.datamodel.Role}.
     * @param actor person who is assigning
     * @param review the Review to which the User will be assigned
     * @param user   the User being assigned
     * @param role   the Role we wish the User to assume in the Review
     */
    public static void assignmentAdd(final User actor, final Review review, final User user, final Role role) {
        final Engine engine = review.getEngine();
        final Assignment assignment = engine.assignmentCreate(review, user, null, role);

        engine.saveDefaultParticipantCustomFields(review, user);

        engine.reviewEventCreate(review, EventType.PARTICIPANT_USER_ROLE_SET, user, role);

        // State is set from the review's current phase before the first save.
        resetAssignmentState(assignment);

        assignment.save();
	    /*
	     * Don't let the caller miss his change
	     */
        review.refresh();

        // No permission check is made here; callers such as applySubscriptions decide who may be
        // added.
        if (review.getPhase().inProgress()) {
            NotificationMessageFactory.sendNotifications(engine, actor, user, review,
                    role, NotificationTemplate.TemplateType.LIST_INPROGRESS_USERADDED);

        }

        // will not make a notification if it is a passive author.
        if (!user.equals(actor) && role.isAuthor()) {
            NotificationMessageFactory.sendNotifications(engine, actor, user, review,
                    role, NotificationTemplate.TemplateType.AUTHOR_USERADDED);
        }

        // Adding an author can pull in that author's subscribers, which may recurse into this
        // method.
        if (role.isAuthor()) {
            applySubscriptions(review, engine.subscriptionsFindByAuthor(user));
        }

        triggerRoleChanged(review, user, role);
    }

    /**
     * From a list of possible subscriptions, find the ones that can be applied and apply them to
     * this review.  One such subscription is a set of patterns of files which have been added.
     *
     * If this system preference has not been enabled, nothing will be done.
     *
     * If the review is in a phase where participants cannot be added to the subscription, those subscriptions
     * will be silently ignored.
     *
     * @param review the review to apply the pattern to.
     * @param subscriptions list of subscriptions to apply
     */
    public static void applySubscriptions(final Review review, final List<Subscription> subscriptions) {
        if(subscriptions.isEmpty()){
            return;
        }

        final Engine engine = review.getEngine();

        final SystemGlobals.SubscriptionsMode subscriptionsMode = engine.getSystemGlobals().getSubscriptionsMode();
        if (subscriptionsMode == SystemGlobals.SubscriptionsMode.DISABLED) {
            return;
        }

        final SystemGlobals.SubscriptionRolePermissions subPerms = engine.getSystemGlobals().getSubscriptionRolePermissions();

        // group the subscriptions by subscriber; we are going to have
        // to allow the highest priority subscription to apply and ignore
        // the rest; it doesn't make sense to have highest priority on
        // subscriber without subscriber, so that's our group.
        final Multimap<User, Subscription> subscriptionsByUser = HashMultimap.create();
        for (Subscription subscription : subscriptions) {
            subscriptionsByUser.put(subscription.getSubscriber(), subscription);
        }

        // keys() returns a multiset, so a subscriber with three subscriptions is visited three
        // times. The first visit may add the assignment; later visits find it and take the
        // existing-assignment branch, which changes nothing once the role already matches.
        for (final User subscribedUser : subscriptionsByUser.keys()) {
            // sort this loosely so that we can pick the first subscription
            List<Subscription> userSubscriptions = Lists.newArrayList(subscriptionsByUser.get(subscribedUser));
            // Sorting with the same comparator as findHighestMatchingSubscription means both pick
            // the same winning subscription for a user.
            Collections.sort(userSubscriptions, Subscription.getComparatorBySubscriberAndRole());

            final Subscription subscription = userSubscriptions.get(0);
            final Role subscribedRole = subscription.getResolvedRole(review.getTemplate());
            // A subscription whose role does not resolve in this template, or whose role may not
            // subscribe, is silently ignored.
            if (null != subscribedRole && subPerms.isRoleAllowedToSubscribe(subscribedRole)) {
                final Assignment existingAssignment = review.getAssignmentForUser(subscribedUser);
                if (null != existingAssignment) {
                    // see if we are in Mandatory mode, which is the only mode where it matters that they're already added
                    // First, if they are already a participant, and the mode is Mandatory
                    // AND the current role doesn't match our subscription
                    // AND they are not an author role (which is excluded from subscriptions anyway),
                    //     really change their role.
                    if (subscriptionsMode == SystemGlobals.SubscriptionsMode.MANDATORY &&
                            !existingAssignment.getRole().equals(subscribedRole) &&
                            !existingAssignment.getRole().isAuthor())
                    {
                        assignmentChange(subscribedUser, review, existingAssignment, subscribedRole);
                        engine.reviewEventCreate(review, EventType.SUBSCRIPTION_MATCHED, subscription, subscribedUser);
                    }
                }
                else if (review.isAllowedToParticipate(subscribedUser)) {
                    // not already added, go ahead and add them to the appropriate role
                    assignmentAdd(engine.userGetSystem(), review, subscribedUser, subscribedRole);
                    engine.reviewEventCreate(review, EventType.SUBSCRIPTION_MATCHED, subscription, subscribedUser);
                }
            }
        }
    }

    /**
     * Change the role of an existing assignment.
     *
     * @param actor            a {@link User} representing the person making the change
     * @param review           the {@link Review}
     * @param assignment       the existing {@link Assignment}
     * @param newRole          the {@link Role} to change to
     * @return a boolean denoting whether or not the assignment's role was actually changed.
     */
    public static boolean assignmentChange(final User actor, final Review review, final Assignment assignment, final Role newRole)
            throws DataModelException
    {
        // Returns false without side effects for a null assignment or role, or when the role is
        // unchanged.
        if (null == assignment || null == newRole) {
            return false;
        }
        if (assignment.getRole().equals(newRole)) {
            return false;
        }

        final Engine engine = review.getEngine();

        final User user = assignment.getUser();
        final GroupDescription group = assignment.getPoolGroup();

        final Assignment actorAssignment = actor == null ? null : review.getAssignmentForUser(actor);
        // The pool lock applies only when all of these hold: the regex property is set, role
        // change is not allowed, the actor is not an administrator, the assignment is a pool whose
        // whole title matches the regex (String.matches), and the actor's role system name,
        // lowercased, is not in the allowed list. A null actor always passes the role test and is
        // blocked.
        if (REVIEWPOOL_LOCK_REGEX.length() > 0
                && (!REVIEWPOOL_LOCK_ALLOW_ROLE_CHANGE)
                && (actor == null || !actor.isAdministrator())
                && group != null
                && group.getTitle().matches(REVIEWPOOL_LOCK_REGEX)
                && (actorAssignment == null ||
                !REVIEWPOOL_LOCK_ROLES_ALLOWED_TO_MODIFY.contains(actorAssignment.getRole().getSystemName().toLowerCase())))
        {
                throw new DataModelException("Administrative settings prevent you from modifying this review pool's role.");
        }

        if (null != user && !newRole.isAuthor()
                && engine.getSystemGlobals().getSubscriptionsMode() == SystemGlobals.SubscriptionsMode.MANDATORY)
        {
            // fail if this role being assigned isn't the same, AND if we are configured for mandatory mode
            // and the person being assigned matches a subscription provided the highest priority (i.e.
            // they are not authors, so the author subscription matters only once they become an author regardless
            // of any other role)
            final Subscription subscription = findHighestMatchingSubscription(review, user);
            if (null != subscription &&
                    !subscription.getResolvedRole(review.getTemplate()).equals(newRole))
            {
                StringBuilder builder = new StringBuilder();
                builder.append("Not allowed to change role of '");
                builder.append(assignment.getUser().getDisplayName());
                builder.append("' in Review because user is subscribed as ");
                builder.append(subscription.getRole().getDisplayName());

                if (subscription.isAuthorSubscription()) {
                    builder.append(" to user '");
                    builder.append(subscription.getAuthor().getDisplayName());
                    builder.append("'");
                }
                else if (subscription.isFileSubscription()) {
                    builder.append(" to file pattern '");
                    builder.append(subscription.getFilePattern());
                    builder.append("'");
                }

                throw new DataModelException(builder.toString());
            }
        }

        final Role oldRole = assignment.getRole();

        assignment.setRole(newRole);
        // The state is reset to match the current phase for the new role, such as ACTIVE for an
        // author in REWORK.
        resetAssignmentState(assignment);
        assignment.save(true);

	    // fetch the latest review state so assignments list is refreshed, and the Web UI is updated accordingly
        review.refresh();

        // Only pool assignments get the role-change log line; user assignments are logged only as
        // events.
        if(group != null) {
            // log the review pool role change
            final StringBuilder logMsg = new StringBuilder()
                .append("Review pool role change on review ")
                .append(review.getId())
                .append(" - ")
                .append(actor == null ? "\"Unknown\"" : actor.getLogin())
                .append(" changed \"").append(group.getTitle()).append("\"")
                .append(" from ")
                .append(oldRole.getSystemName())
                .append(" to ")
                .append(newRole.getSystemName());

            assignment.getLog().info(logMsg);
        }

        if (null != user) {
            engine.reviewEventCreate(review, EventType.PARTICIPANT_USER_ROLE_SET, user, newRole);
        }
        else {
            engine.reviewEventCreate(
                    review, EventType.PARTICIPANT_REVIEW_POOL_ROLE_SET, newRole, assignment.getPoolGroup()
            );
        }

        if (review.getPhase().inProgress()) {
            NotificationMessageFactory.sendNotifications(engine, actor, user, review,
                    newRole, NotificationTemplate.TemplateType.LIST_INPROGRESS_USERCHANGED);

            // if this user was the only one depending on this nonexistant author
            // change their state to Active.
            activateParticipantsWaitingForNonexistantAuthor(review, actor);
        }

        if (null != user && newRole.isAuthor()) {
            applySubscriptions(review, engine.subscriptionsFindByAuthor(user));
        }

        triggerRoleChanged(review, user, newRole);
        return true;
    }

    /**
     * Remove an assignment from the review.
     *
     * @param actor    a {@link User} representing the person making the change
     * @param review   the {@link Review}
     * @param assignment the existing {@link Assignment}
     */
    public static void assignmentRemove(final User actor, final Review review, final Assignment assignment)
        throws DataModelException
    {
        // A null assignment is ignored.
        if (null == assignment) {
            return;
        }

        final Engine engine = review.getEngine();

        final User user = assignment.getUser();
        final Role role = assignment.getRole();
        final GroupDescription group = assignment.getPoolGroup();

        final Assignment actorAssignment = actor == null ? null : review.getAssignmentForUser(actor);
        //If user is REVIEWPOOL_LOCK_ROLES_ALLOWED_TO_MODIFY, also allow removal
        if(REVIEWPOOL_LOCK_REGEX.length()>0
                && (actor==null || !actor.isAdministrator())
                && group!=null
                && group.getTitle().matches(REVIEWPOOL_LOCK_REGEX)
                && (actorAssignment==null || !REVIEWPOOL_LOCK_ROLES_ALLOWED_TO_MODIFY.contains(actorAssignment.getRole().getSystemName().toLowerCase())))
        {
            throw new DataModelException("Administrative settings prevent you from removing this review pool.");
        }

        final SystemGlobals.SubscriptionsMode subscriptionsMode = engine.getSystemGlobals().getSubscriptionsMode();
        // MANDATORY blocks removal of user assignments only. MANDATORY_ALLOW_ROLE_CHANGE blocks
        // removal of any assignment with a matching subscription, while assignmentChange checks
        // only MANDATORY, so under this mode role changes stay free.
        if ((null != user && subscriptionsMode == SystemGlobals.SubscriptionsMode.MANDATORY) ||
                subscriptionsMode == SystemGlobals.SubscriptionsMode.MANDATORY_ALLOW_ROLE_CHANGE)
        {
            final Subscription subscription = findHighestMatchingSubscription(review, user);
            if (null != subscription) {
                StringBuilder builder = new StringBuilder();
                builder.append("Not allowed to remove '");
                builder.append(user.getDisplayName());
                builder.append("' from Review because user is subscribed");

                if (subscription.isAuthorSubscription()) {
                    builder.append(" to user '");
                    builder.append(subscription.getAuthor().getDisplayName());
                    builder.append("'");
                }
                else if (subscription.isFileSubscription()) {
                    builder.append(" to file pattern '");
                    builder.append(subscription.getFilePattern());
                    builder.append("'");
                }
                throw new DataModelException(builder.toString());
            }
        }

        assignment.delete();

        // A user removal records a null role; a pool removal records the group.
        if (null != user) {
            engine.reviewEventCreate(review, EventType.PARTICIPANT_USER_ROLE_SET, user, null);
        }
        else {
            engine.reviewEventCreate(review, EventType.PARTICIPANT_REVIEW_POOL_ROLE_SET,
                    null, group);
        }

        if (group != null) {
            // log the review pool removal
            final StringBuilder logMsg = new StringBuilder()
                .append("Review pool removed from review ")
                .append(review.getId())
                .append(" - ")
                .append(actor == null ? "\"Unknown\"" : actor.getLogin())
                .append(" removed \"").append(group.getTitle()).append("\"");

            assignment.getLog().info(logMsg);
        }

        if (review.getPhase().inProgress()) {
            NotificationMessageFactory.sendNotifications(engine, actor, user, review,
                    role, NotificationTemplate.TemplateType.LIST_INPROGRESS_USERREMOVED);

            // if this user was the only one depending on this nonexistant author
            // change their state to Active.
            activateParticipantsWaitingForNonexistantAuthor(review, actor);
        }

	    /*
	     * If removing this participant results in the review advancing past inspection,
	     * then we want to notify the author that he/she needs to finishinspection.
	     */
        review.refresh();

        // The refresh above must come first so the removed assignment is no longer counted.
        // Removing the last unfinished finisher can advance the review right here.
        checkForReviewComplete(review);

        triggerRoleChanged(review, user, null);
    }

    /**
     * Find the highest priority subscription for this user and review.
     *
     * @param review the review to find
     * @param user user to be subscribed
     * @return the highest matching subscription or null if not found.
     */
    static Subscription findHighestMatchingSubscription(Review review, User user) {
        List<User> authors = null;
        String[] files = null;

        List<Subscription> matchingSubscriptions = null;

        // Authors and file paths are loaded at most once and only when a subscription of that kind
        // is met.
        for (Subscription subscription : review.getEngine().subscriptionsFindBySubscriber(user)) {
            if (subscription.isAuthorSubscription()) {
                if (null == authors) {
                    authors = review.getAuthors();
                }

                User author = subscription.getAuthor();
                if (authors.contains(author)) {
                    if (null == matchingSubscriptions) {
                        matchingSubscriptions = Lists.newArrayListWithCapacity(1);
                    }
                    matchingSubscriptions.add(subscription);
                }
            } else if (subscription.isFileSubscription()) {
                if (null == files) {
                    files = Changelist.getFilePaths(review.getChangelists());
                }

                if (subscription.matchesFiles(files)) {
                    if (null == matchingSubscriptions) {
                        matchingSubscriptions = Lists.newArrayListWithCapacity(1);
                    }
                    matchingSubscriptions.add(subscription);
                }
            }
        }

        // null means no subscription matches; a single match skips the sort.
        if (matchingSubscriptions == null) {
            return null;
        }
        else if (matchingSubscriptions.size() == 1) {
            return matchingSubscriptions.get(0);
        }

        // more than one match means find the highest priority match
        Collections.sort(matchingSubscriptions, Subscription.getComparatorBySubscriberAndRole());
        return matchingSubscriptions.get(0);
    }

    /**
     * Creates an assignment of a review pool group to the {@link Review} with the specified {@link Role}.
     *
     * @param actor           the person carrying out the work
     * @param review          the {@link Review}
     * @param reviewPoolGroup the {@link GroupDescription} representing group part of this Review Pool
     * @param role            the {@link Role} which will be applied to all members of the pool
     */
    public static Assignment createReviewPoolAssignment(final User actor, final Review review, final GroupDescription reviewPoolGroup, final Role role) {
        // All four arguments are required; this is checked before any permission test.
        if (actor == null || review == null || reviewPoolGroup == null || role == null) {
            throw new IllegalArgumentException("Actor, Review, Review Pool Group and Role must all be non-null");
        }

        final String whyNot = review.whyIsNotAllowedToCreateReviewPoolAssignment(actor);
        if (null != whyNot) {
            throw new WorkflowException(whyNot);
        }
        else if (!review.isAllowedToParticipate(reviewPoolGroup)) {
            throw new WorkflowException("Users from Review Pool Group " + reviewPoolGroup.getDisplayName() + " are not allowed to participate on Review " + review.getId());
        }

        final Assignment assignment = review.getEngine().assignmentCreate(review, null, reviewPoolGroup, role);

        // reviewPoolGroup was checked non-null above, so this log line is always written.
        if(reviewPoolGroup != null) {
            // log the review pool addition
            final StringBuilder logMsg = new StringBuilder()
                .append("Review pool added to review ")
                .append(review.getId())
                .append(" - ")
                .append(actor == null ? "\"Unknown\"" : actor.getLogin())
                .append(" added \"").append(reviewPoolGroup.getTitle()).append("\"");

            assignment.getLog().info(logMsg);
        }

        review.getEngine().reviewEventCreate(review, EventType.PARTICIPANT_REVIEW_POOL_ROLE_SET,
                role, reviewPoolGroup);

        // Pool members are asked to join only while the review is annotating or in progress.
        if(review.getPhase() == Phase.ANNOTATING || review.getPhase().inProgress()) {
            NotificationMessageFactory.sendGroupNotifications(review.getEngine(), actor, reviewPoolGroup, review,
                null, NotificationTemplate.TemplateType.REVIEW_POOL_PARTICIPANT_REQUIRED);
        }

        review.purgeInternalCaches();
        return assignment;
    }

    /**
     * Takes an existing review-pool-group {@link Assignment} by assigning the specific user to the assignment.
     * User must be a member of the group that created the Assignment.
     *
     * @param actor      the actor changing the assignment. If its not the same as the user, this is a forced assignment.
     * @param assignment the assignment to be modified. The person associated with this may not currently be null.
     */
    public static void takeReviewPoolAssignment(final User actor, final Assignment assignment) {
        // Actor and assignment are required before any permission check.
        if (actor == null || assignment == null) {
            throw new IllegalArgumentException("Actor and assignment must not be null");
        }
        final Review review = assignment.getReview();
        String whyNot = review.whyIsNotAllowedToModifyParticipants(actor);
        // Permission to modify participants is checked first; only if that passes is the
        // assignment's own take rule checked. Either reason is thrown.
        if (null == whyNot) {
            whyNot = assignment.whyIsNotAllowedToBeTakenBy(actor);
        }
        if (null != whyNot) {
            throw new WorkflowException(whyNot);
        }

        assignment.setUser(actor);
        resetAssignmentState(assignment);
        assignment.save(true);

        review.getEngine().reviewEventCreate(review, EventType.REVIEW_POOL_TAKEN, assignment.getRole(),
                assignment.getPoolGroup());

        review.purgeInternalCaches();

        if (assignment.getRole().isAuthor()) {
            applySubscriptions(review, review.getEngine().subscriptionsFindByAuthor(actor));
        }
        // If the review is annotating and the participants are now sufficient, move to inspection.
        if (review.getPhase() == Phase.ANNOTATING && verifyParticipantContraints(review, false).isEmpty()) {
            changeReviewPhase(actor, review, Phase.INSPECTING);
        }

        triggerRoleChanged(review, actor, assignment.getRole());
    }

    /**
     * After a proxy call the local review and all its assignments are reloaded so callers see the
     * remote changes.
     */
    private static void refreshReviewItemsThatWorkflowCanChange(final Review review) {
        review.refresh();
        Engine.refresh(review.getAllAssignments());
    }

    private static void applyReviewActivity(final Review review, final User user, final String source) {
        registerUserActivity(user, review, source);
    }

    private static void addChecklistItemAuditComment(final Review review, final User actor, final ReviewChecklistItem item) {
        final CommentType commentType = item.isChecked() ? CommentType.CHECKLIST_ITEM_CHECKED : CommentType.CHECKLIST_ITEM_UNCHECKED;
        addComment(review, actor, null, OverallLocator.INSTANCE,
                (Defect) null, item, commentType, null, getReviewOverallConversation(review));
    }

    /**
     * Change the status of a single {@link ReviewChecklistItem} item belonging to a specific {@link Review}.
     *
     * @param review {@link Review} the review to check
     * @param actor {@link User} performing the action
     * @param item  {@link ReviewChecklistItem} item to have status updated
     * @param newStatus the new checked status of the {@link ReviewChecklistItem}
     */
    public static void changeChecklistItemStatus(final Review review, final User actor, final ReviewChecklistItem item, final boolean newStatus) {
        // All three arguments are required; nothing is changed when one is null.
        if (null == review) {
            throw new IllegalArgumentException("changeChecklistItemStatus called with null review");
        }
        if (null == actor) {
            throw new IllegalArgumentException("changeChecklistItemStatus called with null actor");
        }
        if (null == item) {
            throw new IllegalArgumentException("changeChecklistItemStatus called with null item");
        }

        // The audit comment type is read from item.isChecked() after the status is set.
        review.setChecklistItem(item.getTitle(), newStatus, actor);
        addChecklistItemAuditComment(review, actor, item);
    }

    private static void triggerRoleChanged(final Review review, final User actor, final Role role) {
        // The review is refreshed first so the trigger sees current assignments. Unlike the phase
        // triggers, exceptions here are not caught and reach the caller.
        review.refresh();
        TriggerFactory.getTriggers().roleChanged(review, actor, role);
    }


    /**
     * Adds a comment of the given type to a review, bound to the given {@link Conversation}.
     *
     * @return <code>-1</code> if no comment was added, otherwise the id of the new comment
     */
    public static int addComment(final Review review, final User user, final Version version, final ILocator locator,
                                 final String text, final Conversation conversation, final CommentType type) {
        return addComment(review, user, version, locator, (Defect) null, (ReviewChecklistItem) null, type, text, conversation);
    }

    /**
     * Redacts the {@link Comment} by the {@link User} and adds <code>text</code>, the comment as it
     * now reads, in its place; blank text adds nothing.
     */
    public static void redactComment(final User actor, final Comment comment, final String text) {
        redactComment(actor, comment);
        if (StringUtils.isNotBlank(text)) {
            addComment(comment.getReview(), actor, comment.getVersion(), comment.getLocator(), text);
        }
    }

    /**
     * Marks the changelists of a review invalid (replaced or removed at their source) and saves them.
     */
    public static void markChangelistsInvalid(final List<Changelist> changelists, final Review review) {
        for (Changelist changelist : changelists) {
            changelist.setValid(false);
            changelist.save();
        }
        refreshReviewItemsThatWorkflowCanChange(review);
    }
}
