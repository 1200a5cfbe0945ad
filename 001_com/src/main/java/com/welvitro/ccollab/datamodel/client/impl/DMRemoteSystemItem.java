/*
 * Represents one issue or work item in a remote system: id, title, URL, status and owning remote
 * system, plus a back-reference to the review summary that holds it. Fresh data is merged in with
 * updateFrom, which changes status and title in place at once but returns the listener
 * notifications as deferred IUpdate actions, so the caller decides when listeners hear of the
 * change. The listener list and the back-reference are marked GwtTransient and are not sent by GWT
 * serialization; the back-reference is set through initBackReferences.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.listener.IRemoteSystemItemListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;

/**
 * Item from a remote system, generally this is either an issue or a work item (depending upon the remote system).
 */
@Convertible
public class DMRemoteSystemItem implements IRemoteSystemItem, IUpdateable<DMRemoteSystemItem>, IsSerializable {

    @Convert
    String status;

    @Convert
    String title;

    @Convert
    Integer id;

    @Convert
    IRemoteSystem remoteSystem;

    @Convert
    String url;

    /**
     * Listeners belong to this instance only; copy gives the new item its own empty list.
     */
    @GwtTransient
    private final ListenerList<IRemoteSystemItemListener> listeners = new ListenerList<IRemoteSystemItemListener>();

    @GwtTransient
    private DMReviewSummary reviewSummary;

    public DMRemoteSystemItem(Integer id, String title, String url, String status, IRemoteSystem remoteSystem) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.status = status;
        this.remoteSystem = remoteSystem;
    }

    /**
     * Constructor for serialization only; the other fields also stay null.
     */
    @SuppressWarnings("UnusedDeclaration")
    private DMRemoteSystemItem() {
        id = null;
    }

    /**
     * Records which review summary holds this item; copy passes the same summary on to the new
     * item.
     */
    protected void initBackReferences(DMReviewSummary reviewSummary) {
        this.reviewSummary = reviewSummary;
    }

    public Integer getId() {
        return id;
    }

    public IRemoteSystem getRemoteSystem() {
        return remoteSystem;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getStatus() {
        return status;
    }

    public void addIRemoteSystemItemListener(IRemoteSystemItemListener listener) {
        listeners.add(listener);
    }

    public void removeIRemoteSystemItemListener(IRemoteSystemItemListener listener) {
        listeners.remove(listener);
    }

    /**
     * A null field in other is ignored, so an update can never clear status or title, and an equal
     * value produces no update; id, url and remoteSystem are never merged. For example, an item
     * with status "Open" merged with one carrying status "Closed" and a null title changes only
     * its status and returns one update.
     */
    public ArrayList<IUpdate> updateFrom(DMRemoteSystemItem other) {
        ArrayList<IUpdate> updates = Lists.newArrayList();

        if (other.status != null && !other.status.equals(status)) {
            status = other.status;

            // The action reads the status field when it runs, not when it is created, so if a
            // second updateFrom happens first, listeners see the newer value.
            updates.add(new IUpdate() {
                public void run() {
                    for (IRemoteSystemItemListener listener : listeners.getListeners()) {
                        listener.remoteSystemItemStatusChanged(DMRemoteSystemItem.this, status);
                    }
                }
            });
        }

        if (other.title != null && !other.title.equals(title)) {
            title = other.title;

            updates.add(new IUpdate() {
                public void run() {
                    for (IRemoteSystemItemListener listener : listeners.getListeners()) {
                        listener.remoteSystemItemTitleChanged(DMRemoteSystemItem.this, title);
                    }
                }
            });
        }

        return updates;
    }

    public DMRemoteSystemItem copy() {
        // Copies the five serialized values and the review back-reference; listeners are not
        // copied.
        DMRemoteSystemItem newWorkItem = new DMRemoteSystemItem(id, title, url, status, remoteSystem);
        newWorkItem.initBackReferences(reviewSummary);
        return newWorkItem;
    }

    /**
     * Determines which review contains this item.  If known, this will be the DMReviewSummary
     * which contains this DMRemoteSystemItem (if this item is present in the global list of
     * referenced items, then the review summary which contains this item is undefined).
     */
    @Override
    public DMReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("id", id);
        builder.append("remoteSystem", remoteSystem);
        builder.append("title", title);
        builder.append("url", url);
        builder.append("status", status);
        return builder.toString();
    }
}
