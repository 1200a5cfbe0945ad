/*
 * A participant reference resolves through the engine to a user, and to that user's role under a
 * review template, reporting progress on the given monitor.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IParticipantRef {
	/**
	 * A shared zero-length array of this type.
	 */
	public static final IParticipantRef EMPTY_ARRAY[] = new IParticipantRef[0];

	public Role getRole(Engine engine, ReviewTemplate reviewTemplate, IProgressMonitor monitor) throws
			CollabClientInvalidInputException;
	public User getUser(Engine engine, IProgressMonitor monitor) throws CollabClientInvalidInputException;
}
