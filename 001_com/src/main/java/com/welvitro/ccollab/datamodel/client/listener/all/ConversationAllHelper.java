/*
 * Cascades a conversation listener onto every conversation of a conversation provider, and serves
 * as the parent that the comment and defect helpers register their wrappers with. Each listener is
 * wrapped in a provider listener registered through ConversationProviderAllHelper. When
 * conversations are reported added, the listener is attached to each one. On disposal it is
 * detached, and if the listener is itself a disposing wrapper, it is told to release the comments
 * of each conversation. The helpers returned by allComments and allDefects are new on every call
 * and hold only a reference to this helper.
 */
package com.welvitro.ccollab.datamodel.client.listener.all;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConversationAllHelper implements HasConversationListeners {
    private final ConversationProviderAllHelper parent;

    ConversationAllHelper(ConversationProviderAllHelper parent) {
        this.parent = parent;
    }

    public CommentAllHelper allComments() {
        return new CommentAllHelper(this);
    }

    public ConversationDefectAllHelper allDefects() {
        return new ConversationDefectAllHelper(this);
    }

    /**
     * Add a conversation listener to this conversations as well as all sub conversations. If the
     * init flag is true, then listeners will be informed for all current conversations.
     */
    public void addConversationListener(IConversationListener listener, boolean init) {
        CascadeListener cascadeListener = new CascadeListener(listener, init);
        // The provider helper is always asked to init; the caller's flag, kept in the wrapper,
        // only decides whether ConversationAdapter.init runs for each conversation reported.
        parent.addConversationProviderListener(cascadeListener, true);
        // From here on, every newly added conversation is initialised for the listener.
        cascadeListener.init = true;
    }

    /**
     * Remove a conversation listener to this conversations as well as all sub conversations.
     */
    public void removeConversationListener(IConversationListener listener) {
        // A fresh wrapper finds the registered one because equals and hashCode use only the
        // wrapped listener and ignore init.
        parent.removeConversationProviderListener(new CascadeListener(listener, true));
    }

    private static class CascadeListener extends ConversationProviderAdapter implements ConversationProviderAllHelper.IConversationProviderListenerWithDispose {
        protected final IConversationListener listener;
        private boolean init;

        protected CascadeListener(IConversationListener listener, boolean init) {
            this.listener = listener;
            this.init = init;
        }

        public void conversationsAdded(IConversationProvider conversationProvider, ArrayList<? extends IConversation> newConversations) {
            for (IConversation convo : newConversations) {
                convo.addConversationListener(listener);
                if (init) {
                    ConversationAdapter.init(convo, listener);
                }
            }
        }

        public void disposeConversations(IConversationProvider conversationProvider, List<? extends IConversation> conversations) {
            for (IConversation convo : conversations) {
                convo.removeConversationListener(listener);
                // Counterpart of the init step, run with the same listener right after it is
                // detached.
                ConversationAdapter.deInit(convo, listener);
                // Wrappers from CommentAllHelper and ConversationDefectAllHelper implement this
                // interface, so removing them here also passes each disposed conversation's
                // comments on to them.
                if (listener instanceof IConversationListenerWithDispose) {
                    ((IConversationListenerWithDispose) listener).disposeComments(convo, convo.getComments());
                }
            }
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(listener);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CascadeListener && listener.equals(((CascadeListener) obj).listener);
        }
    }

    /**
     * Lets a cascaded conversation listener release what it attached to a conversation's comments
     * when that conversation is disposed; disposeConversations above is its caller.
     */
    interface IConversationListenerWithDispose extends IConversationListener {
        void disposeComments(IConversation conversation, List<? extends IComment> comments);
    }
}
