package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.group.request.AllUsersMemberRequest;
import com.welvitro.collaborator.json.interfaces.group.request.AuthorSubscriptionCreateRequest;
import com.welvitro.collaborator.json.interfaces.group.request.AuthorSubscriptionDeleteRequest;
import com.welvitro.collaborator.json.interfaces.group.request.AuthorSubscriptionEditRequest;
import com.welvitro.collaborator.json.interfaces.group.request.ChildAddRequest;
import com.welvitro.collaborator.json.interfaces.group.request.CreateGroupRequest;
import com.welvitro.collaborator.json.interfaces.group.request.DeleteGroupRequest;
import com.welvitro.collaborator.json.interfaces.group.request.EditGroupRequest;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionCreateRequest;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionDeleteRequest;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionEditRequest;
import com.welvitro.collaborator.json.interfaces.group.request.GroupMemberRequest;
import com.welvitro.collaborator.json.interfaces.group.request.SyncGroupRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateAddAllRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateAddRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateDefaultRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateRemoveAllRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateRemoveRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionCreateRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionDeleteRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionEditRequest;
import com.welvitro.collaborator.json.interfaces.group.request.UserMemberRequest;
import com.welvitro.collaborator.json.interfaces.group.response.GroupDescription;
import com.welvitro.collaborator.json.interfaces.group.response.GroupListResponse;
import com.welvitro.collaborator.json.interfaces.group.response.GroupMemberListResponse;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;
import com.welvitro.collaborator.json.interfaces.group.response.SyncGroupResponse;
import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

/**
 * Group service
 */
public interface GroupService {
    /**
     * Finds group with given guid
     *
     * @param request guid of the group
     * @return group description
     * @super_permission_required
     */
    GroupDescription findGroupByGuid(HasGuid request);


    /**
     * Creates new group
     *
     * @param request definition
     * @return newly created group
     * @super_permission_required
     */
    GroupDescription create(CreateGroupRequest request);

    /**
     * Edits existing group
     *
     * @param request definition
     * @return edited group
     * @super_permission_required
     */
    GroupDescription edit(EditGroupRequest request);

    /**
     * Deletes existing group
     *
     * @param request group definition
     * @super_permission_required
     */
    void delete(DeleteGroupRequest request);

    /**
     * Get direct description all admin groups members for provided group
     *
     * @param request group
     * @return members of group
     * @super_permission_required
     */
    GroupMemberListResponse getMembers(HasGuid request);


    /**
     * @param request review id
     * @return description of all groups, returned list can (in some cases) be incomplete
     * @super_permission_required
     */
    GroupListResponse getGroupList(HasReviewId request);


    /**
     * Gets all groups user is member of
     *
     * @param request definition of the user
     * @return description of all groups, returned list can (in some cases) be incomplete
     * @super_permission_required
     */
    GroupListResponse getGroupsAsMember(UserMemberRequest request);

    /**
     * Gets all groups user is admin of
     *
     * @param request definition of the user
     * @return description of all groups, returned list can (in some cases) be incomplete
     * @super_permission_required
     */
    GroupListResponse getGroupsAsAdmin(UserMemberRequest request);

    /**
     * Returns all groups from site-wide list
     *
     * @return all groups
     * @super_permission_required
     */
    GroupListResponse getGroups();

    /**
     * Adds user to member group
     *
     * @param request definition of the group and user
     * @super_permission_required
     */
    void addUser(UserMemberRequest request);

    /**
     * Removes user from member group
     *
     * @param request definition of the group and user
     * @super_permission_required
     */
    void removeUser(UserMemberRequest request);

    /**
     * Adds user to admin group
     *
     * @param request definition of the group and user
     * @super_permission_required
     */
    void addAdmin(UserMemberRequest request);

    /**
     * Removes user from admin group
     *
     * @param request definition of the group and user
     * @super_permission_required
     */
    void removeAdmin(UserMemberRequest request);

    /**
     * Adds group to member group
     *
     * @param request definition of the group to add and a group to add to
     * @super_permission_required
     */
    void addGroup(GroupMemberRequest request);

