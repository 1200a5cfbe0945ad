/*
 * Has the create request properties, including the combined config type, plus an Integer id.
 */
package com.welvitro.collaborator.json.interfaces.customfield.request;

import com.welvitro.collaborator.json.interfaces.HasId;

public interface EditAdminCustomFieldRequest extends CreateAdminCustomFieldRequest, HasId {
}
