/*
 * Mirrors GitHub activity, delivered as GHEventInfo events, into the review engine: opened pull
 * requests and pushes create or extend reviews with changelists and file versions, and review,
 * issue and commit comments become review comments. Each public handler takes an Engine from
 * EngineManagerUtil, finds the GitHubReviewRelation that links a pull request number or branch to
 * a review for this remote system, and on success saves and releases the engine, otherwise
 * releasing it in finally. processCommit, processFile and prepareAndSetPrevVer turn one commit
 * into a pseudo changelist for its first parent plus a changelist for the commit, fetching file
 * contents over the GitHub API. The branch sets built by the constructor decide which refs are
 * tracked and which pushes are ignored.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.google.common.base.Charsets;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GitHubReviewRelation;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.manager.EngineManagerUtil;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubConfigPolling;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.git.GitSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kohsuke.github.CommitCommentPayload;
import org.kohsuke.github.GHCommit;
import org.kohsuke.github.GHCommitComment;
import org.kohsuke.github.GHCommitStatus;
import org.kohsuke.github.GHCompare;
import org.kohsuke.github.GHContent;
import org.kohsuke.github.GHEventInfo;
import org.kohsuke.github.GHEventPayload;
import org.kohsuke.github.GHIssueState;
import org.kohsuke.github.GHPullRequest;
import org.kohsuke.github.GHPullRequestCommitDetail;
import org.kohsuke.github.GHRepository;
import org.kohsuke.github.GHUser;
import org.kohsuke.github.PagedIterable;
import org.kohsuke.github.PullRequestCommentPayload;

/**
 * Holds one remote system and its branch filters; every handler works on a fresh engine and leaves
 * nothing else behind between events.
 */
class CollabGitHubEventHandler {

    /**
     * Shared logger; skipped events are logged at info level and GitHub or parse failures at error
     * level.
     */
    public static final Log log = LogFactory.getLog(CollabGitHubEventHandler.class);

    /**
     * Acquires engines for each event and saves or releases them; a handler nulls its local engine
     * after saveAndRelease so its finally block does not release it again.
     */
    private EngineManagerUtil emUtil;
    private RemoteSystem remoteSys;
    /**
     * Bare branch names (no "refs/heads/" prefix) whose pull requests and pushes are handled;
     * isTracked compares against these after stripBranch.
     */
    private Set<String> branches = new HashSet<String>();
    /**
     * Bare branch names for which a push is ignored unless the branch already has a linked review.
     */
    private Set<String> branchesToIgnorePushes = new HashSet<String>();

    /**
     * Reads both branch settings as comma-separated lists with each token trimmed, so "main, dev"
     * gives {"main", "dev"}; StringTokenizer merges consecutive commas, so "main,,dev" gives the
     * same two names. An empty branch setting tracks only "master", while an empty ignore setting
     * leaves the ignore set empty.
     */
    public CollabGitHubEventHandler(IEngineManager em, RemoteSystem rs, GitHubConfigPolling ghc) throws Exception {
        emUtil = new EngineManagerUtil(em);
        remoteSys = rs;
        String branch = ghc.getBranch();
        if (StringUtils.isEmpty(branch)) {
            branches.add("master");
        } else {
            StringTokenizer st = new StringTokenizer(branch, ",");
            while (st.hasMoreTokens()) {
                branches.add(st.nextToken().trim());
            }
        }
        String branchToIgnore = ghc.getBranchToIgnorePushes();
        if (!StringUtils.isEmpty(branchToIgnore)) {
            StringTokenizer st = new StringTokenizer(branchToIgnore, ",");
            while (st.hasMoreTokens()) {
                branchesToIgnorePushes.add(st.nextToken().trim());
            }
        }
    }

