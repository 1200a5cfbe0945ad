package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * Observes an <code>IReviewSummaryChangelist</code> and is notified when certain aspects of the
 * changelist changes.
 *
 */
public interface IReviewSummaryChangelistListener {
    /**
     * Ids for this changelist (more than one means merge) changed.
     *
     * @param ids is the set of Ids the changelist is represented under.
     */
    public void idsChanged(IReviewSummaryChangelist changelist, Set<Integer> ids);

    /**
     * Author(s) of this changelist set/changed.
     *
     * @param addedAuthors is the list of authors (changelist may be merged).
     */
    public void authorsAdded(IReviewSummaryChangelist changelist, ArrayList<String> addedAuthors);

    /**
     * Author(s) removed from this changelist.
     *
     * @param deletedAuthors is the list of authors that were removed.
     */
    public void authorsDeleted(IReviewSummaryChangelist changelist, ArrayList<String> deletedAuthors);

    /**
     * Name set on the changelist.
     *
     * @param changelistName is the new name of the changelist.
     */
    public void nameChanged(IReviewSummaryChangelist changelist, String changelistName);

    /**
     * Description set on the changelist.
     *
     * @param description is the new description.
     */
    public void descriptionChanged(IReviewSummaryChangelist changelist, String description);

    /**
     * Date set on the changelist.
     *
     * @param date is the new date.
     */
    public void dateChanged(IReviewSummaryChangelist changelist, Date date);

    /**
     * Files added to the changelist.
     *
     * @param addedFiles is the list of files that were added.
     */
    public void filesAdded(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> addedFiles);

    /**
     * Files removed from the changelist.
     *
     * @param removedFiles is the list of files that were removed.
     */
    public void filesDeleted(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> removedFiles);
}
