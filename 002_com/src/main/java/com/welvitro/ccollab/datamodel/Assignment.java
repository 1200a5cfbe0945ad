/*
 * Wraps one stored assignment row, which links a review and a role to a user, a review pool group,
 * or both, and answers workflow questions about it. The User and GroupDescription are loaded
 * lazily and cached in private fields, while the review and role are fetched from the engine on
 * every call. The whyIsNot... methods return null when an action is allowed and a readable reason
 * otherwise, based on system properties read once at class load and on the engine's system
 * globals. setState records a state-change review event only on a real change, and poke may change
 * state and then calls save.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public final class Assignment extends EngineObjectBase<Assignment, AssignmentData>
{
	public final static Assignment[] EMPTY_ARRAY = new Assignment[] {};

	/**
	 * Gathers the distinct positive user and pool-group ids and runs one batched engine query per
	 * type ahead of later getUser/getPoolGroup calls; the returned lists are not used. The engine
	 * is taken from the first element, so all assignments are expected to share it. A null or
	 * empty list returns at once.
	 */
	public static void prefetchUsers(List<Assignment> assignments)
	{
		if (assignments == null || assignments.size() == 0)
			return;

		final Engine engine = assignments.get(0).getEngine();
		Set<Integer> userIds = new HashSet<Integer>(30);
		Set<Integer> groupIds = new HashSet<Integer>(30);
		for (Assignment assignment : assignments)
		{
			if (assignment.data.userId > 0)
				userIds.add(assignment.data.userId);
			if (assignment.data.poolGroupId > 0)
				groupIds.add(assignment.data.poolGroupId);
		}
		engine.queryObjectsByIds(UserData.class, userIds);
		engine.queryObjectsByIds(GroupDescriptionData.class, groupIds);
	}

	public Assignment(Engine engine, AssignmentData data)
	{
		super(engine, data);
	}

	/**
	 * Orders by review, then pool group, then role, then user.
	 * @param other the assignment to compare
	 * @return negative, zero or positive as this assignment sorts before, equal to or after the other
	 */
	@Override
	public int compareTo(Assignment other)
	{
		// Ties fall through field by field: with the same review and pool group, role 2 against
		// role 3 gives a negative result before users are compared.
		int cmp = data.reviewId.compareTo(other.data.reviewId);
		if (cmp == 0)
			cmp = data.poolGroupId.compareTo(other.data.poolGroupId);
		if (cmp == 0)
			cmp = data.roleId.compareTo(other.data.roleId);
		if (cmp == 0)
			cmp = data.userId.compareTo(other.data.userId);
		return cmp;
	}

	@Override
	public String toString()
	{
		// Each part may trigger an engine load, so this is not a cheap call.
		return "[assign:" + this.getId() + ":" + this.getUser() + ":" + getRole() + ":" + getReview() + ":" + getPoolGroup() + "]";
	}

	/**
	 * A userId of 0 means no one has taken the slot, so this returns null for an unclaimed pool.
	 * Otherwise the user is loaded once and cached.
	 */
	public User getUser()
	{
		if (user == null && data.userId > 0)
			user = getEngine().loadEngineObjectById(User.class, data.userId);
		return user;
	}

	/**
	 * A user may be set only once, while neither a cached user nor a stored userId exists. Any
	 * other case throws a WorkflowException naming the current user. Only the id is written and
	 * nothing is saved; the next getUser loads the new user.
	 */
	public void setUser(User user)
	{
		if (user == null)
			throw new IllegalArgumentException("Cannot set User to null");
		if (this.user == null && data.userId == 0)
		{
			data.userId = user.getId();
		}
		else
			throw new WorkflowException("User " + this.getUser().getDisplayName() + " already selected for this assignment");
	}

	public GroupDescription getPoolGroup()
	{
		if (group == null && data.poolGroupId > 0)
			group = getEngine().loadEngineObjectById(GroupDescription.class, data.poolGroupId);
		return group;
	}

	/**
	 * Clears the cached group along with the id so that getPoolGroup cannot return a stale group.
	 */
	void removePoolGroupAssociation()
	{
		data.poolGroupId = 0;
		group = null;
	}

	/**
	 * True for a pool slot that nobody has taken yet: a group is set but no user.
	 */
	public boolean isUnassignedReviewPool()
	{
		return (getPoolGroup() != null && getUser() == null);
	}

	public Review getReview()
	{
		return getEngine().loadEngineObjectById(Review.class, data.reviewId);
	}

	public Role getRole()
	{
		return getEngine().loadEngineObjectById(Role.class, data.roleId);
	}

	public void setRole(final Role role)
	{
		if (role != null)
		{
			data.roleId = role.getId();
		}
	}

	public boolean isFinished()
	{
		return getState().isFinished();
	}

	public boolean isActivelyParticipating()
	{
		// Passive authors count as participating whatever their state.
		return getState().equals(AssignmentState.ACTIVE) || getRole().isPassiveAuthor();
	}

	/**
	 * Checks run in order: poking yourself, then a terminal review when reopening is disabled,
	 * then the quiet period. For an untaken pool, the first notification found for the review and
	 * group is used. For a user, the quiet period applies only while they are actively
	 * participating. Null means the poke is allowed.
	 */
	public String whyIsNotAllowedToBePokedBy(User actor)
	{
		// getUser is null for unassigned review pools.
		if (getUser() != null && getUser().equals(actor))
		{
			return "You cannot poke yourself";
		}
		else if (getReview().getPhase().isTerminal() && !getEngine().getSystemGlobals().getAllowReopenReviews())
		{
			return "You cannot poke when the Review is completed and reopening completed reviews is not allowed";
		}
		else if (getUser() == null)
		{
			Notification last = SmartBearUtils.getFirstObject(getEngine().notificationsFind(null, null,
					getReview(), getPoolGroup()));
			String whyNot = requireQuietPeriod(last);
			if (!StringUtils.isEmpty(whyNot))
				return whyNot;
		}
		else
		{
			if (isActivelyParticipating())
			{
				Notification last = SmartBearUtils.getFirstObject(getEngine().notificationsFind(null, getUser(), getReview()));
				String whyNot = requireQuietPeriod(last);
				if (!StringUtils.isEmpty(whyNot))
					return whyNot;
			}
		}
		return null;
	}

	/**
	 * 1000 × 60 × 30 = 1,800,000 ms.
	 */
	private static final long MIN_MILLIS_BETWEEN_POKES = 1000 * 60 * 30; // 30 minutes between pokes

	/**
	 * Blocks while the current UTC time is not past the last notification time plus the gap. For
	 * example, last at 10:00 gives a next time of 10:30; at 10:20, and even at exactly 10:30, a
	 * message is returned. No notification means no restriction. The name shown falls back to the
	 * pool group when there is no user.
	 */
	private String requireQuietPeriod(Notification last)
	{
		if (last == null)
			return null;
		final long lastNotifTime = last.getCreationDate().getTime();
		final long nextNotifTime = lastNotifTime + MIN_MILLIS_BETWEEN_POKES;
		if (UtcDateUtils.UTC().getTime() > nextNotifTime)
			return null;
		final String displayName = getUser() != null ?
				getUser().getDisplayName() :
				getPoolGroup().getDisplayName();
		return displayName + " was last notified at " +
				UtcDateUtils.getDateString(new Date(lastNotifTime), UtcDateUtils.getSystemTimeZone()) + ", so" +
				" you cannot send another poke until " +
				UtcDateUtils.getDateString(new Date(nextNotifTime), UtcDateUtils.getSystemTimeZone()) + ".";
	}

	public static final DataValidator SIGNATURE_STATUS_VALIDATOR = new DataValidator(1, 1).setSince(710);

	/**
	 * Shared with AssignmentData for the poolGroupId field.
	 */
	public static final DataValidator POOL_GROUP_ID_VALIDATOR =
			DataValidator.getIndexedId()
					.setForeignKey(GroupDescriptionData.class, true)
					.setAlternativeForeignKey(AssignmentData.ASSIGNMENT_KEY_GROUP, AssignmentData.ASSIGNMENT_KEYS)
					.setSince(726);

	/**
	 * An empty regex, the default, turns the pool lock off entirely.
	 */
	private static final String REVIEWPOOL_LOCK_REGEX = System.getProperty("com.welvitro.reviewpools.lock.regex", "");
	private static final boolean REVIEWPOOL_LOCK_ALLOW_ROLE_CHANGE =
			BooleanUtils.toBoolean(System.getProperty("com.welvitro.reviewpools.lock.allowrolechange"));
	/**
	 * Lower-cased and split on commas, so an unset property yields a set holding only the empty
	 * string. Role system names are lower-cased before lookup.
	 */
	private static final Set<String> REVIEWPOOL_LOCK_ROLES_ALLOWED_TO_MODIFY =
			new HashSet<String>(Arrays.asList(System.getProperty("com.welvitro.reviewpools.lock.rolesallowedtomodify", "").toLowerCase().split(",")));

	/**
	 * Check system settings to determine if the user is allowed to remove the
	 * reviewer pool group entry, given their current role as an assignee.
	 * @param actor User performing the action or null for anonymous
	 * @return Null if allowed, otherwise a reason why not.
	 */
	public String whyIsNotAllowedToRemove(User actor)
	{
		final GroupDescription poolGroup = getPoolGroup();
		final Assignment actorAssignment = (actor == null) ?
				null :
				getReview().getAssignmentForUser(actor);
		if (REVIEWPOOL_LOCK_REGEX.length() > 0)
		{
			if ((actor == null || !actor.isAdministrator()) && poolGroup != null &&
					poolGroup.getTitle().matches(REVIEWPOOL_LOCK_REGEX))
			{
				if (actorAssignment == null ||
						!REVIEWPOOL_LOCK_ROLES_ALLOWED_TO_MODIFY.contains(actorAssignment.getRole().getSystemName().toLowerCase()))
				{
					return "Administrative settings prevent you from removing this review pool.";
				}
			}
		}
		final SystemGlobals.SubscriptionsMode mode = getEngine().getSystemGlobals().getSubscriptionsMode();
		if (SystemGlobals.SubscriptionsMode.MANDATORY == mode ||
				SystemGlobals.SubscriptionsMode.MANDATORY_ALLOW_ROLE_CHANGE == mode)
		{
			return checkSubscriptions();
		}
		return null;
	}

	/**
	 * Differs from whyIsNotAllowedToRemove in two ways: the allowrolechange property skips the
	 * lock entirely, and the subscription check runs only in plain MANDATORY mode, so
	 * MANDATORY_ALLOW_ROLE_CHANGE permits role changes.
	 */
	public String whyIsNotAllowedToChangeRole(User actor)
	{
		final GroupDescription poolGroup = getPoolGroup();
		final Assignment actorAssignment = (actor == null) ?
				null :
				getReview().getAssignmentForUser(actor);
		if (REVIEWPOOL_LOCK_REGEX.length() > 0)
		{
			if (!REVIEWPOOL_LOCK_ALLOW_ROLE_CHANGE && (actor == null || !actor.isAdministrator()) && poolGroup != null &&
					poolGroup.getTitle().matches(REVIEWPOOL_LOCK_REGEX))
			{
				if (actorAssignment == null ||
						!REVIEWPOOL_LOCK_ROLES_ALLOWED_TO_MODIFY.contains(actorAssignment.getRole().getSystemName().toLowerCase()))
				{
					return "Administrative settings prevent you from modifying this review pool's role.";
				}
			}
		}
		final SystemGlobals.SubscriptionsMode mode = getEngine().getSystemGlobals().getSubscriptionsMode();
		if (SystemGlobals.SubscriptionsMode.MANDATORY == mode)
		{
			return checkSubscriptions();
		}
		return null;
	}

	/**
	 * Blocks only when the assigned user has a matching subscription on this review, and the
	 * reason names the author or file pattern. Any subscription that is neither type throws.
	 */
	private String checkSubscriptions()
	{
		final User user = getUser();
		if (user == null)
			return null; // Review pool requires no approval

		final Subscription subscription = Workflow.findHighestMatchingSubscription(getReview(), user);
		if (subscription == null)
			return null; // No "mandatory" approval required

		if (subscription.isAuthorSubscription())
			return user.getDisplayName() + " is subscribed to " + subscription.getAuthor().getDisplayName();
		else if (subscription.isFileSubscription())
			return user.getDisplayName() + " is subscribed to files '" + subscription.getFilePattern() + "'";
		else
			throw new RuntimeException("Unrecognized subscription type: " + subscription);
	}

	/**
	 * Taking is allowed only for an untaken pool slot, by an actor not already on the review, whom
	 * the engine accepts for that pool group.
	 */
	public String whyIsNotAllowedToBeTakenBy(User actor)
	{
		if (getPoolGroup() == null)
			return "This is not a Review Pool selection";
		else if (getUser() != null)
			return "This Review Pool selection is assigned to " + getUser().getDisplayName();

		final Review review = getReview();
		final Assignment assignment = review.getAssignmentForUser(actor);
		if (assignment != null)
			return "You are already a participant in this Review.";

		if (!getEngine().userCanTakeReviewPool(actor, getPoolGroup()))
			return "You are not a member of " + getPoolGroup().getDisplayName();

		return null;
	}

	/**
	 * An untaken pool slot has no user to check, so access is not restricted.
	 */
	public String whyIsNotAllowedToAccessContent()
	{
		if (getUser() != null)
			return getReview().whyIsNotAllowedToAccessContent(getUser());
		return null;
	}

	/**
	 * A user assignment gets a USER_POKE notification and is set ACTIVE, which may log a state
	 * event. A pool slot notifies the group and keeps its state. Both paths then save.
	 */
	public void poke(User actor)
	{
		if (getUser() != null)
		{
			NotificationMessageFactory.sendNotifications(getEngine(), actor, getUser(), getReview(), getRole(),
					NotificationTemplate.TemplateType.USER_POKE);
			setState(AssignmentState.ACTIVE);
		}
		else
		{
			NotificationMessageFactory.sendGroupNotifications(getEngine(), actor,
					getPoolGroup(), getReview(), getRole(),
					NotificationTemplate.TemplateType.REVIEW_POOL_PARTICIPANT_REQUIRED);
		}
		save();
	}

	public boolean isPayingAttention()
	{
		// Only NEW and ACTIVE count as paying attention.
		switch (getState())
		{
			case ACTIVE:
			case NEW:
				return true;
			default:
				return false;
		}
	}

	boolean canWait()
	{
		return getReview().whyIsNotAllowedToWaitOnReview(getUser()) == null;
	}

	/**
	 * True only if the role is an author role and every review author equals this user. An empty
	 * author list also gives true.
	 */
	public boolean isOnlyAuthor()
	{
		final User user = getUser();
		if (!getRole().isAuthor())
			return false;
		for (User author : getReview().getAuthors())
		{
			if (!user.equals(author))
				return false;
		}
		return true;
	}

	public boolean isWaiting()
	{
		return getState().isWaiting();
	}

	/**
	 * Author-only waiting states need an author commenter, and a null role never qualifies.
	 * Waiting-for-any states always accept.
	 */
	public boolean wantsInvitedBackOnCommentBy(Role commenterRole)
	{
		switch (getState())
		{
			case WAITING_FOR_AUTHOR:
			case FINISHED_UNTIL_AUTHOR:
				return commenterRole != null && commenterRole.isAuthor();

			case WAITING_FOR_ANY:
			case FINISHED_UNTIL_ANY:
				return true;

			default:
				return false;
		}
	}

	/**
	 * Same as the comment rule, with the two files states also always accepting.
	 */
	public boolean wantsInvitedBackOnFilesBy(Role uploaderRole)
	{
		switch (getState())
		{
			case WAITING_FOR_AUTHOR:
			case FINISHED_UNTIL_AUTHOR:
				return uploaderRole != null && uploaderRole.isAuthor();

			case WAITING_FOR_ANY:
			case FINISHED_UNTIL_ANY:
			case WAITING_FOR_FILES:
			case FINISHED_UNTIL_FILES:
				return true;

			default:
				return false;
		}
	}

	public boolean dependingOnAuthor()
	{
		return getState().dependsOnAuthor();
	}

	/**
	 * Returns null at the first missing link: review, template, roles or author role.
	 */
	private String getAuthorRoleDisplayName()
	{
		final Review review = getReview();
		if (review == null)
			return null;
		final ReviewTemplate template = review.getTemplate();
		if (template == null)
			return null;
		final List<Role> roles = template.getRoles(false);
		if (roles == null || roles.isEmpty())
			return null;
		final Role authorRole = Role.findAuthor(roles);
		if (authorRole == null)
			return null;
		return authorRole.getDisplayName();
	}

	public String getStateDescription()
	{
		return getState().getDescription(getAuthorRoleDisplayName());
	}

	public AssignmentState getState()
	{
		return AssignmentState.fromCharacter(data.actionCode);
	}

	/**
	 * Returns early on an unchanged code so that no duplicate ASSIGNMENT_STATE_CHANGED event is
	 * created. Nothing is saved here.
	 */
	void setState(AssignmentState code)
	{
		final Character actionCode = code.toCharacter();
		if (Objects.equal(data.actionCode, actionCode))
			return;

		data.actionCode = actionCode;
		getEngine().reviewEventCreate(getReview(), EventType.ASSIGNMENT_STATE_CHANGED, getUser(), code);
	}

	/**
	 * Requires a positive id, as held by a stored row, and a positive role id.
	 */
	boolean isLegalAssignment()
	{
		return data.id != null && data.id > 0 && data.roleId != null && data.roleId > 0;
	}

	public SignatureStatus getSignatureStatus()
	{
		return SignatureStatus.fromCharCode(data.signatureStatus);
	}

	public void setSignatureStatus(final SignatureStatus s)
	{
		data.signatureStatus = s.getCharCode();
	}

	/**
	 * Lazy cache for getUser; removePoolGroupAssociation leaves it alone.
	 */
	private User user;
	/**
	 * Lazy cache for getPoolGroup, cleared by removePoolGroupAssociation.
	 */
	private GroupDescription group;
}
