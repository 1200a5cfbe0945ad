/*
 * Declares user calls. These cover lookups that return UserInfo or a wrapper around it, creating
 * and editing users, and reading and editing UserPermissions. They also cover creating, editing
 * and deleting author, file and template subscriptions, and fetching action items, suggested
 * reviews, defects, comments and client system global values. Only findUserByLogin carries
 * NoAuthRequired. Each call takes at most one request object and returns either nothing or one
 * response interface from the user response package.
 */
package com.welvitro.collaborator.json.services;

import com.welvitro.collaborator.json.interfaces.serverinfo.request.SystemGlobalValuesRequest;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.SystemGlobalValuesResponse;
import com.welvitro.collaborator.json.interfaces.user.UserPermissions;
import com.welvitro.collaborator.json.interfaces.user.request.AuthorSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.ClientGuidRequest;
import com.welvitro.collaborator.json.interfaces.user.request.CreateFileSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.CreateRequest;
import com.welvitro.collaborator.json.interfaces.user.request.CreateTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.DeleteAuthorSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.DeleteFileSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.DeleteTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.DismissCommitTodoRequest;
import com.welvitro.collaborator.json.interfaces.user.request.EditFileSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.EditRequest;
import com.welvitro.collaborator.json.interfaces.user.request.EditTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.SuggestedReviewsRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserCommentsRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserFindByGuidRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserFindByLoginRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserFindByRemoteServiceAndRemoteUserRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserIdRequest;
import com.welvitro.collaborator.json.interfaces.user.response.ClientActionItemResponse;
import com.welvitro.collaborator.json.interfaces.user.response.GetActionItemsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.SuggestedReviewsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserCommentsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserDefectsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserFindByRemoteServiceAndRemoteUserResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.interfaces.user.response.UserListResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserLoginResponse;

/**
 * Provides access to user data.
 */
public interface UserService
{
  /**
   * Takes no request and returns UserListResponse, which wraps a list of UserInfo.
   */
  UserListResponse getUserList();

  /**
   * Looks up a user by UserFindByGuidRequest and returns UserInfo directly rather than a wrapper;
   * UserInfo exposes the guid through HasGuid.
   */
  UserInfo findUserByGuid( UserFindByGuidRequest req );

  /**
   * The only method in this interface marked NoAuthRequired; the same UserFindByLoginRequest type
   * also selects the user for getPermissions and getDefects.
   */
  @NoAuthRequired
  UserInfo findUserByLogin( UserFindByLoginRequest req );

  /**
   * Returns just the login string in a UserLoginResponse rather than the full UserInfo record.
   */
  UserLoginResponse findUserLoginByUserId( UserIdRequest req );

  /**
   * The response maps Integer keys to UserInfo, so a single call can return more than one user.
   */
  UserFindByRemoteServiceAndRemoteUserResponse findUserByRemoteServiceAndRemoteUser( UserFindByRemoteServiceAndRemoteUserRequest req );

  /**
   * Neither create nor edit returns anything, so a caller that needs the resulting UserInfo must
   * look the user up afterwards.
   */
  void create( CreateRequest req );

  void edit( EditRequest req );

  /**
   * Reads permissions for a user chosen by login, returning the same UserPermissions type that
   * editPermissions accepts.
   */
  UserPermissions getPermissions( UserFindByLoginRequest findReq );

  void editPermissions( UserPermissions perms );

  /**
   * Create and edit share AuthorSubscriptionRequest, while delete uses its own
   * DeleteAuthorSubscriptionRequest.
   */
  void createAuthorSubscription( AuthorSubscriptionRequest req );

  void editAuthorSubscription( AuthorSubscriptionRequest req );

  void deleteAuthorSubscription( DeleteAuthorSubscriptionRequest req );

  /**
   * Template subscriptions have separate create, edit and delete request types, and their methods
   * are interleaved with the file subscription methods.
   */
  void deleteTemplateSubscription( DeleteTemplateSubscriptionRequest req );

  /**
   * File subscriptions also use three distinct request types, unlike author subscriptions, where
   * create and edit share one.
   */
  void createFileSubscription( CreateFileSubscriptionRequest req );

  void createTemplateSubscription( CreateTemplateSubscriptionRequest req );

  void editFileSubscription( EditFileSubscriptionRequest req );

  void editTemplateSubscription( EditTemplateSubscriptionRequest req );

  void deleteFileSubscription( DeleteFileSubscriptionRequest req );

  /**
   * Returns user action items
   */
  GetActionItemsResponse getActionItems();

  /**
   * Dismiss user commit todo item.
   */
  void dismissCommitTodo( DismissCommitTodoRequest dismissCommitTodoRequest );

  /**
   * Get suggested reviews
   */
  SuggestedReviewsResponse getSuggestedReviews( SuggestedReviewsRequest suggestedReviewsRequest );

  /**
   * Return the defects that the given user has created or received.
   */
  UserDefectsResponse getDefects( UserFindByLoginRequest req );

  /**
   * Return the comments that the given user has created or received.
   */
  UserCommentsResponse getComments( UserCommentsRequest req );

  /**
   * Retrieve info about currently logged-in user.
   */
  UserInfo getSelfUser();

  /**
   * Returns Client Action Items
   */
  ClientActionItemResponse getClientActionItems( ClientGuidRequest request );

  /**
   * Same request and response types as ServerInfoService.getSystemGlobalValues, but without
   * NoAuthRequired here.
   */
  SystemGlobalValuesResponse getClientSystemGlobalValues( SystemGlobalValuesRequest systemGlobalValuesRequest );
}
