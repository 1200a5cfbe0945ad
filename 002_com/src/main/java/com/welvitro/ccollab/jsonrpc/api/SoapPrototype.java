/*
 * Declares a review-server API as one Java interface whose nested interfaces and enums are the
 * request and response shapes, each exposing getters only. The calls cover login tickets, review
 * creation and lifecycle, participant and pool assignments, comments and defects, and per-user
 * queries. Most operations take one request object and return void or a small ID wrapper. Reviews,
 * comments, defects and conversations are referred to by Integer ids, and groups by a String guid.
 */
package com.welvitro.ccollab.jsonrpc.api;

import java.util.Date;
import java.util.List;

public interface SoapPrototype {
  /**
   * A login and password go in and only a ticket string comes out; checkLoginTicket takes no
   * argument and answers with a single boolean.
   */
  public LoginTicketResponse getLoginTicket(LoginTicketRequest loginRequest);
  public CheckLoginTicketResponse checkLoginTicket();
  /**
   * URLs are attached to an existing review id, with one upload comment shared by the whole list.
   */
  public void addReviewURLs(AddReviewURLsRequest addURLsRequest);
  /**
   * Creation needs only a creator login and yields the new review id, the value the review calls
   * below take.
   */
  public CreateReviewResponse createReview(CreateReviewRequest createDraftRequest);
  public void updateReview(UpdateReviewRequest updateDraftRequest);
  public void updateReviewCustomFields(UpdateReviewCustomFieldsRequest addCustomFieldsRequest);
  /**
   * deleteReview, uncancelReview and startAnnotatingPhase identify the review through the
   * one-field ReviewID wrapper rather than a bare Integer.
   */
  public void deleteReview(ReviewID reviewID);
  public void uncancelReview(ReviewID reviewID);
  /**
   * Waiting and finishing a phase both pair a review id with an ActivityType, read through
   * getWaitingUntil and getFinishedUntil respectively.
   */
  public void waitReview(WaitReviewRequest waitRequest);
  public void startAnnotatingPhase(ReviewID reviewID);
  public void finishReviewPhase(FinishReviewPhaseRequest finishPhaseRequest);
  /**
   * A participant is poked by login and a pool by group guid; pool assignments are taken and
   * removed through the review id, group guid and role name of ReviewPoolReference.
   */
  public void pokeReviewParticipant(PokeParticipantRequest pokeParticipantRequest);
  public void pokeReviewPoolParticipant(PokePoolParticipantRequest pokeParticipantRequest);
  public void createReviewPoolAssignment(CreateReviewPoolAssignmentRequest addAssignment);
  public void setAssignments(SetAssignmentsRequest setAssignmentsRequest);
  public void takeReviewPoolAssignment(ReviewPoolReference ref);
  public void removeReviewPoolAssignment(ReviewPoolReference ref);
  /**
   * Maps a review id and file path to an Integer version id, the same kind of value
   * AnnotationRequest and Location carry.
   */
  public VersionIdResponse findLatestVersion(FindLatestVersionRequest findVersion);
  public void setAnnotation(AnnotationRequest annotateRequest);
  /**
   * Each At variant replaces the plain review id with a full Location; comment calls return a
   * CommentID and defect calls a DefectID.
   */
  public CommentID createComment(CreateCommentRequest createCommentRequest);
  public CommentID createCommentAt(CreateCommentAtRequest createCommentAtRequest);
  public void redactComment(RedactCommentRequest redactCommentRequest);
  public DefectID createDefect(CreateDefectRequest createDefectRequest);
  public DefectID createDefectAt(CreateDefectAtRequest createDefectAtRequest);
  public void updateDefect(UpdateDefectRequest updateDefectRequest);
  /**
   * Defect state changes take only a DefectID, except marking external, which also needs an
   * external name.
   */
  public void markDefectFixed(DefectID defectID);
  public void markDefectExternal(MarkDefectExternalRequest markDefectExternalRequest);
  public void markDefectNotExternal(DefectID defectID);
  public void markDefectOpen(DefectID defectID);
  public void deleteDefect(DefectID defectID);
  public void markConversationRead(ConversationID conversationID);
  public void acceptAt(AcceptAtRequest acceptAtRequest);
  public ActionItemsResponse getActionItems();
  public UserInfo getCurrentUser();

  /**
   * The login request object.
   */
  public interface LoginTicketRequest {
    String getLogin();
    String getPassword();
  }

  /**
   * The login response object.
   */
  public interface LoginTicketResponse {
    String getTicket();
  }

  /**
   * The response to the login check request.
   */
  public interface CheckLoginTicketResponse {
    boolean isLoggedIn();
  }

  /**
   * The Add Review URLs request.
   */
  public interface AddReviewURLsRequest {
    Integer getReviewId();
    List<String> getURLs();
    String getUploadComment();
  }

  /**
   * Shared by WaitReviewRequest and FinishReviewPhaseRequest.
   */
  public enum ActivityType {ANY, AUTHOR, FILE, POKE};

  /**
   * The Create Review request object.
   */
  public interface CreateReviewRequest {
    String getCreatorLogin();
  }

