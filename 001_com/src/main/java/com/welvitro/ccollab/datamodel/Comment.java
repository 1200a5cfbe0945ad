/*
 * Wraps a stored CommentData row as an engine object covering both user comments and system status
 * entries. Type and publish state are read by looking up the stored codes. Redaction is
 * check-then-act: whyIsNotAllowedToRedact returns a reason or null, and redact records a REDACT
 * review event and may mark the data REDACTED. save skips persisting when the locator type is 'C'
 * and the line number is 0. The type predicates all go through getType, which falls back to
 * USER_COMMENT for an unknown code.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * User comments and system-generated status entries ("** code committed **") are both represented as Comment entities
 * in the database; different varaiations of the comment are discriminated by their type
 *
 */
public final class Comment extends VersionLocatableEngineObjectBase<Comment, CommentData>
{
	/**
	 * Shared zero-length array, so callers with no comments need not allocate one.
	 */
	public static final Comment[] EMPTY_ARRAY = new Comment[0];
	private static final Log LOG = LogFactory.getLog(Comment.class);

	public Comment(final Engine engine, final CommentData data)
	{
		super(engine, data);
	}


	@Override
	public String toString()
	{
		return getType() + ": " + getCreationDate() + " by " + getCreator().getDisplayName() + ": " + getText();
	}

	@Override
	public void save(final boolean forceSave)
	{
		if( getRawData().lineNumber.intValue() == 0 && getRawData().locatorType.equals( 'C' ) )
		{
			LOG.error("Comment " + getId() + " is saving",  new Exception("Comment id " + getId() + " has broken pin: " + toString()));
			return;
		}
		super.save(forceSave);
	}

	public void setText( final String text )
	{
		data.text = text;
	}

	/**
	 * @see CommentType.ICommentTypeVisitor
	 * @return this comment's type.
	 */
	public CommentType getType()
	{
		// An unknown code is logged and reported as USER_COMMENT instead of null, so isHidden,
		// isAccepted and the other predicates always get a type.
		final CommentType result = CommentType.getFromCode(data.type);
		if (result == null)
		{
			getEngine().getLog().error( "Invalid comment type: `" + data.type + "`");
			return CommentType.USER_COMMENT;
		}
		else
		{
			return result;
		}
	}

	/**
	 * Returns null when redaction is allowed, otherwise a readable reason. Failing content access
	 * throws WorkflowPermissionException instead of returning a reason. The remaining checks run
	 * in order: anonymous, already redacted, then a type other than USER_COMMENT or REMOTE_SYSTEM.
	 * Administrators skip the phase, assignment and role checks. For example, an administrator
	 * redacting a SENT user comment in a terminal-phase review gets null.
	 */
	public String whyIsNotAllowedToRedact(final User user)
	{
		final Review review = getReview();

		final String reasonAccessDenied = review.whyIsNotAllowedToAccessContent(user);
		if (reasonAccessDenied != null)
			throw new WorkflowPermissionException(reasonAccessDenied);

		if (user == null)
			return "Anonymous users cannot redact comments";

		if (getPublishState() == PublishState.REDACTED)
			return "Comment already redacted";

		if (getType() != CommentType.USER_COMMENT && getType() != CommentType.REMOTE_SYSTEM)
			return "Comment type is not redactable";

		if (user.isAdministrator())
			return null;

		final Phase phase = review.getPhase();
		if (phase.isTerminal())
			return "Review is in " + DataModelUtils.getCustomName(phase, user.getEngine()) + " phase";

		final Assignment assignment = getReview().getAssignmentForUser(user);
		if (assignment == null)
			return "Not a participant in the review";

		Role role = assignment.getRole();
		final Role.RedactPrivilege priv = role.getRedactPrivileges();
		return priv.whyDenyRedact(user, this);
	}

	public PublishState getPublishState()
	{
		return PublishState.fromCode(data.publishState);
	}

	public void redact(final User actor)
	{
		redact(actor, true);
	}
	
	/**
	 * Always creates a REDACT event attributed to actor; the publish state changes only when
	 * setPublishState is true, and nothing is saved here.
	 */
	public void redact(final User actor, boolean setPublishState)
	{
		if (getLog().isInfoEnabled())
			getLog().info(actor.toString() + " redacted comment " + toString());
		getEngine().reviewEventCreate(getReview(), EventType.REDACT, this, actor);
		if (setPublishState)
			data.publishState = PublishState.REDACTED.getCode();
	}

	public boolean isHumanComment()
	{
		// Counts as human only when the type is visible and is not a FILE_UPLOAD entry.
		return !isHidden() && !isNewVersion();
	}

	public boolean isHidden()
	{
		return !getType().isVisible();
	}

	public boolean isSpecial()
	{
		return getType() == CommentType.FILE_ANNOTATION;
	}

	public boolean isAccepted()
	{
		return getType() == CommentType.ACCEPT;
	}

	public boolean isNewVersion()
	{
		return getType() == CommentType.FILE_UPLOAD;
	}

	public boolean isCreator( final User user )
	{
		// An anonymous caller matches only comments whose stored userId is 0; a user whose id is
		// null never matches.
		if( user == null )
		{
			// For anonymous user, the creator user ID is 0
			return data.userId.intValue() == 0;
		}
		final Integer userId = user.getId();
		return userId != null && data.userId.intValue() == userId.intValue();
	}

	public ChatThread getChatThread()
	{
		return getReview().getChatThread(this);
	}

    /**
     * CommentData registers this same instance as the publishState validator.
     */
    public static final DataValidator PUBLISH_STATE_VALIDATOR = new DataValidator(4, 4).setSince(603);
}
