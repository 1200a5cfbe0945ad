/*
 * Per-user permission flags reached by login through UserFindByLoginRequest, with seven Boolean
 * switches covering child groups, templates, custom fields, checklists, roles, automatic links and
 * remote systems.
 */
package com.welvitro.collaborator.json.interfaces.user;

import com.welvitro.collaborator.json.interfaces.user.request.UserFindByLoginRequest;

public interface UserPermissions extends UserFindByLoginRequest {

    /**
     * Each flag is a Boolean wrapper, so null stays distinct from false and must be checked before
     * unboxing.
     */
    Boolean getCreateChildGroups();

    void setCreateChildGroups(Boolean createChildGroups);

    Boolean getEditTemplates();

    void setEditTemplates(Boolean editTemplates);

    Boolean getEditCustomFields();

    void setEditCustomFields(Boolean editCustomFields);

    Boolean getEditChecklists();

    void setEditChecklists(Boolean editChecklists);

    Boolean getEditRoles();

    void setEditRoles(Boolean editRoles);

    Boolean getEditAutomaticLinks();

    void setEditAutomaticLinks(Boolean editAutomaticLinks);

    Boolean getCreateRemoteSystems();

    void setCreateRemoteSystems(Boolean createRemoteSystems);
}
