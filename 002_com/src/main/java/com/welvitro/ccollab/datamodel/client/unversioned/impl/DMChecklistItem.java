/*
 * Holds one checklist item's name, status, timestamp and user id for GWT RPC, while the owning
 * review summary and the item id are transient and must be set through initBackReferences after
 * construction or transfer. The user is looked up through that summary, so getUser needs it set.
 * updateFrom merges a newer copy into this one and returns deferred updates that, when run, tell
 * the registered listeners the status changed.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.impl.DMContributor;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.impl.IUpdateable;
import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;
import com.welvitro.ccollab.datamodel.client.unversioned.IChecklistItem;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Date;

public class DMChecklistItem implements IChecklistItem, IsSerializable, IUpdateable<DMChecklistItem>
{
  private String name;
  private Boolean status;
  private Date timestamp;
  private int userId;

  @GwtTransient
  private final ListenerList<IChecklistItemListener> listeners = new ListenerList<IChecklistItemListener>();

  @GwtTransient
  private DMUnversionedReviewSummary reviewSummary;

  /**
   * Not serialized, so it reads 0 until initBackReferences runs.
   */
  @GwtTransient
  private int id;

  private DMChecklistItem(){} // GWT RPC
  public DMChecklistItem(String name, Boolean status, Date timestamp, int userId)
  {
    this.name = name;
    this.status = status;
    this.timestamp = timestamp;
    this.userId = userId;
  }

  protected void initBackReferences(DMUnversionedReviewSummary reviewSummary, int id)
  {
    this.reviewSummary = reviewSummary;
    this.id = id;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public int getId()
  {
    return id;
  }

  @Override
  public DMReviewSummary getReviewSummary()
  {
    return reviewSummary;
  }

  @Override
  public boolean getStatus()
  {
    // The stored Boolean is unboxed here, so status must be non-null when this is called.
    return status;
  }

  @Override
  public Date getTimestamp()
  {
    return timestamp;
  }

  @Override
  public DMContributor getUser()
  {
    // A user id of 0 or less means no user and returns null without touching the summary.
    if (userId > 0)
        return reviewSummary.getUser(userId);
    else return null;
  }

  /**
   * The copy shares the summary and id but starts with its own empty listener list, so listeners
   * are not carried over.
   */
  public DMChecklistItem copy()
  {
    DMChecklistItem newChecklistItem = new DMChecklistItem(name, status, timestamp, userId);
    newChecklistItem.initBackReferences(reviewSummary, id);
    return newChecklistItem;
  }

  public ArrayList<IUpdate> updateFrom(DMChecklistItem other)
  {
    ArrayList<IUpdate> updates = Lists.newArrayList();

    // Only a changed, non-null status is merged; timestamp and user are taken along with it and
    // are otherwise ignored, so an item differing only in timestamp changes nothing and yields an
    // empty list.
    if (other.status != null && !other.status.equals(status)) {
        status = other.status;
        timestamp = other.timestamp;
        userId = other.userId;

        // The update reads status, user and timestamp when it runs, not when it is created, so
        // listeners see the values current at that moment.
        updates.add(new IUpdate()
                    {
                      public void run()
                      {
                        // notify listeners
                        DMContributor user = getUser();
                        for (IChecklistItemListener listener : listeners.getListeners()) {
                          listener.checklistItemStatusChanged(DMChecklistItem.this, status, user, timestamp);
                        }
                      }
                    });              
    }
    
    return updates;
  }

  public void addChecklistItemListener( IChecklistItemListener listener)
  {
    listeners.add(listener);
  }

  public void removeChecklistItemListener(IChecklistItemListener listener)
  {
    listeners.remove(listener);
  }

  @Override
  public String toString()
  {
    ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("name", name);
    builder.append("status", status);
    builder.append("userId", userId);
    builder.append("timestamp", timestamp);
    return builder.toString();
  }
}
