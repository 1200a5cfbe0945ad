/*
 * Attaches one comment listener to every comment of every conversation the parent reaches, by
 * wrapping it in a conversation listener that the parent registers and cascades. When comments are
 * reported added, the wrapper registers the caller's listener on each comment and, depending on
 * its init flag, runs CommentAdapter.init for it. When conversations are disposed, the wrapper
 * detaches the listener from their comments. Removal builds an equal wrapper, because wrappers
 * compare by the wrapped listener alone.
 */
package com.welvitro.ccollab.datamodel.client.listener.all;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CommentAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommentAllHelper {
    private final HasConversationListeners parent;

    CommentAllHelper(HasConversationListeners parent) {
        this.parent = parent;
    }

    public void addCommentListener(ICommentListener listener, boolean init) {
        CascadeListener cascadeListener = new CascadeListener(listener, init);
        // True is passed whatever the caller chose, so the parent applies its init step to
        // existing conversations; the caller's flag, held in the wrapper, only decides whether
        // CommentAdapter.init runs per comment.
        parent.addConversationListener(cascadeListener, true);
        // Set once registration returns, so every comment added later is initialised; a caller
        // passing false only skips init for comments reported during registration.
        cascadeListener.init = true;
    }

    public void removeCommentListener(ICommentListener listener) {
        // The fresh wrapper matches the registered one because init takes no part in equals or
        // hashCode.
        parent.removeConversationListener(new CascadeListener(listener, true));
    }

    private static class CascadeListener extends ConversationAdapter implements ConversationAllHelper.IConversationListenerWithDispose {
        protected final ICommentListener listener;
        private boolean init;

        private CascadeListener(ICommentListener listener, boolean init) {
            this.listener = listener;
            this.init = init;
        }

        public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments) {
            for (IComment comment : newComments) {
                comment.addCommentListener(listener);
                if (init) CommentAdapter.init(comment, listener);
            }
        }

        /**
         * Called when conversations are disposed; it only detaches the listener and runs no
         * counterpart of the init step.
         */
        public void disposeComments(IConversation conversation, List<? extends IComment> comments) {
            for (IComment comment : comments) {
                comment.removeCommentListener(listener);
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
}
