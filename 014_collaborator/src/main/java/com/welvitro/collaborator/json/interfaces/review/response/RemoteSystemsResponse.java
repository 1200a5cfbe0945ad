/*
 * Wraps a list of ReviewRemoteSystem entries as a single response object.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.List;

public interface RemoteSystemsResponse {

    public List<ReviewRemoteSystem> getRemoteSystems();

    public void setRemoteSystems(List<ReviewRemoteSystem> remoteSystems);

}
