/*
 * Declares a comment reference that carries an integer id and can resolve to its Comment through
 * an Engine.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;

/**
 Reference to a {@link Comment}
 */
public interface ICommentRef {
	int getId();

	Comment getComment( Engine engine ) throws CollabClientException;
}
