/*
 * Declares a group reference keyed by a string GUID that resolves to its GroupDescription through
 * an Engine.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;

/**
 Reference to a {@link GroupDescription}
 */
public interface IGroupRef {
	String getGuid();

	/**
	 * The declared failure is an invalid-input exception, not the general client exception that
	 * comment lookup declares.
	 */
	GroupDescription getGroup(Engine engine) throws CollabClientInvalidInputException;
	
}
