package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;

import java.util.ArrayList;

/**
 * Observes an <code>IReviewSummaryFile</code> and is notified when certain aspects of the
 * reviewSummaryfile changes.
 *
 */
public interface IReviewSummaryFileListener {
    /**
     * Latest version id changed.
     *
     * @param newLatestVersionId is the new latest version id.
     */
    public void latestVersionIdChanged(IReviewSummaryFile reviewSummaryFile, int newLatestVersionId);

    /**
     * An annotation set on the file changed.
     *
     * @param annotation is the new annotation.
     */
    public void annotationChanged(IReviewSummaryFile reviewSummaryFile, String annotation);

    /**
     * The type of change applied to this file.
     *
     * @param changeType is the new changeType.
     */
    public void changeTypeChanged(IReviewSummaryFile reviewSummaryFile, ChangeType changeType);

    /**
     * Where this file came from in SCM.
     *
     * @param fileSource is the new fileSource.
     */
    public void fileSourceChanged(IReviewSummaryFile reviewSummaryFile, FileSource fileSource);

    /**
     * The number of lines of added code to this file.
     *
     * @param linesAdded is the new linesAdded value.
     */
    public void linesAddedChanged(IReviewSummaryFile reviewSummaryFile, Integer linesAdded);

    /**
     * The number of modified lines in this file.
     *
     * @param linesModified is the new linesModified value.
     */
    public void linesModifiedChanged(IReviewSummaryFile reviewSummaryFile, Integer linesModified);

    /**
     * The number of lines of deleted code in this file.
     *
     * @param linesDeleted is the new linesDeleted value.
     */
    public void linesDeletedChanged(IReviewSummaryFile reviewSummaryFile, Integer linesDeleted);

    /**
     * A user-supplied status comment for the file.
     *
     * @param newStatusText is the new statusText.
     */
    public void statusTextChanged(IReviewSummaryFile reviewSummaryFile, String newStatusText);

    /**
     * The number of times this file has been reworked.
     *
     * @param rework is the new reworked value.
     */
    public void numReworksChanged(IReviewSummaryFile reviewSummaryFile, Integer rework);

    /**
     * A conversation has been started on this <code>IReviewSummaryFile</code>.
     *
     * @param conversations is the list of new conversations that were added.
     */
    public void conversationsAdded(IReviewSummaryFile reviewSummaryFile, ArrayList<? extends IConversationSummary> conversations);
}
