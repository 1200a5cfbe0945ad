package com.welvitro.collaborator.json.services.review;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.ReviewChecklistItem;
import com.welvitro.collaborator.json.interfaces.review.conversation.ConversationLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.HasCommentId;
import com.welvitro.collaborator.json.interfaces.review.conversation.HasDefectId;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CellCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CellDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ConversationCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ConversationDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CoordinateCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CoordinateDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.DeleteDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.EditDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LabelCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LabelDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LineCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LineDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.MarkDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.PinCoordinateRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.RedactCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ReviewCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ReviewCommentsRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ReviewDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.VersionCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.VersionDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.CellLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.CoordinateLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.LabelLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.LineLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.PinCoordinateResponse;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewCommentsResponse;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewDefectsResponse;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.VersionLocation;
import com.welvitro.collaborator.json.interfaces.review.materials.ChangelistDescriptor;
import com.welvitro.collaborator.json.interfaces.review.materials.HasChangelistId;
import com.welvitro.collaborator.json.interfaces.review.materials.HasVersionId;
import com.welvitro.collaborator.json.interfaces.review.materials.request.AddFilesRequest;
import com.welvitro.collaborator.json.interfaces.review.materials.request.AddUrlsRequest;
import com.welvitro.collaborator.json.interfaces.review.materials.request.LocalFilesRequest;
import com.welvitro.collaborator.json.interfaces.review.materials.response.LocalFilesResponse;
import com.welvitro.collaborator.json.interfaces.review.materials.response.ReviewVersionsResponse;
import com.welvitro.collaborator.json.interfaces.review.request.AssignReviewPoolRequest;
import com.welvitro.collaborator.json.interfaces.review.request.AssignmentsRequest;
import com.welvitro.collaborator.json.interfaces.review.request.CommitDatabaseRequest;
import com.welvitro.collaborator.json.interfaces.review.request.CopyReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.CreateReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.DeleteReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.EditReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.MoveReviewToAnnotatePhaseRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ParticipantFilterRequest;
import com.welvitro.collaborator.json.interfaces.review.request.PokeParticipantsRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RecentParticipantRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RejectReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RemoteSystemLinkRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewChecklistRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewFileRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewFindByIdRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewPhaseRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewSummaryRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewTemplateRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByCustomFieldValueRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByScmChangelistRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByTextRequest;
import com.welvitro.collaborator.json.interfaces.review.response.ParticipantResponse;
import com.welvitro.collaborator.json.interfaces.review.response.RecentParticipantsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.RemoteSystemsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewChecklistItemsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewFile;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewMaterials;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewParticipantsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewSummary;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewTemplate;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewTemplateResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewsFindResponse;
import com.welvitro.collaborator.json.interfaces.session.request.ClientBuildRequest;

/**
 * Service for review management.
 */
@SuppressWarnings( "unused" )
public interface ReviewService
{

    /**
     * Adds files to the review.
     *
     * @param addFilesRequest Add file parameters.
     * @return Descriptor of the review.
     */
    HasReviewId addFiles( AddFilesRequest addFilesRequest );

    /**
     * Adds paths to SCM managed files to current review.
     *
     * @param addUrlsRequest Urls request to be added.
     * @return Descriptor of the review.
     */
    HasReviewId addUrls( AddUrlsRequest addUrlsRequest );

    /**
     * Creates a new blank review.
     *
     * @param createReviewRequest Create review request.
     * @return Descriptor of the new review.
     */
    HasReviewId createReview( CreateReviewRequest createReviewRequest );

    /**
     * Edits a review.
     *
     * @param editReviewRequest Edit review request.
     * @return The Id of the edited review.
     */
    HasReviewId editReview( EditReviewRequest editReviewRequest );

    /**
     * Deletes a review.
     *
     * @param deleteReviewRequest Delete review request.
     */
    void deleteReview( DeleteReviewRequest deleteReviewRequest );

    /**
     * Moves the review to annotate phase.
     *
     * @param moveReviewToAnnotatePhaseRequest Annotate to review request.
     */
    void moveReviewToAnnotatePhase( MoveReviewToAnnotatePhaseRequest moveReviewToAnnotatePhaseRequest );

