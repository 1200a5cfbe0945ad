package com.welvitro.ccollab.datamodel.remotesystem.github.polling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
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
 * Push and review comment events that GitHub (here a local stand-in) lists for a repository are
 * handled into reviews by the polling handler.
 */
public class CollabGitHubEventHandlerTest {

    private static final Map<String, String> answers = new HashMap<>();
    private static HttpServer gitHub;
    private static Tomcat tomcat;
    private static Context context;
    private static ClassLoader loader;

    @BeforeClass
    public static void start() throws Exception {
        answers.put("/user", "{\"login\":\"admin\"}");
        answers.put("/users/admin", "{\"login\":\"admin\"}");
        answers.put("/repos/o/r", "{\"id\":1,\"name\":\"r\",\"full_name\":\"o/r\",\"owner\":{\"login\":\"o\"},"
                + "\"clone_url\":\"https://github.com/o/r.git\"}");
        answers.put("/repos/o/r/contents/a.txt", "{\"type\":\"file\",\"encoding\":\"base64\",\"content\":\"aGk=\"}");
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
     * The first push to a new repository, whose commit has no parent, makes a review of that commit.
     */
    @Test
    public void rootCommitPushMakesItsReview() throws Exception {
        RemoteSystem remoteSystem = remoteSystem();
        Review review = push(remoteSystem, "5".repeat(40));
        assertEquals(1, review.getChangelists().size());
    }

    /**
     * A pull request review comment on a file line lands on that line, not on its offset into the
     * diff.
     */
    @Test
    public void reviewCommentLandsOnItsFileLine() throws Exception {
        String sha = "6".repeat(40);
        RemoteSystem remoteSystem = remoteSystem();
        Review review = push(remoteSystem, sha);
        CollabReusable.getEngine(null).remoteSystemReviewRelationCreate(review.getId(), 3, remoteSystem.getId(),
                "feature", "T", "", RemoteSystemReviewRelation.Type.PR).save();
        CollabReusable.closeSession(true);

        handler(remoteSystem).handleReviewComment(event("PullRequestReviewCommentEvent", "{\"pull_request\":{\"number\":3},"
                + "\"comment\":{\"user\":{\"login\":\"admin\"},\"body\":\"Fix\",\"path\":\"a.txt\",\"position\":1,\"line\":5,"
                + "\"commit_id\":\"" + sha + "\"}}"));
        Engine engine = CollabReusable.getEngine(null);
        assertTrue(engine.commentsFind(10, engine.loadEngineObjectById(Review.class, review.getId()), null, null).stream()
                .anyMatch(c -> new LineLocator(5).equals(c.getLocator())));
    }

    private static RemoteSystem remoteSystem() {
        RemoteSystem remoteSystem = CollabReusable.getEngine(null).remoteSystemCreate("GITHUB", "o/r", "{}");
        CollabReusable.closeSession(true);
        return remoteSystem;
    }

    /** Pushes one root commit that adds a.txt to master and gives back the review made for it. */
    private static Review push(RemoteSystem remoteSystem, String sha) throws Exception {
        answers.put("/repos/o/r/commits/" + sha, "{\"sha\":\"" + sha + "\",\"parents\":[],"
                + "\"commit\":{\"message\":\"m\",\"committer\":{\"name\":\"a\",\"date\":\"2020-01-01T00:00:00Z\"}},"
                + "\"files\":[{\"filename\":\"a.txt\",\"status\":\"added\"}]}");
        answers.put("/repos/o/r/commits/" + sha + "/comments", "[]");
        handler(remoteSystem).handlePush(event("PushEvent", "{\"ref\":\"refs/heads/master\",\"head\":\"" + sha
                + "\",\"commits\":[{\"sha\":\"" + sha + "\",\"message\":\"m\"}]}"));
        return CollabReusable.getEngine(null).reviewsFind(10, "Push to GitHub branch: master #" + sha.substring(0, 7), null, null).get(0);
    }

    private static GHEventInfo event(String type, String payload) throws Exception {
        answers.put("/repos/o/r/events", "[{\"id\":\"2\",\"type\":\"" + type + "\",\"actor\":{\"login\":\"admin\"},"
                + "\"repo\":{\"name\":\"o/r\"},\"payload\":" + payload + "}]");
        return new GitHubBuilder().withEndpoint("http://127.0.0.1:" + gitHub.getAddress().getPort()).withOAuthToken("t")
                .build().getRepository("o/r").listEvents().iterator().next();
    }

    private static CollabGitHubEventHandler handler(RemoteSystem remoteSystem) throws Exception {
        IEngineManager engines = new IEngineManager() {
            public Engine acquire() {
                return CollabReusable.getEngine(null);
            }

            public void putBack(Engine released, boolean rebuild) {
                CollabReusable.closeSession(rebuild);
            }
        };
        return new CollabGitHubEventHandler(engines, remoteSystem, new GitHubConfigPolling());
    }
}
