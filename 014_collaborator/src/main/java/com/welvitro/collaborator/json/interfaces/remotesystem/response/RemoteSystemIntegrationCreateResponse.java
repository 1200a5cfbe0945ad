/*
 * Holds only the inherited integer id property, with nothing of its own.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.response;

import com.welvitro.collaborator.json.interfaces.remotesystem.HasRemoteSystemId;

public interface RemoteSystemIntegrationCreateResponse extends HasRemoteSystemId {
}