    /**
     * Returns the parameters of the review template.
     *
     * @param reviewTemplateRequest The request.
     * @return The template.
     */
    ReviewTemplate getReviewTemplate( ReviewTemplateRequest reviewTemplateRequest );

    /**
     * Returns local files by their changelist descriptors.
     *
     * @param localFilesRequest Local files request.
     * @return The local files for the requested changelists.
     */
    LocalFilesResponse getLocalFiles( LocalFilesRequest localFilesRequest );

    /**
     * Returns all versions in the review.
     *
     * @param hasReviewId Review Id.
     * @return The versions of the specified review.
     */
    ReviewVersionsResponse getVersions( HasReviewId hasReviewId );

    /**
     * Returns all the participants of a review.
     *
     * @param hasReviewId Review ID.
     * @return The participants of the review.
     */
    ReviewParticipantsResponse getParticipants( HasReviewId hasReviewId );

    /**
     * Returns all defects in the review.
     *
     * @param hasReviewId The Id of the requested review.
     * @return All the defects in the review.
     */
    ReviewDefectsResponse getDefects( HasReviewId hasReviewId );

    /**
     * Returns review comments.
     *
     * @param reviewCommentsRequest The request to return the review's comments.
     * @return The comments in the review.
     */
    ReviewCommentsResponse getComments( ReviewCommentsRequest reviewCommentsRequest );

    /**
     * Finds reviews to which the user could add changelists.
     *
     * @param reviewsFindByScmChangelistRequest Review find by changelist request.
     * @return All matching reviews.
     */
    ReviewsFindResponse getReviewsCanUploadChangelists( ReviewsFindByScmChangelistRequest reviewsFindByScmChangelistRequest );

    /**
     * updateAssignments, removeAssignments and setAssignments all take the same AssignmentsRequest
     * type, so the request alone does not say which of the three operations is meant; the method
     * called decides it.
     */
    void updateAssignments( AssignmentsRequest assignmentsRequest );
    void removeAssignments( AssignmentsRequest assignmentsRequest );
    void setAssignments( AssignmentsRequest assignmentsRequest );

    /**
     * This takes its own AssignReviewPoolRequest type, separate from the AssignmentsRequest used
     * by the three assignment methods above, and returns nothing.
     */
    void assignReviewPool( AssignReviewPoolRequest assignReviewPoolRequest );

    /**
     * This takes a PokeParticipantsRequest and returns nothing.
     */
    void pokeParticipants( PokeParticipantsRequest pokeParticipantsRequest );

    /**
     * finishReviewPhase and waitOnPhase share the ReviewPhaseRequest type, so which action happens
     * depends on the method called, not on the request.
     */
    void finishReviewPhase( ReviewPhaseRequest reviewPhaseRequest );
    void waitOnPhase( ReviewPhaseRequest reviewPhaseRequest );

    /**
     * This returns a single ReviewInfo, unlike the find methods below, which return a
     * ReviewsFindResponse.
     */
    ReviewInfo findReviewById( ReviewFindByIdRequest reviewFindByIdRequest );

    /**
     * This takes the same ReviewsFindByScmChangelistRequest type as getReviewsCanUploadChangelists
     * and returns the same ReviewsFindResponse type, so callers can pass one request to either
     * method.
     */
    ReviewsFindResponse findReviewsByScmChangelist( ReviewsFindByScmChangelistRequest reviewsFindByScmChangelistRequest );

    /**
     * @deprecated
     * @param reviewsFindByCustomFieldValueRequest Get reviews by custom field value.
     * @return VO containing matching review keys.
     */
    @Deprecated
    ReviewsFindResponse findReviewsByCustomFieldValue( ReviewsFindByCustomFieldValueRequest reviewsFindByCustomFieldValueRequest );

    /**
     * Finds all reviews that match the specified text.
     *
     * @param reviewsFindByTextRequest The search string.
     * @return Ids of the matching reviews.
     */
    ReviewsFindResponse findReviews( ReviewsFindByTextRequest reviewsFindByTextRequest );

    /**
     * Cancels a review.
     *
     * @param hasReviewId Review ID.
     */
    void cancel( HasReviewId hasReviewId );

    /**
     * Undoes cancellation of a review.
     *
     * @param hasReviewId Review ID.
     */
    void uncancel( HasReviewId hasReviewId );

    /**
     * Rejects a review.
     *
     * @param rejectReviewRequest Reject review request.
     */
    void reject( RejectReviewRequest rejectReviewRequest );

