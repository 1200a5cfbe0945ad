/*
 * Client-side copy of one review comment. It holds the comment's id, text, type, publish state,
 * read flag, and the reason the current user may not redact it, and it tells registered listeners
 * about changes. updateFrom compares this copy with a newer one and takes over any changed read
 * flag, publish state or redaction reason. It returns one IUpdate per change: the fields change at
 * once, but listeners hear of it only when the caller runs the updates. Id, text and type are
 * final and are never updated.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.CommentType;
import com.welvitro.ccollab.datamodel.PublishState;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.ICommentListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Convertible
class DMComment extends AbstractDMVersionLocatable implements IComment, IUpdateable<DMComment>
{
	private static final Log LOG = LogFactory.getLog(DMComment.class);

	/**
	 * The initializer runs under both constructors. clone shares this same ListenerList with the
	 * copy.
	 */
	@NoToString
	private final ListenerList<ICommentListener> listeners = new ListenerList<ICommentListener>();

	@Convert
	private final int id;

	@Convert
	private final String text;

	@Convert
	private final CommentType type;

	@Convert
	private Integer redactorId = null;

	@Convert
	private Date redactionDate = null;

	@Convert
	private PublishState publishState;

	@Convert
	private Boolean markedRead;

	@Convert
	private String whyNotAllowedToRedact;

	/**
	 * The redaction reason is computed for the given user, so it describes that user's rights
	 * only.
	 */
	public DMComment(Comment comment, boolean markedRead, User currentUser) {
		super(comment);
		this.id = comment.getId();
		this.text = comment.getText();
		this.type = comment.getType();
		// The boolean is boxed; only the default constructor leaves markedRead null.
		this.markedRead = markedRead;
		this.publishState = comment.getPublishState();
		this.whyNotAllowedToRedact = comment.whyIsNotAllowedToRedact(currentUser);
	}

	/** default constructor used when instantiating during conversion */
	private DMComment()
	{
		this.id = 0;
		this.text = null;
		this.type = null;
		this.whyNotAllowedToRedact = null;
	}

	@Override
	public List<IUpdate> updateFrom(DMComment other) {
		List<IUpdate> updates = Lists.newArrayList();
		// Equality is by value, and this copy's markedRead must be non-null or the call throws
		// NullPointerException.
		if (!markedRead.equals(other.markedRead))
		{
			markedRead = other.markedRead;
			updates.add(new IUpdate() {
				public void run() {
					for (ICommentListener listener : listeners.getListeners())
						listener.markedRead(DMComment.this);
				}
			});
		}
		// A null publish state in the newer copy counts as no news, so the current state is kept.
		if (other.publishState != null && publishState != other.publishState)
		{
			publishState = other.publishState;
			updates.add(new IUpdate() {
				public void run() {
					for (ICommentListener listener : listeners.getListeners())
						listener.publishStateChanged(DMComment.this, publishState);
				}
			});
		}
		// StringUtils.equals treats two nulls as equal. So a null reason that stays null yields no
		// update, while a change from null to a reason yields one.
		if (!StringUtils.equals(whyNotAllowedToRedact, other.whyNotAllowedToRedact))
		{
			whyNotAllowedToRedact = other.whyNotAllowedToRedact;
			updates.add(new IUpdate() {
				public void run() {
					for (ICommentListener listener : listeners.getListeners())
						listener.whyNotAllowedToRedactChanged(DMComment.this, whyNotAllowedToRedact);
				}
			});
		}
		return updates;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public CommentType getType()
	{
		return type;
	}

	@Override
	public boolean isRead()
	{
		// Unboxing a null markedRead here would throw NullPointerException.
		return markedRead;
	}

	@Override
	public PublishState getPublishState() {
		return publishState;
	}

	@Override
	public DMComment clone()
	{
		try
		{
			// The copy is shallow, so it shares listeners and any mutable field values with this
			// object.
			DMComment newComment = (DMComment)super.clone();
			return newComment;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException("Could not clone " + getClass().getSimpleName());
		}
	}

	@Override
	public void addCommentListener(ICommentListener listener)
	{
		// Listeners added to either this object or its clone are seen by both, since they share
		// the list.
		listeners.add(listener);
	}

	@Override
	public void removeCommentListener(ICommentListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public String getWhyNotAllowedToRedact() {
		return whyNotAllowedToRedact;
	}

	@Override
	public String toString()
	{
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
}
