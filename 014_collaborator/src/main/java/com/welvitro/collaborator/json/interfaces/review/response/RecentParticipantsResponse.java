/*
 * Groups UserInfo lists into four independent buckets (moderators, authors, reviewers and
 * observers), each with its own getter and setter.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;

import java.util.List;

public interface RecentParticipantsResponse {

    public List<UserInfo> getModerators();

    public void setModerators(List<UserInfo> moderators);

    public List<UserInfo> getAuthors();

    public void setAuthors(List<UserInfo> authors);

    public List<UserInfo> getReviewers();

    public void setReviewers(List<UserInfo> reviewers);

    public List<UserInfo> getObservers();

    /**
     * This is the only setter for the observers list, and callers must use the name setObervers
     * exactly as written.
     */
    public void setObervers(List<UserInfo> observers);

}
