/*
 * Callback contract for an IReviewSummaryFile, reporting latest version id, annotation,
 * ChangeType, FileSource, line counts, progress, status text, rework count and added conversation
 * summaries.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;

import java.util.ArrayList;

public interface IReviewSummaryFileListener
{
	/**
	 * The latest version id is a primitive int, while the counters below are boxed Integer values
	 * that may be null.
	 */
	void latestVersionIdChanged(IReviewSummaryFile source, int value);
	void annotationChanged(IReviewSummaryFile source, String value);

	void changeTypeChanged(IReviewSummaryFile source, ChangeType value);
	void fileSourceChanged(IReviewSummaryFile source, FileSource value);

	void linesAddedChanged(IReviewSummaryFile source, Integer value);
	void linesModifiedChanged(IReviewSummaryFile source, Integer value);
	void linesDeletedChanged(IReviewSummaryFile source, Integer value);

	void progressChanged(IReviewSummaryFile source, Integer value);
	void statusTextChanged(IReviewSummaryFile source, String value);
	void numReworksChanged(IReviewSummaryFile source, Integer value);

	/**
	 * Conversation summaries have only an added callback; no removal event is declared.
	 */
	void conversationsAdded(IReviewSummaryFile source, ArrayList<? extends IConversationSummary> value);
}
