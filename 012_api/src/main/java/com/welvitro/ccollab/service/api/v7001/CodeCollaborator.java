/*
 * Declares the SOAP operations a client calls on the review server, covering login tickets, review
 * lifecycle and phase changes, user and pool assignments, comments, defects, conversations,
 * acceptance, sign-off and user or group lookups. Reviews, versions, defects and conversations are
 * addressed by int IDs, and groups by GUID strings. Only getLoginTicket, checkLoginTicket and
 * getProductVersion carry NoAuthRequired, so these three are the calls a client can make before it
 * holds a valid authentication. Every other operation declares ServerNotInitializedException or
 * ServiceRuntimeException, and only getProductVersion also skips the initialization check.
 */
package com.welvitro.ccollab.service.api.v7001;

import com.welvitro.ccollab.service.api.NoAuthRequired;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Provides access to the SOAP API.
 */
@WebService(targetNamespace = "http://v7001.api.service.ccollab.welvitro.com/")

public interface CodeCollaborator 
{
	/**
	 * Needs no prior authentication, so a client can call this first with plain credentials. It
	 * can still fail with ServerNotInitializedException before server setup.
	 */
	@NoAuthRequired @WebMethod public String getLoginTicket(@WebParam(name = "login") String login, @WebParam(name = "password") String password) throws ServerNotInitializedException;
	/**
	 * Takes no parameters, so the ticket to check has to arrive outside the SOAP body. Its boolean
	 * result lets a client test a stored ticket before calling the guarded operations.
	 */
	@NoAuthRequired @WebMethod public boolean checkLoginTicket() throws ServerNotInitializedException;
	
	// doesn't require Code Collaborator initialization
	/**
	 * Returns the Code Collaborator product version.
	 * @return Product version as a string.
	 */
	@NoAuthRequired @NoInitRequired @WebMethod public String getProductVersion();
	
	/**
	 * Each element of url becomes a repeated SOAP element. The uploadComment string is one value
	 * for the whole call, not one per URL.
	 */
	@WebMethod public void addReviewURLs(@WebParam(name="reviewID") int reviewID,
                                         @WebParam(name="url") ArrayList<String> url,
                                         @WebParam(name="uploadComment") String uploadComment) 
		throws NotAuthorizedException, ServerNotInitializedException;

	/**
	 * Unlike most review operations this takes a login string rather than a review ID, and it
	 * returns an int.
	 */
	@WebMethod public int createReview(@WebParam(name="userlogin") String userlogin)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	/**
	 * Declares only ServiceRuntimeException, unlike its neighbours, so callers see no
	 * NotAuthorizedException or ServerNotInitializedException in the contract.
	 */
	@WebMethod public int createUserVersionAction(@WebParam(name="versionId") int versionId, @WebParam(name="reviewId") int reviewId)
        throws ServiceRuntimeException;
        
	@WebMethod public void updateReview(@WebParam(name="reviewID") int reviewID,
                                        @WebParam(name="title") String title,
                                        @WebParam(name="groupGuid") String groupGuid,
                                        @WebParam(name="deadline") Date deadline,
                                        @WebParam(name="displayChangeListAs") @Deprecated DisplayChangeListAsSpec displayChangeListAs,
                                        @WebParam(name="accessibleBy") ReviewAccessSpec accessibleBy,
		                                @WebParam(name="templateName") String templateName)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	
	/**
	 * customField carries a list of CustomField values for one review in a single call.
	 */
	@WebMethod public void updateReviewCustomFields(@WebParam(name="reviewID") int reviewID,
                                                    @WebParam(name="customField") ArrayList<CustomField> customField)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	
	@WebMethod public void cancelReview(@WebParam(name="reviewID") int reviewID)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	
	@WebMethod public void deleteReview(@WebParam(name="reviewID") int reviewID)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

	@WebMethod public void rejectReview(@WebParam(name="reviewID") int reviewID, @WebParam(name="reason") String reason)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

	@WebMethod public void reopenReview(@WebParam(name="reviewID") int reviewID)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	
	@WebMethod public void uncancelReview(@WebParam(name="reviewID") int reviewID)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

	public void waitReview(@WebParam(name="reviewID")    int reviewID,
                           @WebParam(name="waitingUntil") ActivityTypeSpec waitingUntil)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	
	@WebMethod public void startAnnotatingPhase(@WebParam(name="reviewID")  int reviewID)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

