/*
 * Runs as a task that records on a review whether its GitHub pull request was merged or only
 * closed. The fluent setters must supply the repository, pull request number, review id and engine
 * utility before run is called. Run queries the pull request and acquires an engine. It then adds
 * an overall comment as the review's primary user and releases the engine in finally.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.polling;

import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.manager.EngineManagerUtil;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kohsuke.github.GHRepository;

public class GitHubAddMergeComment implements Runnable {

    public static final Log log = LogFactory.getLog(GitHubAddMergeComment.class);

    /**
     * Twenty seconds, the pause before the single recheck of the merged flag.
     */
    private static final int REPEAT_REQUEST_DELAY_MILLIS = 20 * 1000;

    private EngineManagerUtil emUtil;
    private GHRepository repo;
    private int pullRequestNumber;
    private int reviewId;

    @Override
    public void run() {
        Engine engine = null;
        try {
            boolean merged = repo.getPullRequest(pullRequestNumber).isMerged();
            if (!merged) { // check once more after a delay before reporting it as closed
                Thread.sleep(REPEAT_REQUEST_DELAY_MILLIS);
                merged = repo.getPullRequest(pullRequestNumber).isMerged();
            }
            // A pull request that is still unmerged after the recheck yields the comment "GitHub
            // pull request was closed"; otherwise the comment ends with "merged".
            String whyClosed = merged ? "merged" : "closed";
            engine = emUtil.getEngine();
            Review review = engine.loadEngineObjectById(Review.class, reviewId);
            Conversation conversation = engine.conversationFindOrCreate(review, null, OverallLocator.INSTANCE);
            User user = review.getPrimaryUser();
            Workflow.addComment(review, user, null, OverallLocator.INSTANCE, "GitHub pull request was " + whyClosed, conversation);
        } catch (EngineManagerUtil.EngineAcquisitionException | InterruptedException e) {
            // An interrupt during the pause, or an engine that can't be acquired, skips the
            // comment. The interrupt flag is restored so the thread that owns this task still sees
            // it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("Can't add merge comment to review " + reviewId, e);
        } catch (IOException e) {
            log.error("Can't retrieve pull request object", e);
        } finally {
            // The engine stays null if the failure came before getEngine, so release runs only for
            // an engine that was actually acquired.
            if (engine != null) {
                emUtil.release(engine);
            }
        }
    }

    public GitHubAddMergeComment repository(GHRepository repo) {
        this.repo = repo;
        return this;
    }

    public GitHubAddMergeComment reviewId(int reviewId) {
        this.reviewId = reviewId;
        return this;
    }

    public GitHubAddMergeComment pullRequestNumber(int number) {
        this.pullRequestNumber = number;
        return this;
    }

    public GitHubAddMergeComment engineManagerUtil(EngineManagerUtil emUtil) {
        this.emUtil = emUtil;
        return this;
    }
}