  /**
   * The Create Review response object.
   */
  public interface CreateReviewResponse {
    Integer getReviewId();
  }

  /**
   * The Update Review request.
   */
  public enum ReviewAccess {ANYONE, GROUP, PARTICIPANTS, GROUP_OR_PARTICIPANTS, GROUP_PARTICIPANTS};
  /**
   * Every field is an object or wrapper type, so each can be null; access restriction uses the
   * ReviewAccess values declared just above.
   */
  public interface UpdateReviewRequest {
    Integer getReviewId();
    String getTitle();
    String getGroupGuid();
    Date getDeadline();
    ReviewAccess getRestrictAccess();
    /**
     * Deprecated here, as is the role name on CreateReviewPoolAssignmentRequest.
     */
    @Deprecated
    String getTemplateName();
  }

  /**
   * The Update Review Custom Fields request.
   */
  public interface UpdateReviewCustomFieldsRequest {
    Integer getReviewId();
    List<CustomField> getCustomFields();
  }

  /**
   * A custom field.
   */
  public interface CustomField {
    String getKey();
    List<String> getValues();
  }

  /**
   * A basic review ID request.
   */
  public interface ReviewID {
    Integer getReviewId();
  }

  public interface WaitReviewRequest {
    Integer getReviewId();
    ActivityType getWaitingUntil();
  }

  public interface FinishReviewPhaseRequest {
    Integer getReviewId();
    ActivityType getFinishedUntil();
  }

  public interface PokeParticipantRequest {
    Integer getReviewId();
    String getParticipantLogin();
  }

  public interface PokePoolParticipantRequest {
    Integer getReviewId();
    String getGroupGuid();
  }

  public interface CreateReviewPoolAssignmentRequest {
    Integer getReviewId();
    String getGroupGuid();

    @Deprecated
    String getRoleSystemName();
  }

  public interface UserAssignment {
    String getUserLogin();
    String getRoleSystemName();
  }

  public interface PoolAssignment {
    String getGroupGuid();
    String getRoleSystemName();
  }

  /**
   * Users are assigned by login and pools by group guid, each entry pairing its target with a role
   * system name.
   */
  public interface SetAssignmentsRequest {
    Integer getReviewId();
    /**
     * Assignments by user login.
     */
    List<UserAssignment> getUserAssignments();

    /**
     * Assignments by pool guid.
     */
    List<PoolAssignment> getPoolAssignments();
  }

  public interface ReviewPoolReference {
    Integer getReviewId();
    String getGroupGuid();
    String getRoleSystemName();
  }

  public interface FindLatestVersionRequest {
    Integer getReviewId();
    String getFilePath();
  }

  public interface VersionIdResponse {
    Integer getVersionId();
  }

  /**
   * A public annotation request.
   */
  public interface AnnotationRequest {
    Integer getReviewId();
    Integer getVersionId(); // Some annotations are version-dependent.
    String getComment();
  }

  public interface CreateCommentRequest {
    Integer getReviewId();
    String getComment();
  }

  public interface CreateCommentAtRequest {
    Location getLocation();
    String getComment();
  }

  /**
   * The create comment response.
   */
  public interface CommentID {
    Integer getCommentId();
  }

  /**
   * A request to redact a comment.
   */
  public interface RedactCommentRequest {
    Integer getCommentId();
  }

  public enum LocationType {REVIEW, OVERALL, LINE, COORDINATE, LABEL, CONVERSATION};

  /**
   * A location in a review. The actual field used to describe the location depends on the
   * location type.
   */
  public interface Location {
    LocationType getType();
    Integer getReviewId();
    Integer getVersionId();
    /**
     * All position fields are Integer or String objects, so the ones a given LocationType leaves
     * unused can be null.
     */
    Integer getLineNumber();
    Integer getPageNumber();
    Integer getX();
    Integer getY();
    String getLabel();
    Integer getConversationId();
    Integer getPinNumber();
  }

  public interface CreateDefectRequest {
    Integer getReviewId();
    String getComment();
    List<CustomField> getCustomFields();
  }

  public interface CreateDefectAtRequest {
    Location getLocation();
    String getComment();
    List<CustomField> getCustomFields();
  }

  public interface UpdateDefectRequest {
    Integer getDefectId();
    String getComment();
    List<CustomField> getCustomFields();
  }

  public interface DefectID {
    Integer getDefectId();
  }

  public interface MarkDefectExternalRequest {
    Integer getDefectId();
    String getExternalName();
  }

  public interface ConversationID {
    Integer getConversationId();
  }

  /**
   * Acceptance is placed purely by Location, with no comment or separate review id.
   */
  public interface AcceptAtRequest {
    Location getLocation();
  }

  /**
   * Each action item carries its text plus a separate next-action text.
   */
  public interface ActionItemsResponse {
    List<ActionItem> getActionItems();
  }

  public interface ActionItem {
    String getText();
    String getNextActionText();
  }

  public interface UserInfo {
    String getLogin();
    String getFullName();
  }
}
