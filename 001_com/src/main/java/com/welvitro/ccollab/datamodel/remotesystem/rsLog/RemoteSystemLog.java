/*
 * Contract for the per-run progress log of a remote-system event: event-received calls, commit and
 * file progress calls, review outcome calls and fluent context setters. AbstractLog subclasses
 * format and write these records, while DisabledRsLog ignores them.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rsLog;

public interface RemoteSystemLog {
    void log(String message);

    void pullRequestEvent(String sourceBranch, String destinationBranch, String repo, Integer pullRequestId);

    void pushEvent(String branch, String fullName);

    void noCommitsFound();
    /**
     * In AbstractLog, commitsFound sets the commit total, submoduleCommitsFound adds to it, and
     * endAllCommitsProcessing clears it.
     */
    void commitsFound(Integer numberOfCommits, String commitList);

    void submoduleCommitsFound(Integer numberOfCommits, String commitList, String submoduleRepo);

    void endAllCommitsProcessing();
    /**
     * Each commit is bracketed by infoNumberOfFiles and infoAllFilesLoaded, with the per-file
     * calls between them.
     */
    void infoNumberOfFiles(Integer totalNumberOfFilesInCommit, String commitHash);
    void startFileLoading(String commitFileHash, String fileName);
    void startBigFileLoading(String commitFileHash, String fileName);
    void endFileLoading(String commitFileHash, String fileName);
    void endBigFileLoading(String commitFileHash, String fileName);
    void foundInCacheOrDb(String commitFileHash, String fileName);
    void infoAllFilesLoaded();
    void failLoadingFile(String commitHash, String fileName);
    void failLoadingFileButThisIsFine(String commitHash, String fileName);

    void infoReview(Integer reviewId);
    void fail(Exception e);
    void successfullyProcessed();

    void reviewUpdated(Integer pullRequest, Integer reviewId, String repo);

    void commitComment(String repo, String commitHash);


    void foundFileLastCommit(String commitHash, String fileName);
    void commitNotHaveFileContent(String commitHash, String fileName);


    void cacheStats();

    /**
     * Setters return the log for chaining; in AbstractLog a null review or pull request id keeps
     * the earlier value.
     */
    RemoteSystemLog setReview(Integer reviewId);

    RemoteSystemLog setPullRequestId(Integer pullRequestId);

    RemoteSystemLog setBranch(String branch);

    RemoteSystemLog setCommit(String commit);

    RemoteSystemLog setRepo(String repo);
}
