/*
 * Callback contract for an IScmMaterials, reporting its default ScmConsolidationMethod and batches
 * of changelists added or deleted.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;

import java.util.List;

public interface IScmMaterialsListener
{
	public void defaultConsolidationMethodChanged(IScmMaterials source, ScmConsolidationMethod value);
	
	/**
	 * Changelist batches use List rather than ArrayList, unlike most batch callbacks in the other
	 * listeners.
	 */
	public void changelistsAdded(IScmMaterials source, List<? extends IReviewSummaryChangelist> value);
	public void changelistsDeleted(IScmMaterials source, List<? extends IReviewSummaryChangelist> value);
}
