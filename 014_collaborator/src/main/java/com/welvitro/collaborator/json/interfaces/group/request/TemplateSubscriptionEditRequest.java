/*
 * Combines the group template subscription guid and template fields with the template edit fields
 * and a newCount for the updated entry.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.group.HasNewCount;
import com.welvitro.collaborator.json.interfaces.subscription.request.TemplateEditRequest;

public interface TemplateSubscriptionEditRequest extends TemplateSubscriptionRequest, TemplateEditRequest, HasNewCount
{
}
