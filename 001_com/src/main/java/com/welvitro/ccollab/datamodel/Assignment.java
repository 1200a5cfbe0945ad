package com.welvitro.ccollab.datamodel;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.Phase;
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

/**
 * An Assignment represents a role on a Review for a User or for a review pool group.
 */
public final class Assignment extends EngineObjectBase<Assignment, AssignmentData> {
    /**
     * Shared zero-length array, so callers need not allocate an empty result.
     */
    public static final Assignment[] EMPTY_ARRAY = new Assignment[0];

    /**
     * Minimum amount of time required between sent notifications for a given assignment
     */
    private static final long MIN_MILLIS_BETWEEN_POKES = 1000 * 60 * 30;

    /**
     * Same width for minimum and maximum, so the signature status is exactly one character,
     * matching the one-character code stored by setSignatureStatus.
     */
    public static final DataValidator SIGNATURE_STATUS_VALIDATOR = new DataValidator(1, 1).setSince(710);

    /**
     * Read once at class load, so changing this property later has no effect until restart. An
     * empty value turns the review pool lock off entirely.
     */
    private static final String REVIEWPOOL_LOCK_REGEX = System.getProperty("com.welvitro.reviewpools.lock.regex", "");
    /**
     * Lets role changes through the pool lock even when removal stays locked; it is checked only
     * by whyIsNotAllowedToChangeRole.
     */
    private static final boolean REVIEWPOOL_LOCK_ALLOW_ROLE_CHANGE = BooleanUtils.toBoolean(System.getProperty("com.welvitro.reviewpools.lock.allowrolechange"));
    /**
     * Entries are lowercased but not trimmed, so "a, b" yields " b" and will not match a role
     * named "b". Matching is against the lowercased role system name.
     */
    private static final Set<String> REVIEWPOOL_LOCK_ROLES_ALLOWED_TO_MODIFY = new HashSet<String>(Arrays.asList(System.getProperty("com.welvitro.reviewpools.lock.rolesallowedtomodify", "").toLowerCase().split(",")));

    /**
     * Lazily loaded caches. Only removePoolGroupAssociation clears one, so they can go stale if
     * the ids in data change otherwise.
     */
    private User user;
    private GroupDescription group;

    /**
     * Prefetch users and groups in a memory friendly manner
     *
     * @param assignments the list of assignments that user and group descriptions will be retrieved for
     */
    public static void prefetchUsers(List<Assignment> assignments) {
        // Null or empty input loads nothing. Otherwise the engine of the first element is used for
        // all, so the list is assumed to share one engine.
        if (assignments == null || assignments.size() == 0) {
            return;
        }
        Engine engine = assignments.get(0).getEngine();
        Set<Integer> userIds = new HashSet<Integer>(30);
        Set<Integer> groupIds = new HashSet<Integer>(30);
        for (Assignment a : assignments) {
            // An id of 0 means unset, so it is not queried.
            if (a.data.userId > 0) {
                userIds.add(a.data.userId);
            }

            if (a.data.poolGroupId > 0) {
                groupIds.add(a.data.poolGroupId);
            }
        }

        // The returned objects are ignored; the calls are made only for their effect on the
        // engine.
        engine.queryObjectsByIds(UserData.class, userIds);
        engine.queryObjectsByIds(GroupDescriptionData.class, groupIds);
    }

    public Assignment(Engine engine, AssignmentData data) {
        super(engine, data);
    }

    /**
     * Compare assignments for ordinal.
     */
    @Override
    public int compareTo(Assignment a) {
        // Orders by review, then pool group, then role, then user. The Integer ids are compared
        // directly, so a null id throws.
        int cmp = data.reviewId.compareTo(a.data.reviewId);
        if (cmp == 0) {
            cmp = data.poolGroupId.compareTo(a.data.poolGroupId);
        }
        if (cmp == 0) {
            cmp = this.data.roleId.compareTo(a.data.roleId);
        }
        if (cmp == 0) {
            cmp = this.data.userId.compareTo(a.data.userId);
        }
        return cmp;
    }

