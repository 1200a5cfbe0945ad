/*
 * Resolves a comment reference stored as a numeric id by loading that Comment through the Engine
 * on each getComment call.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;

public class CommentRefById implements ICommentRef
{
	private final int id;

	public CommentRefById(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public Comment getComment(Engine engine) throws CollabClientInvalidInputException
	{
		Comment comment = engine.loadEngineObjectById(Comment.class, id);
		// A missing id is reported as an input error instead of returned, so getComment never
		// yields null.
		if( comment == null )
		{
			throw new CollabClientInvalidInputException("No Comment with id " + id);
		}
		return comment;
	}
}
