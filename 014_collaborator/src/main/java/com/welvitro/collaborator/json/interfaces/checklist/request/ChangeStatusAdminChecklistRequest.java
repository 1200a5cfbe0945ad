/*
 * Carries only the Integer id inherited from HasId and declares no members of its own.
 */
package com.welvitro.collaborator.json.interfaces.checklist.request;

import com.welvitro.collaborator.json.interfaces.HasId;

public interface ChangeStatusAdminChecklistRequest extends HasId {
}
