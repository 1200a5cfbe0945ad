package com.welvitro.jsonrpc;

import com.welvitro.jsonrpc.group.HasGuid;
import com.welvitro.jsonrpc.review.AddFilesRequest;
import com.welvitro.jsonrpc.review.AddUrlsRequest;
import com.welvitro.jsonrpc.review.AssignReviewPoolRequest;
import com.welvitro.jsonrpc.review.AssignmentsRequest;
import com.welvitro.jsonrpc.review.CellCommentRequest;
import com.welvitro.jsonrpc.review.CellDefectRequest;
import com.welvitro.jsonrpc.review.CellLocation;
import com.welvitro.jsonrpc.review.ChangelistDescriptor;
import com.welvitro.jsonrpc.review.CommitDatabaseRequest;
import com.welvitro.jsonrpc.review.ConversationCommentRequest;
import com.welvitro.jsonrpc.review.ConversationDefectRequest;
import com.welvitro.jsonrpc.review.ConversationLocation;
import com.welvitro.jsonrpc.review.CoordinateCommentRequest;
import com.welvitro.jsonrpc.review.CoordinateDefectRequest;
import com.welvitro.jsonrpc.review.CoordinateLocation;
import com.welvitro.jsonrpc.review.CreateReviewRequest;
import com.welvitro.jsonrpc.review.DeleteDefectRequest;
import com.welvitro.jsonrpc.review.DeleteReviewRequest;
import com.welvitro.jsonrpc.review.EditDefectRequest;
import com.welvitro.jsonrpc.review.EditReviewRequest;
import com.welvitro.jsonrpc.review.HasChangelistId;
import com.welvitro.jsonrpc.review.HasCommentId;
import com.welvitro.jsonrpc.review.HasDefectId;
import com.welvitro.jsonrpc.review.HasReviewId;
import com.welvitro.jsonrpc.review.HasVersionId;
import com.welvitro.jsonrpc.review.LabelCommentRequest;
import com.welvitro.jsonrpc.review.LabelDefectRequest;
import com.welvitro.jsonrpc.review.LabelLocation;
import com.welvitro.jsonrpc.review.LineCommentRequest;
import com.welvitro.jsonrpc.review.LineDefectRequest;
import com.welvitro.jsonrpc.review.LineLocation;
import com.welvitro.jsonrpc.review.LocalFilesRequest;
import com.welvitro.jsonrpc.review.LocalFilesResponse;
import com.welvitro.jsonrpc.review.MarkDefectRequest;
import com.welvitro.jsonrpc.review.MoveReviewToAnnotatePhaseRequest;
import com.welvitro.jsonrpc.review.ParticipantResponse;
import com.welvitro.jsonrpc.review.PokeParticipantsRequest;
import com.welvitro.jsonrpc.review.RecentParticipantRequest;
import com.welvitro.jsonrpc.review.RecentParticipantsResponse;
import com.welvitro.jsonrpc.review.RedactCommentRequest;
import com.welvitro.jsonrpc.review.RejectReviewRequest;
import com.welvitro.jsonrpc.review.ReviewCommentRequest;
import com.welvitro.jsonrpc.review.ReviewCommentsRequest;
import com.welvitro.jsonrpc.review.ReviewCommentsResponse;
import com.welvitro.jsonrpc.review.ReviewDefectRequest;
import com.welvitro.jsonrpc.review.ReviewDefectsResponse;
import com.welvitro.jsonrpc.review.ReviewFile;
import com.welvitro.jsonrpc.review.ReviewFileRequest;
import com.welvitro.jsonrpc.review.ReviewFindByIdRequest;
import com.welvitro.jsonrpc.review.ReviewInfo;
import com.welvitro.jsonrpc.review.ReviewLocation;
import com.welvitro.jsonrpc.review.ReviewParticipantsResponse;
import com.welvitro.jsonrpc.review.ReviewPhaseRequest;
import com.welvitro.jsonrpc.review.ReviewSummary;
import com.welvitro.jsonrpc.review.ReviewSummaryRequest;
import com.welvitro.jsonrpc.review.ReviewTemplate;
import com.welvitro.jsonrpc.review.ReviewTemplateRequest;
import com.welvitro.jsonrpc.review.ReviewTemplateResponse;
import com.welvitro.jsonrpc.review.ReviewVersionsResponse;
import com.welvitro.jsonrpc.review.ReviewsFindByScmChangelistRequest;
import com.welvitro.jsonrpc.review.ReviewsFindResponse;
import com.welvitro.jsonrpc.review.VersionCommentRequest;
import com.welvitro.jsonrpc.review.VersionDefectRequest;
import com.welvitro.jsonrpc.review.VersionLocation;
import com.welvitro.jsonrpc.user.ClientBuildRequest;

