/*
 * Marker request that adds no members beyond the id it inherits from HasId.
 */
package com.welvitro.collaborator.json.interfaces.template.request;

import com.welvitro.collaborator.json.interfaces.HasId;

public interface ChangeStatusAdminTemplateRequest extends HasId {

}
