package com.welvitro.ccollab.service.api.v7001;

import com.welvitro.ccollab.service.api.NoInitRequired;
import com.welvitro.ccollab.service.api.v7001.data.ActionItem;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.GroupsList;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.PoolAssignmentBySpec;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.service.api.v7001.data.UserAssignmentBySpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.DisplayChangeListAsSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.ReviewAccessSpec;
import com.welvitro.collaborator.json.services.NoAuthRequired;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * Interface definition for the Code Collaborator service.<br>
 */
public interface CodeCollaborator
{
    /**
     * Returns a valid login ticket for the service. Every service call must get this returned ticket as a parameter, or the call will throw NotAuthorizedException.
     * <p>
     * Example:<br>
     * For a server without a code page defined and an "admin" user with a password "secret" on it, it's simply:
     * {@code getLoginTicket("admin", "secret") }<br>
     * 
     * @param username
     *            the server user username. Cannot be <code>null</code>.
     * @param password
     *            the server user password. Cannot be <code>null</code>.
     * @return a valid login ticket for the service that must be passed with every service call.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     */
    @NoAuthRequired
    String getLoginTicket(String username, String password) throws ServerNotInitializedException;
    
    /**
     * Checks the current login ticket validity.
     * <p>
     * May throw {@link NotAuthorizedException} if the current ticket has timed out.
     * @return <code>true</code> if the ticket is valid.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     */
    @NoAuthRequired
    boolean checkLoginTicket() throws ServerNotInitializedException;
    
    /**
     * Returns the product version of the collaborator server.
     * @return the product version string. Cannot be <code>null</code>.
     */
    @NoAuthRequired
    @NoInitRequired
    String getProductVersion();

    /**
     * Adds all the specified URLs in a list to the review with the given ID.
     * @param reviewId
     *            the ID of the review to attach the URLs to.
     * @param urls
     *            the list of URLs to be attached. Cannot be <code>null</code>
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     */
    void addReviewURLs(int reviewId, ArrayList<String> urls, String log) throws NotAuthorizedException, ServerNotInitializedException;

    /**
     * Creates a new review.
     * <p>
     * Creates a new review with default settings and a given title.
     * @param title
     *            the title for the new review.
     * @return the ID of the new review.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if an administrator customization is wrong.
     */
    int createReview(String title) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
    
    /**
     * Creates a new user version action for the version having the given ID.
     * @param versionId id of version to add action to
     * @param actionId id of action type
     * @return the ID of newly created user version action
     */
    int createUserVersionAction(int versionId, int actionId) throws ServiceRuntimeException;

