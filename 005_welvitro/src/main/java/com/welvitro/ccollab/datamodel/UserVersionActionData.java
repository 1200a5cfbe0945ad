/*
 * Holds the stored fields of one user-version action: the ids of the user, the review and the
 * version, and the time of the action. Its validators tie each id to its own data class.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Date;
import java.util.Map;

/**
 * Stored record that a user opened a version of a file in a review, and when.
 */
class UserVersionActionData extends DataObjectBase<UserVersionAction, UserVersionActionData>
{
	/**
	 * The ids start at 0 and the date at the engine's minimum database date until initialize fills
	 * them in.
	 */
	public Integer userId = 0;
	public Integer reviewId = 0;
	public Integer versionId = 0;
	public Date actionDate = Engine.MIN_DATABASE_DATE;

	@Override
	public void getValidators( final Map<String, DataValidator> validators )
	{
		// The parent validators go in first, so these entries add to the inherited ones or replace
		// them by key.
		super.getValidators( validators );
		// Each id gets an indexed-id validator with a foreign key to its data class; the false
		// flag is passed as given.
		validators.put( "userId", DataValidator.getIndexedId().setForeignKey( UserData.class, false ) );
		validators.put( "reviewId", DataValidator.getIndexedId().setForeignKey( ReviewData.class, false ) );
		validators.put( "versionId", DataValidator.getIndexedId().setForeignKey( VersionData.class, false ) );
	}

	void initialize( final Integer userId, final Integer reviewId, final Integer versionId, final Date actionDate )
	{
		this.userId = userId;
		this.reviewId = reviewId;
		this.versionId = versionId;
		this.actionDate = actionDate;
	}

	/**
	 * The public no-argument constructor keeps the default values above.
	 */
	public UserVersionActionData() {}
}
