/*
 * Exposes a conversation with its comments, defects, thread state and read flag, plus listener
 * registration; it is comparable and version-locatable.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;

import java.util.ArrayList;

public interface IConversation extends IVersionLocatable, Comparable<IConversation> {
    Integer getId();

    Integer getConversationId();

    IConversationProvider getConversationProvider();

    ArrayList<? extends IComment> getComments();

    ArrayList<? extends IDefect> getDefects();

    UserThreadState getUserThreadState();

    String getWhyNotAllowedToAccept();

    /**
     * A locator can be looked up either by version object or by version id.
     */
    ILocator getLocator(IVersion v);

    ILocator getLocator(int versionId);

    boolean isRead();

    void addConversationListener(IConversationListener l);
    void removeConversationListener(IConversationListener l);
}