    /**
     * Updates the review information.
     * <p>
     * Updates the information of the review having the given ID with the given values.
     * @param reviewId
     *            the ID for the review to be updated.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found or an administrator customization is wrong.
     */
    void updateReview(int reviewId, String title, String description, Date dueDate, DisplayChangeListAsSpec maxDiffItemsDisplayed, ReviewAccessSpec reviewAccess, String project)
    throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Updates the review custom fields information.
     * <p>
     * @param reviewId
     *            the ID for the review.
     * @param fields
     *            <code>ReviewCustomField</code> objects containing the new review custom field settings. 
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found, custom fields for a review are not enabled or specified values
     *             are wrong.
     */
    void updateReviewCustomFields(int reviewId, ArrayList<CustomField> fields) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Cancels a given review.
     * <p>
     * Cancellation is handled for a user similar to closing the review.
     * Some administrative action may be required to undo a cancelled review.
     * @param reviewId
     *            the ID of the review to be cancelled.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found.
     */
    void cancelReview(int reviewId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
    
    /**
     * Deletes a given review.
     * @param reviewId
     *            the ID of the review to be deleted.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found.
     */
    void deleteReview(int reviewId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
    
    /**
     * Rejects a given review.
     * <p>
     * Rejecting a review means that a moderator does not want a review to be done. Some fixes or changes are required before the review can be done.
     * @param reviewId
     *            the ID of the review to be rejected.
     * @param comment
     *            the comment attached along with the rejecting vote.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found.
     */
    void rejectReview(int reviewId, String comment) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
    
    /**
     * Reopens a given review.
     * <p>
     * This action changes a closed or cancelled review state to the appropriate open state: <code>ANNOTATE</code> or <code>REVIEW</code>.
     * @param reviewId
     *            the ID of the review to be reopened.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found.
     */
    void reopenReview(int reviewId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
    
    /**
     * Uncancels a given review.
     * <p>
     * This action changes a cancelled review state to <code>PLANNING</code>.
     * @param reviewId
     *            the ID of the review to be uncancelled.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found.
     */
    void uncancelReview(int reviewId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
    
    /**
     * Puts a given review into Waiting state.
     * <p>
     * If the current user is a participant, the activity state is set to <code>ActivityState.WAITING</code> for that review. If the current user had an Action Item
     * associated with that review, a gray "More" flag appears in the toolbar.
     * <p>
     * If the current user is a moderator, the specified moderator state is set for the review.
     * @param reviewId
     *            the ID of the review to be put into Waiting state.
     * @param activity
     *            an activity type to be set for a participant, or an activity type to be set for a moderator (but not a reviewer): CRITIC, N_ACTIVITY_TYPE and
     *            READER activity types are not applicable.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found or the corresponding review phase wasn't active.
     */
    void waitReview(int reviewId, ActivityTypeSpec activity) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
    
    public void startAnnotatingPhase(int reviewId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
    
    /**
     * Finishes the current review phase.
     * <p>
     * If the current user is a participant, records participant's activity in the current review phase in the form of the specified activity type. Also, if there was at least one pending Action Item associated with that review, it will be changed to the done state.
     * <p>
     * If the current user is a moderator, the specified moderator state is set for the review.
     * <p>
     * If the current user is a Review Queue Moderator, the specified queue state is set for the review.
     * @param reviewId
     *            the ID of the review for which a new activity should be recorded.
     * @param activity
     *            an activity type to be recorded for a participant, or an activity type to be put into a queue, or an activity type to be set for a moderator: MISSING,
     *            CRITIC, N_ACTIVITY_TYPE and READER activity types are not applicable.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found or the corresponding review phase wasn't active.
     */
    void finishReviewPhase(int reviewId, ActivityTypeSpec activity) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
    
    /**
     * Reminds a given review participant about a pending review.
     * <p>
     * The reminder is sent to the participant specified by a user name. If the participant had an Action Item associated with this review, the "Remind" button on it will not be clickable any more.
     * @param reviewId the ID of the review for which a reminder should be sent.
     * @param userName
     *            the user name of the reviewer to remind about the review. Cannot be <code>null</code>.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws com.welvitro.collaborator.json.services.ServiceException
     *             if a service-specific error occurred, that users with the given user names were not found.
     */
    void pokeReviewParticipant(int reviewId, String userName) throws NotAuthorizedException, ServerNotInitializedException;
    
    /**
     * Reminds about a review the reviewers from a given reviewer pool.
     * @param reviewId the id for the review.
     * @param poolName
     *            the name of the reviewer pool to send reminders to. Cannot be <code>null</code>.
     * @throws com.welvitro.collaborator.json.services.ServiceException
     *     if a service-specific error occurred, e.g. if the given <code>poolName</code> wasn't found, review ID was not specified
     *     or user has no permission to perform this operation 
     */
    void pokeReviewPoolParticipant(int reviewId, String poolName) throws ServiceRuntimeException;

    /**
     * Creates review pool assignments for a given reviewer pool.
     * @param reviewId the id for the review.
     * @param poolName the name of the reviewer pool to create assignment for. Cannot be <code>null</code>.
     * @param role
     * @throws com.welvitro.collaborator.json.services.ServiceException
     *     if a service-specific error occurred, e.g. if the given <code>poolName</code> wasn't found, review ID was not specified
     *     or user has no permission to perform this operation
     */
    void createReviewPoolAssignment(int reviewId, String poolName, String role) throws ServiceRuntimeException;

    /**
     * Takes the user assignments and the pool assignments for one review together in a single
     * call. Like the other pool assignment calls next to it, its throws clause names only
     * ServiceRuntimeException, not the ticket and initialization exceptions listed on the older
     * review calls. Both parameters are typed as ArrayList rather than List, so callers must pass
     * that concrete type. Widening them would change the method signature that every
     * implementation has to match.
     */
    void setAssignments(int reviewId, ArrayList<UserAssignmentBySpec> userAssignments, ArrayList<PoolAssignmentBySpec> poolAssignments) throws ServiceRuntimeException;

    /**
     * Takes review pool assignment
     * @param reviewId the ID for the review.
     * @param assignmentId the id for the review assignment.
     * @param userName
     *            the name of the user who takes the assignment. Cannot be <code>null</code>.
     * @throws com.welvitro.collaborator.json.services.ServiceException
     *            if a service-specific error occurred, e.g. if the specified assignment is already taken by another user
     */
    void takeReviewPoolAssignment(int reviewId, String assignmentId, String userName) throws ServiceRuntimeException;

    /**
     * Deletes review pool assignment
     * @param reviewId the ID for the review.
     * @param reviewPoolAssignmentId the id for the review pool assignment record to delete.
     * @param userName
     *            the name of the user whose assignment should be deleted. Cannot be <code>null</code>.
     * @throws com.welvitro.collaborator.json.services.ServiceException
     *            if a service-specific error occurred, e.g. if the specified assignment does not exist.
     */
    void removeReviewPoolAssignment(int reviewId, String reviewPoolAssignmentId, String userName) throws ServiceRuntimeException;

    /**
     * Searches the last version of a file in a given review.
     * @param reviewId
     *            the ID for the review to be searched.
     * @param fileName
     *            the name of the file to be found. Some software management systems impose a case-sensitive search.
     * @return the ID of the last version of the file with the given name in the active phase of a review if the file was found, -1 otherwise.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found.
     */
    int findLatestVersion(int reviewId, String fileName) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Sets a line annotation for a given version.
     * @param versionId
     *            the ID of the version for which an annotation should be set.
     * @param lineNumber
     *            the number of the line on which an annotation should be set (starting count from 1).
     * @param annotation
     *            a string for the annotation. Can be <code>null</code> to remove the current annotation.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>versionId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    void setAnnotation(int versionId, int lineNumber, String annotation) throws ServiceException, NotAuthorizedException, ServerNotInitializedException;

    /**
     * Creates a new non-status general comment.
     * <p>
     * Creates a new non-status general comment for a given review.
     * @param reviewId
     *            the ID for the review where a comment should be added.
     * @param comment
     *            the HTML text of the new comment. Must be well-formed XHTML and can't be <code>null</code>.
     * @return the ID of the new comment.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found, or the new comment is not well-formed XHTML, or the current user
     *             doesn't have the appropriate permissions.
     */
    int createComment(int reviewId, String comment) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Creates a new non-status line comment or a reply.
     * <p>
     * Creates a new non-status line comment in a given version of a review, or a reply. In case <code>lineNumber</code> is negative, then the reply is made to one of the comments attached to the file, not the content itself.
     * @param loc
     *            a location in the review for the line comment. May not be <code>null</code>.
     * @param comment
     *            the HTML text of the new comment. Must be well-formed XHTML and can't be <code>null</code>.
     * @param replyToId
     *            the ID of a comment to reply to or <code>null</code> if a new line comment should be created.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found, or the new comment is not well-formed XHTML, or the current user
     *             doesn't have the appropriate permissions.
     */
    int createCommentAt(Location loc, String comment, Integer replyToId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Creates a new non-status comment attached to a line in a given version of a review.
     * @param loc
     *            a location in the review for the comment. May not be <code>null</code>.
     * @param comment
     *            the HTML text of the new comment. Must be well-formed XHTML and can't be <code>null</code>.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found, or the new comment is not well-formed XHTML, or the current user
     *             doesn't have the appropriate permissions.
     */
    int createCommentAt(Location loc, String comment) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Alters a given non-status comment.
     * @param commentId
     *            the ID of a comment to modify.
     * @param text
     *            the new comment text with an *optional* "ChangeComment" tag. 
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>commentId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    void editComment(Integer commentId, String text) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Redacts a given comment.
     * <p>
     * A redacted comment stops to be visible in the client, but it still appears in the visual diff. Redacted comment are used primarily to hide defects in the visual diff.
     * @param commentId
     *            the ID of a comment to redact.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>commentId</code> wasn't found or the current user doesn't have the appropriate permissions.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     */
    void redactComment(int commentId) throws ServiceException, NotAuthorizedException, ServerNotInitializedException;

    /**
     * Deletes a given comment or comment thread.
     * <p>
     * This call deletes a given comment and all replies to it. The current user must have the appropriate permissions or this call fails. Note that if the server has its administrator
     * capabilities disabled, then an exception is never thrown when this operation fails.
     * @param commentId
     *            the ID of the comment to delete.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>commentId</code> wasn't found or the current user doesn't have the appropriate permissions.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     */
    void deleteComment(int commentId) throws ServiceException, NotAuthorizedException, ServerNotInitializedException;

    /**
     * Creates a new defect.
     * <p>
     * Creates a new defect in a given review.
     * @param reviewId
     *            the ID for the review where a defect should be added.
     * @param title
     *            the title of the new defect.
     * @param customFields
     *            the custom fields for the new defect (or <code>null</code>). The specified custom fields must exist for a review and must not be set to read-only pre-populated vallues.
     * @return the ID of the new defect.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    int createDefect(int reviewId, String title, ArrayList<CustomField> customFields)
        throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Creates a new defect attached to a line in a given version of a review or a reply to an existing comment related to the version.
     * @param loc
     *            a location in the review for the defect. May not be <code>null</code>.
     * @param title
     *            the title of the new defect.
     * @param customFields
     *            the custom fields for the new defect (or <code>null</code>). The specified custom fields must exist for a review and must not be set to read-only pre-populated vallues.
     * @param replyToId
     *            the ID of a comment to reply to or <code>null</code> if the defect should not be a reply.
     * @return the ID of the new defect.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    int createDefectAt(Location loc, String title, ArrayList<CustomField> customFields, Integer replyToId)
        throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Creates a new defect attached to a line in a given version of a review.
     * @param loc
     *            a location in the review for the defect. May not be <code>null</code>.
     * @param title
     *            the title of the new defect.
     * @param customFields
     *            the custom fields for the new defect (or <code>null</code>). The specified custom fields must exist for a review and must not be set to read-only pre-populated vallues.
     * @return the ID of the new defect.
     * @throws NotAuthorizedException
     *             if the given login ticket is incorrect. Clients receiving this exception must acquire a new ticket by logging in again.
     * @throws ServerNotInitializedException
     *             if the Code Collaborator server wasn't initialized yet.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    int createDefectAt(Location loc, String title, ArrayList<CustomField> customFields)
        throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Updates the title and custom fields of the given defect which belong to the same review, activity and user as that defect.
     * @param defectId
     *            the ID of the defect to be updated.
     * @param title
     *            the new title of the updated defect.
     * @param customFields
     *            the new custom fields of the updated defect (or <code>null</code>). The specified custom fields must exist for a review and must not be set to read-only pre-populated vallues.
     * @throws NotAuthorizedException
     *            if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *            if a server is not initialized.
     * @throws ServiceException
     *            if a service-specific error occured, e.g. if specified defect was not found or current user has no permissions
     *            to update a given defect. Service exception could also be thrown if the given <code>customFields</code> contains custom fields not relevant
     *            for the modified defect or containing an option id that does not belong to the specified field id.
     *            (e.g. a ServiceException will be thrown if a single-select list "anotherField" has options 1 and 2 and user provides option 3 in for of another CustomField
     *            whose field id refers to "anotherField").
     */
    void updateDefect(int defectId, String title, ArrayList<CustomField> customFields)
            throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Marks a given defect as fixed.
     * @param defectId
     *            the ID of the defect that should be marked as fixed.
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>defectId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    void markDefectFixed(int defectId)
        throws NotAuthorizedException, ServerNotInitializedException;

    /**
     * Marks a given defect as external.
     * @param defectId
     *            the ID of the defect that should be marked as external.
     * @param externalId
     *            the external ID of the defect or <code>null</code>.
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>defectId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    void markDefectExternal(int defectId, String externalId)
        throws NotAuthorizedException, ServerNotInitializedException;

    /**
     * Marks a given defect as not external. It changes only the external state of the defect but does not change defect's status.
     * @param defectId
     *            the ID of the defect that should be marked as not external.
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>defectId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    void markDefectNotExternal(int defectId)
        throws NotAuthorizedException, ServerNotInitializedException;

    /**
     * Marks a given defect as open.
     * @param defectId
     *            the ID of the defect that should be marked as open.
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>defectId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    void markDefectOpen(int defectId)
        throws NotAuthorizedException, ServerNotInitializedException;

    /**
     * Deletes a given defect or defect thread.
     * <p>
     * This call deletes a given defect and all replies to it. The current user must have the appropriate permissions or this call fails. Note that if the server has its adminastrator
     * capabilities disabled, then an exception is never thrown when this operation fails.
     * @param defectId
     *            the ID of the defect to delete.
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>defectId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    void deleteDefect(int defectId)
        throws NotAuthorizedException, ServerNotInitializedException;

    /**
     * Marks a conversation as read.
     * @param defectId
     *            the ID of any comment in the conversation.
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>defectId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    void markConversationRead(int defectId)
        throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Votes for acceptance of changes in a given newly updated review.
     * <p>
     * This command automatically closes the review if the phase is the last one and if the phase change is global.
     * @param reviewId id of review to accept
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>reviewId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    void accept(int reviewId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Accepts changes in a given newly updated conversation.
     * <p>
     * This command automatically closes the review if the phase is the last one and if the phase change is global.
     * @param conversationId the ID of any comment in the conversation.
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given <code>defectId</code> wasn't found or the current user doesn't have the appropriate permissions.
     */
    void acceptConversation(int conversationId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Accepts changes in a given newly updated defect.
     * @param loc location related to the defect thread
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceException
     *             if a service-specific error occured, e.g. if the given location wasn't found or the current user doesn't have the appropriate permissions.
     */
    void acceptAt(Location loc) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Accepts changes in a given newly updated defect resolving one or all its defect threads if any.
     * <p>
     * Could be applied to a particular version (i.e. on any side of file comparison) of a particular file.
     * @param loc location related to the defect thread
     * @param defectId the ID of any comment in the conversation
     */
    void acceptAt(Location loc, Integer defectId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Returns the list of the current user action items per ongoing review.
     * @return a non <code>null</code> list of the current user action items per review.
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     */
    ArrayList<ActionItem> getActionItems() throws NotAuthorizedException, ServerNotInitializedException;

    /**
     * Returns the current user data structure.
     * @return the current user data structure. Cannot be <code>null</code>.
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     */
    User getCurrentUser() throws NotAuthorizedException, ServerNotInitializedException;

    /**
     * Returns the lists of users (participants or readers) and reviewer pools having the given group ID.
     * @param groupId the id of the group.
     * @return the groups list structure. May not be <code>null</code>.
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceRuntimeException
     *                   if service-specific error occurred, e.g. if user has no permission to retrieve the groups list.
     */
    GroupsList getGroupsList(int groupId) throws NotAuthorizedException, ServerNotInitializedException, ServiceRuntimeException;

    /**
     * Returns the e-mails associated with the specified user groups
     * @param groupNames the set of names of the groups
     * @return non <code>null</code> but possibly empty set of e-mails associated with the specified user groups
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceRuntimeException
     *                   if service-specific error occurred, e.g. if user has no permission to retrieve the groups list.
     */
    Set<String> getGroupEmails(Set<String> groupNames) throws NotAuthorizedException,
            ServerNotInitializedException, ServiceRuntimeException;

    /**
     * Returns the list of reviewer pools so the user was able to choose them for the review.
     * @return a valid groups list structure.
     * @throws ServiceRuntimeException
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     */
    GroupsList getPoolGroupsList() throws NotAuthorizedException, ServerNotInitializedException, ServiceRuntimeException;      

    /**
     * Returns the participant and reader lists prepared to be displayed in a review summary. The pools and groups are completely
     * resolved to the users they contain. The returned lists are resolved taking into account the phases the review has
     * already been covered, which means that if the e-mail has been sent to a participant group or reviewer but
     * the reviewer was removed from the group before the group list was completely resolved, then the reviewer
     * wouldn't be listed as a participant. Also, if the reviewer was added to the pool recently after the pool
     * has been resolved into a list of participants, then the reviewer wouldn't be listed as a participant.
     * @param reviewId the id of the review.
     * @return the groups list structure. May not be <code>null</code>.
     * @throws NotAuthorizedException
     *             if a login ticket in invalid.
     * @throws ServerNotInitializedException
     *             if a server is not initialized.
     * @throws ServiceRuntimeException
     *             if service-specific error occurred, e.g. if user has no permission to retrieve the groups list.
     */
    GroupsList getGroupsListForReviewSummary(int reviewId) throws NotAuthorizedException, ServerNotInitializedException, ServiceRuntimeException;

    /**
     * Sign off already existing review
     * @param reviewId the id of the review
     * @param passphrase the user's private key passphrase
     * @param keyId (optional) keyId of the user's private key
     * @throws ServiceException if resource is controlled and the license does not include it <br/>
     *          if trying to sign-off closed review
     * @throws NotAuthorizedException if the given login ticket is incorrect
     * @throws ServerNotInitializedException if server is not initialized
     */
    void signReview(int reviewId,String passphrase,String keyId) throws ServiceException, NotAuthorizedException, ServerNotInitializedException;

    /**
     * Decline sign the review
     * @param reviewId the id of the review
     * @param date
     * @throws ServiceException if resource is controlled and the license does not include it
     * @throws NotAuthorizedException if the given login ticket is incorrect
     * @throws ServerNotInitializedException if server is not initialized
     */
    void declineReviewSignOff(int reviewId,String date,String comment) throws ServiceException, NotAuthorizedException, ServerNotInitializedException;

    /**
     * Create JIRA ticket for review in specific context. Context is provided *only* if created
     * from review versions tree
     * @param reviewId
     * @param summary
     * @param versionIds
     * @return
     */
    String[] createJiraTicket(int reviewId, String summary, int[] versionIds) throws ServiceException, NotAuthorizedException, ServerNotInitializedException;
}