    /**
     * Adds a GitHub pull request review comment (one made on a diff line) to the review linked to
     * that pull request. It needs, in order: a relation for the pull request number, a review
     * already attached to it, a mapped author, a changelist whose identifier is the comment's
     * commit SHA, and a version of the commented path in that changelist; if any is missing it
     * logs and returns without saving.
     */
    public void handleReviewComment(GHEventInfo eventInfo) {
        Engine engine = null;
        try {
            engine = emUtil.getEngine();
            PullRequestCommentPayload prCommentPayload;
            try {
                prCommentPayload = eventInfo.getPayload(PullRequestCommentPayload.class);
            } catch (IOException e) {
                log.error("Can't parse response", e);
                return;
            }
            int pullRqNumber = prCommentPayload.pull_request.getNumber();
            // Finds the relation by pull request number and this remote system's id; only the
            // first result is used.
            List<GitHubReviewRelation> ghRelations = engine.gitHubRelationFind(
                    1, null, pullRqNumber, remoteSys.getId(), null);
            if (ghRelations.isEmpty()) {
                log.info("Review for pull request #" + pullRqNumber +
                        " in remote system '" + remoteSys.getTitle() + "' doesn't exist");
                return;
            }

            GitHubReviewRelation ghRelation = ghRelations.get(0);
            Review review = ghRelation.getReview();
            // A relation can exist without its review, in which case there is nothing yet to
            // comment on.
            if (review == null ) {
                        log.info("Review for pull request #" + pullRqNumber +
                                " in remote system '" + remoteSys.getTitle() + "' has not yet been created");
                        return;
            }

            PullRequestCommentPayload.GHPullRequestComment ghComment = prCommentPayload.comment;
            User commentAuthor = getCollabUser(ghComment.user, engine);
            if (commentAuthor == null) {
                log.info("Can't find mapping for user: " + ghComment.user.getLogin());
                return;
            }

            // processCommit creates changelists with the commit SHA as their identifier, so the
            // comment's commit_id finds the changelist made from that commit.
            List<Changelist> changeLists = engine.changelistsFind(
                    1, null, ghComment.commit_id, null, null, null, null);

            if (changeLists.isEmpty()) {
                log.info("Can't find changelist for commit #" + ghComment.commit_id);
                return;
            }

            Changelist changeList = changeLists.get(0);

            // Versions are matched by the comment's path within that changelist; the first match
            // is used.
            List<Version> versions = engine.versionsFind(10, changeList, ghComment.path, null);
            if (versions == null || versions.isEmpty()) {
                log.info("Can't find version for: '" + ghComment.path + "' in commit #" + ghComment.commit_id);
                return;
            }

            Version version = versions.get(0);
            // The comment's line field is the file line of the conversation.
            ILocator locator = new LineLocator(ghComment.line);
            // Reuses or creates the conversation for this version and line, and the comment is
            // then added to it through Workflow.
            Conversation conversation = engine.conversationFindOrCreate(review, version, locator);
            Workflow.addComment(review, commentAuthor, version, locator, ghComment.body, conversation);
            // The review and conversation are saved before the engine is saved and released, so
            // both changes go out together.
            review.save();
            conversation.save();
            emUtil.saveAndRelease(engine);
            engine = null;
        } catch (EngineManagerUtil.EngineAcquisitionException e) {
            log.error("Can't acquire engine", e);
        } finally {
            if (engine != null) {
                emUtil.release(engine);
            }
        }
    }

    /**
     * Turns a comment on the pull request's conversation (GitHub sends these as issue comments)
     * into an overall review comment, with no file or line. The target review must be linked to
     * the issue number and still in a phase listed in DUE_BY_PHASE_PHASES.
     */
    public void handleIssueComment(GHEventInfo eventInfo) {
        Engine engine = null;
        try {
            engine = emUtil.getEngine();
            GHEventPayload.IssueComment issueComment;
            try {
                issueComment = eventInfo.getPayload(GHEventPayload.IssueComment.class);
            } catch (IOException ex) {
                log.error("Can't parse response", ex);
                return;
            }

            String comment = issueComment.getComment().getBody();
            // handlePullRequest and handlePush post their own GitHub comments starting with
            // "Collaborator:", so skipping that prefix keeps those posts from being copied back
            // into the review.
            if (comment.startsWith("Collaborator:")) {
                log.info("Omitting own comment");
                return;
            }

            int issueNum = issueComment.getIssue().getNumber();
            // A pull request's number is also its issue number, so the relation stored for the
            // pull request is found here.
            List<GitHubReviewRelation> ghRelations = engine.gitHubRelationFind(1, null, issueNum, remoteSys.getId(), null);
            if (ghRelations.isEmpty()) {
                log.info("Review for issue #" + issueNum +
                        " in remote system '" + remoteSys.getTitle() + "' doesn't exist");
                return;
            }

            GitHubReviewRelation ghRelation = ghRelations.get(0);
            Review review = ghRelation.getReview();
            // Reviews whose phase is outside DUE_BY_PHASE_PHASES are treated as finished and take
            // no new comments.
            if (review == null || !Phase.DUE_BY_PHASE_PHASES.contains(review.getPhase())) {
                log.info("Review doesn't exist or is terminated");
                return;
            }
            GHUser ghUser;
            try {
                // Fetching the commenter may call GitHub and fail with IOException, which ends the
                // handler without changes.
                ghUser = issueComment.getComment().getUser();
            } catch (IOException ex) {
                log.error("Can't retrieve GitHub user info", ex);
                return;
            }

            User author = getCollabUser(ghUser, engine);
            if (author == null) {
                log.info("Can't find mapping for user: " + ghUser.getLogin());
                return;
            }
            // A null version with OverallLocator.INSTANCE places the comment in the review-wide
            // conversation rather than on a file.
            Conversation conversation = engine.conversationFindOrCreate(review, null, OverallLocator.INSTANCE);
            Workflow.addComment(review, author, null, OverallLocator.INSTANCE,
                    issueComment.getComment().getBody(), conversation);
            conversation.save();
            review.save();

            emUtil.saveAndRelease(engine);
            engine = null;
        } catch (EngineManagerUtil.EngineAcquisitionException e) {
            log.error("Can't acquire engine", e);
        } finally {
            if (engine != null) {
                emUtil.release(engine);
            }
        }
    }

