package com.welvitro.ccollab.datamodel;

import java.util.Date;

/**
 * Records that a user opened a version of a file in a review, and when.
 */
public class UserVersionAction extends EngineObjectBase<UserVersionAction, UserVersionActionData>
{
	public UserVersionAction(final Engine engine, final UserVersionActionData data) {
		super( engine, data );
	}

	public User getUser() {
		return getEngine().loadEngineObjectById( User.class, data.userId );
	}

	public Date getActionDate() {
		return data.actionDate;
	}
}
