/*
 * Base for the create, edit and delete file subscription requests, made of the FilePatternRequest
 * fields plus a login from HasLogin.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import com.welvitro.collaborator.json.interfaces.subscription.request.FilePatternRequest;
import com.welvitro.collaborator.json.interfaces.user.HasLogin;

public interface FilePatternSubscriptionRequest extends FilePatternRequest,
		HasLogin {

}
