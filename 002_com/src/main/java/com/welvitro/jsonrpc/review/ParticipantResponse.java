package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.group.GroupListResponse;
import com.welvitro.jsonrpc.user.UserInfo;

import java.util.List;

/**
 * Response pairing a list of UserInfo entries with one GroupListResponse, so user and group data
 * arrive together in one object.
 */
public interface ParticipantResponse {

    public List<UserInfo> getUserInfos();
    public void setUserInfos(List<UserInfo> userInfos);

    public GroupListResponse getGroupListResponse();
    public void setGroupListResponse(GroupListResponse groupListResponse);
}
