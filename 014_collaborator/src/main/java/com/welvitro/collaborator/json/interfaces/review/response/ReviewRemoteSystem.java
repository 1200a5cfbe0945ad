/*
 * Identifies a remote system by an Integer id and a title, with its kind given by
 * ReviewRemoteSystemType. RemoteSystemsResponse lists these, and each ReviewRemoteSystemItem
 * points at one.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.remotesystem.ReviewRemoteSystemType;

public interface ReviewRemoteSystem {

    public Integer getId();

    public void setId(Integer id);

    public String getTitle();

    public void setTitle(String title);

    public ReviewRemoteSystemType getType();

    public void setType(ReviewRemoteSystemType type);

}
