package com.welvitro.ccollab.datamodel.client;

/**
 * Identified by a string GUID rather than an int id like most types here.
 */
public interface IGroup {
  String getGuid();

  String getTitle();

  String getDescription();

  boolean isAssociableWithReviews();

  boolean isReviewPool();

  boolean isActive();

  /**
   * Is this group synced from remote system?
   *
   * @return true if group is synced from remote system
   */
  boolean isSyncedFromRemoteSystem();
}
