/*
 * Told of the versions added to or removed from an IReviewFile, as a list in each call.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

public interface IReviewFileListener {
    void versionsAdded(IReviewFile reviewFile, List<? extends IVersion> addedVersions);
    void versionsRemoved(IReviewFile reviewFile, List<? extends IVersion> removedVersions);
}
