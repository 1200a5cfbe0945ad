/*
 * Declares the asynchronous client form of a remote service. It covers login, the review lifecycle
 * and its phases, participant and pool assignments, comments, defects, action items and an issue
 * ticket. Every method returns void and delivers its outcome to the trailing AsyncCallback, so the
 * caller continues in onSuccess or onFailure. A Void callback reports only completion or failure.
 * Ids are mostly plain ints, while a few overloads take a nullable Integer.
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
    void getLoginTicket(String login, String password, AsyncCallback<String> asyncCallback);

    /**
     * Takes no ticket argument, so the ticket it answers about is not passed through this method's
     * parameters.
     */
    void checkLoginTicket(AsyncCallback<Boolean> asyncCallback);

    void getProductVersion(AsyncCallback<String> asyncCallback);

    /**
     * One description String accompanies the whole list of urlIds, which is passed as an
     * ArrayList.
     */
    void addReviewURLs(int reviewId, ArrayList<String> urlIds, String description,
                       AsyncCallback<Void> asyncCallback);

    void createReview(String title, AsyncCallback<Integer> asyncCallback);

    /**
     * Every editable field is a parameter, so each call passes a value for all of them. As far as
     * the signature goes, the reference-typed arguments may be null, but reviewId cannot.
     */
    void updateReview(int reviewId, String reviewTitle, String content, Date date,
                      DisplayChangeListAsSpec displayChangeListAsSpec, ReviewAccessSpec reviewAccessSpec,
                      String phase, AsyncCallback<Void> asyncCallback);

    void updateReviewCustomFields(int reviewId, ArrayList<CustomField> arrayList, AsyncCallback<Void> asyncCallback);

    void deleteReview(int reviewId, AsyncCallback<Void> asyncCallback);

    void rejectReview(int reviewId, String comment, AsyncCallback<Void> asyncCallback);

    void cancelReview(int reviewId, AsyncCallback<Void> asyncCallback);

    void uncancelReview(int reviewId, AsyncCallback<Void> asyncCallback);

    /**
     * Only waitReview and finishReviewPhase take an ActivityTypeSpec; the other phase calls take
     * just the review id.
     */
    void waitReview(int reviewId, ActivityTypeSpec activityTypeSpec, AsyncCallback<Void> asyncCallback);

    void startAnnotatingPhase(int reviewId, AsyncCallback<Void> asyncCallback);

    void finishReviewPhase(int reviewId, ActivityTypeSpec activityTypeSpec, AsyncCallback<Void> asyncCallback);

    void reopenReview(int reviewId, AsyncCallback<Void> asyncCallback);

    void pokeReviewParticipant(int reviewId, String username, AsyncCallback<Void> asyncCallback);

    void pokeReviewPoolParticipant(int reviewId, String poolName, AsyncCallback<Void> asyncCallback);

    /**
     * Creating, taking and removing a pool assignment all use the same triple of review id, group
     * name and role, so the assignment is named by strings rather than by an id.
     */
    void createReviewPoolAssignment(int reviewId, String groupName, String role, AsyncCallback<Void> asyncCallback);

    void takeReviewPoolAssignment(int reviewId, String groupName, String role, AsyncCallback<Void> asyncCallback);

    void removeReviewPoolAssignment(int reviewId, String groupName, String role, AsyncCallback<Void> asyncCallback);

    void redactComment(int commentId, AsyncCallback<Void> asyncCallback);

    void deleteComment(int commentId, AsyncCallback<Void> asyncCallback);

    void createDefect(int defectId, String comment, ArrayList<CustomField> arrayList,
                      AsyncCallback<Integer> asyncCallback);

    /**
     * All the defect-creating methods hand an Integer to the callback. This overload and the next
     * differ only in a trailing Integer reviewId.
     */
    void createDefectAt(Location location, String type, ArrayList<CustomField> arrayList,
                        AsyncCallback<Integer> asyncCallback);

    /**
     * Unlike the int reviewId used elsewhere, this Integer reviewId may be null.
     */
    void createDefectAt(Location location, String type, ArrayList<CustomField> arrayList, Integer reviewId,
                        AsyncCallback<Integer> asyncCallback);

    void updateDefect(int defectId, String comment, ArrayList<CustomField> arrayList,
                      AsyncCallback<Void> asyncCallback);

    /**
     * Each of the four mark methods takes only the defect id, except markDefectExternal, which
     * also takes an issues title.
     */
    void markDefectFixed(int defectId, AsyncCallback<Void> asyncCallback);

    void markDefectExternal(int defectId, String issuesTitle, AsyncCallback<Void> asyncCallback);

    void markDefectNotExternal(int defectId, AsyncCallback<Void> asyncCallback);

    void markDefectOpen(int defectId, AsyncCallback<Void> asyncCallback);

    void deleteDefect(int defectId, AsyncCallback<Void> asyncCallback);

    void markConversationRead(int conversationId, AsyncCallback<Void> asyncCallback);

    void accept(int reviewId, AsyncCallback<Void> asyncCallback);

    void acceptAt(Location location, AsyncCallback<Void> asyncCallback);

    /**
     * Same as the overload above, plus an Integer currentUserId that may be null. createCommentAt
     * below follows the same pattern.
     */
    void acceptAt(Location location, Integer currentUserId, AsyncCallback<Void> asyncCallback);

    void acceptConversation(int conversationId, AsyncCallback<Void> asyncCallback);

    /**
     * The whole list arrives in one ArrayList; there is no paging or filter parameter.
     */
    void getActionItems(AsyncCallback<ArrayList<ActionItem>> asyncCallback);

    void getCurrentUser(AsyncCallback<User> asyncCallback);

    void createComment(int reviewId, String commentText, AsyncCallback<Integer> asyncCallback);

    void findLatestVersion(int reviewId, String filePath, AsyncCallback<Integer> asyncCallback);

    void setAnnotation(int reviewId, int revisionId, String annotationText, AsyncCallback<Void> asyncCallback);

    void createCommentAt(Location location, String comment, AsyncCallback<Integer> asyncCallback);

    void createCommentAt(Location location, String comment, Integer currentUserId,
                         AsyncCallback<Integer> asyncCallback);

    /**
     * Takes an Integer commentId, while redactComment and deleteComment take an int.
     */
    void editComment(Integer commentId, String commentText, AsyncCallback<Void> asyncCallback);

    /**
     * User and pool assignments travel together, so one call sets both lists for the review.
     */
    void setAssignments(int reviewId, ArrayList<UserAssignmentBySpec> userAssignmentBySpecArrayList,
                        ArrayList<PoolAssignmentBySpec> poolAssignmentBySpecArrayList, AsyncCallback<Void> asyncCallback);

    /**
     * Both this method and declineReviewSignOff take the review id, a role and a password as a
     * String.
     */
    void signReview(int reviewId, String role, String password, AsyncCallback<Void> asyncCallback);

    void declineReviewSignOff(int reviewId, String role, String password, AsyncCallback<Void> asyncCallback);

    /**
     * Takes several defect ids as an int array, and the callback receives a String array rather
     * than a single value.
     */
    void createJiraTicket(int reviewId, String summary, int[] defectIds, AsyncCallback<String[]> asyncCallback);
}
