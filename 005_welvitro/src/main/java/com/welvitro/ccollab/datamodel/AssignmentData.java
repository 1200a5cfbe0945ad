/*
 * Holds the stored fields of one user-in-role-on-review record. Each id defaults to 0 and the
 * state code defaults to that of NEW, and each id gets a validator that ties it as a foreign key
 * to its data class.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/**
 * User assignment data
 */
@SuppressWarnings("ClassNameSameAsAncestorName")
class AssignmentData extends DataObjectBase<Assignment, AssignmentData>
{
	public AssignmentData()
	{
	}

	/**
	 * User -> Role in Review
	 */
	public Integer reviewId = 0;

	public Integer userId = 0;
	public Integer roleId = 0;
	public Character actionCode = AssignmentState.NEW.toCharacter();

	@Override
	public void getValidators(Map<String, DataValidator> validators)
	{
		super.getValidators(validators);
		validators.put("roleId", new DataValidator(0, 99999).setForeignKey(RoleData.class, false));
		validators.put("reviewId", DataValidator.getIndexedId().setForeignKey(ReviewData.class, false));
		validators.put("userId", DataValidator.getIndexedId().setForeignKey(UserData.class, false));
	}

	/**
	 * All three arguments are dereferenced, so none may be null. The state code keeps whatever
	 * value it already has.
	 */
	public void initialize(Review review, User user, Role role)
	{
		reviewId = review.getId();
		userId = user.getId();
		roleId = role.getId();
	}
}
