/*
 * Manages who takes part in a review: reading the participant list, filtering and recent lookups,
 * and assigning, updating, removing and notifying participants. Every method follows the same
 * pattern. It creates a batch, adds metadata and authenticate requests through a SessionService
 * bound to it, adds one ReviewService call on the same batch and then sends it. Methods that take
 * plain values (a review id, a login and role, an assignment list) first build the request object
 * with the one-argument JsonUtils.create. Methods that return data read the response only after
 * sendBatch.
 */
package com.welvitro.collaborator.json.api.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.request.AssignReviewPoolRequest;
import com.welvitro.collaborator.json.interfaces.review.request.AssignmentsRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ParticipantFilterRequest;
import com.welvitro.collaborator.json.interfaces.review.request.PokeParticipantsRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RecentParticipantRequest;
import com.welvitro.collaborator.json.interfaces.review.response.Assignment;
import com.welvitro.collaborator.json.interfaces.review.response.ParticipantResponse;
import com.welvitro.collaborator.json.interfaces.review.response.RecentParticipantsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewParticipantsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.Role;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.review.ReviewService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsApi extends AbstractApi {
    public ParticipantsApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    /**
     * Passes the caller's pool request through unchanged as the only review call in the batch.
     */
    public void assignReviewPool(AssignReviewPoolRequest assignReviewPoolRequest) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.assignReviewPool(assignReviewPoolRequest);
        sendBatch(batch);
    }

    /**
     * Returns the response object produced by the batched getFilterParticipants call, read only
     * after the batch is sent.
     */
    public ParticipantResponse getFilterParticipants(ParticipantFilterRequest participantFilterRequest) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        ParticipantResponse response = service.getFilterParticipants(participantFilterRequest);
        sendBatch(batch);
        return response;
    }

    /**
     * Wraps reviewId in a HasReviewId request and returns the response's assignment list once the
     * batch has been sent.
     */
    public List<Assignment> getParticipants(int reviewId) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        // The request is built with the one-argument create, unlike the service, and is only
        // passed as the call's argument.
        HasReviewId request = JsonUtils.create(HasReviewId.class);
        request.setReviewId(reviewId);
        ReviewParticipantsResponse response = service.getParticipants(request);
        sendBatch(batch);
        // getAssignments is called after sendBatch, so the response has to be read after the batch
        // goes out; moving it earlier would read it before sending.
        return response.getAssignments();
    }

    /**
     * Same pattern as getFilterParticipants, returning the RecentParticipantsResponse from the
     * batched call.
     */
    public RecentParticipantsResponse getRecentParticipants(RecentParticipantRequest recentParticipantRequest) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        RecentParticipantsResponse result = service.getRecentParticipants(recentParticipantRequest);
        sendBatch(batch);
        return result;
    }

    /**
     * Takes a ready-made AssignmentsRequest and queues removeAssignments with it; compare
     * setAssignments, which builds the request itself.
     */
    public void removeAssignments(AssignmentsRequest assignmentsRequest) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.removeAssignments(assignmentsRequest);
        sendBatch(batch);
    }

    /**
     * Builds an AssignmentsRequest from reviewId and the given list and sends it through
     * setAssignments, not updateAssignments; the list is handed to the request as is.
     */
    public void setAssignments(int reviewId, List<Assignment> assignments) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        AssignmentsRequest request = JsonUtils.create(AssignmentsRequest.class);
        request.setReviewId(reviewId);
        request.setAssignments(assignments);
        service.setAssignments(request);
        sendBatch(batch);
    }

    /**
     * Forwards the caller's poke request unchanged as the single review call.
     */
    public void pokeParticipants(PokeParticipantsRequest pokeParticipantsRequest) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.pokeParticipants(pokeParticipantsRequest);
        sendBatch(batch);
    }

    /**
     * Sends the caller's AssignmentsRequest through updateAssignments; addParticipant uses this
     * same service call.
     */
    public void updateAssignments(AssignmentsRequest assignmentsRequest) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.updateAssignments(assignmentsRequest);
        sendBatch(batch);
    }

    /**
     * Adds one participant by building a one-entry assignment list for the review, setting user to
     * login and role to role. It then sends it through updateAssignments rather than
     * setAssignments. For example, reviewId 7 with login "ann" gives one Assignment in a request
     * for review 7.
     */
    public void addParticipant(int reviewId, String login, Role role) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        AssignmentsRequest assignmentsRequest = JsonUtils.create(AssignmentsRequest.class);
        assignmentsRequest.setReviewId(reviewId);
        Assignment assignment = JsonUtils.create(Assignment.class);
        assignment.setUser(login);
        assignment.setRole(role);
        // A new list holds exactly one assignment, so the request carries only this participant.
        List<Assignment> assignments = new ArrayList<Assignment>();
        assignments.add(assignment);
        assignmentsRequest.setAssignments(assignments);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.updateAssignments(assignmentsRequest);
        sendBatch(batch);
    }
}
