/*
 * Logs changelist-level changes and carries tracing one level down. When files join a changelist,
 * each receives this object's file listener. When files leave, that same instance is passed to
 * their remove call. The SCM materials trace listener creates one of these and attaches it to
 * every changelist it sees, so all files under those changelists share a single file listener.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceReviewSummaryChangelistListener implements IReviewSummaryChangelistListener {
    private static final Log LOG = LogFactory.getLog(TraceReviewSummaryChangelistListener.class);

    /**
     * One file listener for all files, created with this object; removal hands back this same
     * instance, so it must not be replaced between add and delete events.
     */
    private final IReviewSummaryFileListener fileListener = new TraceReviewSummaryFileListener();

    private String getLogId(IReviewSummaryChangelist sender) {
        // A changelist named main is logged as "Changelist main ...".
        return "Changelist " + sender.getName();
    }

    @Override
    public void idsChanged(IReviewSummaryChangelist sender, Set<Integer> newIds) {
        // Sets and lists are appended through their toString, e.g. ids 3 and 7 log as "ids changed
        // to [3, 7]".
        LOG.debug(getLogId(sender) + " ids changed to " + newIds);
    }

    @Override
    public void authorsAdded(IReviewSummaryChangelist sender, ArrayList<String> addedAuthors) {
        LOG.debug(getLogId(sender) + " added authors " + addedAuthors);
    }

    @Override
    public void authorsDeleted(IReviewSummaryChangelist sender, ArrayList<String> removedAuthors) {
        LOG.debug(getLogId(sender) + " deleted authors " + removedAuthors);
    }

    @Override
    public void nameChanged(IReviewSummaryChangelist sender, String newName) {
        LOG.debug(getLogId(sender) + " name changed to " + newName);
    }

    @Override
    public void descriptionChanged(IReviewSummaryChangelist sender, String newDescription) {
        LOG.debug(getLogId(sender) + " description changed to " + newDescription);
    }

    @Override
    public void dateChanged(IReviewSummaryChangelist sender, Date newDate) {
        LOG.debug(getLogId(sender) + " date changed to " + newDate);
    }

    @Override
    public void changelistChanged(IReviewSummaryChangelist sender, List<? extends IReviewSummaryChange> changelist) {
        LOG.debug(getLogId(sender) + " changelist changed to " + changelist);
    }

    @Override
    public void filesAdded(IReviewSummaryChangelist sender, ArrayList<? extends IReviewSummaryFile> addedFiles) {
        LOG.debug(getLogId(sender) + " added files " + addedFiles);
        // Logs first, then attaches one listener per file in list order; an empty list logs [] and
        // attaches nothing.
        for (IReviewSummaryFile health : addedFiles) {
            health.addFileListener(fileListener);
        }
    }

    @Override
    public void filesDeleted(IReviewSummaryChangelist sender, ArrayList<? extends IReviewSummaryFile> deletedFiles) {
        LOG.debug(getLogId(sender) + " deleted files " + deletedFiles);
        // Passes the same fileListener given in filesAdded, so a file added earlier gets back the
        // exact object it was handed.
        for (IReviewSummaryFile health : deletedFiles) {
            health.removeFileListener(fileListener);
        }
    }
}
