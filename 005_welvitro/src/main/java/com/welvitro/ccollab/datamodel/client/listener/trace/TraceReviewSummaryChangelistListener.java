/*
 * Logs each change to a changelist at debug level. When files are added to or removed from the
 * changelist, it also attaches or detaches a file-tracing listener on each of them, so later
 * changes to those files are traced too. A single file listener instance is shared by all files of
 * this tracer. The SCM materials tracer creates one instance of this class and registers it on
 * every changelist it sees.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceReviewSummaryChangelistListener implements IReviewSummaryChangelistListener
{
	private static final Log LOG = LogFactory.getLog(TraceReviewSummaryChangelistListener.class);
	
	/**
	 * Shared by every file this tracer watches; filesDeleted passes this same object, so each
	 * detach matches the earlier attach.
	 */
	private final IReviewSummaryFileListener fileListener = new TraceReviewSummaryFileListener();
	
	private String getLogId(IReviewSummaryChangelist changelist)
	{
		// Prefixes each message with the changelist name, e.g. "Changelist 1234 added authors [a,
		// b]".
		return "Changelist " + changelist.getName();
	}
	
	public void authorsAdded(IReviewSummaryChangelist changelist, List<String> addedAuthors)
	{
		LOG.debug(getLogId(changelist) + " added authors " + addedAuthors);
	}
	
	public void authorsDeleted(IReviewSummaryChangelist changelist, List<String> deletedAuthors)
	{
		LOG.debug(getLogId(changelist) + " deleted authors " + deletedAuthors);
	}
	
	public void filesAdded(IReviewSummaryChangelist changelist, List<? extends IReviewSummaryFile> addedFiles)
	{
		LOG.debug(getLogId(changelist) + " added files " + addedFiles);
		// An empty list only logs; otherwise each file gains the file tracer so its own changes
		// are logged from then on.
		for(IReviewSummaryFile file : addedFiles)
			file.addFileListener(fileListener);
	}
	
	public void filesDeleted(IReviewSummaryChangelist changelist, List<? extends IReviewSummaryFile> deletedFiles)
	{
		LOG.debug(getLogId(changelist) + " deleted files " + deletedFiles);
		// Detaches the same shared instance that filesAdded attached.
		for(IReviewSummaryFile file : deletedFiles)
			file.removeFileListener(fileListener);
	}
	
	public void nameChanged(IReviewSummaryChangelist changelist, String name)
	{
		LOG.debug(getLogId(changelist) + " name changed to " + name);
	}
	
	public void descriptionChanged(IReviewSummaryChangelist changelist, String description)
	{
		LOG.debug(getLogId(changelist) + " description changed to " + description);
	}
	
	public void dateChanged(IReviewSummaryChangelist changelist, Date date)
	{
		LOG.debug(getLogId(changelist) + " date changed to " + date);
	}
}
