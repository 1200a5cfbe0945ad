/*
 * Mixin for a replacement Role value, shared by AuthorEditRequest, FilePatternEditRequest and
 * TemplateEditRequest.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

import com.welvitro.collaborator.json.interfaces.user.request.Role;

public interface HasNewRole {
    Role getNewRole();

    void setNewRole(Role newRole);
}
