/*
 * Turns polled GitHub events into reviews, conversations, changelists and file versions in the
 * review engine. The event kinds handled are pull-request line comments, issue comments, commit
 * comments, pull-request open/reopen/close, branch creation and pushes. Each public handler
 * follows the same steps: acquire an Engine through emUtil, parse the payload, map the GitHub
 * login to a local User, and find the linked review through a RemoteSystemReviewRelation keyed by
 * pull-request number or branch. A handler that succeeds ends with saveAndRelease, and the finally
 * block releases any engine still non-null. Commits flow through getCommitsToProcess,
 * processCommit, processFile and the content helpers, giving each commit a changelist plus a
 * parent changelist that holds the previous file versions. Comments posted back to GitHub start
 * with "Collaborator:" so the comment handlers can skip their own echoes.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.polling;

import com.google.common.base.Charsets;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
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
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.git.GitSystem;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kohsuke.github.CommitCommentPayload;
import org.kohsuke.github.GHBranch;
import org.kohsuke.github.GHCommit;
import org.kohsuke.github.GHCommitComment;
import org.kohsuke.github.GHCommitStatus;
import org.kohsuke.github.GHCompare;
import org.kohsuke.github.GHEventInfo;
import org.kohsuke.github.GHEventPayload;
import org.kohsuke.github.GHPullRequest;
import org.kohsuke.github.GHPullRequestCommitDetail;
import org.kohsuke.github.GHRepository;
import org.kohsuke.github.GHUser;
import org.kohsuke.github.PagedIterable;
import org.kohsuke.github.PullRequestCommentPayload;

class CollabGitHubEventHandler {
    public static final Log log = LogFactory.getLog(CollabGitHubEventHandler.class);
    private EngineManagerUtil emUtil;
    private RemoteSystem remoteSys;
    /**
     * Branch names without the "refs/heads/" prefix; isTracked checks both pull-request base refs
     * and push refs against this set, which is filled once by the constructor.
     */
    private Set<String> branches = new HashSet<String>();
    /**
     * Branches whose pushes are skipped by processPush; pull requests are not checked against this
     * set.
     */
    private Set<String> branchesToIgnorePushes = new HashSet<String>();

    /**
     * Both branch settings are comma-separated lists, e.g. "master, release" becomes {"master",
     * "release"} after trimming; StringTokenizer skips empty tokens between consecutive commas.
     */
    public CollabGitHubEventHandler(IEngineManager em, RemoteSystem rs, GitHubConfigPolling ghc) throws Exception {
        emUtil = new EngineManagerUtil(em);
        remoteSys = rs;
        final String branch = ghc.getBranch();
        // A null or empty branch setting falls back to tracking only "master".
        if (StringUtils.isEmpty(branch)) {
            branches.add("master");
        } else {
            StringTokenizer st = new StringTokenizer(branch, ",");
            while (st.hasMoreTokens()) {
                branches.add(st.nextToken().trim());
            }
        }
        final String branchToIgnore = ghc.getBranchToIgnorePushes();
        // Unlike the tracked branches there is no default, so an empty setting ignores no branch.
        if (!StringUtils.isEmpty(branchToIgnore)) {
            StringTokenizer st = new StringTokenizer(branchToIgnore, ",");
            while (st.hasMoreTokens()) {
                branchesToIgnorePushes.add(st.nextToken().trim());
            }
        }
    }

    /**
     * Handles a line comment on a pull-request diff: finds the review linked to the pull request,
     * maps the commit and path to a stored Version, and adds the text to the conversation at that
     * line. Every lookup miss is logged and returns early, and the finally block then releases the
     * engine without saveAndRelease.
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

            //pull request number
            int pullRqNumber = prCommentPayload.pull_request.getNumber();

            // Looks up at most one relation whose remote id is the pull-request number within this
            // remote system.
            List<RemoteSystemReviewRelation> ghRelations = engine.remoteSystemReviewRelationFind(1, null, pullRqNumber,
                    remoteSys.getId(), null, null, null);
            if (ghRelations.isEmpty()) {
                log.info("Review for pull request #" + pullRqNumber + " in remote system '" + remoteSys.getTitle() + "' doesn't exist");
                return;
            }
            RemoteSystemReviewRelation ghRelation = ghRelations.get(0);
            Review review = ghRelation.getReview();
            // A relation can exist before a review is attached to it, so a missing review is
            // logged rather than treated as an error.
            if (review == null) {
                log.info("Review for pull request #" + pullRqNumber + " in remote system '" + remoteSys.getTitle() + "' has not yet been created");
                return;
            }

            //get comment properties
            PullRequestCommentPayload.GHPullRequestComment ghComment = prCommentPayload.comment;
            User commentAuthor = getCollabUser(ghComment.user, engine);
            // getCollabUser has already logged the missing mapping, so the handler just stops.
            if (commentAuthor == null) {
                return;
            }

            // Finds up to 100 changelists whose SCM identifier is the commented commit; after the
            // reversal, get(0) takes the entry the engine returned last.
            List<Changelist> changeLists = engine.changelistsFind(100, null, ghComment.commit_id, null, null, null, null);
            Collections.reverse(changeLists);

            if (changeLists.isEmpty()) {
                log.info("Can't find changelist for commit #" + ghComment.commit_id);
                return;
            }

            Changelist changeList = changeLists.get(0);

            // Up to 10 versions of the commented path inside that changelist; only the first one
            // is used.
            List<Version> versions = engine.versionsFind(10, changeList, ghComment.path, null);

            if (versions == null || versions.isEmpty()) {
                log.info("Can't find version for: '" + ghComment.path + "' in commit #" + ghComment.commit_id);
                return;
            }

            // A null or empty reason means the author may comment; any other text is logged and
            // the comment is dropped.
            String reason = review.whyIsNotAllowedToCreateComment(commentAuthor);

            if (!StringUtils.isEmpty(reason)) {
                log.info(reason + ". Pull request #" + pullRqNumber);
                return;
            }

            Version version = versions.get(0);
            // The GitHub line number is used directly as the line locator.
            ILocator locator = new LineLocator(ghComment.line);

            // Find-or-create puts repeated comments on the same file line into one conversation.
            Conversation conversation = engine.conversationFindOrCreate(review, version,
                    locator);

            Workflow.addComment(review, commentAuthor, version,
                    locator, ghComment.body,
                    conversation);

            // Review and conversation are saved before the engine is committed; engine is then
            // nulled so the finally block does not release it a second time.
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
     * Handles a general comment on an issue or pull-request thread by adding it to the review's
     * overall conversation, which has no file version or line.
     */
    public void handleIssueComment(GHEventInfo eventInfo) {
        Engine engine = null;
        try {
            engine = emUtil.getEngine();

            GHEventPayload.IssueComment last_comment;
            try {
                last_comment = eventInfo.getPayload(GHEventPayload.IssueComment.class);
            } catch (IOException ex) {
                log.error("Can't parse response", ex);
                return;
            }

            String comment = last_comment.getComment().getBody();
            // Comments this class posts to GitHub all start with "Collaborator:", so polling them
            // back must not copy them into the review again.
            if (comment.startsWith("Collaborator:")) {
                log.info("Omitting own comment for issue " + last_comment.getIssue().getHtmlUrl());
                return;
            }

            int issueNum = last_comment.getIssue().getNumber();
            // The issue number is looked up as a pull-request remote id in the same relation
            // table.
            List<RemoteSystemReviewRelation> ghRelations = engine.remoteSystemReviewRelationFind(1, null,
                    issueNum, remoteSys.getId(), null, null, null);
            if (ghRelations.isEmpty()) {
                log.info("Review for issue #" + issueNum + " in remote system '" + remoteSys.getTitle() + "' doesn't exist");
                return;
            }

            //check if review is not closed
            RemoteSystemReviewRelation ghRelation = ghRelations.get(0);
            Review review = ghRelation.getReview();
            // Unlike the line-comment handlers, this gate uses the phase alone: only reviews whose
            // phase is in MANDATORY_PHASES accept the comment.
            if (review == null || !Phase.MANDATORY_PHASES.contains(review.getPhase())) {
                log.info("Review doesn't exist or is terminated");
                return;
            }

            //prepare comment
            GHUser ghUser;
            try {
                // Fetching the comment's user may hit GitHub and can fail with IOException, which
                // ends the handler with a log entry.
                ghUser = last_comment.getComment().getUser();
            } catch (IOException ex) {
                log.error("Can't retrieve GitHub user info", ex);
                return;
            }

            User author = getCollabUser(ghUser, engine);
            if (author == null) {
                return;
            }

            // Null version plus OverallLocator selects the review-wide conversation rather than
            // one tied to a file.
            Conversation conversation = engine.conversationFindOrCreate(review, null, OverallLocator.INSTANCE);
            Workflow.addComment(review, author, null, OverallLocator.INSTANCE, last_comment.getComment().getBody(), conversation);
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
     * Handles a comment made on a commit's diff in GitHub: maps the commit to a changelist, the
     * path to a version and the changelist to a review, then adds a line comment there.
     */
    public void handleCommitComment(GHEventInfo eventInfo) {
        Engine engine = null;
        try {
            engine = emUtil.getEngine();

            //event payload
            CommitCommentPayload commitComment;

            try {
                commitComment = eventInfo.getPayload(CommitCommentPayload.class);
            } catch (IOException ex) {
                log.error("Can't parse response", ex);
                return;
            }

            //comment
            CommitCommentPayload.GHCommitComment ghComment = commitComment.comment;
            String comment = ghComment.getBody(); //comment text

            // Skips echoes of the link comments that processPush posts on commits.
            if (comment.startsWith("Collaborator:")) {
                log.info("Omitting own comment for commit " + ghComment.getHtmlUrl());
                return;
            }

            // A commit comment without a path is not tied to a file, so there is no Version to
            // attach it to and it is skipped.
            if (StringUtils.isEmpty(ghComment.getPath())) {
                log.info("Omitting overall commit comment for commit " + ghComment.getHtmlUrl());
                return;
            }

            GHUser ghUser;
            try {
                ghUser = ghComment.getUser();
            } catch (IOException ex) {
                log.error("Can't retrieve user info", ex);
                return;
            }

            //get collab commentAuthor
            User commentAuthor = getCollabUser(ghUser, engine);
            if (commentAuthor == null) {
                return;
            }

            //find changelist
            List<Changelist> changeLists = engine.changelistsFind(100, null, ghComment.getSHA1(), null, null, null, null);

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

            // Up to 10 reviews containing this changelist; the first one from the iterator
            // receives the comment.
            Collection<Review> reviews = engine.reviewsFind(10, changeList);
            if (reviews.isEmpty()) {
                log.info("Can't find review for changelist " + changeList);
                return;
            }

            Version version = versions.get(0);
            Review review = reviews.iterator().next();

            // Same permission check as for pull-request line comments: a non-empty reason blocks
            // the comment.
            String reason = review.whyIsNotAllowedToCreateComment(commentAuthor);

            if (!StringUtils.isEmpty(reason)) {
                log.info(reason + ". Commit #" + ghComment.getSHA1());
                return;
            }

            // The line from the commit comment becomes the locator, so the conversation is per
            // file line.
            ILocator locator = new LineLocator(ghComment.getLine());

            Conversation conversation = engine.conversationFindOrCreate(review, version,
                    locator);

            Workflow.addComment(review, commentAuthor, version,
                    locator, ghComment.getBody(),
                    conversation);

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
     * Handles pull-request lifecycle events. Opened creates a review. Reopened creates, reopens or
     * only annotates a review depending on its phase. Closed starts a background merge-comment
     * task when the author may still comment. Any other action string is logged and ignored.
     */
    public void handlePullRequest(GHEventInfo eventInfo) {
        Engine engine = null;
        try {
            engine = emUtil.getEngine();

            GHEventPayload.PullRequest pullRequestPayload;
            GHRepository ghRepo;
            try {
                pullRequestPayload = eventInfo.getPayload(GHEventPayload.PullRequest.class);
                ghRepo = eventInfo.getRepository();
            } catch (IOException e) {
                log.error("Can't parse response", e);
                return;
            }

            String action = pullRequestPayload.getAction();
            boolean opened = "opened".equals(action);
            boolean reopened = "reopened".equals(action);
            boolean closed = "closed".equals(action);

            int pullRequestNumber = pullRequestPayload.getNumber();

            if (!(opened || reopened || closed)) {
                log.info("Pull request #" + pullRequestNumber + " is being " + action);
                return;
            }

            GHPullRequest pullRequest;
            GHUser pullRequestUser;
            try {
                // The full pull request is fetched again by number to get its author and base ref.
                pullRequest = ghRepo.getPullRequest(pullRequestNumber);
                pullRequestUser = pullRequest.getUser();
            } catch (IOException e) {
                log.error("Can't retrieve pull request object", e);
                return;
            }

            User author = getCollabUser(pullRequestUser, engine);
            if (author == null) {
                return;
            }

            //check if pull requests to this ref are being handled
            if (!isTracked(pullRequest.getBase().getRef())) {
                log.info("Pull requests into the ref '" + pullRequest.getBase().getRef() + "' are not tracked for remote system " + remoteSys.getTitle());
                return;
            }

            Review review = null;

            List<RemoteSystemReviewRelation> ghRelations = engine.remoteSystemReviewRelationFind(1, null,
                    pullRequestNumber, remoteSys.getId(), null, null, null);

            // An existing relation means this pull request already has, or is getting, a review.
            if (!ghRelations.isEmpty()) {
                //if review already exists
                review = ghRelations.get(0).getReview();
                if (review == null) {
                    log.info("Review for pull request #" + pullRequestNumber + " in remote system '" + remoteSys.getTitle() + "' has not yet been created");
                    return;
                }
                // The overall conversation is fetched before the branch on the action so every
                // path shares it; it is saved after the branch whichever path ran.
                Conversation conversation = engine.conversationFindOrCreate(review, null, OverallLocator.INSTANCE);
                Phase phase = review.getPhase();
                if (closed) {
                    // Only a null reason starts the thread; the thread gets the engine helper,
                    // repository, pull-request number and review id and runs without this handler
                    // waiting for it.
                    if (review.whyIsNotAllowedToCreateComment(author) == null) {
                        new Thread(new GitHubAddMergeComment().engineManagerUtil(emUtil).repository(ghRepo).
                                pullRequestNumber(pullRequestNumber).reviewId(review.getId())).start();
                    }
                } else if (reopened) {
                    // A rejected or cancelled review is left as is and a new review with its own
                    // relation is created for the reopened pull request.
                    if (Phase.REJECTED.equals(phase) || Phase.CANCELLED.equals(phase)) {
                        //create a new review
                        review = createNewReview(engine, ghRepo, pullRequest, author);
                        // createNewReview already called saveAndRelease when it fails, so engine
                        // is cleared to keep the finally block from releasing it again; the null
                        // review then returns at the check below.
                        if (review == null) engine = null;
                    } else if (Phase.COMPLETED.equals(phase)) {
                        //reopen this review
                        Workflow.reopenReview(author, review);
                        Workflow.addComment(review, author, null, OverallLocator.INSTANCE, "GitHub pull request was reopened",
                                conversation);
                    } else if (Phase.PLANNING.equals(phase) || Phase.INSPECTING.equals(phase)) {
                        //do nothing, just add a comment
                        Workflow.addComment(review, author, null, OverallLocator.INSTANCE, "GitHub pull request was reopened",
                                conversation);
                    }
                }
                conversation.save();
            } else {
                //if doesn't exist
                if (reopened || opened) {
                    review = createNewReview(engine, ghRepo, pullRequest, author);
                    if (review == null) engine = null;
                }
            }
            if (review == null) {
                return;
            }
            // The review is saved here for each path that did not return early, including reviews
            // built by createNewReview, which does not save the review itself.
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
     * Builds a review for a pull request titled like "GitHub pull request #12. Fix parser", loads
     * all its commits as changelists, links it through a PR-type relation holding the head branch,
     * and posts a link back on GitHub. On an IOException while loading commits it deletes the
     * review, calls saveAndRelease on the engine and returns null, so the caller must not use that
     * engine again.
     */
    public Review createNewReview(Engine engine, GHRepository repository, GHPullRequest pullRequest, User author) {
        //create a review
        Review review = engine.reviewCreate(author, "GitHub pull request #" + pullRequest.getNumber() +
                ". " + pullRequest.getTitle());
        // The pull-request description is copied only when the review has a user-defined field
        // named "Overview".
        setOverview(review, pullRequest.getBody());
        //get commits
        String head = pullRequest.getHead().getRef();

        List<GHCommitWrapper> commitsToProcess;
        try {
            List<String> SHAs = new ArrayList<String>();
            for (GHPullRequestCommitDetail c : pullRequest.listCommits().asList()) {
                SHAs.add(c.getSha());
            }
            // Merge commits expand into a base commit plus the merge, so the list can be longer
            // than the pull request's own SHA list.
            commitsToProcess = getCommitsToProcess(SHAs, repository, pullRequest);

            for (GHCommitWrapper ghCommit : commitsToProcess) {
                processCommit(review, ghCommit, author, head);
            }


        } catch (IOException e) {
            log.error(e.getMessage(), e);
            review.delete();
            emUtil.saveAndRelease(engine);
            return null;
        }
        //create relation
        engine.remoteSystemReviewRelationCreate(review.getId(), pullRequest.getNumber(), remoteSys.getId(),
                head, pullRequest.getTitle(), pullRequest.getState().name(), RemoteSystemReviewRelation.Type.PR)
                .save();

        //create comment
        Conversation conversation = engine.conversationFindOrCreate(review, null, OverallLocator.INSTANCE);
        Workflow.addComment(review, author, null, OverallLocator.INSTANCE, "Link to GitHub pull request: " +
                pullRequest.getHtmlUrl().toString(), conversation);
        try {
            // %n gives a platform line break after the "Collaborator:" marker; the link joins the
            // external base URL with the review id, e.g. "/ui#review:id=42".
            String comment = String.format("Collaborator:%nReview for this pull request was created. "
                            + "[Link to review](%s/ui#review:id=%d)", engine.getSystemGlobals().getUrlExternal(false), review.getId()
            );
            // Failing to post the GitHub comment is only logged; the review and relation are kept.
            pullRequest.comment(comment);
        } catch (IOException e1) {
            log.error("Couldn't create comment for pull request #" + pullRequest.getNumber() + " in GitHub remote system: " + remoteSys.getTitle());
        }
        conversation.save();
        return review;
    }

    /**
     * Handles creation of a branch. It walks back from the branch head to the first commit that is
     * the tip of another branch, compares that base with the head, and processes the commits in
     * between like a push.
     */
    public void handleCreateBranch(GHEventInfo event){
        Engine engine = null;
        try {
            engine = emUtil.getEngine();

            GHEventPayload.Push payload;
            GHRepository repo;

            try {
                payload = event.getPayload(GHEventPayload.Push.class);
                repo = event.getRepository();
            } catch (IOException e) {
                log.error("Can't parse response", e);
                return;
            }

            try {
                //retrieve GitHub user who pushed the commits from branch creation event info.
                User author = getCollabUser(event.getActor().getLogin(), engine);
                if (author == null) return;
                //retrieve the head of the branch
                final String ref = payload.getRef();
                // The payload ref is used as a bare branch name, so "heads/" is prefixed to read
                // the branch tip.
                String headSha = repo.getRef("heads/" + ref).getObject().getSha();
                GHCommit head = repo.getCommit(headSha);
                //find known branches and figure out the base commit
                Map<String, GHBranch> branches = getBranchesWithoutSelf(repo, ref);
                GHCommit base = findBase(repo, branches, head);

                //compare the base with the head
                GHCompare compare = repo.getCompare(base, head);

                // A false result (untracked or ignored branch, or no commits) returns without
                // saveAndRelease; the finally block only releases the engine.
                boolean succeeded = processPush(engine, author, repo, ref, head.getSHA1(), compare.getCommits());
                if (!succeeded) return;
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                emUtil.saveAndRelease(engine);
                engine = null;
                return;
            }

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
     * Handles a push. If the branch is linked to a pull-request review, only commits not yet in
     * that review are added; otherwise the push gets its own new review. Merge pushes from the
     * pull-request merge button are skipped.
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
            RemoteSystemReviewRelation reviewRelation = null;
            List<RemoteSystemReviewRelation> reviewRelations =
                    engine.remoteSystemReviewRelationFind(1, null, null, remoteSys.getId(),
                            pushPayload.getRef().split("/", 3)[2], null, null);
            if (!reviewRelations.isEmpty()) {
                reviewRelation = reviewRelations.get(0);
                if (reviewRelation.isPullRequest()) {
                    // An empty commit list is only logged here; the review is still taken and the
                    // later calls decide whether anything is added.
                    if (pushPayload.getCommits().isEmpty()) {
                        log.info("Have no commits to process for pull request #'"
                                + reviewRelation.getRemoteId() + "' in remote system " + remoteSys.getTitle());
                    }
                    review = reviewRelation.getReview();
                }
            }

            // This check runs after the relation lookup but before the user is resolved, so merge
            // pushes never create or change a review.
            if (isMergeOfPullRequest(pushPayload.getCommits())) return;

            //retrieving non-authorized GitHub user who pushed the commits from event info.
            String ghAuthorName;
            try {
                ghAuthorName = eventInfo.getActor().getLogin();
            } catch (IOException e) {
                log.error("Can't retrieve user info for push to ref: " + pushPayload.getRef(), e);
                return;
            }

            //code review author
            User author = getCollabUser(ghAuthorName, engine);
            if (author == null) return;

            try {
                // With a linked review the pull request's commit list is diffed against the
                // review; without one, the push payload's commits form a new review.
                boolean succeeded = review == null ? processPush(engine, author, ghRepo, pushPayload) :
                        processPushToOngoingPullRequest(review, author, ghRepo, reviewRelation.getRemoteId());


                if (!succeeded) return;
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                // As in handleCreateBranch, an IOException still commits the engine after the
                // failing step has deleted what it created.
                emUtil.saveAndRelease(engine);
                engine = null;
                return;
            }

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

    /* Accesses GitHub to get repo branches and returns all but "self" */
    private Map<String, GHBranch> getBranchesWithoutSelf(GHRepository repo, String self) throws IOException {
        Map<String, GHBranch> branches = repo.getBranches();
        branches.remove(self);
        return branches;
    }

    /**
     * Finds the commit the branch started from. A merge commit returns the merge base of its first
     * two parents; otherwise a commit equal to another branch's tip is the base, and if none
     * matches the search recurses to the first parent. Example: a branch made from master's tip C
     * and pushed as C-D-E checks E, then D, then C, which matches master and is returned.
     */
    private GHCommit findBase(GHRepository repo, Map<String, GHBranch> branches, GHCommit commit) throws IOException {
        if (commit.getParents().size() > 1) {
            // merge commit: use the merge base of its two parents
            return repo.getCompare(commit.getParents().get(0), commit.getParents().get(1)).getMergeBaseCommit();
        }

        GHCommit base = null;
        String baseSHA = commit.getSHA1();

        // Only branch tip SHAs are compared, so a commit deeper in another branch's history does
        // not stop the walk.
        for (GHBranch branch : branches.values()) {
            if (branch.getSHA1().equals(baseSHA)) {
                base = commit;
                break;
            }
        }

        if (base == null) {
            base = findBase(repo, branches, commit.getParents().get(0));
        }

        return base;
    }

    /**
     * Adapter for branch creation: takes the SHAs from a GitHub compare result and delegates to
     * the list-based processPush.
     */
    private boolean processPush(Engine engine, User author, GHRepository repo, String ref,
            String headSha, GHCompare.Commit[] commits) throws IOException {

        List<String> SHAs = new ArrayList<String>();
        for (GHCompare.Commit commit : commits) {
            SHAs.add(commit.getSHA1());
        }
        return processPush(engine, author, repo, ref, headSha, SHAs);
    }

    /**
     * Adapter for push events: the ref is the full "refs/heads/..." form and the head SHA comes
     * from the payload; both are handled by stripBranch further on.
     */
    private boolean processPush(Engine engine, User author, GHRepository repo, GHEventPayload.Push payload)
            throws IOException {

        List<String> SHAs = new ArrayList<String>();
        for (GHEventPayload.Push.PushCommit commit : payload.getCommits()) {
            SHAs.add(commit.getSha());
        }
        return processPush(engine, author, repo, payload.getRef(), payload.getHead(), SHAs);
    }

    /**
     * Creates one review per push. It checks that the branch is tracked and not ignored, loads
     * each commit as a changelist, records a relation with remote id -1 and the stripped branch,
     * and posts a link comment on each commit marked valuable. Returns false without creating
     * anything when the ref is filtered out or there are no commits.
     */
    private boolean processPush(Engine engine, User author, GHRepository repo, String ref,
            String headSha, List<String> commitSHAs) throws IOException {
        if (!isTracked(ref) || ignorePushesFor(ref)) {
            log.info("Pushes to the ref '" + ref + "' are not tracked for remote system " + remoteSys.getTitle());
            return false;
        }

        if (commitSHAs.isEmpty()) {
            log.info("Have no commits to process for ref '" + ref + "' in remote system " + remoteSys.getTitle());
            return false;
        }

        // Passing a null pull request marks the commits as push commits, so non-merge commits can
        // become valuable and merge commits are compared parent-to-parent.
        List<GHCommitWrapper> commitsToProcess = getCommitsToProcess(commitSHAs, repo, null);

        // Title example: ref "refs/heads/main" with head SHA starting "1a2b3c4" gives "Push to
        // GitHub branch: main #1a2b3c4".
        String reviewPushComment = "Push to GitHub branch: " + stripBranch(ref) + " #" + shortSha(headSha);
        Review review = engine.reviewCreate(author, reviewPushComment);
        // -1 stands in the pull-request-number slot because a plain push has no pull request; the
        // stripped branch name lets handlePush's branch lookup find this relation.
        engine.remoteSystemReviewRelationCreate(review.getId(), -1, remoteSys.getId(),
                stripBranch(ref), reviewPushComment, "",
                RemoteSystemReviewRelation.Type.PR).save();
        Conversation conversation = engine.conversationFindOrCreate(review, null, OverallLocator.INSTANCE);
        // The review-side comment is built before any commit is loaded, from the same wrapper
        // list.
        String reviewComment = createCommentWithCommitLink(commitsToProcess);
        Workflow.addComment(review, author, null, OverallLocator.INSTANCE, reviewComment, conversation);

        String gitHubComment = String.format("Collaborator:%nA review for this commit was created. [Link to review](%s/ui#review:id=%d)",
                engine.getSystemGlobals().getUrlExternal(false), review.getId()
        );
        for (GHCommitWrapper commit : commitsToProcess) {
            try {
                // If any commit fails, the whole review is deleted and the exception rethrown, so
                // a push yields either a complete review or none.
                processCommit(review, commit, author, ref);
            } catch (IOException e) {
                review.delete();
                throw e;
            }
            try {
                // Only valuable commits get a GitHub link: non-merge push commits that had no
                // comments when they were loaded.
                if (commit.isCommitValuable()) {
                    commit.createComment(gitHubComment);
                }
            } catch (IOException iox) {
                log.error("Cannot add comment to commit " +  commit.getSHA1());
            }
        }
        review.save();

        return true;
    }

    /**
     * Only the last commit in the push is checked; GitHub's merge button writes "Merge pull
     * request #" at the start of the merge commit message. An empty list is not a merge.
     */
    private boolean isMergeOfPullRequest(List<GHEventPayload.Push.PushCommit> pushCommits) {
        if (pushCommits.isEmpty()) {
            return false;
        }
        GHEventPayload.Push.PushCommit aCommit = pushCommits.get(pushCommits.size() - 1);
        if (aCommit.getMessage().startsWith("Merge pull request #")) {
            log.info("Omitting pull request merge commit");
            return true;
        }
        return false;
    }

    /**
     * Adds to an open pull-request review the pull-request commits it does not yet contain. Both
     * sides are keyed by SHA, and any value longer than 30 characters is cut to its first 29, e.g.
     * a 40-character SHA becomes a 29-character prefix. Both sets are cut the same way, so they
     * compare consistently. Returns false for a review outside MANDATORY_PHASES or when the pull
     * request cannot be fetched.
     */
    private boolean processPushToOngoingPullRequest(Review review, User author, GHRepository repo, Integer pullRequestNumber)
            throws IOException {
        if (!Phase.MANDATORY_PHASES.contains(review.getPhase())) {
            final String message = "The review #" + review.getId() + " is closed";
            log.info(message);
            return false;
        }
        //get GitHub pull request object
        GHPullRequest pullRequest = null;

        try {
            pullRequest = repo.getPullRequest(pullRequestNumber);
        } catch (IOException e) {
            final String message = "Can't retrieve pull request #" + pullRequestNumber + " object";
            log.error(message, e);
            return false;
        }

        // LinkedHashSet keeps the pull request's commit order and drops duplicate SHAs.
        Set<String> newCommits = new LinkedHashSet<String>();
        Set<String> oldCommits = new LinkedHashSet<String>();

        for (GHPullRequestCommitDetail c : pullRequest.listCommits()) {
            String sha = c.getSha();
            if (StringUtils.isNotBlank(sha)) {
                //limit length
                if (sha.length() > 30) {
                    sha = sha.substring(0, 29);
                }
                newCommits.add(sha);
            } else {
                log.error("Null or empty SHA value when examining pull request!");
            }
        }

        for (Changelist c : review.getChangelists()) {
            String scmId = c.getScmIdentifier();
            if (StringUtils.isNotBlank(scmId)) {
                //limit length
                if (scmId.length() > 30) {
                    scmId = scmId.substring(0, 29);
                }
                oldCommits.add(scmId);
            } else {
                log.error("Null or empty SCM ID when examining pull request!");
            }
        }

        List<GHCommitWrapper> commitsToProcess = new ArrayList<GHCommitWrapper>();

        // Set difference: with pull-request commits A, B, C and changelists for A and B, only C
        // remains to process.
        newCommits.removeAll(oldCommits);
        boolean changed = !newCommits.isEmpty();
        if (changed) {
            // The remaining values, cut to 29 characters when longer than 30, are what
            // getCommitsToProcess passes to repo.getCommit.
            commitsToProcess.addAll(getCommitsToProcess(newCommits, repo, pullRequest));
        }
        for (GHCommitWrapper ghCommit : commitsToProcess) {
            // The pull request's head ref is passed as ref for each added commit, as in
            // createNewReview.
            processCommit(review, ghCommit, author, pullRequest.getHead().getRef());
        }

        review.save();
        return true;
    }

    /**
     * Heading is plural when the list has more than one entry, counting non-valuable and
     * merge-base wrappers too, e.g. two wrappers give "Links to GitHub commits:". Then one URL
     * line follows per valuable commit, so the heading can appear with no links.
     */
    private String createCommentWithCommitLink(List<GHCommitWrapper> commits) {
        String comment = String.format("Link%s to GitHub commit%s:",
                commits.size() > 1 ? "s" : "",
                commits.size() > 1 ? "s" : ""
        );
        StringBuilder commentBuilder = new StringBuilder(comment);
        for (GHCommitWrapper commit : commits) {
            if (commit.isCommitValuable()) {
                commentBuilder.append("\n").append(commit.getGhCommit().getHtmlUrl());
            }
        }
        return commentBuilder.toString();
    }

    /**
     * Loads each SHA as a wrapped commit in input order. A merge commit is preceded by the base
     * commit of a compare: parent against parent for pushes, base ref against head ref for pull
     * requests. Both wrappers carry that compare so their getFiles returns the compare's files.
     * The same base commit can appear more than once in the output; processCommit skips a SHA the
     * review already has.
     */
    private List<GHCommitWrapper> getCommitsToProcess(Collection<String> SHAs,
            GHRepository repo, GHPullRequest pullRequest) throws IOException {

        List<GHCommitWrapper> commits = new ArrayList<GHCommitWrapper>();
        for (String sha : SHAs) {
            GHCommitWrapper ghCommit = new GHCommitWrapper(repo.getCommit(sha));

            //if this is a merge commit both parents should be checked, the base commit is also processed
            if (ghCommit.getParents().size() > 1) {
                GHCompare ghCompare = pullRequest == null ? repo.getCompare(ghCommit.getParents().get(0),
                        ghCommit.getParents().get(1)) :
                        repo.getCompare(pullRequest.getBase().getRef(), pullRequest.getHead().getRef());
                GHCommit baseCommit = ghCompare.getBaseCommit();
                // The base commit from the compare is fetched again by SHA from repo before
                // wrapping.
                GHCommit ghBaseCommit = repo.getCommit(baseCommit.getSHA1());
                GHCommitWrapper ghBaseCommitWrapper = new GHCommitWrapper(ghBaseCommit);
                ghBaseCommitWrapper.setGhCompare(ghCompare);
                commits.add(ghBaseCommitWrapper);
                ghCommit.setGhCompare(ghCompare);
            } else {
                // Non-merge commits can only become valuable when pullRequest is null, i.e. in a
                // push.
                markCommitValuable(pullRequest == null, ghCommit);
            }
            commits.add(ghCommit);
        }
        return commits;
    }

    /**
     * Calling listComments() hits GitHub, and only for push commits; a commit with any existing
     * comment stays not valuable.
     */
    private void markCommitValuable(boolean isPush, GHCommitWrapper commit) {
        if (isPush && commit.listComments().asList().isEmpty()) {
            commit.setCommitValuable(true);
        }
    }

    /**
     * Turns one commit into a changelist added to the review. It creates a parent changelist
     * holding previous file versions and one version per changed file, and it also saves both
     * changelists. Empty commits and SHAs already on the review are skipped. If a file fails, both
     * changelists are deleted and the IOException propagates to the caller, which deletes or
     * abandons the review.
     */
    private void processCommit(Review review, GHCommitWrapper ghCommit, User author, String ref) throws IOException {
        Engine engine = review.getEngine();
        String commitSha = ghCommit.getSHA1();

        //omit commits with empty changeset
        if (ghCommit.getFiles().isEmpty()) {
            log.debug("Omitting empty commit");
            return;
        }

        //check changelist doesn't exist i.e. wasn't created
        for (Changelist cl : review.getChangelists()) {
            if (cl.getScmIdentifier().equals(commitSha)) {
                return;
            }
        }

        //create scm object
        GHRepository repo = ghCommit.getOwner();
        // The SCM is keyed by the GitHub repository id and its HTTP clone URL, so commits from the
        // same repository share one Scm.
        IScmConnectionParameters scmConn = new ScmConnectionParameters(String.valueOf(repo.getId()),
                repo.gitHttpTransportUrl());
        Scm scm = engine.scmByServerConfiguration(GitSystem.INSTANCE, scmConn);

        //parent sha; a root commit has none
        List<String> parentSHAs = ghCommit.getParentSHA1s();
        // Selection: parents [P1, P2] give P2, [P1] gives P1, none (a root commit) gives null.
        String prevSHA = parentSHAs.size() > 1 ? parentSHAs.get(1) : parentSHAs.isEmpty() ? null : parentSHAs.get(0);

        //comment, description
        Changelist prevChangelist = null;
        if (prevSHA != null) {
            GHCommit prevCommit = repo.getCommit(prevSHA);
            Date prevDate = prevCommit.getCommitShortInfo().getCommitter().getDate();

            // The parent changelist uses the parent's committer date but records the review
            // author's login and no message.
            prevChangelist = engine.changelistCreate(prevSHA, scm, "",
                    prevDate, author.getLogin(), "");
        }

        Date date = ghCommit.getCommitShortInfo().getCommitter().getDate();

        // The changelist user is the local review author, not the git author of the commit.
        Changelist newChangelist = engine.changelistCreate(commitSha, scm, "",
                date, author.getLogin(), ghCommit.getCommitShortInfo().getMessage());

        try {
            for (GHCommit.File file : ghCommit.getFiles()) {
                processFile(newChangelist, prevChangelist, ghCommit, file, prevSHA, ref);
            }
        } catch (IOException e) {
            //delete changelists
            newChangelist.delete();
            if (prevChangelist != null) {
                prevChangelist.delete();
            }
            throw e;
        }
        // Saved only after every file was stored, so a failed file leaves no partial changelist.
        newChangelist.save();
        if (prevChangelist != null) {
            prevChangelist.save();
        }

        // Adding the changelist is what later duplicate checks and processPushToOngoingPullRequest
        // read back through review.getChangelists().
        review.addChangelist(newChangelist, author);
    }

    /**
     * Creates the Version for one changed file based on GitHub's status string. Added has no
     * previous version. Modified and removed take the previous version from the parent commit at
     * the same path. Renamed is recorded as MODIFIED, with the previous content read from the old
     * filename. An unknown status is logged and saves nothing.
     */
    private void processFile(Changelist newChangelist, Changelist prevChangelist, GHCommit ghCommit,
            GHCommit.File file, String parentSHA, String ref) throws IOException {
        Engine engine = newChangelist.getEngine();
        String commitSha = ghCommit.getSHA1();
        GHRepository repo = ghCommit.getOwner();
        String fileName = file.getFileName();
        Version version = null;
        switch (file.getStatus()) {
            case "added":
                version = engine.versionCreate(newChangelist, fileName, null, commitSha,
                        ChangeType.ADDED, FileSource.CHECKEDIN);
                // getContentBytes returns placeholder text instead of throwing, so an IOException
                // here comes from storing the content; the version is deleted and the error passed
                // up so processCommit removes the changelists.
                try {
                    getAndSaveContent(version, repo, fileName, commitSha);
                } catch (IOException e) {
                    version.delete();
                    throw e;
                }
                // Explicitly no previous version, so an added file has no earlier content to diff
                // against.
                version.setPreviousVersion(null);
                break;
            case "modified":
                version = engine.versionCreate(newChangelist, fileName, null, commitSha,
                        ChangeType.MODIFIED, FileSource.CHECKEDIN);
                try {
                    getAndSaveContent(version, repo, fileName, commitSha);
                } catch (IOException e) {
                    version.delete();
                    throw e;
                }
                prepareAndSetPrevVer(prevChangelist, version, repo, fileName, null, parentSHA);
                break;
            case "renamed":
                version = engine.versionCreate(newChangelist, fileName, null, commitSha,
                        ChangeType.MODIFIED, FileSource.CHECKEDIN);
                try {
                    getAndSaveContent(version, repo, fileName, commitSha);
                } catch (IOException e) {
                    version.delete();
                    throw e;
                }
                prepareAndSetPrevVer(prevChangelist, version, repo, fileName, file.getPreviousFilename(), parentSHA);
                break;
            case "removed":
                version = engine.versionCreate(newChangelist, fileName, null, commitSha,
                        ChangeType.DELETED, FileSource.CHECKEDIN);
                // A deleted file gets empty content; the diff comes from the parent version.
                version.setContent("".getBytes(Charsets.UTF_8));
                prepareAndSetPrevVer(prevChangelist, version, repo, fileName, null, parentSHA);
                break;
            default:
                log.error("Unknown change type");
        }
        if (version != null) {
            version.save();
        }
    }

    /**
     * Creates the previous version in the parent changelist under the new file name, reading
     * content from prevFilename when set (a rename) and otherwise from fileName at the parent SHA.
     * If storing that content fails, the previous version is deleted and the new version gets
     * none; the failure is not rethrown.
     */
    private void prepareAndSetPrevVer(Changelist changelist, Version version, GHRepository repo,
            String fileName, String prevFilename, String parentSHA) {
        Engine engine = changelist.getEngine();
        byte[] prevContentBytes;
        //get file content
        if (prevFilename != null) {
            prevContentBytes = getContentBytes(repo, prevFilename, parentSHA);
        } else {
            prevContentBytes = getContentBytes(repo, fileName, parentSHA);
        }
        // The previous version is filed under the current name even for a rename, so both sides of
        // the diff share one path.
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
     * Fetches the file at the given commit and stores it on the version; failures to fetch become
     * placeholder text, while failures to store throw.
     */
    private void getAndSaveContent(Version version, GHRepository repo, String path, String ref) throws IOException {
        byte[] contentBytes = getContentBytes(repo, path, ref);
        saveContent(version, contentBytes);
    }

    /**
     * Rewraps a storage failure with the version's file path in the message, keeping the original
     * as the cause.
     */
    private void saveContent(Version version, byte[] contentBytes) throws IOException {
        try {
            version.setContent(contentBytes);
        } catch (IOException e) {
            final String message = "Could not save file content for " + version.getFilePath();
            log.error(message);
            throw new IOException(message, e);
        }
    }

    /**
     * Reads a file at a ref through the GitHub contents API and decodes its Base64 payload into
     * raw bytes. A fetch IOException, or a NullPointerException from the content lookup, returns a
     * UTF-8 placeholder message instead, so callers always get bytes to store.
     */
    private byte[] getContentBytes(GHRepository repo, String path, String ref) {
        String content;
        try {
            content = repo.getFileContent(path, ref).getEncodedContent(); //content is returned in Base64
        } catch (IOException e) {
            log.error("Cannot retrieve file from GitHub", e);
            return "This file could not be downloaded from GitHub".getBytes(Charsets.UTF_8);
        } catch (NullPointerException npe) {
            log.error("NPE caught at GHContent::getContent()", npe);
            return "This file could not be downloaded from GitHub. Is this a directory?".getBytes(Charsets.UTF_8);
        }
        /*
         * returns a byte[] from a String which represents a Base64 encoded array of bytes
         */
        return DatatypeConverter.parseBase64Binary(content);
    }

    /**
     * Sets the Overview field only if the review's field template defines that key; otherwise the
     * description is dropped.
     */
    private void setOverview(Review r, String overview) {
        if (r.getUserDefinedFields().getKeys().contains("Overview")) {
            r.getUserDefinedFields().setString("Overview", overview);
        }
    }

    /**
     * Returns the first seven characters of the SHA for display; a null SHA yields null, which
     * prints as "null" in the title.
     */
    private String shortSha(String sha) {
        if (sha == null) {
            return null;
        }

        return sha.substring(0, 7);
    }

    /**
     * Both "refs/heads/main" and "main" match a configured "main"; a null or empty ref is never
     * tracked.
     */
    private boolean isTracked(String ref) {
        if (ref == null || ref.isEmpty()) {
            return false;
        }
        ref = stripBranch(ref);
        return branches.contains(ref);
    }

    /**
     * Same normalisation as isTracked, checked against the ignore list.
     */
    private boolean ignorePushesFor(String ref) {
        if (ref == null || ref.isEmpty()) {
            return false;
        }
        ref = stripBranch(ref);
        return branchesToIgnorePushes.contains(ref);
    }


    private String stripBranch(String ref) {
        // replace removes every occurrence of the prefix, not only a leading one.
        return ref.replace("refs/heads/", "");
    }

    private User getCollabUser(GHUser ghUser, Engine engine) {
        return getCollabUser(ghUser.getLogin(), engine);
    }

    /**
     * Resolves a GitHub login to a local User. First it tries the explicit remote-user mapping,
     * whose result map is keyed by remote-system id and read with this system's id. It then falls
     * back to a local user with the same login. Returns null after logging when neither exists,
     * and the handlers then stop silently.
     */
    private User getCollabUser(String ghUsername, Engine engine) {
        Map<Integer, User> mapping = engine.findUserByRemoteSystemAndRemoteUser(remoteSys.getId(), ghUsername);
        User user = mapping.get(remoteSys.getId());
        // fall back to a Collaborator user with the same login
        if (user == null) {
            user = engine.userByLogin(ghUsername);
        }
        if (user == null) {
            log.error("Can't find remote user mapping for GitHub user " + ghUsername + " in remote system " + remoteSys.getTitle());
        }
        return user;
    }

    /**
     * Wraps a GHCommit so each overridden accessor reads from the wrapped commit. It adds the
     * valuable flag used for GitHub link comments, and an optional compare that replaces the
     * commit's own file list.
     */
    public static class GHCommitWrapper extends GHCommit {
        private GHCommit ghCommit;
        /**
         * Set to true only by markCommitValuable, i.e. for non-merge push commits with no existing
         * comments.
         */
        private boolean commitValuable = false;

        /**
         * Set by getCommitsToProcess for merge commits and their base commit; null otherwise.
         */
        private GHCompare ghCompare;

        GHCommitWrapper(GHCommit ghCommit) {
            this.ghCommit = ghCommit;
        }

        /**
         * Same two-parent test as getCommitsToProcess uses; a null parent list counts as not a
         * merge.
         */
        public boolean isMerge() throws IOException {
            List<GHCommit> parents;
            parents = ghCommit.getParents();
            return parents != null && parents.size() > 1;
        }

        public GHCommit getGhCommit() {
            return ghCommit;
        }

        public void setGhCommit(GHCommit ghCommit) {
            this.ghCommit = ghCommit;
        }

        public boolean isCommitValuable() {
            return commitValuable;
        }

        public void setCommitValuable(boolean commitValuable) {
            this.commitValuable = commitValuable;
        }

        public GHCompare getGhCompare() {
            return ghCompare;
        }

        public void setGhCompare(GHCompare ghCompare) {
            this.ghCompare = ghCompare;
        }

        @Override
        public ShortInfo getCommitShortInfo() throws IOException {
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
        public URL getHtmlUrl() {
            return ghCommit.getHtmlUrl();
        }

        @Override
        public String getSHA1() {
            return ghCommit.getSHA1();
        }

        @Override
        public List<GHCommit.File> getFiles() throws IOException {
            // With a compare set, the files are those differing across the whole compare, e.g.
            // pull-request base ref against head ref, not only the commit's own changes.
            if (ghCompare != null) {
                return Arrays.asList(ghCompare.getFiles());
            } else {
                return ghCommit.getFiles();
            }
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
