package com.welvitro.ccollab.datamodel;

import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * User assignments.
 */
public final class Assignment extends EngineObjectBase<Assignment, AssignmentData>
{
	/**
	 * Number of days after which we no longer consider an assignment to be recently
	 * created.
	 */
	public static final int DAYS_ASSIGNMENT_IS_RECENT = 60;

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. The window is counted from the user's
	 * latest notification on the review, whatever sent it, and not only from the last poke.
	 */
	private static final long MIN_MILLIS_BETWEEN_POKES = 30 * 60 * 1000L;

	private static final String POKE_TITLE_FORMAT = "Reminder about {1} from {0}";

	/**
	 * Extends the superclass support for prefetching by making it possible to
	 * prefetch the users.
	 *
	 * @param assignments list of assignments for which to prefetch users.
	 */
	public static void prefetchUsers(List<Assignment> assignments)
	{
		// A null or empty list does nothing. Otherwise the first element's engine serves the whole
		// list, so all assignments are expected to share one engine.
		if(assignments == null || assignments.size() == 0)
			return;

		Engine engine = assignments.get(0).getEngine();
		// The set removes users shared by several assignments, so each id is asked for once. 30 is
		// only the starting capacity.
		Set<Integer> userIds = new HashSet<Integer>(30);
		for(Assignment a : assignments)
		{
			userIds.add(a.data.userId);
		}
		// The result is not kept; the call is made only to prefetch the user rows.
		engine.queryObjectsByIds(UserData.class, userIds);
	}

	public Assignment(Engine engine, AssignmentData data)
	{
		super(engine, data);
	}

	/**
	 * Orders assignments by review, then role, then user.
	 */
	@Override
	public int compareTo(Assignment a)
	{
		// Assumes all three ids are non-null. AssignmentData sets each to 0 by default.
		int cmp = this.data.reviewId.compareTo(a.data.reviewId);
		if(cmp == 0)
			cmp = this.data.roleId.compareTo(a.data.roleId);
		if(cmp == 0)
			cmp = this.data.userId.compareTo(a.data.userId);
		return cmp;
	}

	@Override
	public String toString()
	{
		return "[assign:" + getId() + ":" + getUser() + ":" + getRole() + ":" + getReview() + "]";
	}

	/**
	 * The user to this assignment
	 *
	 * @return A user
	 */
	public synchronized User getUser()
	{
		// Loaded once and cached; synchronized so concurrent callers share one load. A later
		// change to data.userId does not refresh this cache. Review and role are not cached and
		// are loaded on every call.
		if(user == null)
			user = getEngine().loadEngineObjectById(User.class, data.userId);
		return user;
	}

	/**
	 * The review to this assignment
	 *
	 * @return A Review
	 */
	public Review getReview()
	{
		return getEngine().loadEngineObjectById(Review.class, data.reviewId);
	}

	/**
	 * The role to this assignment
	 *
	 * @return A role
	 */
	public Role getRole()
	{
		return getEngine().loadEngineObjectById(Role.class, data.roleId);
	}

	/**
	 * Set the role
	 *
	 * @param role A role
	 */
	public void setRole(Role role)
	{
		// A null role is ignored and the previous roleId stays.
		if(role != null)
			data.roleId = role.getId();
	}

	/**
	 * Whether the assignment has been finished
	 *
	 * @return Whether the assignment has been finished
	 */
	public boolean isFinished()
	{
		return getState().isFinished();
	}

	/**
	 * Returns true if the assignment is in the active state or the user's role
	 * is a passive author role.
	 *
	 * @return true if the user is actively participating in the review
	 */
	public boolean isActivelyParticipating()
	{
		return getState().equals(AssignmentState.ACTIVE) || getRole().isPassiveAuthor();
	}

	/**
	 * Determines the reason why a user is not allowed to poke. If null is returned the
	 * user is allowed to poke.
	 *
	 * @param actor a user to be checked
	 *
	 * @return String indicating why a user cannot poke or null if actor can poke
	 */
	public String whyIsNotAllowedToBePokedBy(User actor)
	{
		// Checked first, so poking oneself is refused even when the assignment is not actively
		// participating.
		if(getUser().equals(actor))
			return "You cannot poke yourself";

		// The time limit applies only while the assignee is actively participating or a passive
		// author.
		if(!isActivelyParticipating())
			return null;

		// The first notification returned is treated as the latest, so the limit depends on that
		// ordering.
		final Notification last =
			SmartBearUtils.getFirstObject(getEngine().notificationsFind(null, getUser(), getReview()));
		if(last == null)
			return null;

		long lastNotifTime = last.getCreationDate().getTime();
		long timeSinceNotification = UtcDateUtils.UTC().getTime() - lastNotifTime;
		// Exactly 30 minutes is still refused. For example, if the last notification was at 10:00,
		// a poke is allowed only after 10:30.
		if(timeSinceNotification > MIN_MILLIS_BETWEEN_POKES)
			return null;

		return getUser().getDisplayName() + " was last notified at " +
			UtcDateUtils.getDateString(new Date(lastNotifTime), UtcDateUtils.getSystemTimeZone()) +
			", so you cannot send another poke until " +
			UtcDateUtils.getDateString(new Date(lastNotifTime + MIN_MILLIS_BETWEEN_POKES), UtcDateUtils.getSystemTimeZone()) +
			".";
	}

	/**
	 * Tests if the assignment makes sense to users.
	 */
	public boolean isValid()
	{
		// This must apply the same checks, in the same order, as whyIsNotValid. A null user skips
		// the reviewer check but is still passed to canAccessContent.
		final User user = getUser();

		// Disallowing non-reviewers
		if(user != null && !user.isAllowedToReview())
			return false;

		// Disallowing users who cannot access the review content
		final Review review = getReview();
		if(review != null && !review.canAccessContent(user))
			return false;

		return true;
	}

