package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Core static object for working with state change in a CodeCollaborator Engine object
 *
 */
public final class Workflow {
    /**
     * All members are static; no instances are made.
     */
    private Workflow() {
    }

    /**
     * A review that is already CANCELLED or COMPLETED is left as it is, without any permission
     * check. A permission refusal is logged and then thrown.
     */
    public static void cancelReview(User actor, Review review) throws WorkflowException {
        Phase phase = review.getPhase();
        if (phase != Phase.CANCELLED && phase != Phase.COMPLETED) {
            String whyCannotCancel = review.whyIsNotAllowedToCancelReview(actor);
            if (whyCannotCancel != null) {
                review.getEngine().getLog().warn("Review #" + review.getId() + " cannot be cancelled by "
                        + actor.getDisplayName() + ": " + whyCannotCancel);
                throw new WorkflowPermissionException(actor.getDisplayName()
                                + " does not have permission to cancel review " + review.getDisplayText(false)
                                + ": " + whyCannotCancel);
            }
            changeReviewPhase(actor, review, Phase.CANCELLED);
        }
    }
    
    /**
     * Only a CANCELLED review can be un-cancelled. It always resumes in INSPECTING, whatever phase
     * it was cancelled from.
     */
    public static void uncancelReview(User actor, Review review) throws WorkflowException {
    	if(review.getPhase() != Phase.CANCELLED){
    		throw new WorkflowPermissionException(review.getDisplayText(false) + " is not currently canceled."); 
    	}
    	
    	String whyNotAllowed = review.whyIsNotAllowedToUncancelReview(actor);        
        if (whyNotAllowed != null) {
            String longReason = actor.getDisplayName()
                    + " does not have permission to un-cancel review " + review.getDisplayText(false)
                    + ": " + whyNotAllowed;
            review.getEngine().getLog().warn(longReason);
            throw new WorkflowPermissionException(longReason);
        }
    	
    	changeReviewPhase(actor, review, Phase.INSPECTING);
    }
    
    public static void reopenReview(User actor, Review review) throws WorkflowException {
    	if(review.getPhase() != Phase.COMPLETED){
    		throw new WorkflowPermissionException(review.getDisplayText(false) + " is not currently complete.");
    	}
    	
    	String whyNotAllowed = review.whyIsNotAllowedToReopenReview(actor);        
        if (whyNotAllowed != null) {
            String longReason = actor.getDisplayName()
                    + " does not have permission to re-open review " + review.getDisplayText(false)
                    + ": " + whyNotAllowed;
            review.getEngine().getLog().warn(longReason);
            throw new WorkflowPermissionException(longReason);
        }

    	changeReviewPhase(actor, review, Phase.INSPECTING);
    }

