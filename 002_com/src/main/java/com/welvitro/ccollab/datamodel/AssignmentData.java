/*
 * Holds the stored fields of an assignment, which Assignment reads and writes directly, along with
 * their validators. Id fields default to 0, meaning unset; the state starts as NEW and the
 * signature as UNSIGNED.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class AssignmentData extends com.welvitro.ccollab.datamodel.DataObjectBase<Assignment, AssignmentData>
{
	public static final String ASSIGNMENT_KEY_GROUP = "assignmentKey";
	/**
	 * Both the userId validator here and Assignment.POOL_GROUP_ID_VALIDATOR register this key
	 * group over these two fields.
	 */
	public static final String[] ASSIGNMENT_KEYS = new String[] {"userId", "poolGroupId"};

	public AssignmentData() {}

	public Integer reviewId = 0;
	public Integer userId = 0;
	public Integer roleId = 0;

	public Character actionCode = AssignmentState.NEW.toCharacter();

	public Character signatureStatus = SignatureStatus.UNSIGNED.getCharCode();

	/**
	 * The review pool group this assignment was targeted to, kept regardless of whether
	 * a user has taken it yet.
	 */
	public Integer poolGroupId = 0;

	@Override
	public void getValidators(Map<String, DataValidator> validators)
	{
		super.getValidators(validators);
		// Role ids are limited to the range 0 to 99999.
		validators.put("roleId", new DataValidator(0, 99999).setForeignKey(RoleData.class, false));
		validators.put("reviewId", DataValidator.getIndexedId().setForeignKey(ReviewData.class, false));
		validators.put("userId", DataValidator.getIndexedId()
				.setForeignKey(UserData.class, true)
				.setAlternativeForeignKey(ASSIGNMENT_KEY_GROUP, ASSIGNMENT_KEYS));
		validators.put("poolGroupId", Assignment.POOL_GROUP_ID_VALIDATOR);
	}

	/**
	 * Review and role are required because they are dereferenced. A null user or pool group leaves
	 * that id at 0.
	 */
	public void initialize(Review review, User user, GroupDescription poolGroup, Role role)
	{
		reviewId = review.getId();
		if (user != null)
			userId = user.getId();
		if (poolGroup != null)
			poolGroupId = poolGroup.getId();
		roleId = role.getId();
	}
}
