/*
 * Holds a list of message strings as its only property.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.response;

import java.util.List;

public interface RemoteSystemIntegrationTestConnectionResponse {
    List<String> getMessages();

    void setMessages(List<String> messages);
}