    @Override
    public String toString() {
        return "[assign:" + getId() + ":" + getUser() + ":" + getRole() + ":" + getReview() + ":" + getPoolGroup() + "]";
    }

    /**
     * Get the user by id.
     */
    public User getUser() {
        // Loads only once and only for a positive id; a user assignment with id 0 always returns
        // null.
        if (this.user == null && data.userId > 0) {
            this.user = getEngine().loadEngineObjectById(User.class, data.userId);
        }
        return this.user;
    }

    /**
     * Set the user (then data.userId)
     */
    public void setUser(User user) {
        if (user == null) {
            throw new IllegalArgumentException("Cannot set User to null");
        }
        // A user can be set only once, while both the cache and the id are empty. Any later call
        // throws, even with the same user.
        if (this.user == null && data.userId == 0) {
            this.data.userId = user.getId();
        } else {
            throw new WorkflowException("User " + getUser().getDisplayName() + " already selected for this assignment");
        }
    }

    /**
     * Get the group by id.
     */
    public GroupDescription getPoolGroup() {
        if (this.group == null && data.poolGroupId > 0) {
            this.group = getEngine().loadEngineObjectById(GroupDescription.class, data.poolGroupId);
        }
        return this.group;
    }

    /**
     * Remove the association between this assignment and a given pool group.
     * <p/>
     * Set the data.poolGroupId to 0 and nullify the pool group cache.
     */
    void removePoolGroupAssociation() {
        this.data.poolGroupId = 0;
        // The cache must be cleared too, or getPoolGroup would keep returning the old group after
        // the id becomes 0.
        this.group = null;
    }

    /**
     * True if this assignment is to members of a pool, and no one in the pool is assigned.
     */
    public boolean isUnassignedReviewPool() {
        return getPoolGroup() != null && getUser() == null;
    }

    /**
     * Get the reviewId.
     */
    public Integer getReviewId() {
        return data.reviewId;
    }

    /**
     * Get the review.
     */
    public Review getReview() {
        return getEngine().loadEngineObjectById(Review.class, data.reviewId);
    }

    /**
     * Return the role.
     */
    public Role getRole() {
        return getEngine().loadEngineObjectById(Role.class, data.roleId);
    }

    /**
     * Set the role; a null role is ignored.
     */
    public void setRole(Role role) {
        if (role != null) {
            this.data.roleId = role.getId();
        }
    }

    /**
     * Return true if the state is a finished state.
     */
    public boolean isFinished() {
        return getState().isFinished();
    }

    /**
     * Return true if the state is a reworked state.
     */
    public boolean isReworked() {
        return getState().isReworked();
    }

    public boolean isSubscribed() {
        // Any code other than Y, including N, counts as not subscribed.
        return data.isSubscribed.charValue() == Engine.CHAR_Y.charValue();
    }

    /**
     * Return true if this assignment is itself an active participant in the review.
     * <p/>
     * True if its state is ACTIVE or its role is a passive author.
     */
    public boolean isActivelyParticipating() {
        // A passive author counts as participating whatever its state.
        return getState().equals(AssignmentState.ACTIVE) || getRole().isPassiveAuthor();
    }

    /**
     * Returns a reason why the actor may not poke this assignment, or null if allowed.
     */
    public String whyIsNotAllowedToBePokedBy(User actor) {
        // Checks run in order: self-poke, closed review, then the quiet period. Only the first
        // failing reason is returned.
        if (getUser() != null && getUser().equals(actor)) {
            return "You cannot poke yourself";
        }
        if (getReview().getPhase().isTerminal() && !getEngine().getSystemGlobals().getAllowReopenReviews()) {
            return "You cannot poke when the Review is completed and reopening completed reviews is not allowed";
        }

        // A pool assignment with no user is throttled by notifications to the pool group. A user
        // assignment is throttled only while actively participating; otherwise no quiet period
        // applies.
        if (this.getUser() == null) {
            // The first notification returned is treated as the most recent one.
            Notification last = SmartBearUtils.getFirstObject(getEngine().notificationsFind(null, null, this.getReview(), this.getPoolGroup()));
            String whyNot = requireQuietPeriod(last);
            if (!StringUtils.isEmpty(whyNot)) {
                return whyNot;
            }
        } else if (isActivelyParticipating()) {
            Notification last = SmartBearUtils.getFirstObject(getEngine().notificationsFind(null, this.getUser(), this.getReview()));
            String whyNot = requireQuietPeriod(last);
            if (!StringUtils.isEmpty(whyNot)) {
                return whyNot;
            }
        }

        return null;
    }

