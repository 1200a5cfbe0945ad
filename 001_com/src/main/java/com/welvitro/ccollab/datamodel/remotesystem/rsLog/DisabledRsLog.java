/*
 * No-op RemoteSystemLog that RsLogFactory returns when logging is disabled, so callers can invoke
 * the same event methods whether or not logging is on. Every event method has an empty body and
 * writes nothing, and every setter ignores its argument and returns this. No fields are kept, so
 * call order does not matter and no counters or context build up.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rsLog;

public class DisabledRsLog implements RemoteSystemLog {
    @Override
    public void log(String message) {

    }

    @Override
    public void pullRequestEvent(String sourceBranch, String destinationBranch, String repo, Integer pullRequestId) {
    }

    @Override
    public void pushEvent(String branch, String fullName) {
    }

    @Override
    public void noCommitsFound() {
    }

    @Override
    public void commitsFound(Integer numberOfCommits, String commitList) {
    }

    /**
     * No totals are tracked here, so this call does not depend on commitsFound having run.
     */
    @Override
    public void submoduleCommitsFound(Integer numberOfCommits, String commitList, String repo) {

    }

    @Override
    public void endAllCommitsProcessing() {
    }

    @Override
    public void infoNumberOfFiles(Integer totalNumberOfFilesInCommit, String commitHash) {
    }

    @Override
    public void startFileLoading(String commitFileHash, String fileName) {
    }

    @Override
    public void startBigFileLoading(String commitFileHash, String fileName) {

    }

    @Override
    public void endFileLoading(String commitFileHash, String fileName) {
    }

    @Override
    public void endBigFileLoading(String commitFileHash, String fileName) {

    }

    @Override
    public void foundInCacheOrDb(String commitFileHash, String fileName){

    }

    @Override
    public void infoAllFilesLoaded() {
    }

    @Override
    public void failLoadingFile(String commitHash, String fileName) {

    }

    @Override
    public void failLoadingFileButThisIsFine(String commitHash, String fileName) {

    }

    @Override
    public void infoReview(Integer reviewId) {
    }

    /**
     * The exception is discarded rather than logged, so failure details appear nowhere when
     * logging is disabled.
     */
    @Override
    public void fail(Exception e) {
    }

    @Override
    public void successfullyProcessed() {

    }

    @Override
    public void reviewUpdated(Integer pullRequest, Integer reviewId, String repo) {

    }

    @Override
    public void commitComment(String repo, String commitHash) {

    }

    @Override
    public void foundFileLastCommit(String commitHash, String fileName) {

    }

    @Override
    public void commitNotHaveFileContent(String commitHash, String fileName) {

    }

    @Override
    public RemoteSystemLog setReview(Integer reviewId) {
        // Returning this instead of null lets chained setter calls on a disabled log keep working.
        return this;
    }

    @Override
    public RemoteSystemLog setPullRequestId(Integer pullRequestId) {
        return this;
    }

    @Override
    public RemoteSystemLog setBranch(String branch) {
        return this;
    }

    @Override
    public RemoteSystemLog setCommit(String commit) {
        return this;
    }

    @Override
    public RemoteSystemLog setRepo(String repo) {
        return this;
    }

    @Override
    public void cacheStats() {

    }
}
