/*
 * Response shape that combines a list of UserInfo records with a GroupListResponse, so one object
 * carries both the individual users and the group list.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.group.response.GroupListResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;

import java.util.List;

public interface ParticipantResponse {

    public List<UserInfo> getUserInfos();

    public void setUserInfos(List<UserInfo> userInfos);

    public GroupListResponse getGroupListResponse();

    public void setGroupListResponse(GroupListResponse groupListResponse);

}
