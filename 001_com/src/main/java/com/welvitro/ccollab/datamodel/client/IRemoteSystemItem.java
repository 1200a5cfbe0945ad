/*
 * Represents an item in a remote system that is linked to a review summary, with its title, status
 * and URL, and supports listeners. It returns the concrete DMReviewSummary rather than an
 * interface.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IRemoteSystemItemListener;

public interface IRemoteSystemItem {
  Integer getId();

  IRemoteSystem getRemoteSystem();

  String getTitle();

  String getStatus();

  String getUrl();

  DMReviewSummary getReviewSummary();

  void addIRemoteSystemItemListener(IRemoteSystemItemListener listener);

  void removeIRemoteSystemItemListener(IRemoteSystemItemListener listener);
}
