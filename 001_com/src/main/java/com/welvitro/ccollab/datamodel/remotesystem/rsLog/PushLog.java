/*
 * Supplies push wording to AbstractLog for the event-received, new-commits, submodule-commits,
 * review-created and push-processed lines; all parameters and counters come from the base class.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rsLog;

class PushLog extends AbstractLog {

    @Override
    protected String composeEventReceivedMessage() {
        return "Received push event; ";
    }

    @Override
    protected String composeCommitsFoundMessage(String numberOfCommits) {
        // Receives the count already converted to text by commitsFound.
        return "Found " + numberOfCommits + " new commits in push; ";
    }
    @Override
    protected String composeSubmoduleCommitsFoundMessage(String numberOfCommits) {
        return "Found " + numberOfCommits + " new submodule commits in push; ";
    }

    @Override
    protected String getReviewFoundOrCreatedMessage() {
        return "Created review for push; ";
    }

    @Override
    protected String getEndProcessMessage() {
        return "Successfully processed push; ";
    }
}
