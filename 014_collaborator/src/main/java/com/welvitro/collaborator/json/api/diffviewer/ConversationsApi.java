package com.welvitro.collaborator.json.api.diffviewer;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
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
import com.welvitro.collaborator.json.interfaces.review.conversation.request.VersionCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.VersionDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.CellLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.CoordinateLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.LabelLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.LineLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.PinCoordinateResponse;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.VersionLocation;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.review.ReviewService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

/**
 * Conversation/comment/defect related API.
 */
public class ConversationsApi extends AbstractApi {

    /**
     * Each method builds, sends and drops its own local batch, so an instance holds no review
     * state between calls.
     */
    public ConversationsApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    /**
     * Accept Cell - comment and/or defect.
     *
     * @param cellLocation cell location
     * @throws CollabClientException
     */
    public void acceptCell(CellLocation cellLocation) throws CollabClientException {
        // A fresh batch per call, so every operation carries its own metadata and authentication
        // rather than reusing an earlier session.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        // Metadata and authentication are added to the batch before the review request so they
        // come first within it. Keep this order when adding new calls.
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        // reviewService is bound to batch, so this call is placed in the batch and sent by
        // sendBatch below.
        reviewService.acceptCell(cellLocation);

        // Any failure reaches the caller as CollabClientException. Nothing is returned on success.
        sendBatch(batch);
    }

    /**
     * Accept top level conversation.
     *
     * @param conversationLocation conversation location
     * @throws CollabClientException
     */
    public void acceptConversation(ConversationLocation conversationLocation) throws CollabClientException {
        // Same sequence as acceptCell: metadata, then authentication, then the review request, all
        // in one batch.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.acceptConversation(conversationLocation);

        sendBatch(batch);
    }

    /**
     * Accept coordinate - comment and/or defect
     *
     * @param coordinateLocation
     * @throws CollabClientException
     */
    public void acceptCoordinate(CoordinateLocation coordinateLocation) throws CollabClientException {
        // Same batch sequence as acceptCell, for a coordinate location.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.acceptCoordinate(coordinateLocation);

        sendBatch(batch);
    }

    /**
     * Accept label - comment and/or defect
     *
     * @param labelLocation label location
     * @throws CollabClientException
     */
    public void acceptLabel(LabelLocation labelLocation) throws CollabClientException {
        // Same batch sequence as acceptCell, for a label location.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.acceptLabel(labelLocation);

        sendBatch(batch);
    }

    /**
     * Accept Line - comment and/or defect
     *
     * @param lineLocation
     * @throws CollabClientException
     */
    public void acceptLine(LineLocation lineLocation) throws CollabClientException {
        // Same batch sequence as acceptCell, for a line location.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.acceptLine(lineLocation);

        sendBatch(batch);
    }

    /**
     * Accept comment in Overall section of Diff Viewer
     *
     * @param versionLocation   version location
     * @throws CollabClientException
     */
    public void acceptOverallConversation(VersionLocation versionLocation) throws CollabClientException {
        // Same batch sequence as acceptCell. The overall conversation is addressed by a
        // VersionLocation, not a ConversationLocation.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.acceptOverallConversation(versionLocation);

        sendBatch(batch);
    }

    /**
     * Creates a new Cell comment.
     *
     * @param cellCommentRequest
     * @return id of the newly created cell comment
     * @throws CollabClientException
     */
    public Integer createCellComment(CellCommentRequest cellCommentRequest) throws CollabClientException {

        // One batch holds metadata, authentication and the comment request, in that order.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        // The HasCommentId comes from a call placed in the batch, so its id is read only after
        // sendBatch.
        HasCommentId response = reviewService.createCellComment(cellCommentRequest);

        sendBatch(batch);
        // Keep this below sendBatch. Reading the id before the batch is sent reads a response that
        // has not been filled in.
        return response.getCommentId();
    }

    /**
     * Create defect in Cell location
     *
     * @param cellDefectRequest
     * @return the identifier of the newly created defect
     */
    public Integer createCellDefect(CellDefectRequest cellDefectRequest) throws CollabClientException {
        // Same pattern as createCellComment, except the id comes from HasDefectId.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        HasDefectId response = reviewService.createCellDefect(cellDefectRequest);

        sendBatch(batch);
        // Read only after sendBatch, for the same reason as in createCellComment.
        return response.getDefectId();
    }

