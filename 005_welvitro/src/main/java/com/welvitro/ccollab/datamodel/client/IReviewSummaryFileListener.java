/*
 * Change callbacks for an IReviewSummaryFile: four carry a replaced value, while
 * conversationsAdded carries only the newly added conversations and has no matching removal
 * callback.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.ChangeType;
import com.welvitro.ccollab.datamodel.FileSource;

import java.util.List;

public interface IReviewSummaryFileListener {
    void annotationChanged(IReviewSummaryFile summaryFile, String newValue);

    void changeTypeChanged(IReviewSummaryFile summaryFile, ChangeType newValue);

    void fileSourceChanged(IReviewSummaryFile summaryFile, FileSource newValue);

    void statusTextChanged(IReviewSummaryFile summaryFile, String newValue);

    void conversationsAdded(IReviewSummaryFile summaryFile, List<? extends IConversationSummary> addedConversations);
}