    public static void changeReviewPhase(User actor, Review review, Phase phase) {
        // A null review or phase is ignored silently. actor may be null, as it is when
        // checkForReviewComplete advances the review.
        if (review == null || phase == null) {
            return;
        }
        Phase previousPhase = review.getPhase();
        // Moving to the current phase is a no-op. No trigger, event or notification fires.
        if (previousPhase.equals(phase)){
            return; // done!
        }

        // When an implementation proxy is present the whole transition is delegated to it: no
        // triggers, events, notifications or assignment updates run here. Only the local review
        // and assignments are reloaded.
        if (review.getEngine().getImplProxy() != null) {
            review.getEngine().getImplProxy().workflowChangeReviewPhase(actor, review, phase);
            refreshReviewItemsThatWorkflowCanChange(review);
            return;
        }

        // Exceptions from the before-change trigger are logged and swallowed, so a failing trigger
        // never stops the phase change.
        try {
            TriggerFactory.getTriggers().reviewPhaseChanging(review, previousPhase, phase, actor);
        }
        catch (Exception e) {
            review.getEngine().getLog().warn("Phase changing trigger threw an exception: ", e);
        }

        // Do the phase change
        review.setPhase(phase);

        // Create an event and save
        review.getEngine().reviewEventCreate(review, EventType.PHASE_CHANGED, previousPhase, phase);
        review.save(true);
        // So, just after changing the phase, we need to update the assignments
        // and create notification messages.  Save changes
        if (phase == Phase.PLANNING) {            
            // probably because we are moving from REWORK to PLANNING. Just activate all assigned people.
            for (Assignment assignment : review.getAssignments()) {
                // Entering PLANNING resets every assignment to NEW, whatever state it had,
                // including finished ones.
                assignment.setState(AssignmentState.NEW);
                assignment.save();
            }

            // Notify author (only the author) that he needs to plan review
            NotificationMessageFactory.sendNotifications(review.getEngine(), actor, review.getCreator(), review, null,
                    NotificationTemplate.TemplateType.AUTHOR_CONTINUE_PLANNING);

            // Notify list that controls need to continue in planning.
            NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review, null,
                    NotificationTemplate.TemplateType.LIST_CONTINUE_PLANNING);

        } else if (phase == Phase.INSPECTING) {
            // Change all waiting reviewers and observers to active; passive authors over to waiting-for-any
            // Now look for: each non-passive participant --> find out assignmentAction code ---> do stuff
            // though, we first need to send notifications.  These will use the state of how things WERE 
            // prior to changing assignments (it's confusing otherwise)

        	// Get the role of the actor (possibly null)
        	Assignment actorAssignment = review.getAssignmentForUser(actor);
        	// actor may be null or not a participant, so actorRole may be null.
        	Role actorRole = actorAssignment == null ? null : actorAssignment.getRole();
            
        	// get the seeded review custom field subscription for all users
            if (review.getEngine().getSystemGlobals().getSubscriptionsMode() == com.welvitro.ccollab.datamodel.SystemGlobals.SubscriptionsMode.MANDATORY) {
                  // Subscriptions are applied only in MANDATORY subscription mode, and before the
                  // assignment loop.
                  review.applyAllSubscriptions();
            }
            
            // get all participants related to this review and adjust as necessary based on uploaded/modified files
            List<Assignment> assignments = review.getAssignments();

            for (Assignment assignment : assignments) {
                AssignmentState actionCode = assignment.getState();
                User assignedUser = assignment.getUser();
                // With a null actor this is false for every assignment.
                boolean isActor = ObjectUtils.equals(actor, assignedUser);

                // First, take care of passive authors
                if (assignment.getRole().isPassiveAuthor()) {
                    // A passive author is set waiting without activation when they are the actor,
                    // when the review comes from PLANNING or REWORK, or when they have no unread
                    // comments. Only a passive author with unread comments is made ACTIVE.
                    boolean useWaitingNoNotification = false;                    

                    if(isActor) {
                        useWaitingNoNotification = true;
                    } else if (previousPhase == Phase.PLANNING || previousPhase == Phase.REWORK) {
                        // People in planning or rework are automatically waiting
                        useWaitingNoNotification = true;
                    } else {
                        // Others, if they have unread questions or comments active, if they don't, waiting
                        if(!review.userHasUnreadComments(assignment.getUser())) {
                            useWaitingNoNotification = true;
                        }
                    }

                    if(useWaitingNoNotification) {
                        // Just set to waiting, don't send user any notifications
                        assignment.setState(AssignmentState.WAITING_FOR_ANY);

                        // While waiting, a user is still told about inspection, but only when
                        // their notification preference equals -1.
                        if (assignedUser.getNotificationPreference() == -1) {
                            // notify assigned user that review has entered inspection
                            NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser, review, null,
                                    NotificationTemplate.TemplateType.AUTHOR_INSPECTION);
                        }

                    } else {
                        // Set to active and send notification
                        assignment.setState(AssignmentState.ACTIVE);

                        // notify assigned user that review has entered inspection
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser, review, null,
                                NotificationTemplate.TemplateType.AUTHOR_INSPECTION);
                    }

                    // Done with this assignment
                    assignment.save();

                } else {
                    // continue also skips the save, so an already active assignment is not written
                    // again.
                    if (actionCode.equals(AssignmentState.ACTIVE)) {
                        // user doesn't require more notifications; already active; benign case
                        continue;
                    } else if (actionCode.equals(AssignmentState.NEW)) {
                        // The controls-list notice is sent once for every NEW assignment, not once
                        // per transition.
                        assignment.setState(AssignmentState.ACTIVE);

                        // notify assigned user that review has entered inspection
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser, review, null,
                                NotificationTemplate.TemplateType.USER_INSPECTION_START);

                        // notify controls list that review has entered inspection
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review, null,
                                NotificationTemplate.TemplateType.LIST_INSPECTION_START);

                    } else if (assignment.wantsInvitedBackOnCommentBy(actorRole) || isActor) {
                        // Send users back to work on planning or files

                        // notify this user that there's been action - time to return to review
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser, review, null,
                                NotificationTemplate.TemplateType.USER_INSPECTION_RESUME);

                        // make this user active
                        assignment.setState(AssignmentState.ACTIVE);

                        // notify controls list that users are resuming inspection
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review, null, 
                                NotificationTemplate.TemplateType.LIST_INSPECTION_RESUME);
                    }

                    assignment.save();
                }
            }

			// If in review there are no users with "Auto-Finish" permission, we find users with "Can Finish"
			// permission, and force all of them to review to move the discussion forward. This prevents
			// the scenario in which the review gets stuck in inspecting phase if a non-author user is the creator
			// and has finished the review.
			boolean foundActiveFinisher = false;
			// If every assignment in a finishing role has already finished, nobody is left who
			// could move the review on. In that case every finishing-role assignment is
			// reactivated, including ones that were finished. Example: two required reviewers who
			// both finished earlier are both set ACTIVE and notified again.
			for (Assignment assignment : assignments) {
				if (assignment.getRole().isRequiredToFinishReviews() && !assignment.getState().isFinished()) {
					foundActiveFinisher = true;
					break;
				}
			}
			if (!foundActiveFinisher) {
				for (Assignment assignment : assignments) {
					if (assignment.getRole().isRequiredToFinishReviews()) {
						// notify this user that there's been action - time to return to review
						NotificationMessageFactory.sendNotifications(review.getEngine(), actor,
								assignment.getUser(), review, null,
								NotificationTemplate.TemplateType.USER_INSPECTION_RESUME);
						// make this user active
						assignment.setState(AssignmentState.ACTIVE);
						// notify controls list that users are resuming inspection
						NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review, null,
                                NotificationTemplate.TemplateType.LIST_INSPECTION_RESUME);
						assignment.save();
					}
				}
			}
        } else if (phase == Phase.REWORK) {
            // set all non-authors to "waiting-for-any".  the author must now fix stuff.
            // TODO: non-required reviewers probably want to not be notified

            // get all participants related to this review and adjust as necessary based on uploaded/modified files
            List<Assignment> assignments = review.getAssignments();

        	// Notify possibly offline users and non-author participants
            for (Assignment assignment : assignments) {
                User assignedUser = assignment.getUser();

                // In REWORK, authors become ACTIVE and everyone else WAITING_FOR_ANY. LIST_REWORK
                // goes out once per author assignment.
                if (assignment.getRole().isAuthor()) {
                    // notify this user that there's been action - time to return to review
                    NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser, review, 
                            null, NotificationTemplate.TemplateType.AUTHOR_REWORK);

                    // notify controls list of this action
                    NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review, null,
                            NotificationTemplate.TemplateType.LIST_REWORK);

                    // update author record as active
                    assignment.setState(AssignmentState.ACTIVE);
                    assignment.save();
                } else {
                    // second, notify non-authors about rework
                    if (assignedUser.getNotificationPreference() == -1) {
                        // notify this user that there's been action - time to return to review
                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser, review, null,
                                NotificationTemplate.TemplateType.USER_REWORK);
                    }
                    assignment.setState(AssignmentState.WAITING_FOR_ANY);
                    assignment.save();
                }
            }

            // done with notifications and state-changes; now we can physically alter the state of the assignments
        } else if (phase == Phase.COMPLETED) {

            // get the list of assignments (the list is static-ish at this point, so we can save up references to it)
            List<Assignment> assignments = review.getAssignments();

            // get the list-notification
            NotificationTemplate.TemplateType listNotifType;
            
            // The list template depends on unread comments of the review creator, not of each
            // author.
            boolean hasUnread = review.userHasUnreadComments(review.getCreator());

            if (review.requiresCheckin()) {
                // templates are:
                // LIST_COMPLETE_CHECKIN
                // LIST_COMPLETE_CHECKIN_UNREAD
                if (hasUnread)
                    listNotifType = NotificationTemplate.TemplateType.LIST_COMPLETE_CHECKIN_UNREAD;
                else
                    listNotifType = NotificationTemplate.TemplateType.LIST_COMPLETE_CHECKIN;
            } else {
                // templates are:
                // LIST_COMPLETE_NOCHECKIN
                // LIST_COMPLETE_NOCHECKIN_UNREAD
                if (hasUnread)
                    listNotifType = NotificationTemplate.TemplateType.LIST_COMPLETE_NOCHECKIN_UNREAD;
                else
                    listNotifType = NotificationTemplate.TemplateType.LIST_COMPLETE_NOCHECKIN;
            }
            NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review, null, listNotifType);

            // The setting is read once. Commit action items are created only for authors, and only
            // when the review requires check-in.
            boolean createActionItem = review.getEngine().getSystemGlobals().getCreateReviewCommmitActionItem();

            // notify passive-authors and observers 

            for (Assignment assignment : assignments) {
                User assignedUser = assignment.getUser();

                if (assignment.getRole().isAuthor()) {

                    NotificationTemplate.TemplateType userNotifType;

                    if (review.requiresCheckin()) {
                        // templates are:
                        // AUTHOR_COMPLETE_CHECKIN_UNREAD
                        // AUTHOR_COMPLETE_CHECKIN
                        boolean hasUnreadComments = review.userHasUnreadComments(assignedUser);

                        if (hasUnreadComments)
                            userNotifType = NotificationTemplate.TemplateType.AUTHOR_COMPLETE_CHECKIN_UNREAD;
                        else
                            userNotifType = NotificationTemplate.TemplateType.AUTHOR_COMPLETE_CHECKIN;

                        // create action item for author to commit reviewed materials
                        if (createActionItem)
                            review.getEngine().todoCreate(assignedUser, Todo.Action.COMMIT_REVIEWED_MATERIALS, review);

                    } else {
                        // templates are:
                        // AUTHOR_COMPLETE_NOCHECKIN
                        // AUTHOR_COMPLETE_NOCHECKIN_UNREAD
                        if (review.userHasUnreadComments(assignedUser))
                            userNotifType = NotificationTemplate.TemplateType.AUTHOR_COMPLETE_NOCHECKIN_UNREAD;
                        else
                            userNotifType = NotificationTemplate.TemplateType.AUTHOR_COMPLETE_NOCHECKIN;
                    }

                    // send email to user
                    NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser, review, null,
                            userNotifType);
                } else {
                    // Non-author
                    if (assignedUser.getNotificationPreference() == -1) {
                        NotificationTemplate.TemplateType userNotifType;

                        if (review.userHasUnreadComments(assignedUser)) {
                            // User_Complete_Unread
                            userNotifType = NotificationTemplate.TemplateType.USER_COMPLETE_UNREAD;
                        } else {
                            // User_Complete
                            userNotifType = NotificationTemplate.TemplateType.USER_COMPLETE;
                        }

                        NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser, review,
                                null, userNotifType);
                    }
                }

                // update assignments
                if (!assignment.isFinished()) {
                    assignment.setState(AssignmentState.FINISHED_UNTIL_ANY);
                    assignment.save();
                }
            }
        } else if (phase == Phase.CANCELLED) {

            // get all participants in the review and make them finished until any; tell them that
            // the review has been cancelled
            List<Assignment> assignments = review.getAssignments();

            // Every assignment is set to FINISHED_UNTIL_ANY. Notifications, to users and to the
            // list alike, are skipped only when the cancelled review was in PLANNING.
            for (Assignment assignment : assignments) {
                assignment.setState(AssignmentState.FINISHED_UNTIL_ANY);
                assignment.save();
                if (previousPhase != Phase.PLANNING) {
                    User assignedUser = assignment.getUser();
                    // notify each except those in "planning" phase since they are active users
                    NotificationMessageFactory.sendNotifications(review.getEngine(), actor, assignedUser, review,
                            null, NotificationTemplate.TemplateType.USER_CANCEL);
                }
            }

            // notify controls
            if (previousPhase != Phase.PLANNING) {
                NotificationMessageFactory.sendNotifications(review.getEngine(), actor, null, review, null,
                        NotificationTemplate.TemplateType.LIST_CANCEL);
            }
        }
        if (previousPhase == Phase.COMPLETED) {
            // review is being reopened ...
            // first, mark any open todos of the review defunct
            List<Todo> incompleteTasks = review.getEngine().todoFind(null, 
            		review, Todo.Status.OPEN, null, 1000);
            for (Todo commitTask : incompleteTasks) {
                commitTask.markDefunct();
            }
        }
        
        // save all tasks modified so far
        review.getEngine().saveAll();

        // Exceptions from the after-change trigger are logged and swallowed. The phase change has
        // already been saved.
        try {
            TriggerFactory.getTriggers().reviewPhaseChanged(review, previousPhase, phase, actor);
        }
        catch (Exception e) {
            review.getEngine().getLog().warn("Phase changed trigger threw an exception.", e);
        }
    }

    static void doChangelistAdded(Review review, User author, Changelist changelist) {
        Engine engine = review.getEngine();
        Phase phase = review.getPhase();

        // A cancelled review takes no file changes. The warning is logged and nothing is updated.
        if (phase == Phase.CANCELLED) {
            // changelists shouldn't be added to a cancelled review?
            review.getLog().warn(
                    "Files added to " + review + " in phase " + phase
                            + "; shouldn't get here; ignoring in Workflow.filesAdded()");
            return;
        }

        // Files added to a completed review reopen it in INSPECTING and return. No upload comment
        // is created and no participant is notified here.
        if (phase == Phase.COMPLETED) {
            changeReviewPhase(author, review, Phase.INSPECTING);
            return;
        }

        if (phase == Phase.REWORK || phase == Phase.INSPECTING) {
            // create Changes-Uploaded comments only when in REWORK and INSPECTING
            List<String> updatedPaths = getUpdatedFilePaths(review, author, changelist);
            // The upload comment goes straight to commentCreate, not through addComment, so it
            // neither switches phases nor registers activity. It is written only when at least one
            // path is new or has changed content.
            if (CollectionUtils.isNotEmpty(updatedPaths)) {
                review.getEngine().commentCreate(review, author, null, OverallLocator.INSTANCE,
                        CommentType.FILE_UPLOAD,
                        CommentType.FILE_UPLOAD.getCommentText(author, null,
                                review, null, null, updatedPaths));
            }
        }
        
        // Participants are woken only in INSPECTING. In REWORK the upload comment is written but
        // nobody is reactivated.
        if (phase != Phase.INSPECTING) {
            // if review hasn't been inspecting before (in planning), we don't care about changes
            // because they happen as part of the normal flow moving from planning -> inspecting.
            // if anything gets modified, the review goes into rework; if it's modified during
            // rework, it's probably from comments sent by other reviewers... so we don't care
            // about that either (that's normal rework flow ).
            //
            review.getLog().debug(
                    "Files added to " + review + " in phase " + phase
                            + "; ignoring in Workflow.filesAdded()");
            return;
        }

        // get author's role (possibly null)
        Assignment authorAssignment = review.getAssignmentForUser(author);
        Role authorRole = authorAssignment != null ? authorAssignment.getRole() : null;

        // get all participants related to this review and adjust as necessary based on uploaded/modified files
        List<Assignment> assignments = review.getAssignments();
        
        // up to here, we've gotten a list of people that the author would like to notify of changes.
        // Now look for: each non-passive participant --> find out assignmentAction code ---> do stuff

        // Notify possibly offline users and non-author participants
        for (Assignment assignment : assignments) {
            Role role = assignment.getRole();

            // Authors are never woken. A non-author is woken if already paying attention or if
            // they want to be invited back on files by the author's role (which is null when the
            // uploader is not a participant).
            if (!role.isAuthor() && 
                    (assignment.isPayingAttention() || assignment.wantsInvitedBackOnFilesBy(authorRole))) {
                User assignedUser = assignment.getUser();

                NotificationMessageFactory.sendNotifications(engine, author, assignedUser, review, role,
                        NotificationTemplate.TemplateType.USER_NEWFILES);

                // update assignment
                assignment.setState(AssignmentState.ACTIVE);
                assignment.save();
            }

        }

        // Notify controls list
        NotificationMessageFactory.sendNotifications(engine, author, null, review, null, 
                NotificationTemplate.TemplateType.LIST_NEWFILES);
    }

    static void doChangelistRemoved(Review review, User actor, Changelist changelist) {
        Phase phase = review.getPhase();

        if (phase == Phase.CANCELLED) {
            // changelists shouldn't be added to a cancelled review?
            review.getLog().warn(
                    "Files removed from " + review + " in phase " + phase
                            + "; shouldn't get here; ignoring in Workflow.doChangelistRemoved()");
            return;
        }

        // Removing files from a completed review reopens it in INSPECTING and returns, without a
        // FILES_REMOVED comment.
        if (phase == Phase.COMPLETED) {
            changeReviewPhase(actor, review, Phase.INSPECTING);
            return;
        }

        if (phase == Phase.REWORK || phase == Phase.INSPECTING) {
            List<String> updatedPaths = getUpdatedFilePaths(review, actor, changelist);
            if (CollectionUtils.isNotEmpty(updatedPaths)) {
                review.getEngine().commentCreate(review, actor, null, OverallLocator.INSTANCE,
                        CommentType.FILES_REMOVED,
                        CommentType.FILES_REMOVED.getCommentText(actor, null,
                                review, null, null, updatedPaths));
            }
        }

        if (phase != Phase.INSPECTING) {
            review.getLog().debug(
                    "Files removed from " + review + " in phase " + phase
                            + "; ignoring in Workflow.doChangelistRemoved()");
            return;
        }
    }

    /**
     * Returns the file paths of the changelist versions whose content differs from what was
     * uploaded before. Example: a.c unchanged, b.c edited and c.c new gives [b.c, c.c]. An empty
     * changelist gives an empty list.
     */
    static List<String> getUpdatedFilePaths(Review review, User author, Changelist changelist) {
        List<Version> newVersions = changelist.getVersions();
        ArrayList<String> pathsWithChanges = new ArrayList<String>(newVersions.size());

        for (Version version : newVersions) {
            Version previouslyUploadedVersion = review.getPreviouslyUploadedVersion(version, true, true);

            // Two null MD5 values count as equal, so such a version is not listed as changed.
            if (previouslyUploadedVersion == null ||
                    !ObjectUtils.equals(previouslyUploadedVersion.getContentMD5(), version.getContentMD5())) {
                pathsWithChanges.add(version.getFilePath());
            }
        }
        return pathsWithChanges;
    }

    public static void finishReview(Assignment assignment, ActivityType untilActivity) {
        if (assignment == null) {
            return;
        }

        Engine engine = assignment.getEngine();

        // Waiting for the author is refused silently when the assignment cannot wait for an
        // author.
        if (untilActivity == ActivityType.Author && !assignment.canWaitForAuthor()) {
            // user is trying to finish until author acts and that's not a valid option (e.g. user is a reviewer)
            return;
        }
        // untilActivity must not be null here. Only the Author comparison above tolerates null.
        AssignmentState finishState = untilActivity.getAssignmentFinishState();
        // An assignment that is already finished is left alone even if a different finish state is
        // asked for.
        if (assignment.isFinished()) {
            // TODO: what about if the assignment is "finished-until-files" and user is now trying
            // to finish "till-poke"?
            return;
        }
        // An activity type whose finish state is not a finished state is ignored.
        if (!finishState.isFinished()) {
            // not a valid call
            return;
        }

        // With a proxy, only the four known finish states are forwarded. Any other state forwards
        // nothing, but the review is still refreshed.
        if (engine.getImplProxy() != null) {
            if (finishState.equals(AssignmentState.FINISHED_UNTIL_ANY)) {
                engine.getImplProxy().workflowFinishReviewUntilAnyActivity(assignment);
            } else if (finishState.equals(AssignmentState.FINISHED_UNTIL_AUTHOR)) {
                engine.getImplProxy().workflowFinishReviewUntilAuthorActivity(assignment);
            } else if (finishState.equals(AssignmentState.FINISHED_UNTIL_FILES)) {
                engine.getImplProxy().workflowFinishReviewUntilFileActivity(assignment);
            } else if (finishState.equals(AssignmentState.FINISHED_UNTIL_POKE)) {
                engine.getImplProxy().workflowFinishReviewUntilPoked(assignment);
            }
            refreshReviewItemsThatWorkflowCanChange(assignment.getReview());
            return;
        }

        Review review = assignment.getReview();

        applyReviewActivity(review, assignment.getUser(), "finish review");

        // When an author finishes in PLANNING or REWORK, the review moves to INSPECTING and the
        // finish state is never stored. The participant checks below are skipped as well.
        if (assignment.getRole().isAuthor()
                && (review.getPhase() == Phase.PLANNING || review.getPhase() == Phase.REWORK)) {
            // Then this user was waiting for author, and now author has finished.
            // activate the review.
            changeReviewPhase(assignment.getUser(), review, Phase.INSPECTING);
            return;
        } 

        // Don't let users finish unless we are moving between resolving / in planning
        // stage and inspecting state.
        if (review.getPhase() != Phase.INSPECTING) {
            //only call checkForReviewComplete when it is safe to do so
            return;
        }

        // Do not allow people to finish the review if it breaks the
        // participant constraints
        Review.ReasonNotAllowedToFinishReview finishReason = review.whyIsNotAllowedToFinishReview(assignment.getUser(), finishState);
        // A finish that breaks participant constraints throws, and the assignment stays unchanged.
        if (finishReason != null) {
            throw new WorkflowException(finishReason.getReasonText(review.getEngine().getSystemGlobals()));
        }

        // Unset required participant fields also block finishing. This check comes after the
        // constraint check, so the constraint message wins when both apply.
        if (hasUnsetRequiredParticipantFields(assignment.getUser(), review)) {
            throw new WorkflowException("You cannot finish a review until you set your participant custom fields.");
        }

        assignment.setState(finishState);
        assignment.save();

        // The phase may change inside this call, so the phase is read again before
        // activateIfAllWaiting, which runs only while the review is still INSPECTING.
        Workflow.checkForReviewComplete(review);

        // perhaps this user was the last one who was stopping another set of users from waiting, 
        // so check for that (ex: one user reviews till-any, another reviews till-files, the second
        // uploads files and now we should notify the first)
        if (review.getPhase() == Phase.INSPECTING) {
            activateIfAllWaiting(review, assignment.getUser());
        }
    }

    /**
     * Invalid requests (null assignment, waiting for an author that is not allowed, a non-waiting
     * state, a role that may not wait) return silently, without an error.
     */
    public static void waitForResponse(Assignment assignment, ActivityType untilActivity) {
        // If we are not a real assignment, or the activity type is author
        // and author isn't in a review, terminate
        if (assignment == null) {
            return;
        }

        if (untilActivity == ActivityType.Author && !assignment.canWaitForAuthor()) {
            // user is trying to wait till author acts and that's not a valid option (e.g. user is a reviewer)
            return;
        }

        AssignmentState waitState = untilActivity.getAssignmentWaitState();

        if (!waitState.isWaiting()) {
            // not a valid call
            return;
        }
        if (!assignment.canWait()) {
            // user isn't allowed to wait; this might happen if an upgrade happens and suddenly the role
            // is no longer allowed to wait.  We will just ignore any such attempt.
            return;
        }

        Engine engine = assignment.getEngine();

        if (engine.getImplProxy() != null) {
            if (waitState.equals(AssignmentState.WAITING_FOR_ANY)) {
                engine.getImplProxy().workflowWaitForAnyActivity(assignment);
            } else if (waitState.equals(AssignmentState.WAITING_FOR_AUTHOR)) {
                engine.getImplProxy().workflowWaitForAuthorActivity(assignment);
            } else if (waitState.equals(AssignmentState.WAITING_FOR_FILES)) {
                engine.getImplProxy().workflowWaitForFileActivity(assignment);
            } else if (waitState.equals(AssignmentState.WAITING_FOR_POKE)) {
                engine.getImplProxy().workflowWaitForPoke(assignment);
            }
            refreshReviewItemsThatWorkflowCanChange(assignment.getReview());
            return;
        }

        assignment.setState(waitState);
        assignment.save();

        Review review = assignment.getReview();
        User user = assignment.getUser();
        // This runs after the new wait state is saved. If this user was the last one paying
        // attention, every participant is reactivated, this user included.
        activateIfAllWaiting(review, user);
        // Activity is registered after the state change, and not at all on the proxy path.
        applyReviewActivity(review, user, "wait for review activity");
    }

    /**
     * Check to see if there's reason to activate anyone assigned to this review (p.assignmentAction == activate)
     * @param review review containing the assignments to check
     * @param actor user performing the action that should cause the activation... this is used as the trigger in
     * notifications.
     */
    public static void activateIfAllWaiting(Review review, User actor) {
        // if we have nobody who is ACTIVE and only people who are waiting then activate
        // because we never want a review to get into a state where there is not a single user who is active,
        // and the way the transitions are set up, it's impossible to do that at a normal transition.
        // this could still happen when an assignment is deleted or changed.

        // first determine if review has any people who are waiting (if nobody is waiting, no need to 
        // kick things back to inspection)
        Engine engine = review.getEngine();
        boolean nobodyPayingAttention = true;
        boolean someoneWaiting = false;
        // Each assignment is checked for waiting before paying attention, so an assignment counts
        // in at most one of the two flags. Example: A is waiting and B is neither waiting nor
        // paying attention. Everyone is then activated, B included, and each gets
        // USER_WAITINGFAILED. With no assignments at all nothing happens.
        for (Assignment participant : review.getAssignments()) {
            if (participant.isWaiting()) {
                someoneWaiting = true;
            } else if (participant.isPayingAttention()){
                nobodyPayingAttention = false;
            }
        }

        // only want to do this if we have someone waiting and nobody paying attention as otherwise
        // one of the other conditions where no comment is added holds. 
        if (someoneWaiting && nobodyPayingAttention) {
            for (Assignment participant : review.getAssignments()) {
                User user = participant.getUser();
                Role role = participant.getRole();

                // TODO: user doesn't need the notification if they were assigned new or i am the editor

                // notify everyone that waiting conditions were met: we're back into inspection mode
                NotificationMessageFactory.sendNotifications(engine, actor, user, review, role,
                        NotificationTemplate.TemplateType.USER_WAITINGFAILED);

                // activate the user
                participant.setState(AssignmentState.ACTIVE);
                participant.save();
            }
        }
    }

    /**
     * This function activates people waiting for authors when there is no author
     * so that the review does not have periods of inaction
     * @param review review containing the assignments to check
     * @param actor user performing the action; used as the trigger in notifications
     */
    private static void activateParticipantsWaitingForNonexistantAuthor(Review review, User actor) {
        // An assignment that depends on the author but can no longer wait for one is activated and
        // notified. Its previous state is not kept.
        Engine engine = review.getEngine();

        // Activate any reviewers if no authors are assigned
        for (Assignment participant : review.getAssignments()) {
            // If we are no longer waiting because there is no author available, activate.
            if (participant.dependingOnAuthor() && !participant.canWaitForAuthor()) { 
                User user = participant.getUser();
                Role role = participant.getRole();

                // notify everyone that waiting conditions were met: we're back into inspection mode
                NotificationMessageFactory.sendNotifications(engine, actor, user, review, role,
                        NotificationTemplate.TemplateType.USER_WAITINGFAILED);

                // activate the user
                participant.setState(AssignmentState.ACTIVE);
                participant.save();
            }

        }
    }

    /**
     * Returns a list of constraints that are being violated.
     * @param review review to examine
     * @return list of non-zero length if there are constraint violations; empty list otherwise.
     */
    public static List<? extends ParticipantConstraintViolation> verifyParticipantContraints(Review review) {
        ArrayList<ParticipantConstraintViolation> result = new ArrayList<ParticipantConstraintViolation>();

        // get a complete list of assignments for this review and the valid roles that we can assign
        List<Role> roles = review.getPossibleRoles();
        // roleCount[r] counts assignments whose role equals roles.get(r). An assignment with a
        // role outside the possible roles adds to the total but to no role count, and never to the
        // phase movers.
        int roleCount[] = new int[roles.size()];
        int phaseMoverCount = 0;
        List<Assignment> assignments = review.getAssignments();

        for (Assignment assignment : assignments) {
            // count the number of participants in each role
            for (int r = 0; r < roles.size(); r++) {
                Role role = roles.get(r);

                if (assignment.getRole().equals(role)) {
                    roleCount[r]++;

                    // keep track of the number of phase movers we have
                    if (role.isRequiredToFinishReviews()) {
                        phaseMoverCount++;
                    }
                    break;
                }
            }
        }

        // add a constraint violation for each role that has the wrong number of participants        
        int minTotalParticipants = DataModelUtils.getMinimumNumberOfParticipants(roles);
        // Example: with a minimum of 3 and 2 assignments, one InsufficientParticipantsViolation is
        // added.
        if (assignments.size() < minTotalParticipants) {
            result.add(new InsufficientParticipantsViolation(minTotalParticipants));
        }

        for (int r = 0; r < roles.size(); r++) {
            Role role = roles.get(r);

            // Each role is checked against both bounds, so one role yields at most one of these
            // two violations.
            if (roleCount[r] < role.getMinimumRequiredInReview()) {
                result.add(new InsufficientParticipantsInRole(role.getDisplayName(),
                        role.getMinimumRequiredInReview(), roleCount[r]));
            }

            if (roleCount[r] > role.getMaximumAllowedInReview()) {
                result.add(new TooManyParticipantsInRole(role.getDisplayName(),
                        role.getMaximumAllowedInReview(), roleCount[r]));
            }
        }

        // if there are constraints that are violated, there are no phase movers, or roles are wrong,
        // then we need to complain too
        if (result.isEmpty() && phaseMoverCount == 0) {
            ArrayList<Role> rolesRequiredToFinish = new ArrayList<Role>();
            for (Role role : roles) {
                if (role.isRequiredToFinishReviews()) {
                    rolesRequiredToFinish.add(role);
                }
            }
            // there's no way the server can satisfy this (because we disallow this during
            // changes to the template).
            if (rolesRequiredToFinish.isEmpty()) {
                // This is a fatal constraint.  There shouldn't be any review templates that 
                // cause this to occur ever.  Just make sure we don't allow new reviews to get created.
                result.add(new RoleConfigurationError("No roles have the ability to advance reviews to the next phase."));
            } else {
                result.add(new NoFinishersViolation(rolesRequiredToFinish));
            }
        }

        return result;
    }

    /**
     * Check if a review is complete based on the participant constraints.
     *
     * @param review the review we are operating on
     */
    static void checkForReviewComplete(Review review) {

        // if assignments don't meet review constraints, then quit now
        if (!verifyParticipantContraints(review).isEmpty()) {
            return;
        }
        boolean shouldGoNextPhase = true;

        List<Assignment> assignments = review.getAssignments();
        for (Assignment assignment : assignments) {
            Role assignmentRole = assignment.getRole();

            // if we have a phase mover and the phase mover is not moving phases...
            if (assignmentRole.isRequiredToFinishReviews() && !assignment.isFinished()) {
                shouldGoNextPhase = false;
            }
        }

        if (!shouldGoNextPhase) {
            sendAuthorNeedsToFinishNotifications(review);
        }

        // Advancing passes a null actor into changeReviewPhase. An INSPECTING review goes to
        // REWORK while defects are open and to COMPLETED otherwise. PLANNING and REWORK both
        // return to INSPECTING.
        if (shouldGoNextPhase) {
            Phase currentPhase = review.getPhase();

            if (currentPhase == Phase.PLANNING) {
                // TODO: this kills the finished flags from everyone, but maybe is right.  rewrite
                // to consider this issue.
                changeReviewPhase(null, review, Phase.INSPECTING);
            } else if (currentPhase == Phase.INSPECTING) {
                if (review.hasOpenDefects()) {
                    changeReviewPhase(null, review, Phase.REWORK);
                } else {
                    changeReviewPhase(null, review, Phase.COMPLETED);
                }
            } else if (currentPhase == Phase.REWORK) {
                // TODO: use actual editor in the actor role
                changeReviewPhase(null, review, Phase.INSPECTING);
            } else if (currentPhase == Phase.COMPLETED) {
            }
        }
    }

    /**
     * Sends the correct notifications when all users have finished the review
     * but the author still has yet to complete their post-review responsibilities
     * @param review the review in question
     */
    private static void sendAuthorNeedsToFinishNotifications(Review review) {
        Engine engine = review.getEngine();
        // The author role is looked up in the template roles, not among the assignments. With no
        // author role, or one not required to finish, nothing is sent.
        Role authorRole = Role.findAuthor(review.getTemplate().getRoles(true));
        if (authorRole == null) {
            // no author, just return.
            return;
        }
        if (!authorRole.isRequiredToFinishReviews()) {
            // author isn't in a role that should prompt the review-is-complete alerts
            return;
        }

        List<Assignment> assignments = review.getAssignments();

        int countNonAuthorRequiredToFinish = 0;
        int countNonAuthorRequiredToFinishAreFinished = 0;
        int countNonAuthorCanFinishOnly = 0;
        int countNonAuthorCanFinishOnlyAreFinished = 0;

        // loop over all assignments to figure out the status of non-authors relative to whether or not
        // they should advance the review to the next phase
        for (Assignment assignment : assignments) {
            // Only non-authors are counted. A role that is neither required nor allowed to finish
            // is ignored.
            if (!assignment.getRole().isAuthor()) {
                // the author doesn't count as an active reviewer that requires to finish reviews in this case.

                if (assignment.getRole().isRequiredToFinishReviews()) {
                    // then this non-author is required to finish reviews
                    countNonAuthorRequiredToFinish++;
                    if (assignment.isFinished()) {
                        countNonAuthorRequiredToFinishAreFinished++;
                    }
                } else if (assignment.getRole().isAllowedToFinishReviews()) {
                    countNonAuthorCanFinishOnly++;
                    if (assignment.isFinished()) {
                        countNonAuthorCanFinishOnlyAreFinished++;
                    }
                }
            }
        } // foreach assignment

        // at this point, some vars have some result.  Let's convert that to a boolean to determine if
        // author needs a notification:
        if (countNonAuthorRequiredToFinish > 0 && 
                countNonAuthorRequiredToFinish == countNonAuthorRequiredToFinishAreFinished
                || 
                countNonAuthorRequiredToFinish == 0 && 
                countNonAuthorCanFinishOnly == countNonAuthorCanFinishOnlyAreFinished) {

            for (Assignment assignment : assignments) {
                // for all assignments where the role here is "author"
                if (assignment.getRole().isAuthor() && !assignment.isFinished()) {
                    // if the author has finished, there's no point in notifying him.
                    // Send notification
                    NotificationMessageFactory.sendNotifications(engine, null, assignment.getUser(),review, null, 
                            NotificationTemplate.TemplateType.AUTHOR_FINISH_REVIEW_REQUIRED);

                    // Also, notify the controls list
                    NotificationMessageFactory.sendNotifications(engine, null, null, review, null,
                            NotificationTemplate.TemplateType.LIST_AUTHOR_FINISH_REVIEW_REQUIRED);        
                }				
            }
        }
    }

    /**
     * Adding a comment (we won't log an activity here)
     *
     * @deprecated use <code>addComment(review, user, version, ILocator, text)</code> instead 
     */
    @Deprecated
    public static void addComment(Review review, User user, Version version, Integer lineNumber, String text) {
    	// The line number is turned into a locator, and the call goes to the locator overload.
    	ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
    	addComment(review, user, version, locator, text);
    }
	
	public static void addComment(Review review, User user, Version version, ILocator locator, String text) {
        // Comments added through the public overload always ignore duplicates. With a proxy the
        // whole operation is delegated and only local state is refreshed.
        IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowAddComment(review, user, version, locator, text);
            refreshReviewItemsThatWorkflowCanChange(review);
            return;
        }

        addComment(review, user, version, locator, null, CommentType.USER_COMMENT, text, true);
    }

    private static void addComment(Review review, User user, Version version, ILocator locator, Defect defect, CommentType type, String userText) {
        addComment(review, user, version, locator, defect, type, userText, true);
    }

	/**
	 * Add a comment to a review.  This will also change activity and notify assignments of the comment if appropriate.
	 *
     * @deprecated Use <code>addComment(review, user, version, ILocator, defect, text, ignoreDuplicates)</code> instead 
	 * @param review A review to add an event to
	 * @param user the user who performed the activity
	 * @param version The file-version that is being commented on... use null if this is an overall comment.
	 * @param lineNumber line that the comment was placed on (version-related only)... use null if this is 
	 * a comment on a changelist (version == null)
	 * @param defect associated with this comment (null if not associated with a defect)
	 * @param type the type of comment event, or null to use the usual generic one
	 * @param userText optional; used for "canned" comments such as "human eye approved", or "marking files read"
	 * @param ignoreDuplicates if true, this will ignore the add operation if the exactly same comment already exists
     * in the conversation (i.e. same text, user & version).  
	 */
	@Deprecated
	public static void addComment(Review review, User user, Version version, Integer lineNumber, Defect defect, CommentType type, String userText, boolean ignoreDuplicates) {
	    ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
        addComment(review, user, version, locator, defect, type, userText, ignoreDuplicates);
	}
	
	/**
	 * Add a comment to a review.  This will also change activity and notify assignments of the comment if appropriate.
	 *
	 * @param review A review to add an event to
	 * @param user the user who performed the activity
	 * @param version The file-version that is being commented on
	 * @param locator location within the file
	 * 		<li> use <code>OverallLocator.INSTANCE</code> for file-less commentary</li>
	 * 		<li> use <code>AnnotationLocator.INSTANCE</code> for annotations</li>
	 * 		<li> use <code>null</code> for user commentary</li>
	 * @param defect associated with this comment (null if not associated with a defect)
	 * @param type the type of comment event, or null to use the usual generic one
	 * @param userText optional; used for "canned" comments such as "human eye approved", or "marking files read"
	 * @param ignoreDuplicates if true, this will ignore the add operation if the exactly same comment already exists
     * in the conversation (i.e. same text, user & version).  
	 */
	@Deprecated
	public static void addComment(Review review, User user, Version version, ILocator locator, Defect defect, CommentType type, String userText, boolean ignoreDuplicates) {
		// A null user or review is ignored silently. A null type falls back to USER_COMMENT.
		if (user == null || review == null) {
			return;
		}

		if (type == null) {
			type = CommentType.USER_COMMENT;
		}

		Engine engine = user.getEngine();
		String commentText = type.getCommentText(user, userText, review, version, defect, null);

		// Text that is empty after trimming, such as whitespace only, adds nothing.
		commentText = commentText.trim();

		if (commentText.length() == 0) {
			engine.getLog().trace("addComment: not adding comment: comment text is empty");
			return;
		}

		// Activity is registered before the duplicate and mark-read checks, so a comment that ends
		// up suppressed still counts as user activity on the review.
		applyReviewActivity(review, user, "add comment");

		// Perform some checks if necessary

		ChatThread conversation = review.getConversation(version, locator);

		if ((ignoreDuplicates) && (conversation != null)) {
			List<Comment> comments = conversation.getComments();
			Comment lastComment = SmartBearUtils.getLastObject(comments);

			// Only the last comment of the thread is compared. Suppose the user posts "ok",
			// another user replies, and the user posts "ok" again: the second "ok" is added. A
			// redacted last comment never blocks a repost.
			if (lastComment != null && user.equals(lastComment.getCreator())
					&& commentText.equals(lastComment.getText())
					&& lastComment.getPublishState() != PublishState.REDACTED) {
				// a comment created by the user is already there
				// (and visible); don't add it again
				engine.getLog().trace("addComment: not adding comment: comment is already there");
				return;
			}
		}

		// Marking as read writes a comment only when the thread exists and the user has at least
		// one unread comment, meaning a first-unread index of 0 or more.
		if (CommentType.MARK_READ == type) {
			if (conversation == null) {
				engine.getLog().trace("addComment: not adding comment: marking as read when no conversation exists");
				return;
			}

			if (conversation.getFirstUnreadComment(user) < 0) {
				engine.getLog().trace("addComment: not adding comment: marking as read when no comments are unread");
				return;
			}
		}

		engine.commentCreate(review, user, version, locator, type, commentText);

		// Perform post-processing to create notifications and any other
		// side-effects. If we are in a phase which
		// is not inspecting (ie, rework/completed), we simply move to
		// inspecting.
		// However this does not apply to the ACCEPT comments, as they are not
		// visible

		// If purely internal comments where added, then skip user notifications.
		boolean notifiableComment = type.isVisible() && type != CommentType.ACCEPT && review.getPhase() != Phase.PLANNING;
		// Only a visible comment that is not ACCEPT, posted outside PLANNING, counts as
		// notifiable. Such a comment in any phase other than INSPECTING (REWORK, COMPLETED, and
		// CANCELLED as well) moves the review back to INSPECTING through changeReviewPhase, and
		// the wake-up loop below is then skipped.
		boolean willSwitchPhases = notifiableComment && review.getPhase() != Phase.INSPECTING;

		if (willSwitchPhases) {
			// we don't actually wipe the assignment's internal state as yet,
			// it will be done below.
			changeReviewPhase(user, review, Phase.INSPECTING);
		} else if (notifiableComment && type != CommentType.FILE_UPLOAD && type != CommentType.FILES_REMOVED) {
            // Added a comment that was not a file upload
            // Here we aren't switching phases and not uploading a file.  Notify everyone who has
            // requested email for "comment posted" activity that they might need to reply
            // to the comment.  These notifications ALSO trigger the REWORK users to change state to active ONLY
            // IF the comment is "important" (more significant than just "i approve").  Comments from REWORK 
            // reviewer 'A' will trigger comments to reviewer 'B' & to the stand-alone author 'C', but not to 
            // other user 'Z' who is ALSO a reviewer in rework... i.e. we're doing X number of actions:
            // * send notifications out
            // * some people are bumped into active state
            // So we need to basically separate out X as two sets: Y and Z. Y gets notified; Z gets bumped 
            // into active state.

            Role userRole = review.getRoleForUser(user);

            // Go through all the assignments and make the users waiting or finished
            // wake up until the comment is made.
            for (Assignment assignment : review.getAssignments()) {
                AssignmentState assignmentState = assignment.getState();

                if (!assignmentState.equals(AssignmentState.ACTIVE)) {
                    User assignedUser = assignment.getUser();

                    // The commenting user is made ACTIVE without a notification.
                    if (assignedUser.equals(user)) {
                        // Make the commenting user active again
                        assignment.setState(AssignmentState.ACTIVE);
                        assignment.save();
                    } else {
                        Role role = assignment.getRole();

                        // is the comment significant enough to warrant putting this user back into inspection phase?
                        if (assignment.wantsInvitedBackOnCommentBy(userRole)) {

                            // Send notification to the user
                            NotificationMessageFactory.sendNotifications(engine, user, assignedUser, review,
                                    role, NotificationTemplate.TemplateType.USER_INSPECTION_RESUME_CHAT);

                            // send notification to the controls list
                            NotificationMessageFactory.sendNotifications(engine, user, null, review,
                                    role, NotificationTemplate.TemplateType.LIST_INSPECTION_RESUME_CHAT);

                            // move state back to "active"
                            assignment.setState(AssignmentState.ACTIVE);
                            assignment.save();
                        }
                    }
                }
            }
        }

        // Caches are purged only when the method gets this far. The early returns above skip the
        // purge.
        review.purgeInternalCaches();
    }

    /**
     * Make or un-make a "human approved" comment.
     *
     * @param review the review object associated with the comment
     * @param user the user who accepted or unaccepted a comment
     * @param version the file-related to the comment, or null if there's none
     * @param lineNumber line the comment applies to, or null
     */
    @Deprecated
    public static void addCommentAccept(Review review, User user, Version version, Integer lineNumber) {
        ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
        addCommentAccept(review, user, version, locator);
    }
    
    /**
     * Make or un-make a "human approved" comment.
     *
     * @param review the review object associated with the comment
     * @param user the user who accepted or unaccepted a comment
     * @param version the file-related to the comment, or null if there's none
     * @param locator
     * 		<li> use <code>OverallLocator.INSTANCE</code> for file-less commentary</li>
     * 		<li> use <code>AnnotationLocator.INSTANCE</code> for annotations</li>
     *      <li> use <code>null</code> for user commentary</li>
     */
    public static void addCommentAccept(Review review, User user, Version version, ILocator locator) {
        IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowAddCommentAccept(review, user, version, locator);
            refreshReviewItemsThatWorkflowCanChange(review);
            return;
        }
        // ACCEPT is never notifiable, so accepting never switches phases or wakes anyone.
        addComment(review, user, version, locator, null, CommentType.ACCEPT, null);
    }

    /**
     * Mark all unread conversations as read for a given <code>User</code>
     *
     * @param review
     * @param user
     * @param version the version to which the conversation belongs
     * @param lineNumber begin point of the conversation to mark as read;
     *        enter <code>null</code> to mark the overall conversation
     * 
     * @deprecated use {@link markConversationRead(Review review, User user, Version version, ILocator locator)}
     */
    @Deprecated
    public static void markConversationRead(Review review, User user, Version version, Integer lineNumber) {
        ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
        markConversationRead(review, user, version, locator);
    }

    /**
     * Mark all unread conversations as read for a given <code>User</code>
     *
     * @param review
     * @param user
     * @param version the version to which the conversation belongs
     * @param locator begin point of the conversation to mark as read;
     *        enter <code>OverallLocator.INSTANCE</code> to mark the overall commentary;
     *        enter <code>AnnotationLocator.INSTANCE</code> to mark annotations.
     */
    public static void markConversationRead(Review review, User user, Version version, ILocator locator) {
        IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowMarkConversationRead(review, user, version, locator);
            refreshReviewItemsThatWorkflowCanChange(review);
            return;
        }
        // MARK_READ goes through the same duplicate and unread checks as any other comment.
        addComment(review, user, version, locator, null, CommentType.MARK_READ, null);
    }

    /**
     * Place an "ANNOTATION" comment on a version.
     *
     * @param review
     * @param user
     * @param version
     * @param annotationText
     */
    public static void annotateVersion(Review review, User user, Version version, String annotationText) {
        IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowAnnotateVersion(review, user, version, annotationText);
            refreshReviewItemsThatWorkflowCanChange(review);
            return;
        }
        // annotations are only added when a version is given
        if (version != null) {
			addComment(review, user, version, AnnotationLocator.INSTANCE, null,
					CommentType.FILE_ANNOTATION, annotationText);
		}
    }

    /**
     * Create a defect associated with a comment.
     *
     * @deprecated Use <code>addDefect(Review review, User user, Version version, ILocator locator, String defectText, Map<String,Object> metaDataValues)</code>
     * @param review
     * @param user
     * @param version
     * @param lineNumber the position in the file where this comment applies, or null to make this an overall discussion with a file.
     * @param defectText
     * @param severityId
     * @param typeId
     * @throws com.welvitro.ccollab.datamodel.WorkflowException
     */
    @Deprecated
    public static void addDefect(Review review, User user, Version version, Integer lineNumber, String defectText, String severityId, String typeId) throws  WorkflowException {
        // The legacy severity and type ids are stored under the field names "Severity" and "Type".
        Map<String, Object> metaData = new HashMap<String, Object>();
        metaData.put("Severity", severityId);
        metaData.put("Type", typeId);
        addDefect(review, user, version, lineNumber, defectText, metaData);
    }

    /**
     * Create a defect associated with a comment.
     *
     * @deprecated Use <code>addDefect(Review review, User user, Version version, ILocator locator, String defectText, Map<String,Object> metaDataValues)</code>
     * @param review
     * @param user   
     * @param version
     * @param lineNumber line where this defect is applied to, or null if this isn't related to a line.
     * @param defectText null or a string of text; default value is the empty string
     * @param metaDataValues hash of field names (keys) with values, e.g. "Severity" => "Medium"; may be null for no meta-data
     * @throws com.welvitro.ccollab.datamodel.WorkflowException
     */
    @Deprecated
    public static void addDefect(Review review, User user, Version version, Integer lineNumber, String defectText, Map<String, Object> metaDataValues) throws  WorkflowException {
    	ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
    	addDefect(review, user, version, locator, defectText, metaDataValues);
    }

    /**
     * Create a defect associated with a comment.
     *
     * @param review
     * @param user   
     * @param version
     * @param locator
     * 		<li> use <code>OverallLocator.INSTANCE</code> for file-less commentary</li>
     * 		<li> use <code>AnnotationLocator.INSTANCE</code> for annotations</li>
     * 		<li> null for cases where the defect is placed at a line</li>
     * @param defectText null or a string of text; default value is the empty string
     * @param metaDataValues hash of field names (keys) with values, e.g. "Severity" => "Medium"; may be null for no meta-data
     * @throws com.welvitro.ccollab.datamodel.WorkflowException
     */
    public static void addDefect(Review review, User user, Version version, ILocator locator, String defectText, Map<String, Object> metaDataValues) throws  WorkflowException {
        if (user == null || review == null) {
            return;
        }

        // Nulls are replaced before delegation, so a proxy never receives null text or a null map.
        if (defectText == null) {
            defectText = "";
        }
        if (metaDataValues == null) {
            metaDataValues = new HashMap<String, Object>();
        }

        Engine engine = user.getEngine();
        if (engine.getImplProxy() != null) {
            engine.getImplProxy().workflowAddDefect(review, user, version, locator, defectText, metaDataValues);
            refreshReviewItemsThatWorkflowCanChange(review);
            return;
        }

        // Administrators skip the role check, and so does a user without an assignment in this
        // review. Only a participant whose role forbids it gets the exception.
        if (!user.isAdministrator()) {
            Assignment assignment = review.getAssignmentForUser(user);
            if (null != assignment ) {
	            if (!assignment.getRole().isAllowedToCreateDefects()) {

	                String defectsLabelPlural =
	                    engine.getSystemGlobals().getDefectsLabelPlural();

	                StringBuffer reason = new StringBuffer(50);
	                reason.append(user.getDisplayName()).append("'s role (");
	                reason.append(assignment.getRole().getDisplayName()).append(") is not allowed to create " + defectsLabelPlural + ".");
	                throw new WorkflowPermissionException(reason.toString());
	            }
            }
        }

        Defect defect = engine.defectCreate(review, user, version, locator, defectText);

        // apply the field values, if any were given
        if (metaDataValues.size() > 0) {
            defect.getUserDefinedFields().fromMap(metaDataValues);
        }

        // create an audit message
        addDefectAuditComment(user, defect, CommentType.DEFECT_NEW);
        pullDefectActivityTrigger(user, defect);
    }

    /**
     * Creates an audit message when a defect is deleted, fixed, marked
     * external, etc, for the sake of the activity stream.
     * @param user the user responsible for the change
     * @param defect defect that is being changed
     * @param commentType type of the audit comment
     */
    private static void addDefectAuditComment(User user, Defect defect,
            CommentType commentType) {
        // The defect's own review, version and locator are used, so the audit entry lands in the
        // defect's thread.
        addComment(defect.getReview(), user, defect.getVersion(), defect.getLocator(), defect, commentType, null, false);
    }

    /**
     * deletes a defect and reflects this in the activity stream via
     * change fixed-state and marking defect as deleted (for historical purposes)
     * @param user the user responsible for marking this change
     * @param defect The defect
     */
    public static void deleteDefect(User user, Defect defect) {

        // An audit comment is added to the review before the defect is deleted, so the
        // history of the defect is kept in the activity stream.

        if (defect != null) {
            Engine engine = user.getEngine();
            IEngineImplementationProxy implProxy = engine.getImplProxy();
            if (implProxy != null) {
                implProxy.workflowDeleteDefect(user, defect);
                refreshReviewItemsThatWorkflowCanChange(defect.getReview());
                defect.refresh();
                return;
            }

            engine.getLog().debug("Added comment about defect being deleted.");
            // The audit comment is written before the delete, while the defect still exists to be
            // referenced.
            addDefectAuditComment(user, defect, CommentType.DEFECT_DELETE);

            engine.getLog().debug("Deleting defect " + defect);
            defect.delete();
            pullDefectActivityTrigger(user, defect);
        }
    }

    /**
     * Pulls a defect activity trigger to notify administrators.
     */
    private static void pullDefectActivityTrigger(User actor, Defect defect) {
        // Trigger failures are logged and swallowed, so a defect change always completes.
        try {
            TriggerFactory.getTriggers().defectActivity(actor, defect);
        }
        catch (Exception e) {
            defect.getEngine().getLog().warn("Defect activity trigger threw an exception.", e);
        }
    }

    /**
     * Marks the specified defect as external.
     *
     * @param user             user making the marking
     * @param defect           defect to mark
     * @param externalDefectId id/name that is known for this defect externally
     */
    public static void markDefectExternal(User user, Defect defect, String externalDefectId) {
        // Permission is checked first, then state. A fixed or already external defect is left as
        // it is.
        String whyNotAllowed = defect.getReview().whyIsNotAllowedToModifyDefect(user, defect);
        if (whyNotAllowed != null) {
            throw new WorkflowPermissionException(whyNotAllowed);
        }

        if (defect.isMarkedFixed() || defect.isMarkedExternal()) {
            return;
        }

        IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowMarkDefectExternal(user, defect, externalDefectId);
            refreshReviewItemsThatWorkflowCanChange(defect.getReview());
            defect.refresh();
            return;
        }

        defect.setMarkedExternal(externalDefectId);
        defect.save();

        // create an audit message
        addDefectAuditComment(user, defect, CommentType.DEFECT_MARK_EXTERNAL);

        pullDefectActivityTrigger(user, defect);
    }

    /**
     * Marks the defect as no longer external (basically  the opposite of
     * {@link #markDefectExternal(User, Defect, String)}
     *
     * @param user   user making the marking
     * @param defect defect to mark
     */
    public static void markDefectNotExternal(User user, Defect defect) {
        // Only an external defect can be changed back; it returns to the open state.
        String whyNotAllowed = defect.getReview().whyIsNotAllowedToModifyDefect(user, defect);
        if (whyNotAllowed != null) {
            throw new WorkflowPermissionException(whyNotAllowed);
        }

        if (!defect.isMarkedExternal()) {
            // nothing to do...
            // TODO: pull exception instead?
            return;
        }

        IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowMarkDefectNotExternal(user, defect);
            refreshReviewItemsThatWorkflowCanChange(defect.getReview());
            defect.refresh();
            return;
        }

        defect.setMarkedOpen();
        defect.save();

        // create an audit message
        addDefectAuditComment(user, defect, CommentType.DEFECT_MARK_NOT_EXTERNAL);

        pullDefectActivityTrigger(user, defect);
    }

    /**
     * Changes a defect, including whether it's fixed/open, severity, and the description.
     *
     * @param user           user who is changing the defect.
     * @param defect         defect to change
     * @param defectText     new text for the defect
     * @param fieldDataForFieldNames field values, e.g. "Severity" => "High".
     */
    public static void changeDefect(User user, Defect defect, String defectText, Map<String, Object> fieldDataForFieldNames) {
        if (user == null || defect == null) {
            return;
        }

        if (defectText == null) {
            defectText = "";
        }
        if (fieldDataForFieldNames == null) {
            fieldDataForFieldNames = new HashMap<String, Object>();
        }

        Review review = defect.getReview();

        // Here the proxy path comes before the permission and state checks, so those checks apply
        // only to the local path.
        IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowChangeDefect(user, defect, defectText, fieldDataForFieldNames);
            refreshReviewItemsThatWorkflowCanChange(review);
            defect.refresh();
            return;
        }

        String whyNotAllowed = review.whyIsNotAllowedToModifyDefect(user, defect);
        if (whyNotAllowed != null) {
            throw new WorkflowPermissionException(whyNotAllowed);
        }

        // External and fixed defects keep their text and fields unchanged, and no audit entry is
        // written.
        if (defect.isMarkedExternal() || defect.isMarkedFixed()) {
            return;
        }

        defect.setText(defectText);

        if (fieldDataForFieldNames.size() > 0) {
            defect.getUserDefinedFields().fromMap(fieldDataForFieldNames);
        }
        defect.save();

        // create an audit message
        addDefectAuditComment(user, defect, CommentType.DEFECT_CHANGE);

        pullDefectActivityTrigger(user, defect);
    }

    /**
     * Marks the specified defect as fixed.
     *
     * @param user   user who made the change
     * @param defect defect to mark
     */
    public static void markDefectFixed(User user, Defect defect) {
        if (user == null || defect == null) {
            return;
        }

        Review review = defect.getReview();

        String whyNotAllowed = review.whyIsNotAllowedToModifyDefect(user, defect);
        if (whyNotAllowed != null) {
            throw new WorkflowPermissionException(whyNotAllowed);
        }

        // A defect already fixed or marked external is not changed.
        if (defect.isMarkedExternal() || defect.isMarkedFixed()) {
            return;
        }

        IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowMarkDefectFixed(user, defect);
            refreshReviewItemsThatWorkflowCanChange(review);
            defect.refresh();
            return;
        }

        defect.setMarkedFixed();
        defect.save();

        // create an audit message
        addDefectAuditComment(user, defect, CommentType.DEFECT_MARK_FIXED);

        pullDefectActivityTrigger(user, defect);
    }

    /**
     * Marks the specified defect as open
     *
     * @param user   user who made the change
     * @param defect defect to mark
     */
    public static void markDefectOpen(User user, Defect defect) {
        if (user == null || defect == null) {
            return;
        }

        String whyNotAllowed = defect.getReview().whyIsNotAllowedToModifyDefect(user, defect);
        if (whyNotAllowed != null) {
            throw new WorkflowPermissionException(whyNotAllowed);
        }

        // Only a fixed defect is reopened. An external one stays external.
        if (!defect.isMarkedFixed()) {
            return;
        }

        IEngineImplementationProxy implProxy = user.getEngine().getImplProxy();
        if (implProxy != null) {
            implProxy.workflowMarkDefectOpen(user, defect);
            refreshReviewItemsThatWorkflowCanChange(defect.getReview());
            defect.refresh();
			return;
		}

		defect.setMarkedOpen();
		defect.save();

		// create an audit message
		addDefectAuditComment(user, defect, CommentType.DEFECT_MARK_OPEN);

		pullDefectActivityTrigger(user, defect);
	}

	/**
	 * Registers user activity
	 *
	 * @param user     user to record activity for
	 * @param review   a review with which the activity is associated (may be null)
	 * @param activity name of the activity, passed on as the source of the user's last activity
	 */
	public static void registerUserActivity(User user, Review review, String activity) {
		// A null user returns before anything is recorded. A null review updates only the user's
		// last activity.
		if (user == null) {
			// "guests" will pass null for user...
			return;
		}

		user.updateLastActivity(false, activity);
		if (review != null) {
			// The review activity is stamped with the current wall-clock time in milliseconds.
			Activity.applyActivity(review, user, System.currentTimeMillis(), 60);
		}
	}

	/**
	 * Sets the state a participant in this role would have after the current phase's transition:
	 * NEW in PLANNING, FINISHED_UNTIL_ANY in a terminal phase, and in REWORK ACTIVE for authors
	 * and WAITING_FOR_ANY otherwise. The caller must save.
	 */
	private static void resetAssignmentState(Assignment assignment) {
		Review review = assignment.getReview();
		Phase phase = review.getPhase();
		// A new assignment has changed to a different assignment roll
		// Reset the state to what it will be if the previous state had
		// been re-evaluated given the current phase
		// This code closely mirrors code in the transition
		if (phase == Phase.PLANNING) {
			assignment.setState(AssignmentState.NEW);
		} else if (phase.isTerminal()) {
			assignment.setState(AssignmentState.FINISHED_UNTIL_ANY);
		} else if (phase == Phase.INSPECTING) {
			// Check if the user is a passive author and has unread comments
			if (assignment.getRole().isPassiveAuthor()
					&& !review.getConversations().hasNewConversations(assignment.getUser())) {
				assignment.setState(AssignmentState.WAITING_FOR_ANY);
			} else {
				assignment.setState(AssignmentState.ACTIVE);
			}
		} else if (phase == Phase.REWORK) {
			if (assignment.getRole().isAuthor()) {
				assignment.setState(AssignmentState.ACTIVE);
			} else {
				assignment.setState(AssignmentState.WAITING_FOR_ANY);
			}
		} else {
			// A phase not handled above is logged, and the assignment falls back to ACTIVE.
			assignment.getLog().error(
					"Unhandled assignment state in resetAssignmentState(): " + assignment + " in review " + review);
			assignment.setState(AssignmentState.ACTIVE);
		}
	}

	/**
	 * Adds an assignment to a review.
	 *
	 * @param review The review to update
	 * @param user The user
	 * @param role The role
	 */
	static void assignmentAdd(User actor, Review review, User user, Role role) {
		Engine engine = review.getEngine();
		// The event is recorded and the state set before the single save.
		Assignment assignment = engine.assignmentCreate(review, user, role);

		engine.reviewEventCreate(review, EventType.PARTICIPANT_ROLE_SET, user, role);
		resetAssignmentState(assignment);
		assignment.save();

		// Users added in phases that are not in progress get no notice.
		if (review.getPhase().inProgress()) {
			NotificationMessageFactory.sendNotifications(engine, actor, user, review, role,
                    NotificationTemplate.TemplateType.LIST_INPROGRESS_USERADDED);
		}
	}

	/**
	 * Changes an assignment to have a new role.
	 *
	 * @param review The review to update
	 * @param assignment The assignment to change
	 * @param newRole The new role
	 */
	static boolean assignmentChange(User actor, Review review, Assignment assignment, Role newRole) {
		// Returns false, changing nothing, when the assignment or role is null or the role is the
		// same. Any real role change resets the state, which drops finished and waiting states.
		if (assignment == null || newRole == null || assignment.getRole().equals(newRole)) {
			return false;
		}

		assignment.setRole(newRole);
		resetAssignmentState(assignment);
		assignment.save(true);

		Engine engine = review.getEngine();
		engine.reviewEventCreate(review, EventType.PARTICIPANT_ROLE_SET, assignment.getUser(), newRole);
		
		// Don't send notifications if in planning since the current user doesn't care.
		if (review.getPhase().inProgress()) {
			//review is in progress so the role changed
			NotificationMessageFactory.sendNotifications(engine, actor, assignment.getUser(), review, newRole,
                    NotificationTemplate.TemplateType.LIST_INPROGRESS_USERCHANGED);
			// and any partipants waiting for authors without an author should no longer wait
			activateParticipantsWaitingForNonexistantAuthor(review, actor);
		}
		
		return true;
	}
	
	/**
	 * Remove an assignment from a review
	 *
	 * @param review The review
	 * @param assignment The assignment object to remove
	 */
	static void assignmentRemove(User actor, Review review, Assignment assignment)
	{
		//If an NULL assignment is passed, nothing to do
		if( assignment == null ){
			return;
		}
		
		Engine engine = review.getEngine();
		User user = assignment.getUser();
		Role role = assignment.getRole();
		
		// The event records the removal as a null role.
		assignment.delete();
		
		engine.reviewEventCreate(review, EventType.PARTICIPANT_ROLE_SET, user, null);

		// Since the current phase of the review is in progress and the participant
		// has just been deleted, let all the other reviewers know.
		if (review.getPhase().inProgress()) {
			NotificationMessageFactory.sendNotifications(engine, actor, user, review, role,
                    NotificationTemplate.TemplateType.LIST_INPROGRESS_USERREMOVED);
			// and any partipants waiting for authors without an author should no longer wait
			activateParticipantsWaitingForNonexistantAuthor(review, actor);
		}

		// We could have just remove the last non-author user.
		// If this the case, we need to check if the review can
		// be engaged. 
		review.refresh();
		Workflow.checkForReviewComplete(review);
    }

    /**
     * Used after every proxy call, so the local review and its assignments show what the proxy
     * changed.
     */
    private static void refreshReviewItemsThatWorkflowCanChange(Review review) {
        review.refresh();
        Engine.refresh(review.getAssignments());
    }

    private static void applyReviewActivity(Review review, User user, String activityType) {
        registerUserActivity(user, review, activityType);
    }
    
    /**
     * Indicates whether a user has any unset required participant custom field values that must be set
     * before the user can finish the review in the Inspecting phase.
     *
     * @param user Current user working on the Review
     * @param review Review to check for the presence of any unset participant custom field values
     * @return Returns <code>true</code> when the user's state prevents them from finishing the review.
     */
    private static boolean hasUnsetRequiredParticipantFields(User user, Review review) {
        // Without participant custom field support, nothing blocks finishing.
        if (!Product.getFeatures().supportsParticipantCustomFields()) {
            return false;
        }
        
        Phase phase = review.getPhase();
        
        if (phase != Phase.INSPECTING) {
            return false;
        }
        
        MetaDataObject participantFields = review.getParticipantFields();
        
        for (MetaDataDescription field : participantFields.getFields()) {
            Object currentValue = participantFields.getPerUserObject(field.getTitle(), user);
            // A null value or a blank string counts as unset. A required field blocks finishing
            // only when it is visible only in the current phase.
            if ((currentValue == null || (currentValue instanceof String && StringUtils.isBlank((String)currentValue)) ) 
                && isRequired(field)) {

                ReviewCustomFieldProperties props = new ReviewCustomFieldProperties(field);
                if (props.isVisibleOnlyInPhase(phase)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Indicates whether the value for the specified {@link MetaDataDescription field} is <b>required</b>.
     */
    private static boolean isRequired(MetaDataDescription field) {
        MetaDataDescription.Type type = field.getType();
        // Selection and multi-selection fields are always required. Others are required when their
        // minimum is above 0, e.g. a field with minimum 1.
        return type == MetaDataDescription.Type.SELECTION || type == MetaDataDescription.Type.MULTI_SELECTION || field.getMinimum() > 0;
    }
}
