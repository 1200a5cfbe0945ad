package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;

import java.util.ArrayList;
import java.util.Map;

/**
 * Observes an <code>IReviewFile</code> and is notified when certain aspects of the file changes.
 *
 */
public interface IReviewFileListener {
    /**
     * Versions added to this <code>IReviewFile</code>.
     *
     * @param addedVersions is the list of versions that were added.
     */
    public void versionsAdded(IReviewFile reviewFile, ArrayList<? extends IVersion> addedVersions);

    /**
     * Versions removed from this <code>IReviewFile</code>.
     *
     * @param removedVersions is the list of versions that were removed.
     */
    public void versionsRemoved(IReviewFile reviewFile, ArrayList<? extends IVersion> removedVersions);

    /**
     * Entries added to the file's review-path version-id map, each a string key with an integer
     * id. ReviewFileAdapter.init sends the whole current map here.
     */
    public void reviewPathVersionIdsAdded(
            IReviewFile reviewFile,
            Map<String, Integer> addedReviewPathVersionIds);

    /**
     * Entries removed from that map. ReviewFileAdapter.deInit sends the whole current map here.
     */
    public void reviewPathVersionIdsRemoved(
            IReviewFile reviewFile,
            Map<String, Integer> removedReviewPathVersionIds);
}
