/*
 * Lists recently used users by role, through four per-role getters or through get with an IRole.
 * It also reports emptiness and size.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.ArrayList;

public interface IRecentParticipants {
  ArrayList<? extends IUser> getModerators();

  ArrayList<? extends IUser> getAuthors();

  ArrayList<? extends IUser> getReviewers();

  ArrayList<? extends IUser> getObservers();

  ArrayList<? extends IUser> get(IRole role);

  boolean isEmpty();

  int size();
}
