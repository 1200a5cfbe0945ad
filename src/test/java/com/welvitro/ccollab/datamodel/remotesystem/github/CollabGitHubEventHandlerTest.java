package com.welvitro.ccollab.datamodel.remotesystem.github;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubConfigPolling;
import com.welvitro.ccollab.server.ServerMain;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kohsuke.github.GHEventInfo;
import org.kohsuke.github.GitHubBuilder;

/**
 * Push events that GitHub (here a local stand-in) lists for a repository are handled into reviews.
 */
public class CollabGitHubEventHandlerTest {

    private static final String HEAD = "d".repeat(40);
    private static final Map<String, String> answers = new HashMap<>();
    private static HttpServer gitHub;
    private static Tomcat tomcat;
    private static Context context;
    private static ClassLoader loader;

    @BeforeClass
    public static void start() throws Exception {
        answers.put("/user", "{\"login\":\"admin\"}");
        answers.put("/repos/o/r", "{\"id\":1,\"name\":\"r\",\"full_name\":\"o/r\",\"owner\":{\"login\":\"o\"}}");
        answers.put("/repos/o/r/pulls/1", "{\"number\":1,\"state\":\"open\"}");
        answers.put("/repos/o/r/pulls/1/commits", "[{\"sha\":\"" + HEAD + "\"}]");
        gitHub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gitHub.createContext("/", exchange -> {
            String answer = answers.get(exchange.getRequestURI().getPath());
            byte[] body = (answer == null ? "{\"message\":\"Not Found\"}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gitHub.start();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        tomcat = ServerMain.start(port, Files.createTempDirectory("collab-github").toFile(), new File("002_com/src/main/webapp"));
        context = (Context) tomcat.getHost().findChild("");
        loader = context.bind(false, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        CollabReusable.closeSession(false);
        context.unbind(false, loader);
        tomcat.stop();
        tomcat.destroy();
        gitHub.stop(0);
    }

    /**
     * A push to the branch of a pull request that already has a review, whose new commit GitHub
     * cannot give, leaves that review as it was.
     */
    @Test
    public void pushWhoseCommitCannotBeFetchedKeepsThePullRequestReview() throws Exception {
        Engine engine = CollabReusable.getEngine(null);
        RemoteSystem remoteSystem = engine.remoteSystemCreate("GITHUB", "o/r", "{}");
        int reviewId = engine.reviewCreate(engine.userByLogin("admin"), "GitHub pull request #1. T").getId();
        engine.gitHubRelationCreate(reviewId, 1, remoteSystem.getId(), "feature").save();
        CollabReusable.closeSession(true);

        handlePush(remoteSystem, "feature", "[{\"sha\":\"" + HEAD + "\",\"message\":\"m\"}]");
        assertNotNull(CollabReusable.getEngine(null).loadEngineObjectById(Review.class, reviewId));
    }

    /**
     * A push that brings no commits, such as a branch moved back to an earlier commit, makes no
     * review and lets the events after it be handled.
     */
    @Test
    public void pushWithoutCommitsIsPassedOver() throws Exception {
        Engine engine = CollabReusable.getEngine(null);
        RemoteSystem remoteSystem = engine.remoteSystemCreate("GITHUB", "o/r", "{}");
        CollabReusable.closeSession(true);

        handlePush(remoteSystem, "master", "[]");
        assertTrue(CollabReusable.getEngine(null).reviewsFind(10, "Push to GitHub branch: master #ddddddd", null, null).isEmpty());
    }

    private static void handlePush(RemoteSystem remoteSystem, String branch, String commits) throws Exception {
        answers.put("/repos/o/r/events", "[{\"id\":\"2\",\"type\":\"PushEvent\",\"actor\":{\"login\":\"admin\"},\"repo\":{\"name\":\"o/r\"},"
                + "\"payload\":{\"ref\":\"refs/heads/" + branch + "\",\"head\":\"" + HEAD + "\",\"commits\":" + commits + "}}]");
        GHEventInfo push = new GitHubBuilder().withEndpoint("http://127.0.0.1:" + gitHub.getAddress().getPort()).withOAuthToken("t")
                .build().getRepository("o/r").listEvents().iterator().next();
        IEngineManager engines = new IEngineManager() {
            public Engine acquire() {
                return CollabReusable.getEngine(null);
            }

            public void putBack(Engine released, boolean rebuild) {
                CollabReusable.closeSession(rebuild);
            }
        };
        new CollabGitHubEventHandler(engines, remoteSystem, new GitHubConfigPolling()).handlePush(push);
    }
}
