/*
 * Lists the asynchronous calls a GWT client makes to the review server: login checks, review
 * lifecycle and phases, pool assignments, defects, comments, acceptance, sign-off and ticket
 * creation. Every method returns at once; its outcome arrives later through the AsyncCallback, via
 * onSuccess with the result or onFailure with the error. Calls with a Void callback report only
 * completion or failure. Because nothing blocks, a call that needs another call's result, such as
 * an Integer delivered by one of the create methods, has to be issued from inside that callback's
 * onSuccess.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.service.api.v7001.data.ActionItem;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.PoolAssignmentBySpec;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.service.api.v7001.data.UserAssignmentBySpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.DisplayChangeListAsSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.ReviewAccessSpec;

import java.util.ArrayList;
import java.util.Date;

public interface CodeCollaboratorAsync {
   /**
    * The String ticket is delivered through the callback, not returned.
    */
   void getLoginTicket(String username, String password, AsyncCallback<String> callback);


   void checkLoginTicket(AsyncCallback<Boolean> callback);

   void getProductVersion(AsyncCallback<String> callback);


   /**
    * reviewPassword travels with the URLs in the same call.
    */
   void addReviewURLs(int reviewId, ArrayList<String> selectedUrls, String reviewPassword, AsyncCallback<Void> callback);


   void createReview(String title, AsyncCallback<Integer> callback);

   /**
    * All editable review fields are passed in one call together with the two spec values.
    */
   void updateReview(int reviewId, String title, String purpose, Date dueDate, DisplayChangeListAsSpec displayChangeListAs, ReviewAccessSpec accessSpec, String description, AsyncCallback<Void> callback);

   void updateReviewCustomFields(int reviewId, ArrayList<CustomField> customFieldValues, AsyncCallback<Void> callback);

   void deleteReview(int reviewId, AsyncCallback<Void> callback);

   void rejectReview(int reviewId, String reason, AsyncCallback<Void> callback);

   void cancelReview(int reviewId, AsyncCallback<Void> callback);

   void uncancelReview(int reviewId, AsyncCallback<Void> callback);

   /**
    * The same ActivityTypeSpec type is taken by finishReviewPhase, so both calls name the activity
    * they act on.
    */
   void waitReview(int reviewId, ActivityTypeSpec activityType, AsyncCallback<Void> callback);

   void startAnnotatingPhase(int reviewId, AsyncCallback<Void> callback);

   void finishReviewPhase(int reviewId, ActivityTypeSpec activityType, AsyncCallback<Void> callback);

   void reopenReview(int reviewId, AsyncCallback<Void> callback);

   void pokeReviewParticipant(int reviewId, String username, AsyncCallback<Void> callback);

   void pokeReviewPoolParticipant(int reviewId, String poolId, AsyncCallback<Void> callback);


   void createReviewPoolAssignment(int reviewId, String poolId, String assignee, AsyncCallback<Void> callback);


   void takeReviewPoolAssignment(int reviewId, String poolId, String assignee, AsyncCallback<Void> callback);


   void removeReviewPoolAssignment(int reviewId, String poolId, String assignee, AsyncCallback<Void> callback);


   void redactComment(int commmentID, AsyncCallback<Void> callback);


   void createDefect(int commentId, String reason, ArrayList<CustomField> customFieldValues, AsyncCallback<Integer> callback);


   /**
    * The overloads of createDefectAt, acceptAt and createCommentAt differ only by an extra boxed
    * Integer endLineNumber placed before the callback.
    */
   void createDefectAt(Location newDefectLocation, String reason, ArrayList<CustomField> customFieldValues, AsyncCallback<Integer> callback);


   void createDefectAt(Location newDefectLocation, String reason, ArrayList<CustomField> customFieldValues, Integer endLineNumber, AsyncCallback<Integer> callback);


   void updateDefect(int defectID, String newReason, ArrayList<CustomField> customFieldValues, AsyncCallback<Void> callback);


   void markDefectFixed(int defectId, AsyncCallback<Void> callback);


   /**
    * Paired with markDefectNotExternal, which takes only the defect id.
    */
   void markDefectExternal(int defectId, String externalId, AsyncCallback<Void> callback);

   void markDefectNotExternal(int defectId, AsyncCallback<Void> callback);


   void markDefectOpen(int defectId, AsyncCallback<Void> callback);


   void deleteDefect(int defectID, AsyncCallback<Void> callback);


   void markConversationRead(int conversationId, AsyncCallback<Void> callback);


   /**
    * Acceptance can be given for a whole review by id, at a file Location (optionally up to an end
    * line), or for one conversation.
    */
   void accept(int reviewId, AsyncCallback<Void> callback);


   void acceptAt(Location fileLocation, AsyncCallback<Void> callback);


   void acceptAt(Location fileLocation, Integer endLineNumber, AsyncCallback<Void> callback);


   void acceptConversation(int conversationId, AsyncCallback<Void> callback);


   /**
    * Takes no review or user argument; the list is delivered as one ArrayList.
    */
   void getActionItems(AsyncCallback<ArrayList<ActionItem>> callback);


   void getCurrentUser(AsyncCallback<User> callback);

   void createComment(int conversationId, String text, AsyncCallback<Integer> callback);

   /**
    * Takes both a numeric file id and a path; the callback receives an Integer.
    */
   void findLatestVersion(int fileID, String path, AsyncCallback<Integer> callback);

   /**
    * Addresses the annotation by both fileId and versionId.
    */
   void setAnnotation(int fileId, int versionId, String annotation, AsyncCallback<Void> callback);


   void createCommentAt(Location fileLocation, String text, AsyncCallback<Integer> callback);


   void createCommentAt(Location fileLocation, String text, Integer endLineNumber, AsyncCallback<Integer> callback);


   /**
    * User and pool assignments are sent together in a single call.
    */
   void setAssignments(int reviewId, ArrayList<UserAssignmentBySpec> userAssignments, ArrayList<PoolAssignmentBySpec> poolAssignments, AsyncCallback<Void> callback);


   /**
    * signReview and declineReviewSignOff take the same arguments, differing only in the outcome
    * they record.
    */
   void signReview(int reviewId, String purpose, String comment, AsyncCallback<Void> callback);


   void declineReviewSignOff(int reviewId, String purpose, String comment, AsyncCallback<Void> callback);


   /**
    * Uses a plain int array for comment ids and delivers a String array, unlike the ArrayList
    * types used by the other methods.
    */
   void createJiraTicket(int reviewId, String ticketType, int[] selectedCommentIds, AsyncCallback<String[]> asyncCallback);
}
