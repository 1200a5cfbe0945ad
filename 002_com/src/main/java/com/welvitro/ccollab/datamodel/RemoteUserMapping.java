/*
 * Links a local user to a username on a remote system, storing only ids and resolving them to
 * objects through the engine.
 */
package com.welvitro.ccollab.datamodel;

public class RemoteUserMapping extends EngineObjectBase<com.welvitro.ccollab.datamodel.RemoteUserMapping, com.welvitro.ccollab.datamodel.RemoteUserMappingData> {
	public static final RemoteUserMapping[] EMPTY_ARRAY = new RemoteUserMapping[0];

	public RemoteUserMapping(Engine e, RemoteUserMappingData data) {
		super(e, data);
	}

	public Integer getUserId() {
		return data.userId;
	}

	public String getRemoteUsername() {
		return data.remoteUsername;
	}

	public RemoteSystem getRemoteSystem() {
		// Each call goes back to the engine to load the object; nothing is cached on this wrapper.
		return getEngine().loadEngineObjectById(RemoteSystem.class, data.remoteSystemId);
	}

	public User getUser() {
		return getEngine().loadEngineObjectById(User.class, data.userId);
	}
}
