/*
 * Keeps one comment's text, type and read, publish and redaction state on top of the location data
 * held by AbstractDMVersionLocatable, and notifies registered ICommentListeners when that state
 * changes. updateFrom merges the mutable state from another instance: it writes the new values at
 * once but returns the listener notifications as deferred IUpdate callbacks that the caller must
 * run. copy builds a new instance from the same values and back-references. The listener list is
 * marked GwtTransient, so registered listeners are never serialized.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Date;

/**
 * Represents a comment on a conversation and all of the standard metadata
 * associated with a comment.
 */
@Convertible
public class DMComment extends AbstractDMVersionLocatable implements IComment, IUpdateable<DMComment>, IsSerializable {

    @Convert private int id;
    @Convert private String text;
    @Convert private CommentType type;
    @Convert private Integer redactorId = null;
    @Convert private Date redactionDate = null;
    @GwtTransient private final ListenerList<ICommentListener> listeners = new ListenerList<ICommentListener>();
    @Convert private PublishState publishState;
    /**
     * A Boolean rather than a boolean, so it can be null; isRead treats null as unread, and
     * updateFrom skips read-state merging while it is null.
     */
    @Convert protected Boolean markedRead;
    @Convert protected String whyNotAllowedToRedact;


    public DMComment(AbstractDMVersionLocatable.InitData superInitData, int id, String text, CommentType type, PublishState publishState, Boolean markedRead,
            String whyNotAllowedToRedact) {
        super(superInitData);
        this.id = id;
        this.text = text;
        this.type = type;

        this.publishState = publishState;
        this.markedRead = markedRead;

        this.whyNotAllowedToRedact = whyNotAllowedToRedact;
    }

    // GWT
    protected DMComment() {
    }


    /**
     * Changes are checked in a fixed order (read flag, publish state, redaction reason) and the
     * callbacks are returned in that order. The publish-state and redaction-reason callbacks read
     * the fields when they run, not when they are created, so if a second updateFrom runs before
     * they fire, listeners receive the later value.
     */
    public ArrayList<IUpdate> updateFrom(DMComment other) {
        ArrayList<IUpdate> updates = Lists.newArrayList();
        // Example: when this comment holds null and the other holds true, nothing changes. When
        // this comment holds true and the other holds null, the field becomes null and listeners
        // are notified; after that, later merges never update the read flag.
        if (markedRead != null && !markedRead.equals(other.markedRead)) {
            this.markedRead = other.markedRead;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (ICommentListener listener : listeners.getListeners()) {
                        listener.markedRead(DMComment.this);
                    }
                }
            });
        }


        // A null incoming state is ignored, so updateFrom can never clear publishState. The two
        // values are compared by reference with the != operator.
        if (other.publishState != null && this.publishState != other.publishState) {
            this.publishState = other.publishState;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (ICommentListener listener : listeners.getListeners()) {
                        listener.publishStateChanged(DMComment.this, publishState);
                    }
                }
            });
        }

        // Objects.equal treats two nulls as equal, so a null from the other comment clears a
        // stored reason and notifies listeners, while null on both sides does nothing.
        if (!Objects.equal(this.whyNotAllowedToRedact, other.whyNotAllowedToRedact)) {
            this.whyNotAllowedToRedact = other.whyNotAllowedToRedact;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (ICommentListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToRedactChanged(DMComment.this, whyNotAllowedToRedact);
                    }
                }
            });
        }

        return updates;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public CommentType getType() {
        return type;
    }

    @Override
    public boolean isRead() {
        return markedRead != null && markedRead;
    }

    @Override
    public PublishState getPublishState() {
        return publishState;
    }


    /**
     * The new instance starts with its own empty listener list, so listeners registered on this
     * comment are not carried over. Back-references are set again from this comment's conversation
     * provider.
     */
    public DMComment copy() {
        DMComment newComment = new DMComment(this.getInitData(), this.id, this.text, this.type, this.publishState, this.markedRead, this.whyNotAllowedToRedact);
        newComment.initBackReferences(this.getConversationProvider());
        return newComment;
    }

    @Override
    public void addCommentListener(ICommentListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeCommentListener(ICommentListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String getWhyNotAllowedToRedact() {
        return whyNotAllowedToRedact;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        // The superclass's own text is embedded as the first entry, so location data appears ahead
        // of the comment's fields.
        builder.append("super()", super.toString());
        builder.append("id", id);
        builder.append("text", text);
        builder.append("type", type);
        builder.append("redactorId", redactorId);
        builder.append("redactionDate", redactionDate);
        builder.append("publishState", publishState);
        builder.append("markedRead", markedRead);
        builder.append("whyNotAllowedToRedact", whyNotAllowedToRedact);
        return builder.toString();    
    }    
}
