/*
 * Supplies pull-request-update wording to AbstractLog for the event, commit-count, found-review
 * and completion lines. CommitCommentLog extends this class, so changing these texts also changes
 * commit-comment logs, except for the event-received line.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rsLog;

class UpdatePRLog extends AbstractLog {

    @Override
    protected String composeEventReceivedMessage() {
        return "Received PR update event; ";
    }

    @Override
    protected String composeCommitsFoundMessage(String numberOfCommits) {
        return "Found " + numberOfCommits + " commits to update the review; ";
    }
    @Override
    protected String composeSubmoduleCommitsFoundMessage(String numberOfCommits) {
        return "Found " + numberOfCommits + " submodule commits to update the review; ";
    }

    @Override
    protected String getReviewFoundOrCreatedMessage() {
        return "Found existing review to update pull request; ";
    }

    @Override
    protected String getEndProcessMessage() {
        return "Successfully updated review for pull request; ";
    }

}
