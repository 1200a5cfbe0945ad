/*
 * Adds nothing beyond the inherited integer id getter and setter.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

import com.welvitro.collaborator.json.interfaces.remotesystem.HasRemoteSystemId;

public interface RemoteSystemIntegrationDeleteRequest extends HasRemoteSystemId {
}