/**
 * This service allows you to create, delete, find and manipulate the
 * reviews in the VCA.
 *
 */
public interface ReviewService {

   /**
    * Adds existing file to review.
    *
    * @param addFileRequest with reviewId and one or more local fileIDs which are added to the review.
    * @return ReviewId
    */
   HasReviewId addFiles(AddFilesRequest addFileRequest);

   /**
    * Adds remote URLs to the review.
    *
    * @param addUrlRequest with reviewId and one or more Urls which are added to the review.
    * @return Returns a reviewId
    */
   HasReviewId addUrls(AddUrlsRequest addUrlRequest);

   /**
    * Creates a new review from the file on the server. You must have
    * already have authenticated with the VCA and obtained a token.
    *
    * @param createReviewRequest Has all the info required to create a local file. The request includes info about: Title,
    *                            review template that will be used to create the review,
    *                            Moderator review template should be used to create the
    *                            review or an error occurs, Owner review guid who will be
    *                            set as owner of the new review and the moderator, File names,
    *                            the files to add to the new review.
    * @return Returns a reviewId.
    */
   HasReviewId createReview(CreateReviewRequest createReviewRequest);

   /**
    * Edits the details of an existing review.
    *
    * @param editReviewRequest ReviewId must Contain a valid reviewId,
    *                          New summary can contain new summary to use for the given review. If gets empty string nothing will be changed,
    *                          New moderator can contain new moderator to use for the given review. If gets empty string nothing will be changed
    * @return ReviewId
    */
   HasReviewId editReview(EditReviewRequest editReviewRequest);

   /**
    * Deletes an existing review.
    *
    * @param deleteReviewRequest Has ReviewId.
    */
   void deleteReview(DeleteReviewRequest deleteReviewRequest);

   /**
    * Puts the review into the annotate phase.
    *
    * @param review Has a reviewId.
    */
   void moveReviewToAnnotatePhase(MoveReviewToAnnotatePhaseRequest review);


   /**
    * Gets the template for the given review.
    *
    * @param reviewTemplateRequest Must have reviewId.
    * @return Returns the review template given to the review specified.
    */
   ReviewTemplate getReviewTemplate(ReviewTemplateRequest reviewTemplateRequest);

   /**
    * Gets the names and IDs of the local files, that can be added to retrieved review.
    *
    * @param request Has reviewId, phase, and filter for files.
    *                might be CanAddToReviewL (local0), AllLocal (local1)
    * @return Contains local files info: For each local file - id and file name.
    *         Local files - all local0 local file with canAddToReview equal to 1 and “Local Files” folder within the review.
    */
   LocalFilesResponse getLocalFiles(LocalFilesRequest request);

   /**
    * Returns information about file versions for specified review.
    * Files should already been added to the review.
    *
    * @param reviewIdReq should have a valid ReviewId.
    * @return Contains versions of files in review.
    */
   ReviewVersionsResponse getVersions(HasReviewId reviewIdReq);

   /**
    * Returns info about participants of the given review.
    *
    * @param reviewIdReq has a valid ReviewId for which the participants are queried.
    * @return Array with participants info.
    */
   ReviewParticipantsResponse getParticipants(HasReviewId reviewIdReq);

   /**
    * This query pulls defects from the database for a
    * particular review specified in the Review Id parameter.
    *
    * @param reviewIdReq must specify a reviewId.
    * @return Defect properties for the defects associated with the requested Review Id.
    */
   ReviewDefectsResponse getDefects(HasReviewId reviewIdReq);

   /**
    * Gets information about review comments.
    * Used for the evaluation of reviews. Returns comments (with an option to return resolved ones) or annotation markups and issues.
    *
    * @param request Has info about what returns defects or commenst and reviewId, takeOnlyResolved parameter (true or false).
    * @return ReviewCommentsResponse
    */
   ReviewCommentsResponse getComments(ReviewCommentsRequest request);

