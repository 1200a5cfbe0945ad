/*
 * Combines the template subscription fields and login with the TemplateEditRequest fields for an
 * edit.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import com.welvitro.collaborator.json.interfaces.subscription.request.TemplateEditRequest;

public interface EditTemplateSubscriptionRequest extends
		TemplateSubscriptionRequest, TemplateEditRequest {

}
