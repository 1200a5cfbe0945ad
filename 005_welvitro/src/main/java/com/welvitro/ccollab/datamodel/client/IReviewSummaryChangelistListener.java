/*
 * Change callbacks for an IReviewSummaryChangelist: authors and files come through separate added
 * and deleted callbacks, each with a list, while name, description and date come through one
 * callback that carries the new value.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Date;
import java.util.List;

public interface IReviewSummaryChangelistListener {
    void authorsAdded(IReviewSummaryChangelist changelist, List<String> addedAuthors);

    void authorsDeleted(IReviewSummaryChangelist changelist, List<String> deletedAuthors);

    void nameChanged(IReviewSummaryChangelist changelist, String newName);

    void descriptionChanged(IReviewSummaryChangelist changelist, String newDescription);

    void dateChanged(IReviewSummaryChangelist changelist, Date newDate);

    void filesAdded(IReviewSummaryChangelist changelist, List<? extends IReviewSummaryFile> addedFiles);

    void filesDeleted(IReviewSummaryChangelist changelist, List<? extends IReviewSummaryFile> deletedFiles);
}
