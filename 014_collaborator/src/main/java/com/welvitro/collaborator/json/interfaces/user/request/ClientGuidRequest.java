/*
 * Request that carries only a client guid string, through its setter and getter.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public interface ClientGuidRequest {

	public void setClientGuid(String clientGuid);
	public String getClientGuid();
}
