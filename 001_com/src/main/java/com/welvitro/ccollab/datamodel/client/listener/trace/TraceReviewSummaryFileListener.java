/*
 * Logs changes to a single file in a review summary: version id, annotation, change type, source,
 * line counts, progress, status text and rework count. Each message starts with a prefix built
 * from the last segment of the file path. When conversations are added to the file, each is given
 * the one conversation listener owned by this object, which continues tracing below file level.
 * The changelist trace listener supplies the single instance of this class that is shared across
 * its files.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceReviewSummaryFileListener implements IReviewSummaryFileListener {

    private static final Log LOG = LogFactory.getLog(TraceReviewSummaryFileListener.class);

    /**
     * A single conversation listener, created once with this object and shared by every
     * conversation this file listener attaches to.
     */
    private final IConversationSummaryListener convoListener = new TraceConversationSummaryListener();

    private String getLogId(IReviewSummaryFile sender) {
        // FilenameUtils.getName drops the directory part for either slash style, so
        // "src/app/Main.java" logs as "File Main.java". Files with the same name in different
        // folders therefore share a prefix, and a null path gives "File null".
        return "File " + FilenameUtils.getName(sender.getPath());
    }

    @Override
    public void latestVersionIdChanged(IReviewSummaryFile sender, int latestVersionId) {
        LOG.debug(getLogId(sender) + " version id changed to " + latestVersionId);
    }

    @Override
    public void annotationChanged(IReviewSummaryFile sender, String annotation) {
        LOG.debug(getLogId(sender) + " annotation changed to '" + annotation + "'");
    }

    @Override
    public void changeTypeChanged(IReviewSummaryFile sender, ChangeType changeType) {
        LOG.debug(getLogId(sender) + " change type changed to " + changeType);
    }

    @Override
    public void fileSourceChanged(IReviewSummaryFile sender, FileSource source) {
        LOG.debug(getLogId(sender) + " file source changed to " + source);
    }

    @Override
    public void linesAddedChanged(IReviewSummaryFile sender, Integer newLinesAdded) {
        // The counts are boxed Integer values, so a null count logs as null rather than failing.
        LOG.debug(getLogId(sender) + " lines added changed to " + newLinesAdded);
    }

    @Override
    public void linesModifiedChanged(IReviewSummaryFile sender, Integer newLinesModified) {
        LOG.debug(getLogId(sender) + " lines modified changed to " + newLinesModified);
    }

    @Override
    public void linesDeletedChanged(IReviewSummaryFile sender, Integer newLinesDeleted) {
        LOG.debug(getLogId(sender) + " lines deleted changed to " + newLinesDeleted);
    }

    @Override
    public void progressChanged(IReviewSummaryFile sender, Integer progress) {
        // A progress of 40 logs as "File Main.java progress changed to 40"; the value is shown as
        // received, with no unit or range check.
        LOG.debug(getLogId(sender) + " progress changed to " + progress);
    }

    @Override
    public void statusTextChanged(IReviewSummaryFile sender, String statusText) {
        LOG.debug(getLogId(sender) + " status text changed to '" + statusText + "'");
    }

    @Override
    public void numReworksChanged(IReviewSummaryFile sender, Integer numReworks) {
        LOG.debug(getLogId(sender) + " num reworks changed to '" + numReworks + "'");
    }

    @Override
    public void conversationsAdded(IReviewSummaryFile sender, ArrayList<? extends IConversationSummary> newConversations) {
        LOG.debug(getLogId(sender) + " added conversations " + newConversations);
        // Attaches after logging, with one call per conversation in list order.
        for (IConversationSummary convoSummary : newConversations) {
            convoSummary.addConversationSummaryListener(convoListener);
        }
    }
}
