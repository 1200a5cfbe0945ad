/*
 * Lists of users grouped by review role, with one getter per role, a lookup by IRole, and
 * emptiness and size queries.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

public interface IRecentParticipants {
    List<? extends IUser> getModerators();

    List<? extends IUser> getAuthors();

    List<? extends IUser> getReviewers();

    List<? extends IUser> getObservers();

    List<? extends IUser> get(IRole role);

    boolean isEmpty();

    int size();
}
