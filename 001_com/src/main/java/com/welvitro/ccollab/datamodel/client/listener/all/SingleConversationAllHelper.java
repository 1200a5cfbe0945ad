package com.welvitro.ccollab.datamodel.client.listener.all;

import com.welvitro.ccollab.datamodel.client.IConversation;

/**
 * Listener helper for one conversation, as ConversationAdapter.allHelper hands it out.
 */
public class SingleConversationAllHelper {
    private final IConversation conversation;

    public SingleConversationAllHelper(IConversation conversation) {
        this.conversation = conversation;
    }
}
