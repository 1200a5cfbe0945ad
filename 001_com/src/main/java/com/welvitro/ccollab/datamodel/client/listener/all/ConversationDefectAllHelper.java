/*
 * Cascades defect listeners, and custom-field listeners keyed by one field, onto every defect of
 * every conversation the parent reaches. Each caller listener is wrapped in a conversation
 * listener registered on the parent with init set. The wrapper attaches the listener when defects
 * are reported added and detaches it when they are reported deleted. The caller's init flag
 * applies only to defects reported during registration, and afterwards the wrapper initialises
 * every new defect. Removal rebuilds an equal wrapper, matched by the wrapped listener and, for
 * custom fields, by the field as well.
 */
package com.welvitro.ccollab.datamodel.client.listener.all;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CustomFieldAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.DefectAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConversationDefectAllHelper {
    private final HasConversationListeners parent;

    ConversationDefectAllHelper(HasConversationListeners parent) {
        this.parent = parent;
    }

    public void addDefectListener(IDefectListener listener, boolean init) {
        CascadeListener cascadeListener = new CascadeListener(listener, init);
        // Passing true makes the parent apply its init step to existing conversations with this
        // wrapper; the caller's flag is kept in the wrapper and only governs DefectAdapter.init.
        parent.addConversationListener(cascadeListener, true);
        // Flipped after registration so defects added later are always initialised.
        cascadeListener.init = true;
    }

    public void removeDefectListener(IDefectListener listener) {
        parent.removeConversationListener(new CascadeListener(listener, true));
    }

    /**
     * The same listener may be registered for several custom fields; each field and listener pair
     * gets its own wrapper and is removed separately.
     */
    public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener, boolean init) {
        CascadeCustomFieldListener cascadeListener = new CascadeCustomFieldListener(customField, listener, init);
        parent.addConversationListener(cascadeListener, true);
        cascadeListener.init = true;
    }

    public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        parent.removeConversationListener(new CascadeCustomFieldListener(customField, listener, true));
    }

    private static class CascadeListener extends ConversationAdapter implements ConversationAllHelper.IConversationListenerWithDispose {
        protected final IDefectListener listener;
        private boolean init;

        private CascadeListener(IDefectListener listener, boolean init) {
            this.listener = listener;
            this.init = init;
        }

        /**
         * Each new defect gets the caller's listener directly, so defect events reach it without
         * passing through this wrapper.
         */
        public void defectsAdded(IConversation conversation, ArrayList<? extends IDefect> newDefects) {
            for (IDefect defect : newDefects) {
                defect.addDefectListener(listener);
                if (init) DefectAdapter.init(defect, listener);
            }
        }

        /**
         * Deleted defects only lose the listener; no counterpart of the init step runs here.
         */
        public void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> deletedDefects) {
            for (IDefect defect : deletedDefects) {
                defect.removeDefectListener(listener);
            }
        }

        /**
         * This wrapper attaches nothing to comments, so when ConversationAllHelper forwards a
         * disposed conversation's comments there is nothing for it to release.
         */
        @Override
        public void disposeComments(IConversation conversation, List<? extends IComment> comments) {
        }

        /**
         * Keyed on the wrapped listener alone, so the fresh wrapper in removeDefectListener, built
         * with init true, still equals the registered one.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(listener);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CascadeListener && listener.equals(((CascadeListener) obj).listener);
        }
    }

    private static class CascadeCustomFieldListener extends ConversationAdapter implements ConversationAllHelper.IConversationListenerWithDispose {
        private final ICustomField customField;
        protected final ICustomFieldListener listener;
        private boolean init;

        private CascadeCustomFieldListener(ICustomField customField, ICustomFieldListener listener, boolean init) {
            this.customField = customField;
            this.listener = listener;
            this.init = init;
        }

        /**
         * Registers the listener for this one field on each new defect, and initialises it only
         * while init is set.
         */
        public void defectsAdded(IConversation conversation, ArrayList<? extends IDefect> newDefects) {
            for (IDefect defect : newDefects) {
                defect.addCustomFieldListener(customField, listener);
                if (init) CustomFieldAdapter.init(defect, customField, listener);
            }
        }

        public void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> deletedDefects) {
            for (IDefect defect : deletedDefects) {
                defect.removeCustomFieldListener(customField, listener);
            }
        }

        @Override
        public void disposeComments(IConversation conversation, List<? extends IComment> comments) {
        }

        /**
         * Field and listener together form the key, matching equals. Example: listener L on fields
         * A and B gives wrappers (A, L) and (B, L), and removing (A, L) leaves (B, L) registered.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(customField, listener);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CascadeCustomFieldListener
                    && customField.equals(((CascadeCustomFieldListener) obj).customField)
                    && listener.equals(((CascadeCustomFieldListener) obj).listener);
        }
    }
}
