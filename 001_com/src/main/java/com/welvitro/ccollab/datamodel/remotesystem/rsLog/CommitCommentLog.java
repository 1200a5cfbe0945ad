/*
 * Commit-comment log that keeps the UpdatePRLog wording but replaces the event-received message.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rsLog;

class CommitCommentLog extends UpdatePRLog {

    @Override
    protected String composeEventReceivedMessage() {
        return "Received commit comment event; ";
    }
}
