/*
 * Request carrying only the inherited guid, with no template named.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public interface TemplateRemoveAllRequest extends HasGuid
{
}
