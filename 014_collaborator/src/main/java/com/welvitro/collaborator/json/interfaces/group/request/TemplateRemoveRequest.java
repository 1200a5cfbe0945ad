/*
 * Joins a guid with a template from HasTemplate, naming one template to remove.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.subscription.HasTemplate;

public interface TemplateRemoveRequest extends HasGuid, HasTemplate
{
}
