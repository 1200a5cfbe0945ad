/*
 * Stored fields of a mapping between a local user id, a remote system id and a remote username.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public class RemoteUserMappingData extends DataObjectBase<RemoteUserMapping, RemoteUserMappingData>  {
	public Integer remoteSystemId = 0;
	/**
	 * No default, so this stays null until initialize sets it, and no validator is registered for
	 * it.
	 */
	public String remoteUsername;
	public Integer userId = 0;



	@Override
	public void getValidators(Map<String, DataValidator> out) {
		super.getValidators(out);
		// Both ids are validated as object ids with foreign keys to users and remote systems.
		out.put("userId", DataValidator.getObjectId().setForeignKey(UserData.class, false));
		out.put("remoteSystemId", DataValidator.getObjectId().setForeignKey(RemoteSystemData.class, false));
	}

	public void initialize(Integer remoteSystemId, String remoteUsername, Integer userId) {
		this.remoteSystemId = remoteSystemId;
		this.remoteUsername = remoteUsername;
		this.userId = userId;
	}
}
