package com.welvitro.jsonrpc;

import com.welvitro.jsonrpc.user.AuthorSubscriptionRequest;
import com.welvitro.jsonrpc.user.ClientActionItemResponse;
import com.welvitro.jsonrpc.user.ClientGuidRequest;
import com.welvitro.jsonrpc.user.CreateFileSubscriptionRequest;
import com.welvitro.jsonrpc.user.CreateRequest;
import com.welvitro.jsonrpc.user.DeleteAuthorSubscriptionRequest;
import com.welvitro.jsonrpc.user.DeleteFileSubscriptionRequest;
import com.welvitro.jsonrpc.user.DismissCommitTodoRequest;
import com.welvitro.jsonrpc.user.EditFileSubscriptionRequest;
import com.welvitro.jsonrpc.user.EditRequest;
import com.welvitro.jsonrpc.user.GetActionItemsResponse;
import com.welvitro.jsonrpc.user.SuggestedReviewsRequest;
import com.welvitro.jsonrpc.user.SuggestedReviewsResponse;
import com.welvitro.jsonrpc.user.UserCommentsRequest;
import com.welvitro.jsonrpc.user.UserCommentsResponse;
import com.welvitro.jsonrpc.user.UserDefectsResponse;
import com.welvitro.jsonrpc.user.UserFindByGuidRequest;
import com.welvitro.jsonrpc.user.UserFindByLoginRequest;
import com.welvitro.jsonrpc.user.UserFindByRemoteServiceAndRemoteUserRequest;
import com.welvitro.jsonrpc.user.UserFindByRemoteServiceAndRemoteUserResponse;
import com.welvitro.jsonrpc.user.UserInfo;

/**
 * This service allows you to create, delete, find and manipulate the
 * users in the VCA.
 *
 */
public interface UserService {

   /**
    * Returns user's data.
    *
    * @param userFindByGuidRequest Has One parameter - guid.
    * @return Object User data.
    */
   UserInfo findUserByGuid(UserFindByGuidRequest userFindByGuidRequest);

   /**
    * Gets user data by the username.
    *
    * @param getByLoginRequest contains active user.
    * @return Object User data.
    */
   UserInfo findUserByLogin(UserFindByLoginRequest getByLoginRequest);

   /**
    * Gets VCA user info by user info of third party system.
    *
    * @param userFindByRemoteServiceAndRemoteUserRequest Has username and service name info.
    */
   UserFindByRemoteServiceAndRemoteUserResponse findUserByRemoteServiceAndRemoteUser(UserFindByRemoteServiceAndRemoteUserRequest userFindByRemoteServiceAndRemoteUserRequest);

   /**
    * Creates new User, current user must be admin.
    *
    * @param createRequest Has User login, userInfo, UserTokenInfo.
    */
   void create(CreateRequest createRequest);

   /**
    * Updates info about existing user.
    *
    * @param editRequest Has User login, userInfo, UserTokenInfo.
    */
   void edit(EditRequest editRequest);

   /**
    * Allows current users or admin to subscribe to notifications about commits by the specified author.
    *
    * @param authorSubscriptionRequest Has Author Name to subscribe to.
    */
   void createAuthorSubscription(AuthorSubscriptionRequest authorSubscriptionRequest);

   /**
    * Deletes current users or admin's subscription to commits by the specified author.
    *
    * @param request has a user GUID.
    */
   void deleteAuthorSubscription(DeleteAuthorSubscriptionRequest request);


   /**
    * Allows current users or admin to subscribe to notifications about commits to the file of specified reviewId.
    *
    * @param request previous info changes (user=guid).
    */
   void createFileSubscription(CreateFileSubscriptionRequest request);

   /**
    * Updates current user's subscription to commits by the specified file.
    *
    * @param request contains user GUID.
    */

   void editFileSubscription(EditFileSubscriptionRequest request);

   /**
    * Deletes current users or admin's subscription to commits by the specified file.
    *
    * @param request has a user GUID.
    */
   void deleteFileSubscription(DeleteFileSubscriptionRequest request);

   /**
    * Returns todo items to be displayed in currently logged in user's Actions tab.
    *
    * @return Todo items GetActionItemsReturn
    */
   GetActionItemsResponse getActionItems();

   /**
    * Returns nothing, so a caller only learns whether the call failed.
    */
   void dismissCommitTodo(DismissCommitTodoRequest request);

   /**
    * This method is called to get reviews that match the subscription criteria.
    *
    * @param suggestedReviewsRequest Has info about subscribed list (list of strings with type).
    * @return SuggestedReviewsResponse A list of reviews per subscription that the user previously selected for notifications.
    */
   SuggestedReviewsResponse getSuggestedReviews(SuggestedReviewsRequest suggestedReviewsRequest);

   /**
    * Returns defect properties for the defects opened, viewed by user, or assigned to the user.
    *
    * @param userByLoginReq has token.
    * @return UserDefectsResponse.
    */
   UserDefectsResponse getDefects(UserFindByLoginRequest userByLoginReq);

   /**
    * Returns comments and markup comments defined by defects.
    * Defect comments have a comment type of Defect and belong either to a versioned file or to a review interface layer.
    *
    * @param userCommentsRequest has review token and is or not filtered.
    * @return Comment properties for the defects associated with the current user within the boundaries of the filter.
    */
   UserCommentsResponse getComments(UserCommentsRequest userCommentsRequest);

   /**
    * Returns complete "selected" user information.
    */
   UserInfo getSelfUser();

   /**
    * All users see this list of todo items, based on the review role they are selected in.
    * Review roles include Moderator, Author, Reviewer, Lead
    *
    * @param request has the client token.
    * @return Review role of user, Title of current role, count of review role
    */

   ClientActionItemResponse getClientActionItems(ClientGuidRequest request);

   /**
    * Returns client system global values that can be used to some customized behavior of client.
    *
    * @param request contains the name of received system global value.
    */
   ServerInfoService.SystemGlobalValuesResponse getClientSystemGlobalValues(ServerInfoService.SystemGlobalValuesRequest request);

}
