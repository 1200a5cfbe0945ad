/*
 * Logs changes to one file of a review summary at debug level, naming the file by the last segment
 * of its path. When conversations are added to the file, it attaches a conversation-tracing
 * listener to each of them. One conversation listener instance is shared by every conversation
 * this tracer sees.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.ChangeType;
import com.welvitro.ccollab.datamodel.FileSource;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceReviewSummaryFileListener implements IReviewSummaryFileListener
{
	private static final Log LOG = LogFactory.getLog(TraceReviewSummaryFileListener.class);
	
	/**
	 * Created once per file tracer and reused for every conversation added under any file it
	 * watches.
	 */
	private final IConversationSummaryListener convoListener = new TraceConversationSummaryListener();
	
	private String getLogId(IReviewSummaryFile file)
	{
		// FilenameUtils.getName drops everything up to the last / or \, so "src/app/Main.java" is
		// logged as "File Main.java".
		return "File " + FilenameUtils.getName(file.getPath());
	}
	
	public void annotationChanged(IReviewSummaryFile file, String annotation)
	{
		// The quotes mark where the value starts and ends, so an empty annotation is logged as ''.
		LOG.debug(getLogId(file) + " annotation changed to '" + annotation + "'");
	}
	
	public void changeTypeChanged(IReviewSummaryFile file, ChangeType changeType)
	{
		LOG.debug(getLogId(file) + " change type changed to " + changeType);
	}
	
	public void conversationsAdded(IReviewSummaryFile file, List<? extends IConversationSummary> addedConversations)
	{
		LOG.debug(getLogId(file) + " added conversations " + addedConversations);
		for(IConversationSummary convoSummary : addedConversations)
		{
			convoSummary.addConversationSummaryListener(convoListener);
		}
	}
	
	public void statusTextChanged(IReviewSummaryFile file, String statusText)
	{
		LOG.debug(getLogId(file) + " status text changed to '" + statusText + "'");
	}

	public void fileSourceChanged(IReviewSummaryFile file, FileSource fileSource)
	{
		LOG.debug(getLogId(file) + " file source changed to " + fileSource);
	}
}
