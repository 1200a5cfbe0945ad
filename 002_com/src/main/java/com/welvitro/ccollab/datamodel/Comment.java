/*
 * Wraps a stored review comment, decoding its type and publish-state codes into enums and
 * answering permission and classification questions from them. Every type-based predicate goes
 * through getType, which falls back to USER_COMMENT when the stored code is unrecognised. redact
 * logs the action, records a REDACT review event and then marks the comment redacted.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

/**
 * represents a comment that was created on a thread.
 */
public final class Comment extends VersionLocatableEngineObjectBase<Comment, CommentData>
{
	public static final Comment[] EMPTY_ARRAY = new Comment[0];

	public Comment(final Engine engine, final CommentData data) {
		super(engine, data);
	}

	@Override
	public String toString() {
		return getType().toString() + ": " + getCreationDate() + " by " + getCreator().getDisplayName() + ": " + getText();
	}

	/**
	 * @return the type of the comment, or the default type (USER_COMMENT) if the stored code is unknown
	 */
	public CommentType getType() {
        // An unknown code is logged as an error on every call, so a corrupt row can produce
        // repeated log entries.
        CommentType type = CommentType.getFromCode(data.type);
        if (type == null) {
			getEngine().getLog().error("Invalid comment type: `" + data.type + "`");
			type = CommentType.USER_COMMENT;
		}
        return type;
    }

	/**
	 * returns null if allowed, error message string iff not allowed
	 *
	 * @param user the acting user
	 * @return null if allowed, an error message string if not allowed
	 */
	public String whyIsNotAllowedToRedact(final User user) {

		final Review review = getReview();

		// A user who cannot see the review's content gets a WorkflowPermissionException instead of
		// a returned reason. Callers must therefore handle both the exception and a non-null
		// string.
		final String reason = review.whyIsNotAllowedToAccessContent(user);

		if (reason != null) {
			throw new WorkflowPermissionException(reason);
		}

		// The checks run in this order, and the first rule that fails supplies the message.
		// Administrators are approved only after the null-user, already-redacted and type checks,
		// so they also cannot redact comments whose type is not USER_COMMENT.
		if (user == null) {

			return "Anonymous users cannot redact comments";
		}
		else if (getPublishState() == PublishState.REDACTED) {

			return "Comment already redacted";
		}
		else if (getType() != CommentType.USER_COMMENT) {

			return "Comment type is not redactable";
		}
		else if (user.isAdministrator()) {

			return null;
		}
		else {
			final Phase phase = review.getPhase();

			if (phase.isTerminal()) {

				return "Review is in " + DataModelUtils.getCustomName(phase, user.getEngine()) + " phase";
			}
			else {
				// Non-administrators in a non-terminal phase need an assignment on the review. The
				// final answer comes from their role's redact privileges.
				final Assignment assignment = getReview().getAssignmentForUser(user);

				if (assignment == null) {

					return "Not a participant in the review";
				}
				else {
					final Role role = assignment.getRole();
					final Role.RedactPrivilege priv = role.getRedactPrivileges();

					return priv.whyDenyRedact(user, this);
				}
			}
		}
	}

	public PublishState getPublishState() {

		return PublishState.fromCode(data.publishState);
	}

	public void redact(User actor) {

		if (getLog().isInfoEnabled()) {
			getLog().info(actor.toString() + " redacted comment " + toString());
		}

		getEngine().reviewEventCreate(getReview(), EventType.REDACT, this, actor);

		// Only the publish state changes here; the stored text is left as it is.
		data.publishState = PublishState.REDACTED.getCode();
	}

	public boolean isHumanComment() {

		return !isHidden() && !isNewVersion();
	}

	public boolean isHidden() {

		return !getType().isVisible();
	}

	public boolean isSpecial() {

		return getType() == CommentType.FILE_ANNOTATION;
	}

	public boolean isAccepted() {

		return getType() == CommentType.ACCEPT;
	}

	public boolean isNewVersion() {

		return getType() == CommentType.FILE_UPLOAD;
	}

	/**
	 * A null user matches only comments whose stored user id is 0. A user whose id is null never
	 * matches.
	 */
	public boolean isCreator(User user) {
		if (null == user) {
			return data.userId.intValue() == 0;
		}
		Integer id = user.getId();
		return id != null && data.userId.intValue() == id.intValue();
	}

    public String getText() {
		return data.text;
	}

    public ChatThread getConversation() {
        return getReview().getConversation(this);
    }

    /**
     * CommentData also uses this validator for its publishState field.
     */
    public static final DataValidator PUBLISH_STATE_VALIDATOR = new DataValidator(4, 4).setSince(603);
}