   /**
    * Retrieves information on reviews that can upload files from specified changelist.
    * This service checks the existing list of reviews to see if you have a review in progress that contains the files you want to upload.
    * If VCA finds one or more reviews with the files you want to upload, return an array of reviews found. In returned information you can find
    * "createNew" entry.
    * If VCA does not find a review, "createNew" entry = 1.
    *
    * @param request with changelist ID as parameter is changelist identifier to look reviews for.
    * @return a list of reviews to upload changelist
    */
   ReviewsFindResponse getReviewsCanUploadChangelists(ReviewsFindByScmChangelistRequest request);

   /**
    * Adds new reviewer to the list of reviewers and
    * assigns specified versions of the files for this reviewer to review.
    * Throws an exception if at least one of the assignments cannot be made.
    *
    * @param assignmentsRequest Has info about who will be added, to which review and list of files that should be assigned.
    */
   void updateAssignments(AssignmentsRequest assignmentsRequest);

   /**
    * Removes specified versions of the files from user's assignments.
    * If the last assigned version is removed the reviewer will not be removed from the reviewers list.
    * Works the same way as updateAssignments method.
    *
    * @param assignmentsRequest Has info about who will be unassigned, to which review and list of files that should be unassigned.
    */
   void removeAssignments(AssignmentsRequest assignmentsRequest);

   /**
    * Adds new reviewer to the list of reviewers and
    * assigns specified versions of the files for this reviewer to review.
    * Removes all earlier assigned versions from this reviewer.
    *
    * @param assignmentsRequest Has info about who will be added, to which review and list of files that should be assigned.
    */
   void setAssignments(AssignmentsRequest assignmentsRequest);

   /**
    * Allows to assign all the participants from the NAT group list
    * to review and assignments from changelist description.
    * Throws an exception if at least one of the assignments cannot be made.
    *
    * @param assignReviewPoolRequest Has info about review pool and assignments info.
    */
   void assignReviewPool(AssignReviewPoolRequest assignReviewPoolRequest);

   /**
    * Sends emails to the specified participants.
    *
    * @param pokeParticipantsRequest Has info about review you want to poke and list of participants.
    */
   void pokeParticipants(PokeParticipantsRequest pokeParticipantsRequest);

   /**
    * Finishes the current phase of the review.
    *
    * @param reviewPhaseRequest Has reviewId and reason.
    */
   void finishReviewPhase(ReviewPhaseRequest reviewPhaseRequest);

   /**
    * Waits for the review phase to be completed.
    *
    * @param reviewPhaseRequest Has reviewId and reason.
    */
   void waitOnPhase(ReviewPhaseRequest reviewPhaseRequest);

   /**
    * Returns the information for the given review.
    *
    * @param reviewFindByIdRequest has the id of the review.
    * @return ReviewInfo With the review info.
    */
   ReviewInfo findReviewById(ReviewFindByIdRequest reviewFindByIdRequest);

   /**
    * Finds reviews linked to particular change list.
    * You can use this information to retrieve a list of reviews and list of versions with every review.
    * List of versions is retrieved separately using getVersions method.
    *
    * @param findByScmChangelistRequest Has changelistId or list of names of files.
    * @return ReviewsFindResponse Returns a list of reviews linked to particular change list
    */
   ReviewsFindResponse findReviewsByScmChangelist(ReviewsFindByScmChangelistRequest findByScmChangelistRequest);

   /**
    * Terminates and removes review.
    *
    * @param review Has the following info:reviewId of the review to cancel.
    */
   void cancel(HasReviewId review);

   /**
    * Rejects the current version of the review.
    *
    * @param rejectReviewRequest Has review and custom text for failed rejection reason.
    */
   void reject(RejectReviewRequest rejectReviewRequest);

   /**
    * Reopens the current version of review that was rejected.
    *
    * @param request Has the following info:reviewId of the review to reopen.
    */
   void reopen(HasReviewId request);

   /**
    * Create a comment in a new conversation for a specific review.
    *
    * @param addReviewLevelCommentRequest Has ReviewID and comment text.
    * @return Comment Id.
    */
   HasCommentId createReviewComment(ReviewCommentRequest addReviewLevelCommentRequest);

