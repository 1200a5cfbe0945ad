/*
 * Read-only comment on a review location, giving its comment type, creation date, creator and
 * text.
 */
package com.welvitro.ccollab.datamodel.api;

import com.welvitro.ccollab.datamodel.CommentType;

import java.util.Date;

public interface IComment extends IVersionLocatable
{
	public static final IComment[] EMPTY_ARRAY = new IComment[0];

	CommentType getType();

	Date getCreationDate();

	IUser getCreator();

	String getText();
}