	public void finishReviewPhase(@WebParam(name="reviewID") int reviewID,
								  @WebParam(name="finishedUntil") ActivityTypeSpec finishedUntil)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	

	/**
	 * Addresses one participant by GUID, whereas pokeReviewPoolParticipant addresses a whole
	 * group. This one declares no ServiceException.
	 */
	public void pokeReviewParticipant(@WebParam(name="reviewID") int reviewID,
                                      @WebParam(name="participantGuid") String participantGuid)
		throws NotAuthorizedException, ServerNotInitializedException;

	/**
	 * Takes a group GUID instead of a participant GUID and declares only ServiceRuntimeException.
	 */
	public void pokeReviewPoolParticipant(@WebParam(name="reviewID") int reviewID,
                                          @WebParam(name="groupGuid") String groupGuid)
			throws ServiceRuntimeException;

	/**
	 * A pool assignment is keyed by review, group GUID and role system name. take and remove use
	 * the same three values, so a client must pass matching arguments to undo an assignment.
	 */
	@WebMethod public void createReviewPoolAssignment(@WebParam(name="reviewID") int reviewID,
                                                      @WebParam(name="groupGuid") String groupGuid,
                                                      @WebParam(name="roleSystemName") String roleSystemName)
			throws ServiceRuntimeException;

    /**
     * Sends user and pool assignments together in one call as two lists of spec objects.
     */
    @WebMethod public void setAssignments(@WebParam(name="reviewId") int reviewId,
                                          @WebParam(name="userAssignmentSpecs") ArrayList<UserAssignmentBySpec> userAssignmentSpecs,
                                          @WebParam(name="poolAssignmentSpecs") ArrayList<PoolAssignmentBySpec> poolAssignmentSpecs)
            throws ServiceRuntimeException;

    @WebMethod public void takeReviewPoolAssignment(@WebParam(name="reviewID") int reviewID,
                                                    @WebParam(name="groupGuid") String groupGuid,
                                                    @WebParam(name="roleSystemName") String roleSystemName)
			throws ServiceRuntimeException;

	@WebMethod public void removeReviewPoolAssignment(@WebParam(name="reviewID") int reviewID,
                                                      @WebParam(name="groupGuid") String groupGuid,
                                                      @WebParam(name="roleSystemName") String roleSystemName)
			throws ServiceRuntimeException;

    public int findLatestVersion(@WebParam(name="reviewID") int reviewID,
                                 @WebParam(name="filePath") String filePath)
            throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	
	public void setAnnotation(@WebParam(name="reviewID") int reviewID,
                              @WebParam(name="versionID") int versionID,
                              @WebParam(name="comment") String comment) 
		throws ServiceException , NotAuthorizedException, ServerNotInitializedException;

	/**
	 * Has no Location argument, unlike createCommentAt, so the comment is tied only to the review
	 * ID.
	 */
	public int createComment(@WebParam(name="reviewID") int reviewID,
                             @WebParam(name="comment") String comment)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

	/**
	 * Creates a new comment on specific location.
	 */
	public int createCommentAt(@WebParam(name="location") Location location,
                               @WebParam(name="comment") String comment)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

	/**
	 * Overloads createCommentAt, so operationName gives it a distinct SOAP operation; without it,
	 * both overloads would claim the same name. conversationId is a boxed Integer, so it may be
	 * sent as null.
	 */
	@WebMethod(operationName = "createCommentWithConversation")
	public int createCommentAt(@WebParam(name="location") Location location,
                               @WebParam(name="comment") String comment,
                               @WebParam(name="conversationId") Integer conversationId)
			throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

    /**
     * Redacts text of the comment with the given id.
     *
     * @param commentID should uniquely identify the comment.
     * @throws ServiceException if service error occurred.
     */
    public void redactComment(@WebParam(name="commentID") int commentID) 
    	throws ServiceException , NotAuthorizedException, ServerNotInitializedException;

	/**
	 * Takes a review ID where createDefectAt takes a Location. Both accept a list of CustomField
	 * values.
	 */
	public int createDefect(@WebParam(name="reviewID") int reviewID,
                            @WebParam(name="comment") String comment,
                            @WebParam(name="customField") ArrayList<CustomField> customField)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	
	public int createDefectAt(@WebParam(name="location") Location location, 
                              @WebParam(name="comment") String comment,
                              @WebParam(name="customField") ArrayList<CustomField> customField)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

