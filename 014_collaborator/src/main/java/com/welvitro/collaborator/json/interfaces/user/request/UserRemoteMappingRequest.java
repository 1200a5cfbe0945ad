/*
 * Pairs a login with a map from Integer keys to String values that holds the remote mapping.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import java.util.Map;

public interface UserRemoteMappingRequest extends UserFindByLoginRequest {

	public Map<Integer, String> getRemoteMapping();

	public void setRemoteMapping(Map<Integer, String> remoteMapping);
}
