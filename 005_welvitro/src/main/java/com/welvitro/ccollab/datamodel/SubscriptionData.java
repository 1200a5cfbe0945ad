/*
 * Holds the stored fields of one Subscription: subscriber and role ids, an author id or a file
 * pattern, and the length of the pattern before its first wildcard. getValidators ties the ids to
 * user and role rows, and setFilePattern keeps prefixLen in step with filePattern.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/* package */ class SubscriptionData extends DataObjectBase<Subscription,SubscriptionData> {

	public SubscriptionData() {
	}

	public Integer subscriberId = 0;
	public Integer roleId = 0;
	public Integer authorId = 0;
	public String filePattern = "";
	// Length of the file pattern before its first wildcard.
	public Integer prefixLen = 0;

	@Override
	public void getValidators(Map<String, DataValidator> validators) {
		super.getValidators(validators);
		validators.put("subscriberId", DataValidator.getObjectId().setForeignKey(UserData.class, false));
		// Role ids are limited to the range 0 to 99999.
		validators.put("roleId", new DataValidator(0,99999).setForeignKey(RoleData.class, false));
		validators.put("authorId", DataValidator.getIndexedId().setForeignKey(UserData.class, true));
		validators.put("filePattern", new DataValidator(0,255));
	}

	/**
	 * role must not be null. A null subscriber or author leaves that id at 0, and a null pattern
	 * keeps "".
	 */
	public void initialize(User subscriber,Role role,User author,String filePattern) {
		if (subscriber != null)
			subscriberId = subscriber.getId();
		roleId = role.getId();
		if (author != null)
			authorId = author.getId();
		setFilePattern(filePattern);
	}

	public void setFilePattern(String filePattern) {
		if (filePattern != null) {
			this.filePattern = filePattern;
			int prefixLen = StringUtils.indexOfAny(filePattern, "*?");
			if (prefixLen < 0)
				prefixLen = filePattern.length();
			this.prefixLen = prefixLen;
		}
	}
}
