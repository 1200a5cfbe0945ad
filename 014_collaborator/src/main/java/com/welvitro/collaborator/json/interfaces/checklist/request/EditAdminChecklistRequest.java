/*
 * Has the same properties as the create request, plus an Integer id from HasId.
 */
package com.welvitro.collaborator.json.interfaces.checklist.request;

import com.welvitro.collaborator.json.interfaces.HasId;

public interface EditAdminChecklistRequest extends CreateAdminChecklistRequest, HasId {
}
