/*
 * Logs changes to a set of SCM materials at debug level. As changelists are added or removed under
 * a consolidation method, it attaches or detaches one shared changelist-tracing listener on each
 * changelist. That listener in turn traces the changelists' files.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;
import com.welvitro.ccollab.datamodel.displaymodel.ScmConsolidationMethod;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceScmMaterialsListener implements IScmMaterialsListener
{
	private static final Log LOG = LogFactory.getLog(TraceScmMaterialsListener.class);
	
	/**
	 * A single instance is shared by all changelists under these materials; changelistsDeleted
	 * removes the same object it added.
	 */
	private final IReviewSummaryChangelistListener changelistListener = new TraceReviewSummaryChangelistListener();
	
	private String getLogId(IScmMaterials materials)
	{
		return "Scm Materials " + materials.getDisplayName();
	}
	
	public void changelistsAdded(IScmMaterials materials, ScmConsolidationMethod consolidationMethod,
	                             List<? extends IReviewSummaryChangelist> addedChangelists)
	{
		// Lines read like "Scm Materials <display name>/<method> added changelists [...]", so the
		// method is visible for each event.
		LOG.debug(getLogId(materials) + "/" + consolidationMethod + " added changelists " + addedChangelists);
		for(IReviewSummaryChangelist changelist : addedChangelists)
		{
			changelist.addChangelistListener(changelistListener);
		}
	}
	
	public void changelistsDeleted(IScmMaterials materials, ScmConsolidationMethod consolidationMethod,
	                               List<? extends IReviewSummaryChangelist> deletedChangelists)
	{
		LOG.debug(getLogId(materials) + "/" + consolidationMethod + " deleted changelists " + deletedChangelists);
		for(IReviewSummaryChangelist changelist : deletedChangelists)
		{
			changelist.removeChangelistListener(changelistListener);
		}
	}
	
	public void defaultConsolidationMethodChanged(IScmMaterials materials, ScmConsolidationMethod consolidationMethod)
	{
		// Only logs; no listeners are attached or removed for this event.
		LOG.debug(getLogId(materials) + " default consolidation method changed to " + consolidationMethod);
	}
}
