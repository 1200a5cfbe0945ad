/*
 * Base for the create, edit and delete template subscription requests, adding a login from
 * HasLogin to TemplateRequest.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import com.welvitro.collaborator.json.interfaces.subscription.request.TemplateRequest;
import com.welvitro.collaborator.json.interfaces.user.HasLogin;

public interface TemplateSubscriptionRequest extends TemplateRequest,
		HasLogin {

}