    /**
     * Creates a new comment in the context of any existing conversation on versions.
     *
     * @param conversationCommentRequest request data to create conversation comment
     * @return the identifier of the newly created comment
     */
    public Integer createCommentAtConversation(ConversationCommentRequest conversationCommentRequest) throws CollabClientException {
        // Same batch pattern. The target conversation is identified by the request itself.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        HasCommentId response = reviewService.createCommentAtConversation(conversationCommentRequest);

        sendBatch(batch);
        // Read after sendBatch, since the create call above was only placed in the batch.
        return response.getCommentId();
    }

    /**
     * Creates Coordinate comment
     *
     * @param coordinateCommentRequest
     * @return the identifier of the newly created comment
     * @throws CollabClientException
     */
    public Integer createCoordinateComment(CoordinateCommentRequest coordinateCommentRequest) throws CollabClientException {
        // Same batch pattern as createCellComment, for a coordinate comment.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        HasCommentId response = reviewService.createCoordinateComment(coordinateCommentRequest);

        sendBatch(batch);
        // Read after sendBatch, not before.
        return response.getCommentId();
    }

    /**
     * Creates defect in Coordinate location
     *
     * @param coordinateDefectRequest
     * @return id of newly created defect
     * @throws CollabClientException
     */
    public Integer createCoordinateDefect(CoordinateDefectRequest coordinateDefectRequest) throws CollabClientException {
        // Same batch pattern, returning the defect id of a coordinate defect.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        HasDefectId response = reviewService.createCoordinateDefect(coordinateDefectRequest);

        sendBatch(batch);
        // Read after sendBatch, not before.
        return response.getDefectId();
    }

    /**
     * Creates a new defect in the context of any existing conversation on versions.
     *
     * @param conversationDefectRequest request data to create conversation defect
     * @return the identifier of the newly created defect
     */
    public Integer createDefectAtConversation(ConversationDefectRequest conversationDefectRequest) throws CollabClientException {
        // Defect counterpart of createCommentAtConversation, with the same batch order.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        HasDefectId response = reviewService.createDefectAtConversation(conversationDefectRequest);

        sendBatch(batch);
        // Read after sendBatch, not before.
        return response.getDefectId();
    }

    /**
     * Creates new comment in Label location
     *
     * @param labelCommentRequest request data to create label comment
     * @return the identifier of the newly created comment
     */
    public Integer createLabelComment(LabelCommentRequest labelCommentRequest) throws CollabClientException {
        // Same batch pattern, for a label comment.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        HasCommentId response = reviewService.createLabelComment(labelCommentRequest);

        sendBatch(batch);
        // Read after sendBatch, not before.
        return response.getCommentId();
    }

    /**
     * Creates a new defect in Label location
     *
     * @param labelDefectRequest request data to create Label defect
     * @return the identifier of the newly created defect
     */
    public Integer createLabelDefect(LabelDefectRequest labelDefectRequest) throws CollabClientException {
        // Same batch pattern, for a label defect.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        HasDefectId response = reviewService.createLabelDefect(labelDefectRequest);

        sendBatch(batch);
        // Read after sendBatch, not before.
        return response.getDefectId();
    }

    /**
     * Creates a new comment in Line location
     *
     * @param lineCommentRequest request data to create line comment
     * @return the identifier of the newly created comment
     */
    public Integer createLineComment(LineCommentRequest lineCommentRequest) throws CollabClientException {
        // Same batch pattern, for a line comment.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        HasCommentId response = reviewService.createLineComment(lineCommentRequest);

        sendBatch(batch);
        // Read after sendBatch, not before.
        return response.getCommentId();
    }

    /**
     * Creates a new defect in Line location
     *
     * @param lineDefectRequest request data to create Line defect
     * @return the identifier of the newly created defect
     */
    public Integer createLineDefect(LineDefectRequest lineDefectRequest) throws CollabClientException {
        // Same batch pattern, for a line defect.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        HasDefectId response = reviewService.createLineDefect(lineDefectRequest);

        sendBatch(batch);
        // Read after sendBatch, not before.
        return response.getDefectId();
    }

    /**
     * Creates a new comment in Overall section of Diff Viewer
     *
     * @param request request data to create overall comment
     * @return the identifier of the newly created comment
     */
    public Integer createOverallComment(VersionCommentRequest request) throws CollabClientException {
        // Overall comments are addressed through a VersionCommentRequest. The batch order is the
        // same as for the other create calls.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        HasCommentId response = reviewService.createOverallComment(request);

        sendBatch(batch);
        // Read after sendBatch, not before.
        return response.getCommentId();
    }