    private String requireQuietPeriod(Notification last) {
        if (last == null) {
            return null;
        }
        final long lastNotifTime = last.getCreationDate().getTime();
        // The quiet period is 1000 * 60 * 30 ms = 30 minutes. For example, if the last notice was
        // at 10:00, the next poke is allowed only after 10:30.
        final long nextNotifTime = lastNotifTime + MIN_MILLIS_BETWEEN_POKES;
        // Strictly later, so a poke at exactly nextNotifTime is still refused.
        if (UtcDateUtils.UTC().getTime() > nextNotifTime) {
            return null;
        }
        // With no user, the message names the pool group instead.
        final String displayName = getUser() != null ? getUser().getDisplayName() : getPoolGroup().getDisplayName();
        return displayName + " was last notified at " + UtcDateUtils.getDateString(new Date(lastNotifTime), UtcDateUtils.getSystemTimeZone())
                + ", so you cannot send another poke until " + UtcDateUtils.getDateString(new Date(nextNotifTime), UtcDateUtils.getSystemTimeZone()) + ".";
    }

    /**
     * Returns a reason why the actor may not remove this assignment, or null if allowed.
     */
    public String whyIsNotAllowedToRemove(User actor) {
        GroupDescription poolGroup = getPoolGroup();
        Assignment actorAssignment = actor == null ? null : getReview().getAssignmentForUser(actor);
        // The lock applies only when all of these hold: the regex is set, the actor is missing or
        // not an administrator, the assignment is a pool, the whole title matches (String.matches
        // anchors both ends), and the actor has no assignment or a role outside the allowed set.
        if (!REVIEWPOOL_LOCK_REGEX.isEmpty() && (actor == null || !actor.isAdministrator()) && poolGroup != null &&
                poolGroup.getTitle().matches(REVIEWPOOL_LOCK_REGEX) && (actorAssignment == null || !REVIEWPOOL_LOCK_ROLES_ALLOWED_TO_MODIFY.contains(actorAssignment.getRole().getSystemName().toLowerCase()))) {
            return "Administrative settings prevent you from removing this review pool.";
        }
        SystemGlobals.SubscriptionsMode mode = getEngine().getSystemGlobals().getSubscriptionsMode();
        // Subscriptions block removal only in the two mandatory modes.
        if (!(SystemGlobals.SubscriptionsMode.MANDATORY.equals(mode) || SystemGlobals.SubscriptionsMode.MANDATORY_ALLOW_ROLE_CHANGE.equals(mode))) {
            return null;
        }
        return checkSubscriptions();
    }

    /**
     * Returns a reason why the actor may not change this assignment's role, or null if allowed.
     */
    public String whyIsNotAllowedToChangeRole(User actor) {
        GroupDescription poolGroup = getPoolGroup();
        Assignment actorAssignment = actor == null ? null : getReview().getAssignmentForUser(actor);
        if (!REVIEWPOOL_LOCK_REGEX.isEmpty() && !REVIEWPOOL_LOCK_ALLOW_ROLE_CHANGE &&
                (actor == null || !actor.isAdministrator()) && poolGroup != null &&
                poolGroup.getTitle().matches(REVIEWPOOL_LOCK_REGEX) &&
                (actorAssignment == null || !REVIEWPOOL_LOCK_ROLES_ALLOWED_TO_MODIFY.contains(actorAssignment.getRole().getSystemName().toLowerCase()))
                ) {
            return "Administrative settings prevent you from modifying this review pool's role.";
        }
        // Only plain MANDATORY blocks role changes; MANDATORY_ALLOW_ROLE_CHANGE lets them through.
        if (!(SystemGlobals.SubscriptionsMode.MANDATORY.equals(getEngine().getSystemGlobals().getSubscriptionsMode()))) {
            return null;
        }
        return checkSubscriptions();
    }

