/*
 * Formats one-line progress records for the processing of a remote-system event and writes each
 * one at info level to the "rsLog" logger. Every event method replaces the shared StringBuilder,
 * appends a message (a literal or text from a subclass hook), then appends key=value context pairs
 * and calls log(). Context fields such as repo, pull request, branch, commit and review persist
 * between calls, so a value set once appears on later lines. Progress counters also span calls in
 * a fixed order: commitsFound sets the total, infoNumberOfFiles opens a commit, file-loading calls
 * count files, infoAllFilesLoaded closes the commit, and endAllCommitsProcessing clears the
 * totals.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rsLog;

import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses only supply wording through the five abstract message methods; parameters, padding
 * and counters are all handled here.
 */
abstract class AbstractLog implements RemoteSystemLog {
    public static final Log rsLog = LogFactory.getLog("rsLog");
    /**
     * Keys written before "=" in each parameter pair.
     */
    private static String REVIEW ="review";
    private static String REPO ="repo";
    private static String PULL_REQUEST ="pullRequestId";
    private static String BRANCH ="branch";
    private static String COMMIT ="commit";
    private static String COMMENTED_COMMIT ="commitCommented";
    /**
     * Once non-null, addMainParams prints only review and commit instead of repo, pull request,
     * branch and commented commit.
     */
    protected String reviewId;
    protected String repo;
    protected String pullRequest;
    protected String branch;
    protected String commit;
    /**
     * Kept in full, unlike commit, which setCommit trims to 11 characters.
     */
    private String committedCommentHash;

    /**
     * Number of files in the current commit; it is null outside a commit, which hides the "file
     * x/y" part.
     */
    private Integer numberOfFiles;
    /**
     * Total across main and submodule commits; it is null before commitsFound and after
     * endAllCommitsProcessing.
     */
    private Integer numberOfCommits;
    /**
     * Last file logged in this commit; increaseFileCount compares against it to tell a new file
     * from a repeat.
     */
    private String fileName;


    /**
     * Replaced by newBuilder for every record, and all append helpers write into whichever builder
     * is current, so newBuilder must come first.
     */
    private StringBuilder builder;
    /**
     * One-based index of the commit being processed, shown as "commit x/N".
     */
    private Integer commitNumber;
    private Integer fileNumber;

    @Override
    public void log(String message) {
        newBuilder()
                .addMessage(message)
                .addMainParams();
        log();
    }

    @Override
    public void pushEvent(String branch, String repoName) {
        // The fields are set before building so that addMainParams includes them, unless a review
        // id is already known.
        this.branch = branch;
        this.repo = repoName;
        newBuilder()
                .addMessage(composeEventReceivedMessage())
                .addMainParams();
        log();
    }

    @Override
    public void pullRequestEvent(String sourceBranch, String destinationBranch, String repo, Integer pullRequestId) {
        // Going through the setter means a null pull request id keeps any earlier value.
        setPullRequestId(pullRequestId);
        setRepo(repo);
        newBuilder()
                .addMessage(composeEventReceivedMessage())
                .addMainParams()
                .addParam("sourceBranch", sourceBranch)
                .addParam("destinationBranch", destinationBranch);
        log();
    }

    @Override
    public void commitComment(String repo, String commitHash) {
        setRepo(repo);
        setCommitCommentedHash(commitHash);
        newBuilder()
                .addMessage("Received comment on commit; checking reviews to update; ")
                .addMainParams();
        log();

    }

    @Override
    public void foundFileLastCommit(String commitHash, String fileName) {
        newBuilder()
                .addMessage("Found commit to get content of file; ")
                .addParam("file", fileName)
                .addParam("commit", trimTo11Symb(commitHash))
                .review();
        log();
    }

    @Override
    public void commitNotHaveFileContent(String commitHash, String fileName) {
        newBuilder()
                .addMessage("Commit does not have content of file, check next commit in history; ")
                .addParam("file", fileName)
                .addParam("commit", trimTo11Symb(commitHash))
                .review();
        log();
    }

    protected abstract String composeEventReceivedMessage();

    @Override
    public void noCommitsFound() {
        newBuilder()
                .addMessage("Terminating, because no commits were found; ")
                .addMainParams();
        log();
    }

    @Override
    public void commitsFound(Integer numberOfCommits, String commitList) {
        newBuilder()
                .addMessage(composeCommitsFoundMessage(numberOfCommits.toString()))
                .addMainParams()
                .addParam("commits", commitList);
        // Resets commit counting to 1 for the run that follows; this line itself shows no "commit
        // x/N".
        this.numberOfCommits = numberOfCommits;
        commitNumber = 1;

        log();
    }

    @Override
    public void submoduleCommitsFound(Integer numberOfCommits, String commitList, String submoduleRepo) {
        newBuilder()
                .addMessage(composeSubmoduleCommitsFoundMessage(numberOfCommits.toString()))
                .addParam("submoduleRepo", submoduleRepo)

                .addMainParams()
                .addParam("commits", commitList);
        // Adds to the total from commitsFound; if that total is null (commitsFound not called, or
        // called after endAllCommitsProcessing), unboxing throws NullPointerException.
        this.numberOfCommits += numberOfCommits;

        log();
    }


