/*
 * Supplies a no-op conversation listener for subclassing, plus static helpers that turn a
 * conversation's current state into events. init reports existing comments and defects as
 * additions, then the accept reason, read flag and thread state. deInit reports only the defects
 * as deleted. allHelper wraps the conversation in a SingleConversationAllHelper, and getDebugId
 * builds a short label for debugging.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.all.SingleConversationAllHelper;

import java.util.ArrayList;

/**
 * Default implementation which does nothing.
 *
 */
public class ConversationAdapter implements IConversationListener {

    @Override
    public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments) {
    }

    @Override
    public void defectsAdded(IConversation conversation, ArrayList<? extends IDefect> addedDefects) {
    }

    @Override
    public void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> removedDefects) {
    }

    @Override
    public void whyNotAllowedToAcceptChanged(IConversation conversation, String whyNotAllowedToAccept) {
    }

    @Override
    public void isReadChanged(IConversation conversation, boolean isRead) {
    }

    @Override
    public void userThreadStateChanged(IConversation conversation, UserThreadState newUserThreadState) {
    }

    /**
     * Sends all initial notifications.
     */
    public static void init(IConversation conversation, IConversationListener listener) {
        ArrayList<? extends IComment> comments = conversation.getComments();
        // Empty lists are skipped, so a listener never sees an add event with no items.
        if (!comments.isEmpty()) {
            listener.commentsAdded(conversation, comments);
        }
        ArrayList<? extends IDefect> defects = conversation.getDefects();
        if (!defects.isEmpty()) {
            listener.defectsAdded(conversation, defects);
        }
        // These three are sent unconditionally, whatever the getter returns, so the listener
        // always finishes init holding the current accept reason, read flag and thread state.
        listener.whyNotAllowedToAcceptChanged(conversation, conversation.getWhyNotAllowedToAccept());
        listener.isReadChanged(conversation, conversation.isRead());
        listener.userThreadStateChanged(conversation, conversation.getUserThreadState());
    }

    /**
     * Sends notifications to de-init the given object.
     */
    public static void deInit(IConversation conversation, IConversationListener listener) {
        // Comments are not reported as removed; only a non-empty defect list triggers a callback.
        ArrayList<? extends IDefect> defects = conversation.getDefects();
        if (!defects.isEmpty()) {
            listener.defectsDeleted(conversation, defects);
        }
    }

    public static SingleConversationAllHelper allHelper(IConversation conversation) {
        return new SingleConversationAllHelper(conversation);
    }


    /**
     * @return just some simple string representation to show in debugger windows
     */
    public static String getDebugId(IConversation convo) {
        String debugId;
        // A conversation at the overall locator is labelled "overall"; any other is labelled with
        // its first comment's id, for example 42 becomes "42". This needs at least one comment,
        // since get(0) on an empty ArrayList throws IndexOutOfBoundsException.
        if (OverallLocator.INSTANCE.equals(convo.getOriginLocator()))
            debugId = "overall";
        else {
            ArrayList<? extends IComment> comms = convo.getComments();
            debugId = Integer.toString(comms.get(0).getId());
        }
        return debugId;
    }
}
