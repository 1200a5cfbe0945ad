/*
 * Provides an empty comment listener to extend, and a static init that brings a listener up to
 * date by replaying the comment's current read flag, redaction reason and publish state as change
 * events.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;

/**
 * Default implementation which does nothing.
 *
 */
public class CommentAdapter implements ICommentListener {

    @Override
    public void markedRead(IComment comment) {
    }

    @Override
    public void publishStateChanged(IComment comment, PublishState publishState) {
    }

    @Override
    public void whyNotAllowedToRedactChanged(IComment comment, String whyNotAllowedToRedact) {
    }

    /**
     * Sends all initial notifications.
     */
    public static void init(IComment comment, ICommentListener listener) {
        // There is no event for unread, so an unread comment sends nothing here and the listener
        // just gets the other two calls.
        if (comment.isRead()) {
            listener.markedRead(comment);
        }
        listener.whyNotAllowedToRedactChanged(comment, comment.getWhyNotAllowedToRedact());
        listener.publishStateChanged(comment, comment.getPublishState());
    }
}
