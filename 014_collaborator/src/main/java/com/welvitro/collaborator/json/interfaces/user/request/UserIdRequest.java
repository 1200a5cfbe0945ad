/*
 * Request that holds a single Integer user id, boxed so it may be null.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public interface UserIdRequest {

	public Integer getId();

	public void setId(Integer id);

}
