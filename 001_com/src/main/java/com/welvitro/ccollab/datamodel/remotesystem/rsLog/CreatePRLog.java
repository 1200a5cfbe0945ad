/*
 * Supplies pull-request-creation wording to AbstractLog for the event, commit-count,
 * created-review and success lines; formatting, context parameters and progress counters all come
 * from the base class.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rsLog;

class CreatePRLog extends AbstractLog {
    @Override
    protected String composeEventReceivedMessage() {
        return "Received new PR event; ";
    }

    @Override
    protected String composeCommitsFoundMessage(String numberOfCommits) {
        // Receives the count already converted to text by commitsFound.
        return "Found " + numberOfCommits + " commits in pull request; ";
    }
    @Override
    protected String composeSubmoduleCommitsFoundMessage(String numberOfCommits) {
        return "Found " + numberOfCommits + " submodule commits in pull request; ";
    }

    @Override
    protected String getReviewFoundOrCreatedMessage() {
        return "Created review for pull request; ";
    }

    @Override
    protected String getEndProcessMessage() {
        return "Review successfully created; ";
    }
}