    /**
     * Creates a new defect in Overall section of Diff Viewer
     *
     * @param request request data to create Overall defect
     * @return the identifier of the newly created defect
     */
    public Integer createOverallDefect(VersionDefectRequest request) throws CollabClientException {
        // Defect counterpart of createOverallComment, with the same batch order.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        HasDefectId response = reviewService.createOverallDefect(request);

        sendBatch(batch);
        // Read after sendBatch, not before.
        return response.getDefectId();
    }

    /**
     * Deletes defect from conversation
     *
     * @param deleteDefectRequest request data to delete defect
     * @throws CollabClientException
     */
    public void deleteDefect(DeleteDefectRequest deleteDefectRequest) throws CollabClientException {
        // No result is read back. Success means only that sendBatch did not throw.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.deleteDefect(deleteDefectRequest);

        sendBatch(batch);
    }

    /**
     * Edits the content of the defect.
     *
     * @param editDefectRequest request to update defect's content
     */
    public void editDefect(EditDefectRequest editDefectRequest) throws CollabClientException {
        // Same batch pattern. Nothing is returned, so the edit is confirmed only by sendBatch not
        // throwing.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.editDefect(editDefectRequest);

        sendBatch(batch);
    }

    /**
     * Retrieves the pin coordinates of an existing comment.
     *
     * @param request request data to retrieve pin coordinates
     * @return coordinates of the pin
     */
    public PinCoordinateResponse getPinCoordinates(PinCoordinateRequest request) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        // The whole response object is returned, not a single id. It is handed back only after
        // sendBatch.
        PinCoordinateResponse response = reviewService.getPinCoordinates(request);

        sendBatch(batch);
        // Returned after sendBatch so the caller receives the answered response.
        return response;
    }

    /**
     * Changes conversation state to Read in the current user context.
     *
     * @param conversationLocation conversation location
     */
    public void markConversationRead(ConversationLocation conversationLocation) throws CollabClientException {
        // Read state applies to the authenticated user, which is why authentication sits in the
        // same batch.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.markConversationRead(conversationLocation);

        sendBatch(batch);
    }

    /**
     * Marks cell as "Read" in the current user context.
     *
     * @param cellLocation cell location
     */
    public void markCellRead(CellLocation cellLocation) throws CollabClientException {
        // Per-user read state, as in markConversationRead, for a cell.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.markCellRead(cellLocation);

        sendBatch(batch);
    }

    /**
     * Marks Coordinate comment as "Read" in the current user context.
     *
     * @param coordinateLocation coordinate location
     */
    public void markCoordinateRead(CoordinateLocation coordinateLocation) throws CollabClientException {
        // Per-user read state, for a coordinate location.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.markCoordinateRead(coordinateLocation);

        sendBatch(batch);
    }

    /**
     * Marks Label comment as "Read" in the current user context.
     *
     * @param labelLocation label location
     */
    public void markLabelRead(LabelLocation labelLocation) throws CollabClientException {
        // Per-user read state, for a label location.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.markLabelRead(labelLocation);

        sendBatch(batch);
    }

    /**
     * Marks Line comment as "Read" in the current user context.
     *
     * @param lineLocation
     * @throws CollabClientException
     */
    public void markLineRead(LineLocation lineLocation) throws CollabClientException {
        // Per-user read state, for a line location.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.markLineRead(lineLocation);

        sendBatch(batch);
    }

    /**
     * Changes overall conversation state to "Read" in the current user context.
     *
     * @param versionLocation   version location
     */
    public void markOverallConversationRead(VersionLocation versionLocation) throws CollabClientException {
        // Per-user read state for the overall conversation, addressed by a VersionLocation.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.markOverallConversationRead(versionLocation);

        sendBatch(batch);
    }

    /**
     * Marks defect state
     *
     * @param markDefectRequest request data to mark defect
     */
    public void markDefect(MarkDefectRequest markDefectRequest) throws CollabClientException {
        // The new defect state is carried by the request. Nothing is read back after sendBatch.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.markDefect(markDefectRequest);

        sendBatch(batch);
    }

    /**
     * Redacts comment from the conversation
     *
     * @param redactCommentRequest request data to redact comment
     */
    public void redactComment(RedactCommentRequest redactCommentRequest) throws CollabClientException {
        // Same batch pattern. Success means only that sendBatch did not throw.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        reviewService.redactComment(redactCommentRequest);

        sendBatch(batch);
    }
}
