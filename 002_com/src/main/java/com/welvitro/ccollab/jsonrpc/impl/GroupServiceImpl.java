/*
 * Implements the group JSON-RPC operations on top of the datamodel Engine: looking up, creating,
 * editing and deleting groups, listing members, managing user, admin and child-group membership,
 * and bulk sync from XML. Most calls resolve the group through requireExistingGroup, which checks
 * product group support before looking up the guid. Modifying calls use
 * requireExistingModifiableGroup, which adds the admin check. Results are JSON-RPC objects built
 * with JsonRpcUtils.create, and validation failures are reported through returnError with a string
 * code.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.impl.DMGroup;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.jsonrpc.GroupService;
import com.welvitro.jsonrpc.group.AllUsersMemberRequest;
import com.welvitro.jsonrpc.group.CreateGroupRequest;
import com.welvitro.jsonrpc.group.DeleteGroupRequest;
import com.welvitro.jsonrpc.group.EditGroupRequest;
import com.welvitro.jsonrpc.group.GroupListResponse;
import com.welvitro.jsonrpc.group.GroupMemberDescription;
import com.welvitro.jsonrpc.group.GroupMemberListResponse;
import com.welvitro.jsonrpc.group.GroupMemberRequest;
import com.welvitro.jsonrpc.group.HasGuid;
import com.welvitro.jsonrpc.group.SyncGroupRequest;
import com.welvitro.jsonrpc.group.UserMemberRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.HasReviewId;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.InputSource;

public class GroupServiceImpl extends ServiceImpl implements GroupService, Service {
  /**
   * Error code shared by requireExistingGroup and delete when no group has the requested guid.
   */
  public static final String GROUP_NOT_FOUND_ERROR = "GroupNotFoundError";

  /**
   * Every public operation except getGroupList and syncGroup reaches this check, directly or
   * through requireExistingGroup; getGroupList tests the same feature flag inline to choose a
   * group instead.
   */
  private void checkSupportGroups() {
    if (!Product.getFeatures().supportsGroups())
      returnError("FeatureNotSupported", "This Smartbear product does not support groups.");
  }

  /**
   * Group admins of gd pass with no further check; anyone else, and every call with a null gd,
   * falls through to checkAdmin.
   */
  private void checkAdminOrGroupAdmin(GroupDescription gd) {
    boolean hasAccess = false;
    if (gd != null) {
      if (getEngine().usersGroupAdmins(gd).contains(getAuthedUser())) {
        hasAccess = true;
      }
    }
    if (!hasAccess) {
      checkAdmin();
    }
  }

  private void returnErrorIfNotNull(String code, String whyNot) {
    if (whyNot != null) {
      returnError(code, whyNot);
    }
  }

  /**
   * The feature check runs before the lookup, so on a product without groups the
   * FeatureNotSupported error comes before any not-found error.
   */
  private GroupDescription requireExistingGroup(HasGuid request) {
    checkSupportGroups();

    GroupDescription gd = getEngine().groupByGuid(notNull("guid", request.getGuid()));

    if (gd == null) {
      returnError(GROUP_NOT_FOUND_ERROR, "The system does not contain a group with guid \"" + request.getGuid() + "\".");
    }

    return gd;
  }

  /**
   * Read-only calls use requireExistingGroup alone; calls that change a group or its membership go
   * through here for the admin check.
   */
  private GroupDescription requireExistingModifiableGroup(HasGuid request) {
    GroupDescription gd = requireExistingGroup(request);
    checkAdminOrGroupAdmin(gd);

    return gd;
  }

  private com.welvitro.jsonrpc.group.GroupDescription convertFromDatamodel(GroupDescription gd) {
    com.welvitro.jsonrpc.group.GroupDescription desc = JsonRpcUtils.create(com.welvitro.jsonrpc.group.GroupDescription.class);
    desc.setTitle(gd.getTitle());
    desc.setDescription(gd.getDescription());
    desc.setGuid(gd.getGuid());
    // The API flag is the inverse of the stored reportingOnly flag: a reporting-only group is
    // reported with allowAssociateWithReviews false.
    desc.setAllowAssociateWithReviews(! gd.isReportingOnly());
    desc.setEnabled(gd.isActive());
    desc.setReviewPool(gd.isReviewPool());
    // The sync, built-in and all-users flags are all derived from the group's type.
    desc.setSync(gd.getType() == GroupDescription.GroupType.SYNC);
    desc.setBuiltIn(gd.getType().isBuiltIn());
    desc.setAllUsers(gd.getType() == GroupDescription.GroupType.ALL_USERS);

    // isAllUsers is also true if the all users group is a child group of this group.
    if (!desc.isAllUsers()) {
      // Scans the groups the engine lists under gd as parent, so a group given the built-in group
      // by addAllUsersGroup also reports allUsers true.
      GroupDescription allUsersGroup = getEngine().groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);
      for (GroupDescription childGroup : getEngine().groupsByParentGroup(gd)) {
        if (childGroup.equals(allUsersGroup)) {
          desc.setAllUsers(true);
          break;
        }
      }
    }

    return desc;
  }

  @Override
  public com.welvitro.jsonrpc.group.GroupDescription findGroupByGuid(HasGuid request) {
    return convertFromDatamodel(requireExistingGroup(request));
  }

  @Override
  public com.welvitro.jsonrpc.group.GroupDescription create(CreateGroupRequest request) {
    // Creation checks global admin rights directly, as there is no existing group whose admins
    // could grant access.
    checkSupportGroups();
    checkAdmin();
    String guid = notEmpty("guid", request.getGuid());

    GroupDescription gd = getEngine().groupCreateAdmin(guid);
    gd.setTitle(valOrDefault(request.getTitle(), guid));
    gd.setActive(valOrDefault(request.isEnabled(), true));
    // A missing description is stored as an empty string via Guava's nullToEmpty, and
    // reportingOnly is stored as the negation of the allow-associate flag.
    gd.setDescription(Strings.nullToEmpty(request.getDescription()));
    gd.setReportingOnly(! valOrDefault(request.isAllowAssociateWithReviews(), true));
    gd.setReviewPool(valOrDefault(request.isReviewPool(), false));
    gd.save();

    return convertFromDatamodel(gd);
  }

  @Override
  public com.welvitro.jsonrpc.group.GroupListResponse getGroupList(HasReviewId request) {
    final DMGroup dmGroup;
    // requireTicketedUser runs first, so without a ticketed user no review lookup happens.
    final User actor = getCollabService().requireTicketedUser();
    final Review review = getCollabService().getReview(request.getReviewId(), actor);

    // Uses the review's own group when the product supports groups and one is set; otherwise falls
    // back to the built-in all-users group.
    if ( (Product.getFeatures().supportsGroups() && review.getGroup() != null)){
        dmGroup = ServerDMFactory.newGroup(review.getGroup());
    }
    else {
        GroupDescription allUserGroup = review.getEngine().groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);
        dmGroup = ServerDMFactory.newGroup(allUserGroup);
    }
    // A null dmGroup becomes a null guid passed to generateGroupsList rather than an exception
    // here.
    final String gUid =  dmGroup == null? null :dmGroup.getGuid();

    final GroupsList groupsList = getCollabService().generateGroupsList(gUid);
    List<com.welvitro.jsonrpc.group.GroupDescription> returnList = ConvertUtility.getGroupDescriptionList(groupsList);

    GroupListResponse response = JsonRpcUtils.create(GroupListResponse.class);
    response.setGroupList(returnList);

    return response;
  }

  @Override
  public com.welvitro.jsonrpc.group.GroupDescription edit(EditGroupRequest request) {
    GroupDescription gd = requireExistingModifiableGroup(request);

    // Each field is applied only when the request supplies it, so omitted fields keep their stored
    // values; a supplied title must also pass notEmpty.
    if (null != request.getTitle()) {
      notEmpty("title", request.getTitle());
      gd.setTitle(request.getTitle());
    }

    if (null != request.isEnabled()) {
      gd.setActive(request.isEnabled());
    }

    if (null != request.getDescription()) {
      gd.setDescription(request.getDescription());
    }

    if (null != request.isAllowAssociateWithReviews()) {
      gd.setReportingOnly(!request.isAllowAssociateWithReviews());
    }

    if (null != request.isReviewPool()) {
      gd.setReviewPool(request.isReviewPool());
    }

    // One save covers all the edits above, after which the group is converted for the response.
    gd.save();
    return convertFromDatamodel(gd);
  }

  @Override
  public void delete(DeleteGroupRequest request) {
    checkSupportGroups();

    // Unlike the other mutators this skips requireExistingModifiableGroup; permission comes from
    // the group's own getWhyCanNotDelete for the authed user.
    GroupDescription gd = getEngine().groupByGuid(notNull("guid", request.getGuid()));

    if (gd == null) {
      returnError(GROUP_NOT_FOUND_ERROR, "The system does not contain a group with guid \"" + request.getGuid() + "\".");
      // The return keeps gd.delete() from being reached with a null group.
      return;
    }

    // A non-null reason string becomes a CannotDeleteGroup error; null lets deletion go ahead.
    returnErrorIfNotNull("CannotDeleteGroup", gd.getWhyCanNotDelete(getAuthedUser()));

    gd.delete();
  }

  @Override
  public void addAdmin(UserMemberRequest request) {
    GroupDescription gd = requireExistingModifiableGroup(request);
    // The login is resolved to a User and passed straight to the engine to change the group's
    // admin list.
    User admin = getEngine().userByLogin(notNull("memberLogin", request.getMemberLogin()));
    getEngine().groupMemberAdminAdd(gd, admin);
  }

  @Override
  public void removeAdmin(UserMemberRequest request) {
    GroupDescription gd = requireExistingModifiableGroup(request);
    User admin = getEngine().userByLogin(notNull("memberLogin", request.getMemberLogin()));
    getEngine().groupMemberAdminRemove(gd, admin);
  }

  @Override
  public GroupMemberListResponse getMembers(HasGuid request) {
    GroupDescription dmGroup = requireExistingGroup(request);
    Engine eng = getEngine();

    // Members, admins and child groups are appended in that order, each tagged with its TYPE;
    // nothing merges entries, so a login returned by both usersByGroup and usersGroupAdmins
    // appears twice.
    LinkedList<GroupMemberDescription> returnList = new LinkedList<GroupMemberDescription>();

    for (User dmUser : eng.usersByGroup(dmGroup)) {
      GroupMemberDescription gd = JsonRpcUtils.create(GroupMemberDescription.class);
      gd.setType(GroupMemberDescription.TYPE.USER);
      gd.setGuid(dmUser.getGuid());
      gd.setName(dmUser.getLogin());
      returnList.add(gd);
    }

    for (User dmUser : eng.usersGroupAdmins(dmGroup)) {
      GroupMemberDescription gd = JsonRpcUtils.create(GroupMemberDescription.class);
      gd.setType(GroupMemberDescription.TYPE.ADMIN);
      gd.setGuid(dmUser.getGuid());
      gd.setName(dmUser.getLogin());
      returnList.add(gd);
    }

    for (GroupDescription dmGroupDescription : eng.groupsByParentGroup(dmGroup)) {
      GroupMemberDescription gd = JsonRpcUtils.create(GroupMemberDescription.class);
      gd.setType(GroupMemberDescription.TYPE.GROUP);
      gd.setGuid(dmGroupDescription.getGuid());
      gd.setName(dmGroupDescription.getTitle());
      returnList.add(gd);
    }

    GroupMemberListResponse response = JsonRpcUtils.create(GroupMemberListResponse.class);
    response.setGroupMemberList(returnList);

    return response;
  }

  @Override
  public void addUser(UserMemberRequest request) {
    GroupDescription gd = requireExistingModifiableGroup(request);
    User user = getEngine().userByLogin(notNull("memberLogin", request.getMemberLogin()));
    getEngine().groupMemberAdd(gd, user);
  }

  @Override
  public void removeUser(UserMemberRequest request) {
    GroupDescription gd = requireExistingModifiableGroup(request);
    User user = getEngine().userByLogin(notNull("memberLogin", request.getMemberLogin()));
    getEngine().groupMemberRemove(gd, user);
  }

  @Override
  public void addAllUsersGroup(AllUsersMemberRequest request) {
    GroupDescription gd = requireExistingModifiableGroup(request);
    GroupDescription allUsersGroup = getEngine().groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);
    // Adds the built-in all-users group as a child group, which convertFromDatamodel then reports
    // as allUsers true for gd.
    getEngine().groupMemberAdd(gd, allUsersGroup);
  }

  @Override
  public void removeAllUsersGroup(AllUsersMemberRequest request) {
    GroupDescription gd = requireExistingModifiableGroup(request);
    GroupDescription allUsersGroup = getEngine().groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);
    getEngine().groupMemberRemove(gd, allUsersGroup);
  }

  @Override
  public void addGroup(GroupMemberRequest request) {
    GroupDescription gd = requireExistingModifiableGroup(request);
    // The child group is looked up by memberGuid and passed to the same groupMemberAdd call used
    // for users.
    GroupDescription child = getEngine().groupByGuid(notNull("memberGuid", request.getMemberGuid()));
    getEngine().groupMemberAdd(gd, child);
  }

  @Override
  public void removeGroup(GroupMemberRequest request) {
    GroupDescription gd = requireExistingModifiableGroup(request);
    GroupDescription child = getEngine().groupByGuid(notNull("memberGuid", request.getMemberGuid()));
    getEngine().groupMemberRemove(gd, child);
  }

  public void syncGroup(SyncGroupRequest request) {
    // Requires global admin only, with no group-support check; the acting user comes from the
    // request's login.
    checkAdmin();
    Engine engine = getEngine();
    User user = engine.userByLogin(request.getUserLogin());
    boolean createUsers = request.getCreateUsers() != null ? request.getCreateUsers() : false;
    boolean deleteGroups = request.getDeleteGroups() != null ? request.getDeleteGroups() : false;

    try {
      // The uploaded XML bytes are wrapped in a SAX InputSource for the engine.
      engine.groupSync(new InputSource(new ByteArrayInputStream(request.getSyncXmlBytes())), deleteGroups, createUsers, user);
    } catch (Throwable t) {
      // Guava's propagate rethrows runtime exceptions and errors unchanged and wraps checked ones
      // in a RuntimeException.
      Throwables.propagate(t);
    }
  }
}
