/*
 * Each test points a freshly built client at an embedded JDK HttpServer, sets the canned reply,
 * makes one client call and then checks both sides. The handler records the path, the query and
 * the parsed JSON body of the last request, and answers with that reply. The test then inspects
 * the batch the client posted and what the client decoded from the reply. In the replies with two
 * elements, the first answers the session command the client puts ahead of the real one
 * (setMetadata or authenticate), and the second answers the command under test.
 */
package com.welvitro.collaborator.json.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.request.PokeParticipantsRequest;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The JSON client library against a local HTTP server that reads a batch the way the server's
 * /services/json/v1 does: a JSON array of {command, args} objects in the body, debug in the query.
 */
public class CollaboratorJsonApiTest {
    /**
     * Used only by the handler, to parse request bodies into a tree the assertions can index.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HttpServer server;
    /**
     * Must be set before the client call: the handler reads it on every request, and a null reply
     * would make the handler throw instead of answering.
     */
    private String reply;
    /**
     * The handler thread writes these three fields and the test thread reads them after the call
     * returns; only the most recent request's values survive.
     */
    private String path;
    private String query;
    private JsonNode batch;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, which api() reads back; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" receives every path, so a request to the wrong path is still answered
        // and is then caught by the path assertion rather than by a 404.
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getQuery();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // The body is decoded as UTF-8 and parsed as JSON, so a non-JSON body fails inside the
            // handler and the client sees no answer.
            batch = MAPPER.readTree(body.toString("UTF-8"));
            byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            // The exact byte length is sent as Content-Length, not the string length, since
            // multi-byte characters would differ.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server immediately so the next test's server gets a new port
        // without waiting.
        server.stop(0);
    }

    /**
     * Builds a client for the local server with fixed credentials; metadata decides whether
     * SessionService.setMetadata leads the batch, which is why only the login test passes true and
     * finds it at index 0.
     */
    private CollaboratorJsonApi api(boolean metadata) throws Exception {
        CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
        ConnectionOptions options = jsonApi.getConnectionOptions();
        options.setServerUrl(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        options.setLogin("alice");
        options.setPassword("secret");
        options.setMetadataEnable(metadata);
        options.setClientName("client-guid");
        options.setExpectedServerVersion("14200");
        options.setClientStringId("3");
        return jsonApi;
    }

    @Test
    public void loginSendsMetadataAndTicketRequestInOneBatch() throws Exception {
        // Two results: an empty one for setMetadata and the one carrying loginTicket, which the
        // client must take from the second element.
        reply = "[{\"result\":{}},{\"result\":{\"loginTicket\":\"T-1\"}}]";

        String ticket = api(true).sessionApi().getLoginTicket("alice", "secret");

        assertEquals("T-1", ticket);
        assertEquals("/services/json/v1", path);
        assertEquals("debug=false", query);
        assertEquals(2, batch.size());
        assertEquals("SessionService.setMetadata", batch.get(0).get("command").asText());
        assertEquals("client-guid", batch.get(0).get("args").get("clientName").asText());
        assertEquals("14200", batch.get(0).get("args").get("expectedServerVersion").asText());
        assertEquals("SessionService.getLoginTicket", batch.get(1).get("command").asText());
        assertEquals("alice", batch.get(1).get("args").get("login").asText());
        assertEquals("secret", batch.get(1).get("args").get("password").asText());
    }

    @Test
    public void commandIsAuthenticatedByTicketAndGetsItsResult() throws Exception {
        reply = "[{\"result\":{}},{\"result\":{\"reviewId\":7,\"displayText\":\"Review #7\"}}]";
        CollaboratorJsonApi jsonApi = api(false);
        // With a ticket set, the client opens the batch with SessionService.authenticate using the
        // login and this ticket, as the assertions on index 0 show.
        jsonApi.getConnectionOptions().setLoginTicket("T-1");

        ReviewInfo review = jsonApi.reviewApi().utilitiesApi().findReviewById(7);

        assertEquals(2, batch.size());
        assertEquals("SessionService.authenticate", batch.get(0).get("command").asText());
        assertEquals("alice", batch.get(0).get("args").get("login").asText());
        assertEquals("T-1", batch.get(0).get("args").get("ticket").asText());
        assertEquals("ReviewService.findReviewById", batch.get(1).get("command").asText());
        assertEquals(7, batch.get(1).get("args").get("reviewId").asInt());
        // The numeric reviewId from the reply comes back as an Integer, hence the boxed
        // comparison.
        assertEquals(Integer.valueOf(7), review.getReviewId());
        assertEquals("Review #7", review.getDisplayText());
    }

    @Test
    public void pokeParticipantsSendsThePoolParticipants() throws Exception {
        reply = "[{\"result\":{}},{\"result\":{}}]";
        CollaboratorJsonApi jsonApi = api(false);
        jsonApi.getConnectionOptions().setLoginTicket("T-1");
        PokeParticipantsRequest request = JsonUtils.create(PokeParticipantsRequest.class);
        request.setReviewId(7);
        request.setPoolParticipants(Collections.singletonList("group-1"));

        jsonApi.reviewApi().participantsApi().pokeParticipants(request);

        // Index 0 is the authenticate command added for the ticket, so the command under test sits
        // at index 1.
        assertEquals("ReviewService.pokeParticipants", batch.get(1).get("command").asText());
        assertEquals("group-1", batch.get(1).get("args").get("poolParticipants").get(0).asText());
    }

    @Test
    public void serverErrorKeepsCodeAndMessageForTheLoginRetry() throws Exception {
        // One element carrying an errors array in place of a result; the exception message must
        // keep both the code and the text for a caller to recognise an invalid ticket.
        reply = "[{\"errors\":[{\"code\":\"InvalidAuthentication\",\"message\":\"Your ticket is invalid. Please try to login.\"}]}]";
        try {
            api(false).sessionApi().authenticate("alice", "old");
            // fail throws an AssertionError, which is not a CollabClientException, so it escapes
            // the catch and fails the test if the call returned normally.
            fail("an error answer must fail the call");
        } catch (CollabClientException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Your ticket is invalid"));
            assertTrue(e.getMessage(), e.getMessage().contains("InvalidAuthentication"));
        }
    }
}