	/**
	 * Overloads createDefectAt and is exposed as createDefectWithConversation. The nullable
	 * Integer conversationId is the only extra argument.
	 */
	@WebMethod(operationName = "createDefectWithConversation")
	public int createDefectAt(@WebParam(name = "location") Location location,
                              @WebParam(name="comment") String comment,
                              @WebParam(name="customField") ArrayList<CustomField> customField,
                              @WebParam(name="conversationId") Integer conversationId)
			throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

	/**
	 * Addresses an existing defect by ID and reuses the comment and customField shape from
	 * creation.
	 */
	public void updateDefect(@WebParam(name="defectID") int defectID,
                             @WebParam(name="comment") String comment,
                             @WebParam(name="customField") ArrayList<CustomField> customField)
			throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	
    public void markDefectFixed(int defectId) throws NotAuthorizedException, ServerNotInitializedException;
    /**
     * markDefectExternal stores an external ID string, and markDefectNotExternal below takes only
     * the defect ID.
     */
    public void markDefectExternal(int defectId, String externalId) throws NotAuthorizedException, ServerNotInitializedException;
    public void markDefectNotExternal(int defectId) throws NotAuthorizedException, ServerNotInitializedException;
    public void markDefectOpen(int defectId) throws NotAuthorizedException, ServerNotInitializedException;
    public void deleteDefect(int defectId) throws NotAuthorizedException, ServerNotInitializedException;
	
	public void markConversationRead(@WebParam(name="conversationID") int conversationID)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

	/**
	 * accept addresses a review, acceptConversation a conversation, and acceptAt a Location.
	 * Together they are three ways to target the acceptance.
	 */
	public void accept(@WebParam(name="reviewID") int reviewID)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	
	public void acceptConversation(@WebParam(name="conversationID") int conversationID)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;
	
    /**
     * Accepts at the given location.
     *
     * @param location should uniquely identify the location of the comment, defect or review.
     */
	public void acceptAt(@WebParam(name="location") Location location)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

	/**
	 * Overloads acceptAt and is exposed as acceptWithConversation. The Integer conversationId can
	 * be null, which an int parameter could not carry.
	 */
	@WebMethod(operationName = "acceptWithConversation")
	public void acceptAt(@WebParam(name = "location") Location location,
                         @WebParam(name="conversationId") Integer conversationId)
			throws NotAuthorizedException, ServerNotInitializedException, ServiceException;

	/* Returns action items */
	@WebMethod
	public ArrayList<ActionItem> getActionItems()
		throws NotAuthorizedException, ServerNotInitializedException;
	
	/**
	 * Takes no arguments, so the user returned is the one tied to the current call's
	 * authentication.
	 */
	@WebMethod
	public User getCurrentUser() 
		throws NotAuthorizedException, ServerNotInitializedException;

	/**
	 * Unlike getPoolGroupsList, this list is scoped to one review through reviewID.
	 */
	@WebMethod
	public GroupsList getGroupsList(@WebParam(name="reviewID") int reviewID)
		throws NotAuthorizedException, ServerNotInitializedException, ServiceRuntimeException;
	
	/**
	 * Takes and returns sets, so duplicate GUIDs collapse before the call, and the result carries
	 * no order or link back to each GUID.
	 */
	@WebMethod
	public Set<String> getGroupEmails(@WebParam(name="GUIDs") Set<String> GUIDs)
        throws NotAuthorizedException, ServerNotInitializedException, ServiceRuntimeException;
	
	@WebMethod
	public GroupsList getPoolGroupsList()
		throws NotAuthorizedException, ServerNotInitializedException, ServiceRuntimeException;

	public void signReview(int reviewId, String password, String comment)
        throws ServiceException, NotAuthorizedException, ServerNotInitializedException;

    public void declineReviewSignOff(int reviewId, String password, String comment)
            throws ServiceException, NotAuthorizedException, ServerNotInitializedException;


    public String[] createJiraTicket(int reviewId, String jiraIssueKey, int[] defectIds)
        throws ServiceException, NotAuthorizedException, ServerNotInitializedException;
}
