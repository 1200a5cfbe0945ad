package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.roletemplate.request.AdminRoleTemplateRequest;
import com.welvitro.collaborator.json.interfaces.roletemplate.request.CreateAdminRoleTemplateRequest;
import com.welvitro.collaborator.json.interfaces.roletemplate.request.EditAdminRoleTemplateRequest;
import com.welvitro.collaborator.json.interfaces.roletemplate.response.AdminRoleTemplate;
import com.welvitro.collaborator.json.interfaces.roletemplate.response.AdminRoleTemplatesResponse;
import com.welvitro.collaborator.json.interfaces.roletemplate.response.CodeDescriptionResponse;

/**
 * Service for managing role templates
 */
public interface AdminRoleTemplateService {

    /**
     * @return all role templates defined for the server
     * @super_permission_required
     */
    AdminRoleTemplatesResponse getRoleTemplates();

    /**
     * Returns role with role name specified
     *
     * @param request specification
     * @return role template detail
     * @super_permission_required
     */
    AdminRoleTemplate getRoleTemplate(AdminRoleTemplateRequest request);

    /**
     * Returns code descriptions (default permission matrixes) used by roles
     *
     * @return code descriptions
     * @super_permission_required
     */
    CodeDescriptionResponse getCodeDescriptions();

    /**
     * Creates new role
     *
     * @param request specification
     * @return created role
     * @super_permission_required
     */
    AdminRoleTemplate createRoleTemplate(CreateAdminRoleTemplateRequest request);

    /**
     * Edits a role
     *
     * @param request specification
     * @return edited role
     * @super_permission_required
     */
    AdminRoleTemplate editRoleTemplate(EditAdminRoleTemplateRequest request);
}