    /**
     * Mirrors a line comment on a commit into a review. Unlike the pull request paths, it finds
     * the review through the commit's changelist instead of a relation, so it also reaches reviews
     * that handlePush created.
     */
    public void handleCommitComment(GHEventInfo eventInfo) {
        Engine engine = null;
        try {
            engine = emUtil.getEngine();
            CommitCommentPayload commitComment;
            try {
                commitComment = eventInfo.getPayload(CommitCommentPayload.class);
            } catch (IOException ex) {
                log.error("Can't parse response", ex);
                return;
            }

            CommitCommentPayload.GHCommitComment ghComment = commitComment.comment;
            String comment = ghComment.getBody();
            // Skips this class's own "Collaborator:" comments, such as the one handlePush posts on
            // each pushed commit.
            if (comment.startsWith("Collaborator:")) {
                log.info("Omitting own comment");
                return;
            }

            // An empty or missing path means the comment is on the commit as a whole. Only line
            // comments on a file are mirrored.
            if (StringUtils.isEmpty(ghComment.getPath())) {
                log.info("Omitting overall commit comment");
                return;
            }

            GHUser ghUser;
            try {
                // Loading the commenter can contact GitHub, hence the separate IOException
                // handling.
                ghUser = ghComment.getUser();
            } catch (IOException ex) {
                log.error("Can't retrieve user info", ex);
                return;
            }
            User commentAuthor = getCollabUser(ghUser, engine);
            if (commentAuthor == null) {
                log.info("Can't find mapping for user: " + ghUser.getLogin());
                return;
            }

            // The comment's SHA is the identifier processCommit gave the changelist.
            List<Changelist> changeLists = engine.changelistsFind(
                    1, null, ghComment.getSHA1(), null, null, null, null);

            if (changeLists.isEmpty()) {
                log.info("Can't find changelist for commit #" + ghComment.getSHA1());
                return;
            }

            Changelist changeList = changeLists.get(0);

            List<Version> versions = engine.versionsFind(10, changeList, ghComment.getPath(), null);
            if (versions == null || versions.isEmpty()) {
                log.info("Can't find version for: '" + ghComment.getPath() + "' in commit #" + ghComment.getSHA1());
                return;
            }

            // The first review holding this changelist gets the comment; no phase check is made
            // here, unlike handleIssueComment.
            Collection<Review> reviews = engine.reviewsFind(10, changeList);

            if (reviews.isEmpty()) {
                log.info("Can't find review for changelist " + changeList);
                return;
            }

            Version version = versions.get(0);
            Review review = reviews.iterator().next();

            // Commit comments, like review comments, give the file line in the line field.
            ILocator locator = new LineLocator(ghComment.getLine());
            Conversation conversation = engine.conversationFindOrCreate(review, version, locator);
            Workflow.addComment(review, commentAuthor, version, locator, ghComment.getBody(), conversation);
            review.save();
            conversation.save();
            emUtil.saveAndRelease(engine);
            engine = null;
        } catch (EngineManagerUtil.EngineAcquisitionException e) {
            log.error("Can't acquire engine", e);
        } finally {
            if (engine != null) {
                emUtil.release(engine);
            }
        }
    }

