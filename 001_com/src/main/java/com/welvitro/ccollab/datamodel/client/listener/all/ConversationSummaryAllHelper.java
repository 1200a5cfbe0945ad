/*
 * Cascades conversation summary listeners, and per-participant summary state listeners, onto every
 * conversation summary reported by a ReviewSummaryFileAllHelper. Each caller listener is wrapped
 * in a review summary file listener registered on the parent with init set. The wrapper attaches
 * the listener to each summary reported added and detaches it from each summary passed to
 * disposeConversations. The caller's init flag decides whether the adapter init step runs for
 * summaries reported during registration, and afterwards it is set to true for later additions.
 * Wrappers compare by their wrapped listener, plus the participant for state listeners, so removal
 * can rebuild them.
 */
package com.welvitro.ccollab.datamodel.client.listener.all;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryStateListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationSummaryStateAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryFileAdapter;

import java.util.ArrayList;

public class ConversationSummaryAllHelper {
    private final ReviewSummaryFileAllHelper parent;

    ConversationSummaryAllHelper(ReviewSummaryFileAllHelper parent) {
        this.parent = parent;
    }

    public void addConversationSummaryListener(IConversationSummaryListener listener, boolean init) {
        CascadeListener cascadeListener = new CascadeListener(listener, init);
        // The parent is always told to init; whether ConversationSummaryAdapter.init runs for each
        // summary is left to the wrapper's own flag.
        parent.addReviewSummaryFileListener(cascadeListener, true);
        // Set once the parent call returns, so summaries added from then on are always
        // initialised.
        cascadeListener.init = true;
    }

    public void removeConversationSummaryListener(IConversationSummaryListener listener) {
        // The wrapper built here has init true, but init takes no part in equals, so it still
        // matches the registered one.
        parent.removeReviewSummaryFileListener(new CascadeListener(listener, true));
    }

    /**
     * The participant is part of the wrapper's key, so one listener can follow several
     * participants and is removed per participant.
     */
    public void addConversationSummaryStateListener(IReviewParticipant participant, IConversationSummaryStateListener listener, boolean init) {
        CascadeStateListener cascadeListener = new CascadeStateListener(participant, listener, init);
        parent.addReviewSummaryFileListener(cascadeListener, true);
        cascadeListener.init = true;
    }

    public void removeConversationSummaryStateListener(IReviewParticipant participant, IConversationSummaryStateListener listener) {
        parent.removeReviewSummaryFileListener(new CascadeStateListener(participant, listener, true));
    }

    private static class CascadeListener extends ReviewSummaryFileAdapter implements ReviewSummaryFileAllHelper.IReviewSummaryFileListenerWithDispose {
        protected final IConversationSummaryListener listener;
        private boolean init;

        protected CascadeListener(IConversationSummaryListener listener, boolean init) {
            this.listener = listener;
            this.init = init;
        }

        @Override
        public void conversationsAdded(IReviewSummaryFile file, ArrayList<? extends IConversationSummary> addedConversations) {
            for (IConversationSummary convo : addedConversations) {
                // The listener is added directly to the summary, so later summary events reach it
                // without going through this wrapper.
                convo.addConversationSummaryListener(listener);
                if (init) {
                    ConversationSummaryAdapter.init(convo, listener);
                }
            }
        }

        @Override
        public void disposeConversations(IReviewSummaryFile file, ArrayList<? extends IConversationSummary> conversations) {
            for (IConversationSummary convo : conversations) {
                convo.removeConversationSummaryListener(listener);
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
     * Works like CascadeListener, but attaches a state listener for one participant and passes
     * that participant to every add, init and remove call.
     */
    private static class CascadeStateListener extends ReviewSummaryFileAdapter implements ReviewSummaryFileAllHelper.IReviewSummaryFileListenerWithDispose {
        private final IReviewParticipant participant;
        private final IConversationSummaryStateListener listener;
        private boolean init;

        protected CascadeStateListener(IReviewParticipant participant, IConversationSummaryStateListener listener, boolean init) {
            this.participant = participant;
            this.listener = listener;
            this.init = init;
        }

        @Override
        public void conversationsAdded(IReviewSummaryFile file, ArrayList<? extends IConversationSummary> addedConversations) {
            for (IConversationSummary convo : addedConversations) {
                convo.addConversationSummaryStateListener(participant, listener);
                if (init) ConversationSummaryStateAdapter.init(convo, participant, listener);
            }
        }

        @Override
        public void disposeConversations(IReviewSummaryFile file, ArrayList<? extends IConversationSummary> conversations) {
            for (IConversationSummary convo : conversations) {
                convo.removeConversationSummaryStateListener(participant, listener);
            }
        }

        @Override
        public int hashCode() {
            // Hash combines participant and listener to match equals. For example, listener L for
            // participants P and Q gives two distinct wrappers, and removing (P, L) leaves (Q, L)
            // in place.
            return Objects.hashCode(participant, listener);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CascadeStateListener
                    && participant.equals(((CascadeStateListener) obj).participant)
                    && listener.equals(((CascadeStateListener) obj).listener);
        }
    }
}
