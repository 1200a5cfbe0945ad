/*
 * Exposes one named checklist item within a review summary. It carries a checked status, the user
 * and time of the last change, custom field values and listener registration.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;

import java.util.Date;

public interface IChecklistItem extends ICustomFieldTarget {
  String getName();

  int getId();

  IReviewSummary getReviewSummary();

  /**
   * The status is a plain boolean, so an item is either checked or not.
   */
  boolean getStatus();

  IContributor getUser();

  Date getTimestamp();

  void addChecklistItemListener(IChecklistItemListener listener);

  void removeChecklistItemListener(IChecklistItemListener listener);
}