    private String checkSubscriptions() {
        User user = getUser();
        // Pool assignments with no user are never blocked by subscriptions.
        if (user == null) {
            return null;
        }
        Subscription subscription = Workflow.findHighestMatchingSubscription(getReview(), user);
        if (subscription == null) {
            return null;
        }
        if (subscription.isAuthorSubscription()) {
            return user.getDisplayName() + " is subscribed to " + (subscription.getAuthor() != null ? subscription.getAuthor().getDisplayName() : "AUTHOR UNKNOWN");
        } else if (subscription.isFileSubscription()) {
            return user.getDisplayName() + " is subscribed to file '" + subscription.getFilePattern() + "'";
        } else if (subscription.isTemplateSubscription()) {
            final ReviewTemplate subscriptionTemlate = subscription.getTemplate();
            return user.getDisplayName() + " is subscribed to reviews having the " + (subscriptionTemlate != null ? subscriptionTemlate.getDisplayName() : "TEMPLATE UNKNOWN") + " template";
        } else {
            // A new subscription kind must be handled above, or any removal or role-change check
            // for it throws.
            throw new RuntimeException("Unrecognized subscription type: " + subscription);
        }
    }

    /**
     * Returns a reason why the actor may not take this review pool assignment, or null if allowed.
     */
    public String whyIsNotAllowedToBeTakenBy(User actor) {
        // Order matters: the user check relies on this being a pool assignment, and membership is
        // checked only for actors not already in the review.
        if (getPoolGroup() == null) {
            return "This is not a Review Pool selection";
        }
        if (getUser() != null) {
            return "This Review Pool selection is assigned to " + getUser().getDisplayName();
        }
        Review review = getReview();
        Assignment assignment = review.getAssignmentForUser(actor);
        if (assignment != null) {
            return "You are already a participant in this Review.";
        }
        if (!getEngine().userCanTakeReviewPool(actor, getPoolGroup())) {
            return "You are not a member of " + getPoolGroup().getDisplayName();
        }
        return null;
    }

    /**
     * Returns a reason why the cached user may not access the review's content, or null if allowed.
     */
    public String whyIsNotAllowedToAccessContent() {
        // Loads the user through getUser(), so it returns null only when there is no user.
        // canWait likewise passes getUser(), which may be null.
        User user = getUser();
        if (user != null) {
            return getReview().whyIsNotAllowedToAccessContent(user);
        }
        return null;
    }

    /**
     * Poke a user assignmnet.
     */
    public void poke(User actor) {
        if (getUser() != null) {
            NotificationMessageFactory.sendNotifications(getEngine(), actor, getUser(), getReview(), getRole(), NotificationTemplate.TemplateType.USER_POKE);
            // Only a user poke reactivates the assignment; a group poke leaves the state
            // unchanged. save() persists the state change.
            setState(AssignmentState.ACTIVE);
        } else {
            NotificationMessageFactory.sendGroupNotifications(getEngine(), actor, getPoolGroup(), getReview(), getRole(), NotificationTemplate.TemplateType.REVIEW_POOL_PARTICIPANT_REQUIRED);
        }
        save();
    }

    /**
     * Returns true if the review should consider this to be an intended participant.
     */
    public boolean isPayingAttention() {
        // Only ACTIVE and NEW count; waiting, finished and reworked states do not.
        switch (this.getState()) {
            case ACTIVE:
            case NEW:
                return true;
            default:
                return false;
        }
    }

    boolean canWait() {
        return getReview().whyIsNotAllowedToWaitOnReview(getUser()) == null;
    }