   /**
    * Create a comment in a new conversation for a specific version of the file.
    *
    * @param overallCommentRequest Has info about commentType and text.
    * @return Comment Id.
    */
   HasCommentId createOverallComment(VersionCommentRequest overallCommentRequest);

   /**
    * Create a comment in a new conversation for a specific version of the file and line.
    *
    * @param lineCommentRequest Has version, line, text, commentType and isPublicType.
    * @return Comment Id.
    */
   HasCommentId createLineComment(LineCommentRequest lineCommentRequest);

   /**
    * Create a comment in a new conversation for a specific version of the file and coordinate.
    *
    * @param coordinateCommentRequest Has version, line, text, commentType and isPublicType.
    * @return Comment Id.
    */
   HasCommentId createCoordinateComment(CoordinateCommentRequest coordinateCommentRequest);

   /**
    * Create a comment in a new conversation for a specific version of the file and cell.
    *
    * @param cellCommentRequest Has version, column, line, text, commentType and isPublicType.
    * @return Comment Id.
    */
   HasCommentId createCellComment(CellCommentRequest cellCommentRequest);

   /**
    * Creates a comment in a new conversation at a specified label.
    *
    * @param labelCommentRequest Has version, label, text, commentType and isPublicType.
    * @return Comment Id.
    */
   HasCommentId createLabelComment(LabelCommentRequest labelCommentRequest);

   /**
    * Creates a comment in an existing conversation. Requires a commentId and parentCommentId.
    * The parentCommentId is the parent of the comment you just want to reply to.
    *
    * @param conversationCommentRequest has info about parentCommentId.
    * @return Comment Id
    */
   HasCommentId createCommentAtConversation(ConversationCommentRequest conversationCommentRequest);

   /**
    * Removes the text from a comment.
    * If reviewer has LeadPermissions and the comment was deleted by another user.
    *
    * @param request should contain valid commentId.
    */
   void redactComment(RedactCommentRequest request);

   /**
    * Creates a line defect.
    *
    * @param defectRequest Has version, line, isComplete, phaseOpen, author, commentType, isPublic, content and assignList.
    * @return Defect Id
    */
   HasDefectId createLineDefect(LineDefectRequest defectRequest);

   /**
    * Creates a coordinate defect.
    *
    * @param coordinateDefectRequest Has file version, line, isComplete, phaseOpen, author, commentType, isPublic, content and assignList.
    * @return Defect Id
    */
   HasDefectId createCoordinateDefect(CoordinateDefectRequest coordinateDefectRequest);

   /**
    * Creates a cell defect.
    *
    * @param cellDefectRequest Has file version, column, line, isComplete, isOpen, author, commentType, isPublic, content and assignList.
    * @return Defect Id
    */
   HasDefectId createCellDefect(CellDefectRequest cellDefectRequest);

   /**
    * Creates a label defect.
    *
    * @param labelDefectRequest Has file version, column, line, isComplete, isOpen, author, commentType, isPublic, content and assignList.
    * @return Defect Id
    */
   HasDefectId createLabelDefect(LabelDefectRequest labelDefectRequest);

   /**
    * Creates a review level defect.
    *
    * @param request should specify reviewId and defect properties.
    * @return Defect Id
    */
   HasDefectId createReviewDefect(ReviewDefectRequest request);

   /**
    * Creates an overall defect.
    *
    * @param defectRequest Has file id, isComplete flag
    * @return Defect Id
    */
   HasDefectId createOverallDefect(VersionDefectRequest defectRequest);

   /**
    * Creates a defect in an existing conversation. Requires a defectId and parentCommentId.
    *
    * @param request Has the parentCommentId and all other info about defect.
    * @return Defect Id
    */
   HasDefectId createDefectAtConversation(ConversationDefectRequest request);

   /**
    * Creates a new change list with files provided in a changelist description.
    * This is an easy way of creating changelist without worrying about its ID.
    *
    * @param changelistDescription Has info about changelist.
    * @return Returns a changelist id for the newly created changelist
    */
   HasChangelistId createChangelist(ChangelistDescriptor changelistDescription);

   /**
    * Creates a new version of existing file in a specified changelist.
    *
    * @param changelistDescription Has info about changelist.
    * @return Returns new file version Id
    */