    /**
     * Copies a review.
     *
     * @param copyReviewRequest copy review request
     * @return Identification of copied review.
     */
    HasReviewId copy( CopyReviewRequest copyReviewRequest );

    /**
     * Reopens a review.
     *
     * @param hasReviewId Review ID.
     */
    void reopen( HasReviewId hasReviewId );

    /**
     * This takes the same VersionCommentRequest type as createOverallComment but returns nothing,
     * while createOverallComment returns a HasCommentId.
     */
    void setFileAnnotation( VersionCommentRequest versionCommentRequest );

    /**
     * Each comment-creating method returns a HasCommentId, and the request type selects the place
     * the comment is attached to.
     */
    HasCommentId createReviewComment( ReviewCommentRequest reviewCommentRequest );
    HasCommentId createOverallComment( VersionCommentRequest versionCommentRequest );
    HasCommentId createLineComment( LineCommentRequest lineCommentRequest );
    HasCommentId createCoordinateComment( CoordinateCommentRequest coordinateCommentRequest );
    HasCommentId createCellComment( CellCommentRequest cellCommentRequest );
    HasCommentId createLabelComment( LabelCommentRequest labelCommentRequest );
    HasCommentId createCommentAtConversation( ConversationCommentRequest conversationCommentRequest );

    /**
     * Redaction takes its own RedactCommentRequest and returns nothing, so the caller receives no
     * new comment id.
     */
    void redactComment( RedactCommentRequest redactCommentRequest );

    /**
     * Creates line defect.
     *
     * @param lineDefectRequest Line defect request.
     * @return Id of the defect.
     */
    HasDefectId createLineDefect( LineDefectRequest lineDefectRequest );

    /**
     * Creates coordinate defect.
     *
     * @param coordinateDefectRequest Coordinate defect request.
     * @return Id of the defect.
     */
    HasDefectId createCoordinateDefect( CoordinateDefectRequest coordinateDefectRequest );

    /**
     * Creates cell defect.
     *
     * @param cellDefectRequest Cell defect request.
     * @return Id of the defect.
     */
    HasDefectId createCellDefect( CellDefectRequest cellDefectRequest );

    /**
     * Like the defect methods above, these return a HasDefectId. Each request type selects where
     * the defect is attached: a label, the review, a version, or an existing conversation.
     */
    HasDefectId createLabelDefect( LabelDefectRequest labelDefectRequest );
    HasDefectId createReviewDefect( ReviewDefectRequest reviewDefectRequest );
    /**
     * The parameter is named overallDefectRequest, but its type is VersionDefectRequest, the
     * defect counterpart of the VersionCommentRequest taken by createOverallComment.
     */
    HasDefectId createOverallDefect( VersionDefectRequest overallDefectRequest );
    HasDefectId createDefectAtConversation( ConversationDefectRequest conversationDefectRequest );

    /**
     * createChangelist and createVersionInChangeList take the same ChangelistDescriptor type, but
     * the first returns a HasChangelistId and the second a HasVersionId.
     */
    HasChangelistId createChangelist( ChangelistDescriptor changelistDescriptor );
    HasVersionId createVersionInChangeList( ChangelistDescriptor changelistDescriptor );

    /**
     * Editing, deleting and marking a defect each take their own request type, and none of them
     * returns a value.
     */
    void editDefect( EditDefectRequest editDefectRequest );
    void deleteDefect( DeleteDefectRequest deleteDefectRequest );
    void markDefect( MarkDefectRequest markDefectRequest );

    /**
     * There is one accept method per location type: ReviewLocation, VersionLocation,
     * ConversationLocation, LabelLocation, LineLocation, CellLocation and CoordinateLocation. The
     * mark-read group below takes the same seven types.
     */
    void acceptReviewConversation( ReviewLocation reviewLocation );
    void acceptOverallConversation( VersionLocation versionLocation );
    void acceptConversation( ConversationLocation conversationLocation );
    void acceptLabel( LabelLocation labelLocation );
    void acceptLine( LineLocation lineLocation );
    void acceptCell( CellLocation cellLocation );
    void acceptCoordinate( CoordinateLocation coordinateLocation );

