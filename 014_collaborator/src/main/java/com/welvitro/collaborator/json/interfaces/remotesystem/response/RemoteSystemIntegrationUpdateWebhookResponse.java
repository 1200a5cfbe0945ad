/*
 * Has the same single message-list shape as the test connection response.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.response;

import java.util.List;

public interface RemoteSystemIntegrationUpdateWebhookResponse {
    List<String> getMessages();

    void setMessages(List<String> messages);
}
