package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.user.UserInfo;

import java.util.List;

/**
 * Response grouping UserInfo lists into four roles (moderators, authors, reviewers and observers),
 * each with its own getter and setter.
 */
public interface RecentParticipantsResponse {
	
	public List<UserInfo> getModerators();
    public void setModerators(List<UserInfo> moderators);	
	
	public List<UserInfo> getAuthors();
    public void setAuthors(List<UserInfo> authors);	

	public List<UserInfo> getReviewers();
    public void setReviewers(List<UserInfo> reviewers);	

	public List<UserInfo> getObservers();
    public void setObervers(List<UserInfo> observers);	
}