    /**
     * These mirror the accept methods one for one, taking the same location types and also
     * returning nothing.
     */
    void markReviewConversationRead( ReviewLocation reviewLocation );
    void markOverallConversationRead( VersionLocation versionLocation );
    void markConversationRead( ConversationLocation conversationLocation );
    void markLabelRead( LabelLocation labelLocation );
    void markLineRead( LineLocation lineLocation );
    void markCellRead( CellLocation cellLocation );
    void markCoordinateRead( CoordinateLocation coordinateLocation );

    /**
     * This takes a CommitDatabaseRequest and returns nothing.
     */
    void saveAllandClose( CommitDatabaseRequest commitDatabaseRequest );

    /**
     * Sets the status of an existing review checklist item.
     *
     * @param checklistItem The checklist item specifying the new status
     */
    void setChecklistItemStatus( ReviewChecklistItem checklistItem );

    /**
     * The parameter is named reviewId, but it is a HasReviewId wrapper like the one taken by
     * getVersions, getParticipants and getDefects.
     */
    ReviewChecklistItemsResponse getReviewChecklistItems( HasReviewId reviewId );

    /**
     * Returns possible participants.
     *
     * @param hasGuid Review GUID.
     * @return Possible participants.
     */
    ParticipantResponse getPossibleParticipants( HasGuid hasGuid );

    /**
     * getFilterParticipants returns the same ParticipantResponse type as getPossibleParticipants,
     * but it takes a ParticipantFilterRequest instead of a HasGuid.
     */
    ParticipantResponse getFilterParticipants( ParticipantFilterRequest parameters );

    /**
     * Recent participants come back in their own RecentParticipantsResponse type, not in the
     * ParticipantResponse type used by the two methods above.
     */
    RecentParticipantsResponse getRecentParticipants( RecentParticipantRequest recentParticipantRequest );

    /**
     * Returns the review templates.
     *
     * @param clientBuildRequest ClientBuildRequest object from the client request
     * @return ReviewTemplateResponse object
     */
    ReviewTemplateResponse getReviewTemplates( ClientBuildRequest clientBuildRequest );

    /**
     * Construct ReviewSummary based on incoming ReviewSummaryRequest and return ReviewSummary object.
     *
     * @param reviewSummaryRequest ReviewSummaryRequest object with query parameters.
     * @return ReviewSummary object.
     */
    ReviewSummary getReviewSummary( ReviewSummaryRequest reviewSummaryRequest );

    /**
     * Construct ReviewMaterials based on incoming ReviewSummaryRequest and return ReviewMaterials object.
     *
     * @param reviewSummaryRequest ReviewSummaryRequest object with query parameters.
     * @return ReviewMaterials object.
     */
    ReviewMaterials getReviewMaterials( ReviewSummaryRequest reviewSummaryRequest );

    /**
     * Constructs ReviewFile related to the requested file.
     *
     * @param reviewFileRequest The ReviewFileRequest object wrapping the required query parameters.
     * @return A ReviewFile object.
     */
    ReviewFile getReviewFile( ReviewFileRequest reviewFileRequest );

    /**
     * Returns all pin coordinate metadata related to a defect.
     *
     * @param pinCoordinateRequest The object wrapping the required query parameters.
     * @return The pin coordinate metadata of the requested defect.
     */
    PinCoordinateResponse getPinCoordinates( PinCoordinateRequest pinCoordinateRequest );

    /**
     * Adds the remote link to review.
     *
     * @param remoteSystemRequest Add remote link request.
     */
    void addRemoteSystemLink( RemoteSystemLinkRequest remoteSystemRequest );

    /**
     * Removes the remote system link to review.
     *
     * @param remoteSystemRequest Remote link removing request.
     */
    void removeRemoteSystemLink( RemoteSystemLinkRequest remoteSystemRequest );

    /**
     * Refresh the remote link to review.
     *
     * @param remoteSystemRequest Remote link refresh request.
     */
    void refreshRemoteSystemLink( RemoteSystemLinkRequest remoteSystemRequest );

    /**
     * Returns list of available remote systems.
     *
     * @return List of remote systems.
     */
    RemoteSystemsResponse getRemoteSystems();

    /**
     * addChecklist and removeChecklist take the same ReviewChecklistRequest type, so the method
     * called decides whether the checklist is added or removed.
     */
    void addChecklist( ReviewChecklistRequest reviewChecklistRequest );

    void removeChecklist( ReviewChecklistRequest reviewChecklistRequest );
}
