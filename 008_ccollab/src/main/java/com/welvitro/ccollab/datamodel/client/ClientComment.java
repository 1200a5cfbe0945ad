/*
 * Client-side comment that passes its locator, review and version to ClientVersionLocatable and
 * keeps its own creator, text, type and date, returning them unchanged through the IComment
 * getters.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.api.IComment;

import java.util.Date;

public class ClientComment extends ClientVersionLocatable implements IComment
{
	public static final ClientComment[] EMPTY_ARRAY = new ClientComment[0];

	private final ClientUser creator;
	private final String text;
	private final CommentType type;
	/**
	 * Returned by getCreationDate; the Date reference is shared, not copied.
	 */
	private final Date date;

	/**
	 * Values are stored as given, with no null checks.
	 */
	public ClientComment(int id, ILocator locator, ClientReview review, ClientVersion version, ClientUser creator,
						 String text, CommentType type, Date date)
	{
		super(id, locator, review, version);
		this.creator = creator;
		this.text = text;
		this.type = type;
		this.date = date;
	}

	@Override
	public CommentType getType()
	{
		return type;
	}

	@Override
	public Date getCreationDate()
	{
		return date;
	}

	/**
	 * Narrows the return type to ClientUser, so client code needs no cast.
	 */
	@Override
	public ClientUser getCreator()
	{
		return creator;
	}

	@Override
	public String getText()
	{
		return text;
	}
}
