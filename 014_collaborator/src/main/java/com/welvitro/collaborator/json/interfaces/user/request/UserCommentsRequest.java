/*
 * Adds a list of Integer review ids and a type string to a login lookup, and the type is free text
 * rather than an enum.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import java.util.List;

public interface UserCommentsRequest extends UserFindByLoginRequest {
    public List<Integer> getReviewIds();
    public void setReviewIds(List<Integer> reviewIds);

    public String getType();
    public void setType(String type);
}
