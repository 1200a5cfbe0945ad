/*
 * Read-only view of one checklist item of a review summary: its name, id, boolean status,
 * contributing user and timestamp, plus registration of listeners for its changes.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;

import java.util.Date;

public interface IChecklistItem
{
   String getName();


   int getId();


   IReviewSummary getReviewSummary();


   boolean getStatus();


   IContributor getUser();


   Date getTimestamp();


   void addChecklistItemListener(IChecklistItemListener listener);


   void removeChecklistItemListener(IChecklistItemListener listener);
}
