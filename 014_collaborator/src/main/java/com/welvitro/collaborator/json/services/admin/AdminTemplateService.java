package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.template.request.CreateAdminTemplateRequest;
import com.welvitro.collaborator.json.interfaces.template.request.EditAdminTemplateRequest;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplate;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplatesResponse;

/**
 * Admin Review Templates service.
 * Allows querying, creating, editing, enabling and disabling review templates.
 * <p/>
 * Requires super permission administrator
 */
public interface AdminTemplateService {

    /**
     * @super_permission_required
     * @return all enabled review templates defined on the system
     */
    AdminTemplatesResponse getEnabledTemplates();

    /**
     * @super_permission_required
     * @return all disabled templates defined for the server
     */
    AdminTemplatesResponse getDisabledTemplates();

    /**
     * @super_permission_required
     * Creates new template
     *
     * @param request definition of template
     * @return created template
     */
    AdminTemplate createTemplate(CreateAdminTemplateRequest request);

    /**
     * @super_permission_required
     * Edits or moves template
     *
     * @param request specification of templates changed parameters
     * @return edited or moved template
     */
    AdminTemplate editTemplate(EditAdminTemplateRequest request);

    /**
     * @super_permission_required
     * Disables template
     *
     * @param request template to be disabled
     * @return disabled AdminTemplate
     */
    AdminTemplate disableTemplate(HasId request);

    /**
     * @super_permission_required
     * Enables template
     *
     * @param request template to be enabled
     * @return enabled AdminTemplate
     */
    AdminTemplate enableTemplate(HasId request);
}
