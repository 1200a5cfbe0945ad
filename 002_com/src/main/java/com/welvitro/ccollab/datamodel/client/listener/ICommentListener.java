package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.PublishState;

/**
 * Observes an <code>IComment</code> and is notified when certain aspects of the comment changes.
 * <p>
 * Note that the order in which notifications are sent should not be relied upon.
 * Listeners should be designed not to assume that they receive a certain combination of
 * notifications.
 * </p>
 */
public interface ICommentListener {
    /**
     * Sent if the comment has been marked as read.
     */
    public void markedRead(IComment comment);

    /**
     * Sent when the reason the comment cannot be redacted changes. CommentAdapter.init always
     * sends it once with the current reason.
     */
    public void whyNotAllowedToRedactChanged(IComment comment, String whyNotAllowedToRedact);

    /**
     * Sent when the comment's publish state changes. init always sends it once as well.
     */
    public void publishStateChanged(IComment comment, PublishState publishState);
}
