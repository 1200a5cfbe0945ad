/*
 * Holds a comment's stored fields: the type and publish state codes start as USER_COMMENT and
 * SENT. getValidators adds rules for text, type and publish state on top of the base validators.
 * initialize overwrites text and type only when the arguments are non-null, then hands creator,
 * review, version, pin and conversation to initializeBase.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;
import java.util.Set;

public final class CommentData extends VersionLocatableDataObjectBase<Comment, CommentData>
{

	public static class Fields
	{
		public static final String ID = "id";

		public static final String TYPE = "type";
		public static final String TEXT = "text";
		public static final String PUBLISH_STATE = "publishState";
	}

	@Override
	protected Set<String> getFieldsForHTMLEscaping()
	{
		// No field set is supplied for HTML escaping.
		return null;
	}

	public String type = CommentType.USER_COMMENT.getCode();
	public String publishState = PublishState.SENT.getCode();

	@Override
	public void getValidators(final Map<String, DataValidator> validators)
	{
		super.getValidators(validators);
		DataValidator textField = new DataValidator(0, 65536);
		textField.setShouldCtxIndex( true );
		validators.put(Fields.TEXT, textField);
		validators.put(Fields.TYPE, new DataValidator(4, 4, true).setSince(35));
        validators.put(Fields.PUBLISH_STATE, Comment.PUBLISH_STATE_VALIDATOR);
	}

	public void initialize(
			final Engine engine,
			final User creator,
			final Review review,
			final Version version,
			final ILocator pin,
			final CommentType type,
			final String text,
			final Conversation conversation)
	{
		// A null text or type keeps the current value, so an unspecified type stays USER_COMMENT.
		if( text != null )
			this.text = text;
		if( type != null )
			this.type = type.getCode();
		initializeBase( engine, creator, review, version, pin, conversation );
	}
}
