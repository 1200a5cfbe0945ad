/*
 * Refers to a group by its guid and looks the group up through the engine when asked.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;

public class GroupRefByGuid implements IGroupRef {
	public GroupRefByGuid(String newGuid) {
		guid = newGuid;
	}

	public String getGuid() {
		return guid;
	}

	public GroupDescription getGroup(Engine engine) throws CollabClientInvalidInputException {
		// The group must already exist. A missing guid throws an invalid-input error rather than
		// creating the group.
		final GroupDescription existingGroup = engine.groupByGuid(guid);
		if (existingGroup == null) {
			throw new CollabClientInvalidInputException(
					"A group with guid '" + guid + "' does not exist.  You need to create it first.");
		}
		return existingGroup;
	}

	private String guid;
}
