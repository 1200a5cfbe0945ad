/*
 * Mixin for a Role value, shared by AuthorRequest, FilePatternRequest and TemplateRequest.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

import com.welvitro.collaborator.json.interfaces.user.request.Role;

public interface HasRole {
    Role getRole();

    void setRole(Role role);
}
