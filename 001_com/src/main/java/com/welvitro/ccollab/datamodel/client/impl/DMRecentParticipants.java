/*
 * Groups recently seen users into four role lists: moderators, authors, reviewers and observers.
 * get picks one list by testing the role's flags in a fixed order, and isEmpty and size combine
 * all four lists. The lists are kept as given, so isEmpty and size work only when all four are
 * non-null.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IRecentParticipants;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;

@Convertible
public class DMRecentParticipants implements IRecentParticipants, IsSerializable {

    @Convert
    private ArrayList<DMUser> moderators;
    @Convert
    private ArrayList<DMUser> authors;
    @Convert
    private ArrayList<DMUser> reviewers;
    @Convert
    private ArrayList<DMUser> observers;


    public DMRecentParticipants(ArrayList<DMUser> moderators,
                                ArrayList<DMUser> authors,
                                ArrayList<DMUser> reviewers,
                                ArrayList<DMUser> observers) {

        this.moderators = moderators;
        this.authors = authors;
        this.reviewers = reviewers;
        this.observers = observers;
    }

    /**
     * Private no-argument constructor for GWT serialization; all four lists stay null.
     */
    @SuppressWarnings("UnusedDeclaration")
    private DMRecentParticipants() {
    }

    public ArrayList<DMUser> getModerators() {
        return moderators;
    }

    public ArrayList<DMUser> getAuthors() {
        return authors;
    }

    public ArrayList<DMUser> getReviewers() {
        return reviewers;
    }

    public ArrayList<DMUser> getObservers() {
        return observers;
    }

    @Override
    public ArrayList<DMUser> get(IRole forRole) {
        // Checks run moderator, author, reviewer, then observer, so a role that reports more than
        // one kind gets the first match, for example authors for a role that is both author and
        // reviewer; the live list is returned.
        if (forRole.isModerator())
            return this.moderators;

        if (forRole.isAuthor())
            return this.authors;

        if (forRole.isReviewer())
            return this.reviewers;

        if (forRole.isObserver())
            return this.observers;

        // A role with none of the four flags ends here with an unchecked exception rather than a
        // null result.
        throw new RuntimeException("Unrecognized role: " + forRole);
    }

    @Override
    public boolean isEmpty() {
        // Stops at the first non-empty list; a null list reached before that throws
        // NullPointerException.
        return moderators.isEmpty() && authors.isEmpty() && reviewers.isEmpty() && observers.isEmpty();
    }

    @Override
    public int size() {
        // For example, 1 moderator, 2 authors, 3 reviewers and no observers gives 6; a user who
        // appears in two lists counts twice.
        return moderators.size() + authors.size() + reviewers.size() + observers.size();
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("moderators", moderators);
        builder.append("authors", authors);
        builder.append("reviewers", reviewers);
        builder.append("observers", observers);
        return builder.toString();
    }
}
