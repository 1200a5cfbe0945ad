/*
 * Parent contract that CommentAllHelper and ConversationDefectAllHelper use to add and remove
 * conversation listeners; ConversationAllHelper implements it.
 */
package com.welvitro.ccollab.datamodel.client.listener.all;

import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;

interface HasConversationListeners {
    void addConversationListener(IConversationListener listener, boolean init);

    void removeConversationListener(IConversationListener listener);
}
