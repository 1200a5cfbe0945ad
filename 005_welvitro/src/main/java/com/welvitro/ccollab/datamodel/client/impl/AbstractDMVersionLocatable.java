/*
 * Base for client-side objects that record who created them and when, resolving the creator
 * through the owning conversation provider.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;

import java.util.Date;

@Convertible
public abstract class AbstractDMVersionLocatable {

	@Convert
	private final Integer creatorId;
	
	@Convert
	private final Date creationDate;
	
	@NoToString
	AbstractDMConversationProvider conversationProvider;
	
	public AbstractDMVersionLocatable(VersionLocatableEngineObjectBase<?, ?> object) {
		User creator = object.getCreator();
		if (creator != null) {
			creatorId = creator.getId();
		}
		else {
			// An object with no creator stores 0, which getCreator turns into null.
			creatorId = 0;
		}
		creationDate = object.getCreationDate();
	}
	
	protected AbstractDMVersionLocatable() {
		creatorId = null;
		creationDate = null;
	}
	
	/**
	 * returns the id of the user who created this object, or 0 if it has no creator
	 */
	int getCreatorId() {
		return creatorId;
	}
	
	public DMContributor getCreator() {
		// Only positive ids are looked up, and conversationProvider must be assigned first; an id
		// missing from the provider's contributors makes getUser throw.
		if (creatorId > 0) {
			return conversationProvider.getUser(creatorId);
		}
		return null;
	}
	
	public Date getCreationDate() {
		return creationDate;
	}
}