	public String whyIsNotValid()
	{
		final User user = getUser();

		// Disallowing non-reviewers
		if(user != null && !user.isAllowedToReview())
			return user.getDisplayName() + " is not allowed to perform reviews.";

		// Disallowing users who cannot access the review content
		final Review review = getReview();
		if(review != null && !review.canAccessContent(user))
			return review.whyIsNotAllowedToAccessContent(user);

		return null;
	}

	/**
	 * Poke the assignee of this assignment.
	 */
	public void poke(User actor)
	{
		// The notification is sent before the state changes and is saved, so if sending throws,
		// the assignment keeps its old state.
		NotificationMessageFactory.sendNotifications(
			getEngine(), actor, getUser(), getReview(), getRole(), NotificationTemplate.TemplateType.USER_POKE
		);

		// A poke makes the assignment ACTIVE again, whatever its previous state.
		setState(AssignmentState.ACTIVE);
		save();
	}

	/**
	 * Whether user wants to know about activity in the review
	 *
	 * @return Whether user wants to know about activity in the review
	 */
	public boolean isPayingAttention()
	{
		// Only NEW and ACTIVE count. Every waiting and finished state returns false.
		switch(getState())
		{
			case ACTIVE:
			case NEW:
				return true;
				//$CASES-OMITTED$
			default:
				return false;
		}
	}

	/**
	 * Whether the user can wait for others
	 *
	 * @return Whether the user can wait for others
	 */
	public boolean canWait()
	{
		return getReview().getPhase() == Phase.INSPECTING && isPayingAttention();
	}

	/**
	 * Whether the user can wait for the author
	 *
	 * @return Whether the user can wait for the author
	 */
	public boolean canWaitForAuthor()
	{
		if(!canWait())
			return false;

		User user = getUser();
		// True only if the review has an author other than this user. With no authors, or with the
		// user as the sole author, it returns false.
		for(User author : getReview().getAuthors())
		{
			if(!user.equals(author))
				return true;
		}
		return false;
	}

	/**
	 * Whether the user is in one of the following states:
	 * <li>WAITING_FOR_AUTHOR</li>
	 * <li>WAITING_FOR_ANY</li>
	 * <li>WAITING_FOR_FILES</li>
	 * <li>WAITING_FOR_POKE</li>
	 *
	 * @return Whether the user is in one of the waiting states
	 */
	public boolean isWaiting()
	{
		return getState().isWaiting();
	}

	/**
	 * Does this user assignment want to be informed when there is a new comment from the provided user
	 *
	 * @param role Who is making the comment
	 *
	 * @return TRUE if this user assignment wants to be informed of the comment
	 */
	public boolean wantsInvitedBackOnCommentBy(Role role)
	{
		// The author states need a non-null author role. The POKE states are never invited back by
		// a comment.
		switch(getState())
		{
			case WAITING_FOR_AUTHOR:
			case FINISHED_UNTIL_AUTHOR:
				return role != null && role.isAuthor();

			case WAITING_FOR_ANY:
			case FINISHED_UNTIL_ANY:
				return true;

			default:
				return false;
		}
	}

	/**
	 * Does this user assignment want to be informed when files are updated by the provided user
	 *
	 * @param role Who is updating the files
	 *
	 * @return TRUE if this user assignment wants to be informed of the file update
	 */
	public boolean wantsInvitedBackOnFilesBy(Role role)
	{
		// Same as for comments, plus the FILES states. The POKE states are never invited back by a
		// file update.
		switch(getState())
		{
			case WAITING_FOR_AUTHOR:
			case FINISHED_UNTIL_AUTHOR:
				return role != null && role.isAuthor();

			case WAITING_FOR_ANY:
			case FINISHED_UNTIL_ANY:
			case WAITING_FOR_FILES:
			case FINISHED_UNTIL_FILES:
				return true;

			default:
				return false;
		}
	}

	/**
	 * Is this assignment waiting on an author's response?
	 *
	 * @return true if waiting upon an author to take action
	 */
	public boolean dependingOnAuthor()
	{
		return getState().dependsOnAuthor();
	}

	/**
	 * Tries to find the author role's display name in the review's template. If cannot, returns null.
	 */
	private String getAuthorRoleDisplayName()
	{
		// Any missing link returns null, and getDescription then falls back to its default author
		// name.
		final Review review = getReview();
		if(review == null)
			return null;
		final ReviewTemplate template = review.getTemplate();
		if(template == null)
			return null;
		final List<Role> roles = template.getRoles(false);
		if(CollectionUtils.isEmpty(roles))
			return null;
		final Role authorRole = Role.findAuthor(roles);
		if(authorRole == null)
			return null;
		return authorRole.getDisplayName();
	}

	/**
	 * Returns the state description, which can be a STATE.getDescription(authorName)
	 */
	public String getStateDescription()
	{
		final String authorName = getAuthorRoleDisplayName();
		return getState().getDescription(authorName);
	}

	/**
	 * The state of the user's assignment in the review.
	 *
	 * @return A state of the form representing the state of the user's assignment.
	 */
	public AssignmentState getState()
	{
		// An actionCode with no matching state gives null here.
		return AssignmentState.fromCharacter(data.actionCode);
	}

	/**
	 * Set the state of the assignment.
	 */
	void setState(AssignmentState code)
	{
		data.actionCode = code.toCharacter();
	}

	boolean isLegalAssignment()
	{
		// Both ids must be positive. roleId defaults to 0, so an assignment whose role was never
		// set fails this check.
		return data.id != null && data.id > 0 && data.roleId != null && data.roleId > 0;
	}

	public static final Assignment[] EMPTY_ARRAY = new Assignment[0];

	private transient User user;
}