   HasVersionId createVersionInChangeList(ChangelistDescriptor changelistDescription);

   /**
    * Updates an existing defect.
    *
    * @param editDefectRequest Has defectId, severity, checklistId, summary, description, UpdateTime, isOpen.
    */
   void editDefect(EditDefectRequest editDefectRequest);

   /**
    * Deletes an existing defect.
    *
    * @param deleteDefectRequest Has defectId parameter.
    */
   void deleteDefect(DeleteDefectRequest deleteDefectRequest);

   /**
    * Updates the defect to either be complete or open.
    *
    * @param markDefectRequest Has defectId and isOpen parameters.
    */
   void markDefect(MarkDefectRequest markDefectRequest);

   /**
    * Marks review conversation as accepted.
    *
    * @param location to mark conversation in review accepted.
    */
   void acceptReviewConversation(ReviewLocation location);

   /**
    * Marks overall location conversation as accepted.
    *
    * @param location to mark overall conversation accepted.
    */
   void acceptOverallConversation(VersionLocation location);

   /**
    * Marks conversation as accepted.
    *
    * @param location to mark as accepted.
    */
   void acceptConversation(ConversationLocation location);

   /**
    * Marks conversation accepted at specified label.
    *
    * @param location to mark conversation at label accepted.
    */
   void acceptLabel(LabelLocation location);

   /**
    * Marks conversation accepted at specified line.
    *
    * @param location to mark conversation at line accepted.
    */
   void acceptLine(LineLocation location);

   /**
    * Marks cell accepted at specified cell.
    *
    * @param location to mark cell accepted.
    */
   void acceptCell(CellLocation location);

   /**
    * Marks coordinate accepted at specified coordinate.
    */
   void acceptCoordinate(CoordinateLocation location);

   /**
    * Marks the specified review conversation as read for the
    * current user.
    *
    * @param location the location to mark conversation at review read.
    */
   void markReviewConversationRead(ReviewLocation location);

   /**
    * Marks the specified overall conversation as read for the
    * current user.
    *
    * @param location to mark overall conversation read
    */
   void markOverallConversationRead(VersionLocation location);

   /**
    * Marks the specified conversation as read for the
    * current user.
    *
    * @param location to mark conversation read
    */
   void markConversationRead(ConversationLocation location);

   /**
    * Marks the specified label as read for the
    * current user.
    *
    * @param location to mark label read
    */
   void markLabelRead(LabelLocation location);

   /**
    * Marks the specified line as read for the
    * current user.
    *
    * @param location to mark line read
    */
   void markLineRead(LineLocation location);

   /**
    * Marks the specified cell as read for the
    * current user.
    *
    * @param location to mark cell read
    */
   void markCellRead(CellLocation location);

   /**
    * Marks the specified coordinate as read for the
    * current user.
    *
    * @param location to mark coordinate read
    */
   void markCoordinateRead(CoordinateLocation location);

   /**
    * Writes all data to database immediately.
    *
    * @param request may contain wait or timeout info parameters.
    */
   void saveAllandClose(CommitDatabaseRequest request);

   /**
    * Returns the NAT that match partial search query string.
    *
    * @param request with info about user that returned NAT belong to.
    * @return NAT entries which match partial search query string
    */
   ParticipantResponse getPossibleParticipants(HasGuid request);

   /**
    * Returns the recent NAT used with one review or review template added as a NAT.
    *
    * @param request identifies the design (group, group item or template ID).
    * @return NAT entries which match design ID
    */
   RecentParticipantsResponse getRecentParticipants(RecentParticipantRequest request);

   /**
    * Returns the available review templates for the specified client build.
    *
    * @param request containing the client build.
    */
   ReviewTemplateResponse getReviewTemplates(ClientBuildRequest request);

   /**
    * Returns review Summary with peopleInfo, VersionInfo, etc.
    *
    * @param request has reviewId and can have includePeople and includeParticipantsVotes parameters.
    * @return Review Summary.
    */

   ReviewSummary getReviewSummary(ReviewSummaryRequest request);

   /**
    * Returns path to current file.
    *
    * @param request has info about version, file name and path.
    * @return Review file with path to file.
    */

   ReviewFile getReviewFile(ReviewFileRequest request);
}
