/*
 * Provides a no-op review file listener to subclass, plus static helpers that mirror a file's
 * present contents as events. init reports its versions and review path version ids as added.
 * deInit reports the file's collections, as they stand at that moment, as removed. allHelper wraps
 * the file in a ReviewFileAllHelper.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;
import com.welvitro.ccollab.datamodel.client.listener.all.ReviewFileAllHelper;

import java.util.ArrayList;
import java.util.Map;

/**
 * Default implementation which does nothing.
 *
 */
public class ReviewFileAdapter implements IReviewFileListener {

    @Override
    public void versionsAdded(IReviewFile reviewFile, ArrayList<? extends IVersion> addedVersions) {
    }

    @Override
    public void versionsRemoved(IReviewFile reviewFile, ArrayList<? extends IVersion> removedVersions) {
    }

    @Override
    public void reviewPathVersionIdsAdded(
            IReviewFile reviewFile,
            Map<String, Integer> addedReviewPathVersionIds) {
    }

    @Override
    public void reviewPathVersionIdsRemoved(
            IReviewFile reviewFile,
            Map<String, Integer> removedReviewPathVersionIds) {
    }

    /**
     * Sends all initial notifications.
     */
    public static void init(IReviewFile reviewFile, IReviewFileListener listener) {
        // Unlike the conversation and summary adapters, both events are sent even when the version
        // list or the id map is empty.
        listener.versionsAdded(reviewFile, reviewFile.getVersions());
        listener.reviewPathVersionIdsAdded(reviewFile, reviewFile.getReviewPathVersionIds());

    }

    /**
     * Sends all notifications to de-init the given object.
     */
    public static void deInit(IReviewFile reviewFile, IReviewFileListener listener) {
        // Removal uses the file's current versions and ids, read at the time deInit is called, not
        // those sent earlier by init.
        listener.versionsRemoved(reviewFile, reviewFile.getVersions());
        listener.reviewPathVersionIdsRemoved(reviewFile, reviewFile.getReviewPathVersionIds());
    }

    public static ReviewFileAllHelper allHelper(IReviewFile reviewFile) {
        return new ReviewFileAllHelper(reviewFile);
    }
}
