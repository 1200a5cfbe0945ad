package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.customfield.request.CreateAdminCustomFieldRequest;
import com.welvitro.collaborator.json.interfaces.customfield.request.DeleteAdminCustomFieldRequest;
import com.welvitro.collaborator.json.interfaces.customfield.request.EditAdminCustomFieldRequest;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomField;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomFieldsResponse;

/**
 * Service to query, create, edit and delete custom fields.
 */
public interface AdminCustomFieldService {

    /**
     * @return list of all custom review fields defined for the system.
     */
    AdminCustomFieldsResponse getReviewCustomFields();

    /**
     * @return list of all custom participant fields defined for the system.
     */
    AdminCustomFieldsResponse getParticipantCustomFields();

    /**
     * @return list of all custom defect fields defined for the system.
     */
    AdminCustomFieldsResponse getDefectCustomFields();

    /**
     * @return list of all checklist group custom fields defined for the system.
     */
    AdminCustomFieldsResponse getChecklistCustomFields();

    /**
     * Creates review custom field
     *
     * @param request creation specification
     * @return created field
     */
    AdminCustomField createReviewCustomField(CreateAdminCustomFieldRequest request);

    /**
     * Creates participant custom field
     *
     * @param request creation specification
     * @return created field
     */
    AdminCustomField createParticipantCustomField(CreateAdminCustomFieldRequest request);

    /**
     * Creates defect custom field
     *
     * @param request creation specification
     * @return created field
     */
    AdminCustomField createDefectCustomField(CreateAdminCustomFieldRequest request);

    /**
     * Creates checklist custom field
     *
     * @param request creation specification
     * @return created field
     */
    AdminCustomField createChecklistCustomField(CreateAdminCustomFieldRequest request);

    /**
     * Edits existing review custom field
     *
     * @param request edition specification
     * @return edited field
     */
    AdminCustomField editReviewCustomField(EditAdminCustomFieldRequest request);

    /**
     * Edits existing participant custom field
     *
     * @param request edition specification
     * @return edited field
     */
    AdminCustomField editParticipantCustomField(EditAdminCustomFieldRequest request);

    /**
     * Edits existing defect custom field
     *
     * @param request edition specification
     * @return edited field
     */
    AdminCustomField editDefectCustomField(EditAdminCustomFieldRequest request);

    /**
     * Edits existing checklist custom field
     *
     * @param request edition specification
     * @return edited field
     */
    AdminCustomField editChecklistCustomField(EditAdminCustomFieldRequest request);

    /**
     * Deletes existing review custom field
     *
     * @param request specification of field to delete
     */
    void deleteReviewCustomField(DeleteAdminCustomFieldRequest request);

    /**
     * Deletes existing participant custom field
     *
     * @param request specification of field to delete
     */
    void deleteParticipantCustomField(DeleteAdminCustomFieldRequest request);

    /**
     * Deletes existing defect custom field
     *
     * @param request specification of field to delete
     */
    void deleteDefectCustomField(DeleteAdminCustomFieldRequest request);

    /**
     * Deletes existing checklist custom field
     *
     * @param request specification of field to delete
     */
    void deleteChecklistCustomField(DeleteAdminCustomFieldRequest request);
}
