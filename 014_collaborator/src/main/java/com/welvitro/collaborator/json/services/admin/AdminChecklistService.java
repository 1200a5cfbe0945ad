package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.checklist.request.ChangeStatusAdminChecklistRequest;
import com.welvitro.collaborator.json.interfaces.checklist.request.CreateAdminChecklistRequest;
import com.welvitro.collaborator.json.interfaces.checklist.request.EditAdminChecklistRequest;
import com.welvitro.collaborator.json.interfaces.checklist.response.AdminChecklist;
import com.welvitro.collaborator.json.interfaces.checklist.response.AdminChecklistsResponse;

/**
 * Admin checklists API service.
 * Allows creation, modification, retrieval, disabling and enabling of user defined checklist types.
 * <p/>
 * Requires site administrator.
 */
public interface AdminChecklistService {

    /**
     * @super_permission_required
     * @return list of all checklist types defined on the system
     */
    AdminChecklistsResponse getChecklists();

    /**
     * @super_permission_required
     * Creates checklist type
     * @param request specification of new checklist type
     * @return created AdminChecklist
     */
    AdminChecklist createChecklist(CreateAdminChecklistRequest request);

    /**
     * @super_permission_required
     * Edits checklist type definition
     * @param request specification of the checklist
     * @return edited AdminChecklist
     */
    AdminChecklist editChecklist(EditAdminChecklistRequest request);

    /**
     * @super_permission_required
     * Enables previously disabled checklist
     * @param request specification of checklist to be enabled
     * @return edited AdminChecklist
     */
    AdminChecklist enableChecklist(ChangeStatusAdminChecklistRequest request);

    /**
     * @super_permission_required
     * Disables checklist. The invocation will fail if the checklist is still used, even if only in already finished reviews.
     * @param request specification of checklist to be disabled
     * @return edited AdminChecklist
     */
    AdminChecklist disableChecklist(ChangeStatusAdminChecklistRequest request);
}