    protected abstract String composeCommitsFoundMessage(String numberOfCommits);
    protected abstract String composeSubmoduleCommitsFoundMessage(String numberOfCommits);

    @Override
    public void endAllCommitsProcessing() {
        newBuilder()
                .addMessage("Processed all " + numberOfCommits + " commits; ")
                .addMainParams();
        // Cleared after the message is built, so this line still shows the total but later lines
        // show no "commit x/N".
        commitNumber = null;
        numberOfCommits = null;
        log();
    }

    @Override
    public void infoNumberOfFiles(Integer totalNumberOfFilesInCommit, String commitHash) {
        numberOfFiles = totalNumberOfFilesInCommit;
        Integer commitNumber;
        // Net effect: the field ends holding the number this line shows, starting at 1 if unset,
        // and advancing to the next commit happens in infoAllFilesLoaded. Example: after
        // commitsFound the field is 1, so the first commit logs "commit 1/N"; infoAllFilesLoaded
        // then makes it 2 for the next commit.
        if (this.commitNumber == null) {
            commitNumber = 1;
        } else {
            commitNumber = this.commitNumber;
            this.commitNumber++;
        }
        this.commitNumber = commitNumber;
        // File numbering restarts at 1 for each commit, and setCommit trims the hash to 11
        // characters for the commit param.
        fileNumber = 1;
        setCommit(commitHash);
        newBuilder()
                .addMessage("Files in commit: " + numberOfFiles + "; ")
                .commitNumber()
                .addMainParams();
        log();


    }

    @Override
    public void startFileLoading(String commitFileHash, String fileName) {
        // Counting first means this line already shows the index of the file being loaded.
        increaseFileCount(fileName);
        infoFileLoading("Start loading file;", commitFileHash, fileName);
    }

    @Override
    public void startBigFileLoading(String commitFileHash, String fileName) {
        increaseFileCount(fileName);
        infoFileLoading("Loading file > 1MB;", commitFileHash, fileName);

    }

    @Override
    public void endFileLoading(String commitFileHash, String fileName) {
        // End and fail messages do not count files, so they show the same index as the matching
        // start line.
        infoFileLoading("Finished loading file;", commitFileHash, fileName);
    }

    private void increaseFileCount(String fileName) {
        // The index moves only when the name changes, so repeated lines for one file share a
        // number. After infoAllFilesLoaded fileName is null, so the first file of the next commit
        // stays at 1. Example: a, a, b gives 1, 1, 2.
        if (this.fileName != null && !this.fileName.equals(fileName)) {
            fileNumber++;
        }
        this.fileName = fileName;
    }

    @Override
    public void endBigFileLoading(String commitFileHash, String fileName) {
        infoFileLoading("Finished loading file > 1MB;", commitFileHash, fileName);
    }

    @Override
    public void foundInCacheOrDb(String commitFileHash, String fileName) {
        increaseFileCount(fileName);
        infoFileLoading("File found in cache or DB;", commitFileHash, fileName);
    }

    @Override
    public void infoAllFilesLoaded() {
        // Built before clearing, so the closing line still shows the commit and file counts.
        newBuilder().addMessage("All " + numberOfFiles + " files found for commit; ").commitNumber().addMainParams();
        commit = null;
        numberOfFiles = null;
        fileNumber = null;
        fileName = null;
        // Advances to the next commit index; this throws NullPointerException if commitNumber is
        // null, for example after endAllCommitsProcessing without a new infoNumberOfFiles.
        commitNumber++;
        log();
    }

    @Override
    public void failLoadingFile(String commitHash, String fileName) {
        infoFileLoading("Failed loading file; ", commitHash, fileName);
    }

    @Override
    public void failLoadingFileButThisIsFine(String commitHash, String fileName) {
        infoFileLoading("Failed loading file, we assume this is fine because most likely it was removed earlier in the history. Using empty content and ContentType.ADD for this version; ", commitHash, fileName);

    }

    @Override
    public void reviewUpdated(Integer pullRequest, Integer reviewId, String repo) {
        // After this call a review id is set, so later lines print only review and commit.
        setPullRequestId(pullRequest);
        setReview(reviewId);
        setRepo(repo);
        newBuilder()
                .addMessage("Start updating existing review; ")
                .addMainParams();
        log();
    }

    private void infoFileLoading(String message, String commitFileHash, String fileName) {
        newBuilder()
                .addMessage40Sym(message)
                .fileNumber()
                .addMainParams()
                .addParam("file", fileName)
                .addParam("fileVersion", trimTo11Symb(commitFileHash));
        log();
    }

