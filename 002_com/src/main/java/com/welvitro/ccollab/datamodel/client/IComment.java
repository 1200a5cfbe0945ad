/*
 * Exposes one comment: its id, creator, text, type, read and publish state, creation date and
 * conversation provider, plus listener registration so observers can follow its changes.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;

import java.util.Date;

public interface IComment{

    IConversationProvider getConversationProvider();

    int getId();

    IContributor getCreator();

    boolean isRead();

    String getText();

    CommentType getType();

    void addCommentListener(ICommentListener l);
    void removeCommentListener(ICommentListener l);

    Date getCreationDate();

    String getWhyNotAllowedToRedact();

    PublishState getPublishState();
}
