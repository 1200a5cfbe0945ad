package com.welvitro.ccollab.datamodel.remotesystem.github.polling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Push and review comment events that GitHub (here a local stand-in) lists for a repository are
 * handled into reviews by the polling handler.
 */
public class CollabGitHubEventHandlerTest extends GitHubStandIn {

    @BeforeClass
    public static void answerFileContent() {
        answers.put("/repos/o/r/contents/a.txt", "{\"type\":\"file\",\"encoding\":\"base64\",\"content\":\"aGk=\"}");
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

    private static CollabGitHubEventHandler handler(RemoteSystem remoteSystem) throws Exception {
        return new CollabGitHubEventHandler(engines(), remoteSystem, new GitHubConfigPolling());
    }
}