    /**
     * Return true if this assignment has an author role and its user is the only author of the review.
     */
    public boolean isOnlyAuthor() {
        User user = getUser();
        if (!getRole().isAuthor()) {
            return false;
        }
        // With an author role and an empty author list, the loop does not run and the result is
        // true.
        for (User author : getReview().getAuthors()) {
            if (!user.equals(author)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return true if this assignment is in a waiting state.
     */
    public boolean isWaiting() {
        return getState().isWaiting();
    }

    public boolean wantsInvitedBackOnCommentBy(Role role) {
        // The *_AUTHOR states react only to an author role, which must be non-null. The *_ANY
        // states react to any role, including null.
        switch (this.getState()) {
            case WAITING_FOR_AUTHOR:
            case FINISHED_UNTIL_AUTHOR:
            case REWORKED_UNTIL_AUTHOR:
                return role != null && role.isAuthor();
            case WAITING_FOR_ANY:
            case FINISHED_UNTIL_ANY:
            case REWORKED_UNTIL_ANY:
                return true;
            default:
                return false;
        }
    }

    public boolean isWaitingForFilesFrom(Role role) {
        // Like wantsInvitedBackOnCommentBy, except the *_FILES states also count here.
        switch (this.getState()) {
            case WAITING_FOR_AUTHOR:
            case FINISHED_UNTIL_AUTHOR:
            case REWORKED_UNTIL_AUTHOR:
                return role != null && role.isAuthor();
            case WAITING_FOR_ANY:
            case FINISHED_UNTIL_ANY:
            case REWORKED_UNTIL_ANY:
            case WAITING_FOR_FILES:
            case FINISHED_UNTIL_FILES:
            case REWORKED_UNTIL_FILES:
                return true;
            default:
                return false;
        }
    }

    public boolean dependingOnAuthor() {
        return getState().dependsOnAuthor();
    }

    private String getAuthorRoleDisplayName() {
        // Returns null as soon as any link, from review to template to author role, is missing.
        Review review = getReview();
        if (review == null) {
            return null;
        }
        ReviewTemplate template = review.getTemplate();
        if (template == null) {
            return null;
        }
        List<Role> roles = template.getRoles(false);
        if (roles == null || roles.isEmpty()) {
            return null;
        }
        Role authorRole = Role.findAuthor(roles);
        if (authorRole == null) {
            return null;
        }
        return authorRole.getDisplayName();
    }

    public String getStateDescription() {
        Phase phase = getReview().getPhase();
        // Only COMPLETED counts here, not other terminal phases.
        boolean isReviewCompleted = phase == Phase.COMPLETED;

        return getState().getDescription(getAuthorRoleDisplayName(), isReviewCompleted);
    }

    /**
     * Return the stored state.
     */
    public AssignmentState getState() {
        return AssignmentState.fromCharacter(data.actionCode);
    }

    /**
     * Set the action code, recording a state change event if it changed.
     */
    void setState(AssignmentState code) {
        Character actionCode = code.toCharacter();
        // Objects.equal is null-safe, so no event is created when the code is unchanged. A null
        // code throws one line earlier.
        if (Objects.equal(data.actionCode, actionCode)) {
            return;
        }
        // The code is updated before the event is created and is not saved here; callers must
        // save.
        data.actionCode = actionCode;
        getEngine().reviewEventCreate(getReview(), EventType.ASSIGNMENT_STATE_CHANGED, getUser(), code);
    }

    /**
     * Returns true if this assignment is legal.
     * <p/>
     * Checks id and roleId are set
     */
    boolean isLegalAssignment() {
        // A positive id means the assignment has been stored; an unsaved one is not legal.
        return data.id != null && data.id > 0 &&
                data.roleId != null && data.roleId > 0;
    }

    public SignatureStatus getSignatureStatus() {
        return SignatureStatus.fromCharCode(data.signatureStatus);
    }

    public void setSignatureStatus(SignatureStatus s) {
        // A null status throws.
        data.signatureStatus = s.getCharCode();
    }
}