    /**
     * Removes group from member group
     *
     * @param request definition of the group to remove and a group to remove from
     * @super_permission_required
     */
    void removeGroup(GroupMemberRequest request);

    /**
     * Marks group as All Users Group
     *
     * @param request definition of the group and its state
     * @super_permission_required
     */
    void addAllUsersGroup(AllUsersMemberRequest request);

    /**
     * Marks group as not All Users Group anymore
     *
     * @param request definition of the group and its state
     * @super_permission_required
     */
    void removeAllUsersGroup(AllUsersMemberRequest request);

    /**
     * Synchronizes group membership
     *
     * @param request definition of the synchronization criteria
     * @return result of the synchronization
     * @super_permission_required
     */
    SyncGroupResponse syncGroup(SyncGroupRequest request);

    /**
     * Adds user or group subscription to group
     *
     * @param request definition of the subscription and the group to add it to
     * @super_permission_required
     */
    void createAuthorSubscription(AuthorSubscriptionCreateRequest request);

    /**
     * Edit existing user or group subscription to group
     *
     * @param request definition of the new subscription
     * @super_permission_required
     */
    void editAuthorSubscription(AuthorSubscriptionEditRequest request);

    /**
     * Removes user or group subscription from group
     *
     * @param request definition of the subscription and the group to remove it from
     * @super_permission_required
     */
    void deleteAuthorSubscription(AuthorSubscriptionDeleteRequest request);

    /**
     * Adds file pattern subscription to group
     *
     * @param request definition of the subscription and the group to add it to
     * @super_permission_required
     */
    void createFilePatternSubscription(FilePatternSubscriptionCreateRequest request);

    /**
     * Edit existing file pattern subscription from group
     *
     * @param request definition of the new subscription
     * @super_permission_required
     */
    void editFilePatternSubscription(FilePatternSubscriptionEditRequest request);

    /**
     * Removes file pattern subscription from group
     *
     * @param request definition of the subscription and the group to remove it from
     * @super_permission_required
     */
    void deleteFilePatternSubscription(FilePatternSubscriptionDeleteRequest request);

    /**
     * Adds template subscription to group
     *
     * @param request definition of the subscription and the group to add it to
     * @super_permission_required
     */
    void createTemplateSubscription(TemplateSubscriptionCreateRequest request);

    /**
     * Removes template subscription from group
     *
     * @param request definition of the subscription and the group to remove it from
     * @super_permission_required
     */
    void deleteTemplateSubscription(TemplateSubscriptionDeleteRequest request);

    /**
     * Edit existing template subscription from group
     *
     * @param request definition of the new subscription
     * @super_permission_required
     */
    void editTemplateSubscription(TemplateSubscriptionEditRequest request);

    /**
     * Adds template to group
     *
     * @param request definition of the template and the group to add it to
     * @return result of the operation
     * @super_permission_required
     */
    SuccessResponse addTemplate(TemplateAddRequest request);

    /**
     * Adds all templates to group
     *
     * @param request definition of the group
     * @return result of the operation
     * @super_permission_required
     */
    SuccessResponse addAllTemplates(TemplateAddAllRequest request);

    /**
     * Removes template from group
     *
     * @param request definition of the template and the group to remove it from
     * @return result of the operation
     * @super_permission_required
     */
    SuccessResponse removeTemplate(TemplateRemoveRequest request);

    /**
     * Removes all templates from group
     *
     * @param request definition of the group
     * @return result of the operation
     * @super_permission_required
     */
    SuccessResponse removeAllTemplates(TemplateRemoveAllRequest request);

    /**
     * Sets template as a default template for the group
     *
     * @param request definition of the template and the group
     * @return result of the operation
     * @super_permission_required
     */
    SuccessResponse setDefault(TemplateDefaultRequest request);

    /**
     * Adds child group to parent group
     *
     * @param request parent and child definition
     * @return result of the operation
     * @super_permission_required
     */
    SuccessResponse addChild(ChildAddRequest request);
}
