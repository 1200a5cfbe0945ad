package com.welvitro.ccollab.datamodel.remotesystem.github;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubConfigPolling;

import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Push, commit comment and review comment events that GitHub (here a local stand-in) lists for a
 * repository are handled into reviews.
 */
public class CollabGitHubEventHandlerTest extends GitHubStandIn {

    private static final String HEAD = "d".repeat(40);

    @BeforeClass
    public static void answerPullRequest() {
        answers.put("/repos/o/r/pulls/1", "{\"number\":1,\"state\":\"open\"}");
        answers.put("/repos/o/r/pulls/1/commits", "[{\"sha\":\"" + HEAD + "\"}]");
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

        handlePush(remoteSystem, "feature", HEAD, "[{\"sha\":\"" + HEAD + "\",\"message\":\"m\"}]");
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

        handlePush(remoteSystem, "master", HEAD, "[]");
        assertTrue(CollabReusable.getEngine(null).reviewsFind(10, "Push to GitHub branch: master #ddddddd", null, null).isEmpty());
    }

    /**
     * A push to a pull request branch whose name holds a slash adds the new commit to that pull
     * request's review.
     */
    @Test
    public void pushToSlashedPullRequestBranchUpdatesItsReview() throws Exception {
        String sha = "1".repeat(40);
        answers.put("/repos/o/r/pulls/2", "{\"number\":2,\"state\":\"open\"}");
        answers.put("/repos/o/r/pulls/2/commits", "[{\"sha\":\"" + sha + "\"}]");
        answers.put("/repos/o/r/commits/" + sha.substring(0, 29), commit(sha, "2".repeat(40), "a.txt"));
        answers.put("/repos/o/r/commits/" + "2".repeat(40), commit("2".repeat(40), null, "a.txt"));
        answers.put("/repos/o/r/contents/a.txt", "{\"type\":\"file\",\"encoding\":\"base64\",\"content\":\"aGk=\"}");
        Engine engine = CollabReusable.getEngine(null);
        RemoteSystem remoteSystem = engine.remoteSystemCreate("GITHUB", "o/r", "{}");
        int reviewId = engine.reviewCreate(engine.userByLogin("admin"), "GitHub pull request #2. T").getId();
        engine.gitHubRelationCreate(reviewId, 2, remoteSystem.getId(), "feature/x").save();
        CollabReusable.closeSession(true);

        handlePush(remoteSystem, "feature/x", sha, "[{\"sha\":\"" + sha + "\",\"message\":\"m\"}]");
        assertEquals(1, CollabReusable.getEngine(null).loadEngineObjectById(Review.class, reviewId).getChangelists().size());
    }

    /**
     * The first push to a new repository, whose commit has no parent, makes a review that keeps the
     * bytes of the binary file it adds.
     */
    @Test
    public void rootCommitPushKeepsBinaryFileBytes() throws Exception {
        String sha = "3".repeat(40);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', (byte) 0xff, 0};
        answers.put("/repos/o/r/commits/" + sha, commit(sha, null, "b.png"));
        answers.put("/repos/o/r/contents/b.png", "{\"type\":\"file\",\"encoding\":\"base64\",\"content\":\""
                + Base64.getEncoder().encodeToString(png) + "\"}");
        Engine engine = CollabReusable.getEngine(null);
        RemoteSystem remoteSystem = engine.remoteSystemCreate("GITHUB", "o/r", "{}");
        CollabReusable.closeSession(true);

        handlePush(remoteSystem, "master", sha, "[{\"sha\":\"" + sha + "\",\"message\":\"m\"}]");
        engine = CollabReusable.getEngine(null);
        Review review = engine.reviewsFind(10, "Push to GitHub branch: master #3333333", null, null).get(0);
        assertArrayEquals(png, engine.versionsFind(10, review.getChangelists().get(0), "b.png", null).get(0).getContent());
    }

    /**
     * A pull request review comment on a file line lands on that line, not on its offset into the
     * diff.
     */
    @Test
    public void reviewCommentLandsOnItsFileLine() throws Exception {
        String sha = "4".repeat(40);
        answers.put("/repos/o/r/commits/" + sha, commit(sha, null, "c.txt"));
        answers.put("/repos/o/r/contents/c.txt", "{\"type\":\"file\",\"encoding\":\"base64\",\"content\":\"aGk=\"}");
        Engine engine = CollabReusable.getEngine(null);
        RemoteSystem remoteSystem = engine.remoteSystemCreate("GITHUB", "o/r", "{}");
        CollabReusable.closeSession(true);
        handlePush(remoteSystem, "master", sha, "[{\"sha\":\"" + sha + "\",\"message\":\"m\"}]");
        engine = CollabReusable.getEngine(null);
        Review review = engine.reviewsFind(10, "Push to GitHub branch: master #4444444", null, null).get(0);
        engine.gitHubRelationCreate(review.getId(), 3, remoteSystem.getId(), "feature").save();
        CollabReusable.closeSession(true);

        handler(remoteSystem).handleReviewComment(event("PullRequestReviewCommentEvent", "{\"pull_request\":{\"number\":3},"
                + "\"comment\":{\"user\":{\"login\":\"admin\"},\"body\":\"Fix\",\"path\":\"c.txt\",\"position\":1,\"line\":5,"
                + "\"commit_id\":\"" + sha + "\"}}"));
        engine = CollabReusable.getEngine(null);
        assertTrue(engine.commentsFind(10, engine.loadEngineObjectById(Review.class, review.getId()), null, null).stream()
                .anyMatch(c -> new LineLocator(5).equals(c.getLocator())));
    }

    private static String commit(String sha, String parent, String added) {
        return "{\"sha\":\"" + sha + "\",\"parents\":[" + (parent == null ? "" : "{\"sha\":\"" + parent + "\"}") + "],"
                + "\"commit\":{\"message\":\"m\",\"committer\":{\"name\":\"a\",\"date\":\"2020-01-01T00:00:00Z\"}},"
                + "\"files\":[{\"filename\":\"" + added + "\",\"status\":\"added\"}]}";
    }

    /**
     * A comment on a commit as a whole, which GitHub sends without a path, is passed over and lets
     * the events after it be handled.
     */
    @Test
    public void overallCommitCommentIsPassedOver() throws Exception {
        Engine engine = CollabReusable.getEngine(null);
        RemoteSystem remoteSystem = engine.remoteSystemCreate("GITHUB", "o/r", "{}");
        CollabReusable.closeSession(true);

        handler(remoteSystem).handleCommitComment(event("CommitCommentEvent",
                "{\"comment\":{\"body\":\"Looks good\",\"path\":null,\"commit_id\":\"" + HEAD + "\"}}"));
    }

    private static void handlePush(RemoteSystem remoteSystem, String branch, String head, String commits) throws Exception {
        handler(remoteSystem).handlePush(event("PushEvent",
                "{\"ref\":\"refs/heads/" + branch + "\",\"head\":\"" + head + "\",\"commits\":" + commits + "}"));
    }

    private static CollabGitHubEventHandler handler(RemoteSystem remoteSystem) throws Exception {
        return new CollabGitHubEventHandler(engines(), remoteSystem, new GitHubConfigPolling());
    }
}
