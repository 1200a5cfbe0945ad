/*
 * Client-side model of one review comment that keeps itself in step with a fresher copy from the
 * server. updateFrom compares that copy against this one, writes the changed values into this
 * object, and returns one IUpdate per change; each IUpdate notifies the registered
 * ICommentListeners when the caller runs it. Listeners live on a per-instance list that is not
 * serialized. copy() builds a separate twin with its own empty listener list. Inherited data is
 * passed in through AbstractDMVersionLocatable's InitData and read back with getInitData().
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

@Convertible
public class DMComment extends AbstractDMVersionLocatable implements IComment, IUpdateable<DMComment>, IsSerializable
{
    /**
     * Excluded from GWT RPC serialization, so listeners registered on one instance never travel
     * with it.
     */
    @GwtTransient
    private final ListenerList<ICommentListener> listeners = new ListenerList<ICommentListener>();

    @Convert
    private int id;

    @Convert
    private String text;

    @Convert
    private CommentType type;

    @Convert
    protected Boolean outdated;

    /**
     * Neither constructor nor updateFrom writes this or redactionDate; within this class they are
     * only read, by toString.
     */
    @Convert
    private Integer redactorId = null;

    @Convert
    private Date redactionDate = null;

    @Convert
    private PublishState publishState;

    /**
     * Boxed so it can hold null; the no-argument constructor leaves it null, and isRead unboxes
     * it.
     */
    @Convert
    protected Boolean markedRead;

    @Convert
    protected String whyNotAllowedToRedact;

    /**
     * Not a constructor parameter: it starts false and changes only through setEditable or
     * updateFrom.
     */
    @Convert
    protected Boolean isEditable = false;

    /**
     * isEditable, redactorId and redactionDate are not parameters, so they keep their
     * initializers: false, null and null.
     */
    public DMComment(AbstractDMVersionLocatable.InitData superInitData, int id, String text, CommentType type, PublishState publishState, Boolean markedRead, String whyNotAllowedToRedact, Boolean outdated)
    {
        super(superInitData);

        this.id = id;
        this.text = text;
        this.type = type;
        this.publishState = publishState;
        this.markedRead = markedRead;
        this.whyNotAllowedToRedact = whyNotAllowedToRedact;
        this.outdated = outdated;
    }

    /**
     * Used by serialization. markedRead and publishState stay null, while outdated is set to false
     * so isOutdated can unbox it.
     */
    protected DMComment()
    {
        this.id = 0;
        this.text = null;
        this.type = null;
        this.whyNotAllowedToRedact = null;
        this.outdated = false;
    }

    /**
     * Changes this comment's fields at once but defers every listener call to the returned list.
     * Running that list in order reports read state, publish state, redaction reason, editability
     * and text. The fields id, type, outdated, redactorId and redactionDate are never compared or
     * copied. Each IUpdate reads the field only when it runs, so a later updateFrom that changes
     * text before an earlier list runs makes textChanged report the newer text.
     */
    @Override
    public ArrayList<IUpdate> updateFrom(DMComment other)
    {
        ArrayList<IUpdate> result = Lists.newArrayList();

        // A null other queues only a deletion notice and leaves every field unchanged.
        if(other == null)
        {
            result.add(new IUpdate()
            {
                public void run()
                {
                    for(ICommentListener listener : listeners.getListeners())
                        listener.commentDeleted(DMComment.this);
                }
            });
        }
        else
        {
            // Skipped whenever this comment's own markedRead is null, so such a comment never
            // picks up a read flag here; any differing incoming value is copied, null included.
            if((markedRead != null) && !markedRead.equals(other.markedRead))
            {
                markedRead = other.markedRead;
                result.add(new IUpdate()
                {
                    public void run()
                    {
                        for(ICommentListener listener : listeners.getListeners())
                            listener.markedRead(DMComment.this);
                    }
                });
            }

            // A null incoming publishState never clears the current one; change is detected by
            // reference comparison with !=.
            if(other.publishState != null && publishState != other.publishState)
            {
                publishState = other.publishState;

                result.add(new IUpdate()
                {
                    public void run()
                    {
                        for(ICommentListener listener : listeners.getListeners())
                            listener.publishStateChanged(DMComment.this, publishState);
                    }
                });
            }

            // Guava's Objects.equal handles null on either side and treats two nulls as equal, so
            // this check and the next two can set their field to null.
            if(!Objects.equal(whyNotAllowedToRedact, other.whyNotAllowedToRedact))
            {
                whyNotAllowedToRedact = other.whyNotAllowedToRedact;
                result.add(new IUpdate()
                {
                    public void run()
                    {
                        for(ICommentListener listener : listeners.getListeners())
                            listener.whyNotAllowedToRedactChanged(DMComment.this, whyNotAllowedToRedact);
                    }
                });
            }

            if(!Objects.equal(isEditable, other.isEditable))
            {
                isEditable = other.isEditable;

                result.add(new IUpdate()
                {
                    public void run()
                    {
                        for(ICommentListener listener : listeners.getListeners())
                            listener.editabilityChanged(DMComment.this, isEditable);
                    }
                });
            }

            // For example, text "Fix typo" against other.text "Fix typos" stores "Fix typos" and
            // queues one textChanged call that carries it.
            if(!Objects.equal(text, other.text))
            {
                text = other.text;

                result.add(new IUpdate()
                {
                    @Override
                    public void run()
                    {
                        for(ICommentListener listener : listeners.getListeners())
                            listener.textChanged(DMComment.this, text);
                    }
                });
            }
        }

        return result;
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public CommentType getType()
    {
        return type;
    }

    /**
     * Auto-unboxes markedRead, so it requires a non-null value.
     */
    @Override
    public boolean isRead()
    {
        return markedRead;
    }

    /**
     * Auto-unboxes outdated, so it requires a non-null value.
     */
    @Override
    public boolean isOutdated()
    {
        return outdated;
    }

    @Override
    public PublishState getPublishState()
    {
        return publishState;
    }

    /**
     * The constructor has no parameter for isEditable or for the conversation provider, so both
     * are applied to the copy afterwards; redactorId and redactionDate are not carried over, and
     * the copy's listener list starts empty.
     */
    @Override
    public DMComment copy()
    {
        DMComment result = new DMComment(getInitData(), id, text, type, publishState, markedRead, whyNotAllowedToRedact, outdated);
        result.setEditable(isEditable);
        result.initBackReferences(getConversationProvider());

        return result;
    }

    @Override
    public void addCommentListener(ICommentListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeCommentListener(ICommentListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public String getWhyNotAllowedToRedact()
    {
        return whyNotAllowedToRedact;
    }

    /**
     * Accepts null; updateFrom then treats a later null from another comment as no change, since
     * Objects.equal matches two nulls.
     */
    public void setEditable(Boolean isEditable)
    {
        this.isEditable = isEditable;
    }

    @Override
    public Boolean isEditable()
    {
        return isEditable;
    }

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("id", id);
        builder.append("text", text);
        builder.append("type", type);
        builder.append("redactorId", redactorId);
        builder.append("redactionDate", redactionDate);
        builder.append("publishState", publishState);
        builder.append("markedRead", markedRead);
        builder.append("whyNotAllowedToRedact", whyNotAllowedToRedact);
        builder.append("outdated", outdated);
        return builder.toString();
    }
}
