/*
 * No-op IReviewFileListener, plus init, which reports a file's current versions to a listener as a
 * single versionsAdded call.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

public class ReviewFileAdapter implements IReviewFileListener {
    @Override
    public void versionsAdded(IReviewFile reviewFile, List<? extends IVersion> addedVersions) {
    }

    @Override
    public void versionsRemoved(IReviewFile reviewFile, List<? extends IVersion> removedVersions) {
    }

    public static void init(IReviewFile reviewFile, IReviewFileListener listener) {
        // Called even when getVersions is empty, and versionsRemoved is never used here.
        listener.versionsAdded(reviewFile, reviewFile.getVersions());
    }
}
