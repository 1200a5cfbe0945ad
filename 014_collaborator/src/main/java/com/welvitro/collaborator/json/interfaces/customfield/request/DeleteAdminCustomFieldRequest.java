/*
 * Identifies the custom field only by the Integer id inherited from HasId.
 */
package com.welvitro.collaborator.json.interfaces.customfield.request;

import com.welvitro.collaborator.json.interfaces.HasId;

public interface DeleteAdminCustomFieldRequest extends HasId {
}
