package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.reviewprocess.AdminReviewProcessOptions;
import com.welvitro.collaborator.json.interfaces.reviewprocess.response.AdminHideFileRolePhaseResponse;

/**
 * Admin Review Process Options service.
 * Allows querying and editing review process options.
 * <p/>
 * Requires super permission administrator
 */
public interface AdminReviewProcessOptionsService {

    /**
     * @return review process options of the server
     * @super_permission_required
     */
    AdminReviewProcessOptions getReviewProcessOptions();

    /**
     * Edits review process options of the server
     *
     * @param request edited review process options of the server
     * @return edited review process options
     * @super_permission_required
     */
    AdminReviewProcessOptions editReviewProcessOptions(AdminReviewProcessOptions request);

    /**
     * @return Returns available options for "Hide File" and "Remove File" role template option
     * @super_permission_required
     */
    AdminHideFileRolePhaseResponse getHideFileRolePhaseValues();
}