    /**
     * Creates a review when a pull request is opened. Only the "opened" action on an open pull
     * request whose base branch is tracked, with no existing relation and a mapped author, gets
     * through. Each of the pull request's commits becomes a changelist; if GitHub fails during
     * that, the new review is deleted. A relation storing the head branch is saved so later pushes
     * find the review, and both sides receive a link to the other.
     */
    public void handlePullRequest(GHEventInfo eventInfo) {
        Engine engine = null;
        try {
            engine = emUtil.getEngine();
            GHEventPayload.PullRequest pullRequestPayload;
            GHRepository ghRepo;
            try {
                pullRequestPayload = eventInfo.getPayload(GHEventPayload.PullRequest.class);
                // getRepository is inside the same try because it can also fail with IOException.
                ghRepo = eventInfo.getRepository();
            } catch (IOException e) {
                log.error("Can't parse response", e);
                return;
            }
            if (!"opened".equals(pullRequestPayload.getAction())) {
                log.info("Pull request #" + pullRequestPayload.getNumber() + " is being " + pullRequestPayload.getAction());
                return;
            }
            GHPullRequest pullRequest;
            try {
                // The event payload is re-read as a full pull request object to get its base,
                // head, state, author and commits.
                pullRequest = ghRepo.getPullRequest(pullRequestPayload.getNumber());
            } catch (IOException e) {
                log.error("Can't retrieve pull request object", e);
                return;
            }
            // The base ref is the branch the pull request merges into; for example, with tracked
            // {"master"}, a pull request into "master" is handled and one into "dev" is ignored.
            if (!isTracked(pullRequest.getBase().getRef())) {
                log.info("The ref '" + pullRequest.getBase().getRef() + "' is not tracked for remote system " + remoteSys.getTitle());
                return;
            }
            if (pullRequest.getState() == GHIssueState.CLOSED) {
                log.info("Pull request #" + pullRequestPayload.getNumber() + " is closed");
                return;
            }

            List<GitHubReviewRelation> ghRelations = engine.gitHubRelationFind(
                    1, null, pullRequest.getNumber(), remoteSys.getId(), null);

            // A relation for this number means a review already exists, so a repeated "opened"
            // event does not make a second one.
            if (!ghRelations.isEmpty()) {
                log.info("Review for pull request #" + pullRequest.getNumber() + " already exists");
                return;
            }

            GHUser ghUser;
            try {
                ghUser = pullRequest.getUser();
            } catch (IOException e) {
                log.error("Can't retrieve pull request author", e);
                return;
            }
            User author = getCollabUser(ghUser, engine);
            if (author == null) {
                log.error("Can't find remote user mapping for GitHub user " + ghUser + " on repository " + ghRepo.getName());
                return;
            }

            // For pull request 42 titled "Fix login" the review is titled "GitHub pull request
            // #42. Fix login".
            Review review = engine.reviewCreate(author, "GitHub pull request #" +
                    pullRequest.getNumber() + ". " + pullRequest.getTitle());
            setOverview(review, pullRequest.getBody());
            try {
                for (GHPullRequestCommitDetail c : pullRequest.listCommits()) {
                    // Wrappers are built with fromPullRequest set, so processCommit keeps merge
                    // commits here; no compare is attached, so each commit's own file list is
                    // used.
                    GHCommitWrapper ghCommit = new GHCommitWrapper(ghRepo.getCommit(c.getSha()), true);
                    processCommit(review, ghCommit, author);
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                // On failure the partly filled review is deleted, and the engine is then saved and
                // released as on success rather than just released.
                review.delete();
                emUtil.saveAndRelease(engine);
                engine = null;
                return;
            }
            // The head ref is stored as the branch name; handlePush looks relations up by the
            // branch part of the pushed ref, so a later push to this head branch updates this
            // review.
            engine.gitHubRelationCreate(review.getId(), pullRequest.getNumber(),
                    remoteSys.getId(), pullRequest.getHead().getRef()).save();
            Conversation conversation = engine.conversationFindOrCreate(review, null, OverallLocator.INSTANCE);
            Workflow.addComment(review, author, null, OverallLocator.INSTANCE, "Link to GitHub pull request: " +
                    pullRequest.getHtmlUrl().toString(), conversation);
            try {
                // For review id 15 the link is the external URL followed by "/ui#review:id=15";
                // the "Collaborator:" prefix makes handleIssueComment skip this comment.
                String comment = String.format("Collaborator:\nReview for this pull request was created. " +
                                "[Link to review](%s/ui#review:id=%d)",
                        engine.getSystemGlobals().getUrlExternal(false), review.getId());
                pullRequest.comment(comment);
            } catch (IOException e1) {
                log.error("Couldn't create comment for pull request #" + pullRequest.getNumber() +
                        " in GitHub remote system: " + remoteSys.getTitle());
            }
            conversation.save();
            review.save();
            emUtil.saveAndRelease(engine);
            engine = null;
        } catch (EngineManagerUtil.EngineAcquisitionException e) {
            log.error("Can't acquire engine", e);
        } finally {
            if (engine != null) {
                emUtil.release(engine);
            }
        }
    }

    /**
     * Handles a push to a branch. If the branch has a linked, still-open review tied to a pull
     * request, commits now in the pull request but missing from the review are added to it.
     * Otherwise, a push to a tracked, not-ignored branch creates a new review from the pushed
     * commits. The event actor becomes the author, each processed commit outside a pull request
     * gets a link comment on GitHub, and if processing fails only a review made by this push is
     * deleted.
     */
    public void handlePush(GHEventInfo eventInfo) {
        Engine engine = null;
        try {
            engine = emUtil.getEngine();
            GHEventPayload.Push pushPayload;
            GHRepository ghRepo;
            try {
                pushPayload = eventInfo.getPayload(GHEventPayload.Push.class);
                ghRepo = eventInfo.getRepository();
            } catch (IOException e) {
                log.error("Error communicating with GitHub", e);
                return;
            }

            Review review = null;
            GitHubReviewRelation ghRel = null;
            List<GitHubReviewRelation> ghRelations = engine.gitHubRelationFind(
                    100, null, null, remoteSys.getId(), pushPayload.getRef().split("/", 3)[2]);
            if (!ghRelations.isEmpty()) {
                // When several relations share the branch, the last one in the result list
                // supplies the review.
                ghRel = ghRelations.get(ghRelations.size() - 1);
                review = ghRel.getReview();
            }
            // A branch already linked to a review skips both the tracking and ignore checks, so
            // pushes to a pull request's head branch reach the review even if that branch is not
            // tracked.
            if (review == null && (!isTracked(pushPayload.getRef()) || ignorePushesFor(pushPayload.getRef()))) {
                log.info("The ref '" + pushPayload.getRef() + "' is not tracked for remote system " + remoteSys.getTitle());
                return;
            }

            if (review != null && !Phase.DUE_BY_PHASE_PHASES.contains(review.getPhase())) {
                log.info("The review #" + review.getId() + " is closed");
                return;
            }

            // new commits
            List<GHEventPayload.Push.PushCommit> pushCommits = pushPayload.getCommits();
            List<GHCommitWrapper> commitsToProcess = new ArrayList<GHCommitWrapper>();
            if (pushCommits.isEmpty()) {
                log.info("Have no commits to process for ref '" + pushPayload.getRef() + "' in remote system " + remoteSys.getTitle());
                return;
            }

            // Only the last pushed commit is checked; if its message starts with "Merge pull
            // request #", the whole push is skipped, including any earlier commits in it.
            GHEventPayload.Push.PushCommit aCommit = pushCommits.get(pushCommits.size() - 1);
            if (aCommit.getMessage().startsWith("Merge pull request #")) {
                log.info("Omitting pull request merge commit");
                return;
            }

            // For a review linked to a pull request, the pull request's current commit list is the
            // source, not the commits in the push payload.
            if (review != null && ghRel != null && ghRel.getPullRqNumber() != null) {
                GHPullRequest pullRequest;
                try {
                    pullRequest = ghRepo.getPullRequest(ghRel.getPullRqNumber());
                } catch (IOException e) {
                    log.error("Can't retrieve pull request object", e);
                    return;
                }

                Set<String> newCommitSet = new LinkedHashSet<String>();
                Set<String> oldCommitSet = new LinkedHashSet<String>();
                for (GHPullRequestCommitDetail c : pullRequest.listCommits()) {
                    // A full SHA has 40 hex characters, so a 29-character prefix is always
                    // available; for example "a1b2...(40)" is kept as its first 29 characters in
                    // insertion order.
                    newCommitSet.add(c.getSha().substring(0, 29));
                }
                for (Changelist c : review.getChangelists()) {
                    oldCommitSet.add(c.getScmIdentifier().substring(0, 29));
                }
                // removeAll compares 29-character SHA prefixes and drops the commits already in
                // the review; the remaining new commits are processed. The truncated strings are
                // passed to getCommit unchanged.
                newCommitSet.removeAll(oldCommitSet);
                boolean changed = !newCommitSet.isEmpty();
                if (changed) {
                    try {
                        for (String commitSha : newCommitSet) {
                            GHCommitWrapper ghCommit = new GHCommitWrapper(ghRepo.getCommit(commitSha), true);
                            // For a merge commit in the pull request, a compare of base and head
                            // branches is fetched. The compare's base commit is added first, then
                            // the merge commit; both carry the compare, so
                            // GHCommitWrapper.getFiles returns the compare's file list for them.
                            if (ghCommit.getParents().size() > 1) {
                                GHCompare ghCompare = ghRepo.getCompare(pullRequest.getBase().getRef(), pullRequest.getHead().getRef());
                                GHCommit ghBaseCommit = ghRepo.getCommit(ghCompare.getBaseCommit().getSHA1());
                                GHCommitWrapper ghBaseCommitWrapper = new GHCommitWrapper(ghBaseCommit, true);
                                ghBaseCommitWrapper.setGhCompare(ghCompare);
                                commitsToProcess.add(ghBaseCommitWrapper);
                                ghCommit.setGhCompare(ghCompare);
                            }
                            commitsToProcess.add(ghCommit);
                        }
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                        // The review already existed, so nothing is deleted; the engine is saved
                        // and released and the push stops.
                        emUtil.saveAndRelease(engine);
                        engine = null;
                        return;
                    }
                }
            }

            String ghAuthorName;
            try {
                // The GitHub user who made the push, not a commit author, becomes the author of
                // the review and changelists.
                ghAuthorName = eventInfo.getActor().getLogin();
            } catch (IOException e) {
                // The log names the first pushed commit's author only as context for the failure.
                log.error("Can't retrieve user info for: " + pushPayload.getCommits().get(0).getAuthor().getName(), e);
                return;
            }

            User author = getCollabUser(ghAuthorName, engine);
            if (author == null) {
                log.error("Can't find remote user mapping for GitHub user " + ghAuthorName + " on repository " + ghRepo.getName());
                return;
            }

            // Remembers whether this push created the review, so the later failure path deletes
            // only a new review.
            boolean reviewCreated = review == null;
            if (review == null) {
                // For ref "refs/heads/main" with head "a1b2c3d4..." the title is "Push to GitHub
                // branch: main #a1b2c3d".
                review = engine.reviewCreate(author, "Push to GitHub branch: " +
                        stripBranch(pushPayload.getRef()) + " #" + shortSha(pushPayload.getHead()));
                try {
                    for (GHEventPayload.Push.PushCommit pushCommit : pushCommits) {
                        GHCommit ghCommit = ghRepo.getCommit(pushCommit.getSha());
                        // Push commits are wrapped without the pull request flag, so processCommit
                        // skips any merge commits among them and each processed commit gets a link
                        // comment.
                        commitsToProcess.add(new GHCommitWrapper(ghCommit));
                    }
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    review.delete();
                    emUtil.saveAndRelease(engine);
                    engine = null;
                    return;
                }
            }

            // Built once for the whole push; every commit that is commented on gets the same link
            // to the review.
            String comment = String.format("Collaborator:\nA review for this commit was created. " +
                            "[Link to review](%s/ui#review:id=%d)",
                    engine.getSystemGlobals().getUrlExternal(false), review.getId());

            try {
                for (GHCommitWrapper ghCommit : commitsToProcess) {
                    processCommit(review, ghCommit, author);
                    // Pull request commits get no commit comment; the pull request itself already
                    // received a link when it was opened.
                    if (!ghCommit.isFromPullRequest()) {
                        try {
                            // A failure to comment on GitHub is only logged and does not stop the
                            // remaining commits.
                            ghCommit.createComment(comment);
                        } catch (IOException iox) {
                            log.error("Cannot add comment to commit " + ghCommit.getCommitShortInfo());
                        }
                    }
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                // Only a review made by this push is discarded; an existing one keeps its content.
                if (reviewCreated) {
                    review.delete();
                }
                emUtil.saveAndRelease(engine);
                engine = null;
                return;
            }
            // The review is saved only after every commit has been processed without an
            // IOException.
            review.save();
            emUtil.saveAndRelease(engine);
            engine = null;
        } catch (EngineManagerUtil.EngineAcquisitionException e) {
            log.error("Can't acquire engine", e);
        } finally {
            if (engine != null) {
                emUtil.release(engine);
            }
        }
    }

    /**
     * Adds one commit to the review as a changelist. Merge commits outside a pull request, commits
     * with no files and commits already in the review are skipped. A pseudo changelist built from
     * the first parent holds the earlier file versions, and the new changelist holds this commit's
     * versions. If any file fails, both changelists are deleted and the IOException goes to the
     * caller, which may delete the review.
     */
    private void processCommit(Review review, GHCommitWrapper ghCommit, User author) throws IOException {
        Engine engine = review.getEngine();
        String commitSha = ghCommit.getSHA1();
        // The pull request flag lets merge commits through, because handlePush gives them the
        // compare's files.
        if (!ghCommit.isFromPullRequest() && ghCommit.getParents() != null && ghCommit.getParents().size() > 1) {
            log.debug("Omitting merge commit");
            return;
        }

        if (ghCommit.getFiles().isEmpty()) {
            log.debug("Omitting empty commit");
            return;
        }

        // An exact SHA match against the review's changelist identifiers makes a repeated commit a
        // no-op.
        for (Changelist cl : review.getChangelists()) {
            if (cl.getScmIdentifier().equals(commitSha)) {
                return;
            }
        }

        GHRepository repo = ghCommit.getOwner();
        // The repository's numeric id and HTTP clone URL identify the Git server configuration, so
        // commits from one repository share the same Scm.
        IScmConnectionParameters scmConn = new ScmConnectionParameters(
                String.valueOf(repo.getId()), repo.gitHttpTransportUrl().toString());
        Scm scm = engine.scmByServerConfiguration(GitSystem.INSTANCE, scmConn);

        // create pseudo changelist for first (prev) commit; a root commit has none
        Changelist prevChangelist = null;
        // A root commit has no parent SHA, so no pseudo changelist is created for it.
        if (!ghCommit.getParentSHA1s().isEmpty()) {
            GHCommit prevCommit = repo.getCommit(ghCommit.getParentSHA1s().get(0));
            Date prevDate = prevCommit.getCommitShortInfo().getCommitter().getDate();
            // The pseudo changelist uses the parent's committer date and empty description fields.
            prevChangelist = engine.changelistCreate(prevCommit.getSHA1(),
                    scm, "", prevDate, author.getLogin(), "");
        }

        Date date = ghCommit.getCommitShortInfo().getCommitter().getDate();
        // The changelist is attributed to the review author's login, while date and message come
        // from the commit.
        Changelist newChangelist = engine.changelistCreate(commitSha,
                scm, "", date, author.getLogin(), ghCommit.getCommitShortInfo().getMessage());
        try {
            for (GHCommit.File file : ghCommit.getFiles()) {
                processFile(newChangelist, prevChangelist, ghCommit, file);
            }
        } catch (IOException e) {
            newChangelist.delete();
            if (prevChangelist != null) {
                prevChangelist.delete();
            }
            throw e;
        }
        newChangelist.save();
        if (prevChangelist != null) {
            prevChangelist.save();
        }
        // The changelist is attached to the review only after it and the pseudo changelist are
        // saved.
        review.addChangelist(newChangelist, author);
    }

    /**
     * Creates a version of one file from the commit according to its GitHub status. Added,
     * modified and renamed files get their content at the commit SHA; removed files get empty
     * content. All but added files also get a previous version from the first parent in the pseudo
     * changelist. A content fetch failure deletes the new version and rethrows.
     */
    private void processFile(Changelist newChangelist, Changelist prevChangelist, GHCommit ghCommit, GHCommit.File file)
            throws IOException {
        Engine engine = newChangelist.getEngine();
        String commitSha = ghCommit.getSHA1();
        Version version = null;

        // Only the statuses "added", "modified", "renamed" and "removed" create a version; any
        // other status is logged and the file is left out of the changelist.
        switch (file.getStatus()) {
            case "added":
                version = engine.versionCreate(newChangelist, file.getFileName(), null, commitSha,
                        ChangeType.ADDED, FileSource.CHECKEDIN);
                try {
                    getAndSaveContent(version, ghCommit.getOwner(), file.getFileName(), ghCommit.getSHA1());
                } catch (IOException e) {
                    version.delete();
                    throw e;
                }
                // An added file has nothing before it, so its previous version is explicitly
                // empty.
                version.setPreviousVersion(null);
                break;

            case "modified": {
                version = engine.versionCreate(newChangelist, file.getFileName(), null, commitSha,
                        ChangeType.MODIFIED, FileSource.CHECKEDIN);
                try {
                    getAndSaveContent(version, ghCommit.getOwner(), file.getFileName(), ghCommit.getSHA1());
                } catch (IOException e) {
                    version.delete();
                    throw e;
                }
                // The first parent is the base for the previous version, also for merge commits.
                final String parentSHA = ghCommit.getParentSHA1s().get(0);
                prepareAndSetPrevVer(prevChangelist, version, ghCommit.getOwner(), file.getFileName(), null, parentSHA);
                break;
            }
            case "renamed": {
                // A rename is stored as MODIFIED under the new path, with the previous content
                // read from the old path below.
                version = engine.versionCreate(newChangelist, file.getFileName(), null, commitSha,
                        ChangeType.MODIFIED, FileSource.CHECKEDIN);
                try {
                    getAndSaveContent(version, ghCommit.getOwner(), file.getFileName(), ghCommit.getSHA1());
                } catch (IOException e) {
                    version.delete();
                    throw e;
                }
                final String parentSHA = ghCommit.getParentSHA1s().get(0);
                prepareAndSetPrevVer(prevChangelist, version, ghCommit.getOwner(), file.getFileName(),
                        file.getPreviousFilename(), parentSHA);
                break;
            }
            case "removed": {
                version = engine.versionCreate(newChangelist, file.getFileName(), null, commitSha,
                        ChangeType.DELETED, FileSource.CHECKEDIN);
                // A deleted file gets empty content here; its last content is kept by the previous
                // version.
                version.setContent("".getBytes(Charsets.UTF_8));
                final String parentSHA = ghCommit.getParentSHA1s().get(0);
                prepareAndSetPrevVer(prevChangelist, version, ghCommit.getOwner(), file.getFileName(), null, parentSHA);
                break;
            }
            default:
                log.error("Unknown change type");
        }
        if (version != null) {
            version.save();
        }
    }

    /**
     * Reads the file as it was at parentSHA, using prevFilename when the file was renamed, and
     * stores it as a version in the pseudo changelist under the current file name. If saving that
     * content fails, the previous version is deleted and the current version is linked to null.
     * The current version's content is then set again from its own MD5 after the link is made.
     */
    private void prepareAndSetPrevVer(Changelist changelist, Version version, GHRepository repo, String fileName, String prevFilename, String parentSHA) {
        Engine engine = changelist.getEngine();
        //get bytes of previous version content
        byte[] prevContentBytes;
        if (prevFilename != null) {
            // getContentBytes never throws IOException; on a GitHub failure it returns placeholder
            // text, which is stored as the previous content.
            prevContentBytes = getContentBytes(repo, prevFilename, parentSHA);
        } else {
            prevContentBytes = getContentBytes(repo, fileName, parentSHA);
        }
        Version prevVer = engine.versionCreate(changelist, fileName, null, parentSHA,
                ChangeType.MODIFIED, FileSource.CHECKEDIN);
        try {
            saveContent(prevVer, prevContentBytes);
            prevVer.save();
        } catch (IOException e) {
            prevVer.delete();
            prevVer = null;
        }
        version.setPreviousVersion(prevVer);
        version.setContentByMd5(version.getContentMD5(), true);
    }

    /**
     * Fetches the file at the given SHA and stores it as the version's content; only the storing
     * step can throw.
     */
    private void getAndSaveContent(Version version, GHRepository repo, String path, String sha1) throws IOException {
        final byte[] contentBytes = getContentBytes(repo, path, sha1);
        saveContent(version, contentBytes);
    }

    /**
     * Rewraps a storage IOException with a message naming the version's file path, leaving cleanup
     * of the version to the caller.
     */
    private void saveContent(Version version, byte[] contentBytes) throws IOException {
        try {
            version.setContent(contentBytes);
        } catch (IOException e) {
            String message = "Could not save file content for " + version.getFilePath();
            log.error(message);
            throw new IOException(message, e);
        }
    }

    /**
     * Fetches a file at a commit through the contents API and Base64-decodes it. Errors are not
     * passed on: an IOException yields one placeholder message and a NullPointerException (seen
     * when the path has no file content, such as a directory) yields another, so the version is
     * still created with that text as its content.
     */
    private byte[] getContentBytes(GHRepository repo, String path, String sha1) {
        String content;
        try {
            GHContent c = repo.getFileContent(path, sha1);
            return Base64.decodeBase64(c.getEncodedContent());
        } catch (IOException e) {
            log.error("Cannot retrieve file from GitHub", e);
            content = "This file could not be downloaded from GitHub";
        } catch (NullPointerException npe) {
            log.error("NPE caught at GHContent::getEncodedContent()", npe);
            content = "This file could not be downloaded from GitHub. Is this a directory?";
        }
        // The placeholder text is returned as UTF-8 bytes.
        return content.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The pull request body is stored only when the review has a user-defined field named
     * "Overview"; otherwise it is dropped.
     */
    private void setOverview(Review r, String overview) {
        if (r.getUserDefinedFields().getKeys().contains("Overview")) {
            r.getUserDefinedFields().setString("Overview", overview);
        }
    }

    /**
     * Keeps the first seven characters; null gives null, and a string shorter than seven would
     * throw StringIndexOutOfBoundsException.
     */
    private String shortSha(String sha) {
        if (sha == null) {
            return null;
        }
        return sha.substring(0, 7);
    }

    /**
     * Compares the last path segment of the ref against the tracked set; "refs/heads/master"
     * becomes "master", and null or empty refs are never tracked.
     */
    private boolean isTracked(String ref) {
        if (ref == null || ref.isEmpty()) {
            return false;
        }
        ref = stripBranch(ref);
        return branches.contains(ref);
    }

    /**
     * Uses the same last-segment rule as isTracked, but against the ignore set.
     */
    private boolean ignorePushesFor(String ref)
    {
        if (ref == null || ref.isEmpty()) {
            return false;
        }
        ref = stripBranch(ref);
        return branchesToIgnorePushes.contains(ref);
    }

    /**
     * Returns the text after the last '/', so "refs/heads/dev" gives "dev" and "feature/login"
     * gives "login"; a ref without '/' is returned as is.
     */
    private String stripBranch(String ref) {
        if (ref.contains("/")) {
            String[] refs = ref.split("/");
            ref = refs[refs.length - 1];
        }
        return ref;
    }

    /**
     * Maps by the GitHub login only.
     */
    private User getCollabUser(GHUser ghUser, Engine engine) {
        return getCollabUser(ghUser.getLogin(), engine);
    }

    /**
     * Looks first for an explicit mapping of the GitHub login under this remote system's id; if
     * there is none, falls back to a user whose login equals the GitHub login. Null means neither
     * was found.
     */
    private User getCollabUser(String ghUsername, Engine engine) {
        Map<Integer, User> mapping = engine.findUserByRemoteSystemAndRemoteUser(remoteSys.getId(), null, ghUsername);
        User user = mapping.get(remoteSys.getId());
        if (user == null) {
            user = engine.userByLogin(ghUsername);
        }
        return user;
    }

    // wraps a commit so it can be flagged as coming from a pull request
    // and take its files from a comparison instead of the commit itself
    private static class GHCommitWrapper extends GHCommit {
        /**
         * Wrapped commit; the wrapper's own inherited GHCommit fields are never filled by these
         * constructors, so each override below delegates here.
         */
        private GHCommit ghCommit;
        /**
         * When true, processCommit keeps merge commits, handlePush posts no commit comment, and
         * getFiles may use the compare.
         */
        private boolean fromPullRequest = false;
        /**
         * Set only by handlePush for a merge commit in a pull request and for the compare's base
         * commit.
         */
        private GHCompare ghCompare;

        GHCommitWrapper(GHCommit ghCommit) {
            this.ghCommit = ghCommit;
        }

        GHCommitWrapper(GHCommit ghCommit, boolean fromPullRequest) {
            this.ghCommit = ghCommit;
            this.fromPullRequest = fromPullRequest;
        }

        /**
         * A commit with more than one parent is a merge.
         */
        public boolean isMerge() throws IOException {
            List<GHCommit> parents = ghCommit.getParents();
            return parents != null && parents.size() > 1;
        }

        public GHCommit getGhCommit() {
            return ghCommit;
        }

        public void setGhCommit(GHCommit ghCommit) {
            this.ghCommit = ghCommit;
        }

        public boolean isFromPullRequest() {
            return fromPullRequest;
        }

        public void setFromPullRequest(boolean fromPullRequest) {
            this.fromPullRequest = fromPullRequest;
        }

        public GHCompare getGhCompare() {
            return ghCompare;
        }

        public void setGhCompare(GHCompare ghCompare) {
            this.ghCompare = ghCompare;
        }

        @Override
        public GHCommit.ShortInfo getCommitShortInfo() throws IOException {
            return ghCommit.getCommitShortInfo();
        }

        @Override
        public GHRepository getOwner() {
            return ghCommit.getOwner();
        }

        @Override
        public int getLinesChanged() throws IOException {
            return ghCommit.getLinesChanged();
        }

        @Override
        public int getLinesAdded() throws IOException {
            return ghCommit.getLinesAdded();
        }

        @Override
        public int getLinesDeleted() throws IOException {
            return ghCommit.getLinesDeleted();
        }

        @Override
        public String getSHA1() {
            return ghCommit.getSHA1();
        }

        /**
         * With the pull request flag and a compare present, the files are those of the whole
         * base-to-head comparison, turned from an array into a list; otherwise the commit's own
         * files are returned.
         */
        @Override
        public List<File> getFiles() throws IOException {
            if (fromPullRequest && ghCompare != null) {
                return Arrays.asList(ghCompare.getFiles());
            }
            return ghCommit.getFiles();
        }

        @Override
        public List<String> getParentSHA1s() {
            return ghCommit.getParentSHA1s();
        }

        @Override
        public List<GHCommit> getParents() throws IOException {
            return ghCommit.getParents();
        }

        @Override
        public GHUser getAuthor() throws IOException {
            return ghCommit.getAuthor();
        }

        @Override
        public GHUser getCommitter() throws IOException {
            return ghCommit.getCommitter();
        }

        @Override
        public PagedIterable<GHCommitComment> listComments() {
            return ghCommit.listComments();
        }

        @Override
        public GHCommitComment createComment(String body, String path, Integer line, Integer position) throws IOException {
            return ghCommit.createComment(body, path, line, position);
        }

        @Override
        public GHCommitComment createComment(String body) throws IOException {
            return ghCommit.createComment(body);
        }

        @Override
        public PagedIterable<GHCommitStatus> listStatuses() throws IOException {
            return ghCommit.listStatuses();
        }

        @Override
        public GHCommitStatus getLastStatus() throws IOException {
            return ghCommit.getLastStatus();
        }
    }
}
