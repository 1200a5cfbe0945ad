/*
 * Combines the create-request accessors with HasId, so an edit carries the same template data plus
 * an id.
 */
package com.welvitro.collaborator.json.interfaces.template.request;

import com.welvitro.collaborator.json.interfaces.HasId;

public interface EditAdminTemplateRequest extends CreateAdminTemplateRequest, HasId {

}
