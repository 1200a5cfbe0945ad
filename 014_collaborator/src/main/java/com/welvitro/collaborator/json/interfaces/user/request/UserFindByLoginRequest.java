/*
 * Adds nothing to HasLogin and is extended by the permission, comment and remote-mapping requests.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import com.welvitro.collaborator.json.interfaces.user.HasLogin;

public interface UserFindByLoginRequest extends HasLogin {

}
