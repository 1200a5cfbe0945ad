/*
 * Joins a guid with one template; TemplateDefaultResponse extends it to echo these fields.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.subscription.HasTemplate;

public interface TemplateDefaultRequest extends HasGuid, HasTemplate
{
}