    private String trimTo11Symb(String hash) {
        // Hashes longer than 11 characters keep their first 11 and shorter ones pass through
        // unchanged; a null hash throws NullPointerException.
        if(hash.length() > 11) {
            hash = hash.substring(0, 11);
        }
        return hash;
    }

    private AbstractLog addMessage40Sym(String message) {
        addMessage(message);
        // Pads with 40 minus the message length in spaces, and messages of 40 or more characters
        // get none. Example: "Start loading file;" is 19 characters, so 21 spaces follow.
        for (int i = 0; i < 40 - message.length(); i++) {
            builder.append(" ");
        }
        return this;
    }

    private AbstractLog commitNumber() {
        // Prints only inside a counted run, where both values are non-null.
        if(commitNumber != null && numberOfCommits != null) {
            builder.append("commit ").append(commitNumber).append("/").append(numberOfCommits).append("; ");
        }
        return this;
    }

    private AbstractLog fileNumber() {
        if(fileNumber != null && numberOfFiles != null) {
            builder.append("file ").append(fileNumber).append("/").append(numberOfFiles).append("; ");
        }
        return this;
    }

    @Override
    public void infoReview(Integer reviewId) {
        newBuilder()
                .addMessage(getReviewFoundOrCreatedMessage())
                .review(reviewId)
                .addMainParams();
        setReview(reviewId);
        log();
    }

    @Override
    public void cacheStats() {
        // Bypasses the builder: each statistics line goes straight to rsLog at info level.
        RemoteSystemCache.INSTANCE.getStats().forEach(rsLog::info);
    }

    private AbstractLog review(Integer reviewId) {
        if(reviewId != null) {
            addParam(REVIEW, reviewId.toString());
        }
        return this;
    }


    protected abstract String getReviewFoundOrCreatedMessage();

    @Override
    public void fail(Exception e) {
        newBuilder()
                .addMessage("Failed to create review; review will be deleted; ")
                .addMainParams();
        // Writes the message at info level, then passes the exception to error as a separate
        // record.
        log(e);
    }

    @Override
    public void successfullyProcessed() {
        newBuilder()
                .addMessage(getEndProcessMessage())
                .addAllParams();
        log();
    }

    protected abstract String getEndProcessMessage();

    protected void log(Exception e) {
        rsLog.info(builder.toString());
        rsLog.error(e);
    }

    protected void log() {
        rsLog.info(builder.toString());
    }

    protected AbstractLog addMainParams() {
        // Commit is appended in both branches, and addParam drops null or empty values, so unset
        // fields leave no trace.
        if (reviewId != null) {
            review();
        } else {
            repo()
                    .commentedCommit()
                    .pullRequest()
                    .branch();
        }
        commit();
        return this;
    }

    protected AbstractLog addAllParams() {
        review()
                .repo()
                .commentedCommit()
                .pullRequest()
                .branch()
                .commit();
        return this;
    }

    private AbstractLog review() {
        addParam(REVIEW, reviewId);
        return this;
    }

    private AbstractLog repo() {
        addParam(REPO, repo);
        return this;
    }

    private AbstractLog pullRequest() {
        addParam(PULL_REQUEST, pullRequest);
        return this;
    }

    private AbstractLog commentedCommit() {
        addParam(COMMENTED_COMMIT, committedCommentHash);
        return this;
    }

    private AbstractLog branch() {
        addParam(BRANCH, branch);
        return this;
    }

    private AbstractLog commit() {
        addParam(COMMIT, commit);
        return this;
    }

    protected AbstractLog addParam(String key, String value) {
        // Both key and value must be non-empty; StringUtils.isNotEmpty treats null as empty.
        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
            builder.append(key).append("=").append(value).append("; ");
        }
        return this;
    }

    protected AbstractLog newBuilder() {
        builder = new StringBuilder();
        return this;
    }

    protected AbstractLog addMessage(String text) {
        if (StringUtils.isNotEmpty(text)) {
            builder.append(text);
        }
        return this;
    }

    @Override
    public RemoteSystemLog setReview(Integer reviewId) {
        // Null leaves the current id in place, so these setters cannot clear a value.
        if (reviewId != null) {
            this.reviewId = reviewId.toString();
        }
        return this;
    }

    @Override
    public RemoteSystemLog setPullRequestId(Integer pullRequestId) {
        if (pullRequestId != null) {
            this.pullRequest = pullRequestId.toString();
        }
        return this;
    }

    @Override
    public RemoteSystemLog setBranch(String branch) {
        // Unlike setReview and setPullRequestId, a null here clears the branch.
        this.branch  = branch;
        return this;
    }

    @Override
    public RemoteSystemLog setCommit(String commit) {
        // A null commit throws NullPointerException in trimTo11Symb.
        this.commit = trimTo11Symb(commit);
        return this;
    }

    @Override
    public RemoteSystemLog setRepo(String repo) {
        this.repo = repo;
        return this;
    }

    private RemoteSystemLog setCommitCommentedHash(String hash) {
        committedCommentHash = hash;
        return this;
    }
}
