/*
 * Public base joining template request fields with a guid, unlike its package-private author and
 * file-pattern counterparts.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.subscription.request.TemplateRequest;

public interface TemplateSubscriptionRequest extends TemplateRequest, HasGuid
{
}
