/*
 * Forms the bottom of the conversation cascade by adding and removing provider listeners directly
 * on one IConversationProvider. Adding can optionally run ConversationProviderAdapter.init for the
 * new listener. Removing unregisters the listener, then hands it the provider's overall
 * conversation plus all its other conversations so it can detach what it attached.
 */
package com.welvitro.ccollab.datamodel.client.listener.all;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConversationProviderAllHelper {
    private final IConversationProvider conversationProvider;

    public ConversationProviderAllHelper(IConversationProvider conversationProvider) {
        this.conversationProvider = conversationProvider;
    }

    public ConversationAllHelper allConversations() {
        return new ConversationAllHelper(this);
    }

    void addConversationProviderListener(IConversationProviderListener listener, boolean init) {
        conversationProvider.addConversationProviderListener(listener);
        if (init) {
            ConversationProviderAdapter.init(conversationProvider, listener);
        }
    }

    void removeConversationProviderListener(IConversationProviderListenerWithDispose listener) {
        // Unregistering first means the listener is already off the provider while its
        // conversations are disposed.
        conversationProvider.removeConversationProviderListener(listener);
        // Capacity is the conversation count plus one slot for the overall conversation; for
        // example, 4 conversations give a capacity of 5.
        ArrayList<IConversation> convos = Lists.newArrayListWithCapacity(conversationProvider.getConversations().size() + 1);
        // The overall conversation goes first, ahead of the provider's other conversations, and is
        // disposed along with them.
        convos.add(conversationProvider.getOverallConversation());
        convos.addAll(conversationProvider.getConversations());
        listener.disposeConversations(conversationProvider, convos);
    }

    interface IConversationProviderListenerWithDispose extends IConversationProviderListener {
        void disposeConversations(IConversationProvider conversationProvider, List<? extends IConversation> conversations);
    }
}
