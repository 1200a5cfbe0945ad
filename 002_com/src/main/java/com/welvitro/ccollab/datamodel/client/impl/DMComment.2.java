/*
 * Holds one comment's state on the client and merges newer server state into it. updateFrom copies
 * the read flag, publish state and redaction reason from a fresher instance. It returns one
 * deferred IUpdate per changed field. The caller runs those to notify the registered
 * ICommentListener objects, so state changes first and listeners fire later. Listeners are
 * excluded from GWT serialization, so a deserialized or copied comment starts with none.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Date;

@Convertible
public class DMComment extends AbstractDMVersionLocatable implements IComment, IUpdateable<DMComment>, IsSerializable
{
	/**
	 * Marked GwtTransient so GWT RPC does not send it; each instance, including a copy, starts
	 * with an empty list.
	 */
	@GwtTransient
	private final ListenerList<ICommentListener> listeners = new ListenerList<ICommentListener>();

	@Convert
	private int id = 0;
	@Convert
	private String text = null;
	@Convert
	private CommentType type = null;
	@Convert
	private Integer redactorId = null;
	@Convert
	private Date redactionDate = null;
	@Convert
	private PublishState publishState;

	@Convert
	protected Boolean markedRead;
	@Convert
	protected String whyNotAllowedToRedact = null;

	public DMComment(InitData superInitData, int id, String text, CommentType type, PublishState publishState,
			Boolean markedRead, String whyNotAllowedToRedact)
	{
		super(superInitData);
		this.id = id;
		this.text = text;
		this.type = type;
		this.publishState = publishState;
		this.markedRead = markedRead;
		this.whyNotAllowedToRedact = whyNotAllowedToRedact;
	}

	/**
	 * Required so GWT RPC can instantiate the class before filling its fields.
	 */
	protected DMComment()
	{
	}

	/**
	 * Fields change here, but listeners hear of it only when the caller runs the returned IUpdate
	 * objects. Each reads the field at that moment, so running it after a later merge reports the
	 * newer value. An empty list means nothing differed; id, text and type are never merged.
	 */
	@Override
	public ArrayList<IUpdate> updateFrom(DMComment other)
	{
		ArrayList<IUpdate> updates = Lists.newArrayList();

		// A differing value is copied from other. A null value here is left alone.
		if(markedRead != null && !markedRead.equals(other.markedRead))
		{
			markedRead = other.markedRead;

			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for( ICommentListener listener : listeners.getListeners() )
						listener.markedRead(DMComment.this);
				}
			});
		}

		// A null publish state from other never overwrites the current one, and the check compares
		// references rather than calling equals.
		if(other.publishState != null && publishState != other.publishState)
		{
			publishState = other.publishState;

			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for( ICommentListener listener : listeners.getListeners() )
						listener.publishStateChanged(DMComment.this, publishState);
				}
			});
		}

		// Unlike the two fields above, a null in other does replace a non-null reason here,
		// because Objects.equal treats null as an ordinary value.
		if(!Objects.equal(whyNotAllowedToRedact, other.whyNotAllowedToRedact))
		{
			whyNotAllowedToRedact = other.whyNotAllowedToRedact;

			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for( ICommentListener listener : listeners.getListeners() )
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
		// Unboxes markedRead, so this throws NullPointerException when markedRead is null.
		return markedRead;
	}

	@Override
	public PublishState getPublishState()
	{
		return publishState;
	}

	@Override
	public DMComment copy()
	{
		// The copy shares the init data and conversation provider but has no listeners of its own.
		final DMComment newComment = new DMComment(getInitData(), id, text, type, publishState, markedRead, whyNotAllowedToRedact);
		newComment.initBackReferences(getConversationProvider());
		return newComment;
	}

	@Override
	public void addCommentListener(ICommentListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeCommentListener(ICommentListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public String getWhyNotAllowedToRedact()
	{
		return whyNotAllowedToRedact;
	}

	@Override
	public String toString()
	{
		final ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("super()", super.toString());
		builder.append("id", id);
		builder.append("text", text);
		builder.append("type", type);
		builder.append("redactorId", redactorId);
		builder.append("redactionDate", redactionDate);
		builder.append("publishState", publishState);
		builder.append("markedRead", markedRead);
		builder.append("whyNotAllowedToRedact", whyNotAllowedToRedact);
		return builder.toString();
	}
}
