/*
 * Sorts the users recently assigned alongside the current user into four role lists: moderators,
 * authors, reviewers and observers. The constructor asks the engine for recent role/user pairs,
 * filtered by template and group. It wraps each user as a DMUser relative to the current user and
 * files it under its role. get, size and isEmpty then read those lists without further queries.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IRecentParticipants;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.collections.Pair;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.List;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMRecentParticipants implements IRecentParticipants {
    @Convert
    private final List<DMUser> moderators;
    @Convert
    private final List<DMUser> authors;
    @Convert
    private final List<DMUser> reviewers;
    @Convert
    private final List<DMUser> observers;

    public DMRecentParticipants(User currentUser, ReviewTemplate templateFilter, GroupDescription groupFilter) {
        Engine engine = currentUser.getEngine();
        // Each pair yields one entry, so a user who is recent in two roles appears in both lists.
        List<Pair<Role,User>> recentAssignments = engine.assignmentsRecent(13, currentUser, templateFilter, groupFilter);
        // Each list is presized to the total pair count, which is the most any single role can
        // receive.
        moderators = Lists.newArrayListWithCapacity(recentAssignments.size());
        authors = Lists.newArrayListWithCapacity(recentAssignments.size());
        reviewers = Lists.newArrayListWithCapacity(recentAssignments.size());
        observers = Lists.newArrayListWithCapacity(recentAssignments.size());
        for (Pair<Role, User> assignment : recentAssignments) {
            Role role = assignment.getA();
            DMUser user = new DMUser(assignment.getB(), currentUser);
            // The checks run in a fixed order and the first match wins, so a role reporting both
            // moderator and author lands only in moderators. A role matching none of the four
            // aborts construction with RuntimeException.
            if (role.isModerator())
                moderators.add(user);
            else if (role.isAuthor())
                authors.add(user);
            else if (role.isReviewer())
                reviewers.add(user);
            else if (role.isObserver())
                observers.add(user);
            else
                throw new RuntimeException("Unrecognized role type: " + role);
        }
    }

    @SuppressWarnings("unused")
    private DMRecentParticipants() {
        this.moderators = null;
        this.authors = null;
        this.reviewers = null;
        this.observers = null;
    }

    public List<DMUser> getModerators() {
        return moderators;
    }

    public List<DMUser> getAuthors() {
        return authors;
    }

    public List<DMUser> getReviewers() {
        return reviewers;
    }

    public List<DMUser> getObservers() {
        return observers;
    }

    /**
     * Uses the same precedence as the constructor and returns the field's own list, not a copy.
     */
    public List<DMUser> get(IRole role) {
        if (role.isModerator())
            return moderators;
        else if (role.isAuthor())
            return authors;
        else if (role.isReviewer())
            return reviewers;
        else if (role.isObserver())
            return observers;
        throw new RuntimeException("Unrecognized role: " + role);
    }

    public boolean isEmpty() {
        return moderators.isEmpty() &&
               authors.isEmpty()    &&
               reviewers.isEmpty()  &&
               observers.isEmpty();
    }

    /**
     * Sums the four lists; for example, three moderators and two reviewers give 5.
     */
    public int size() {
        return moderators.size() + authors.size() + reviewers.size() + observers.size();
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
    }
}
