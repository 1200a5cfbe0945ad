/*
 * No-op base for materials listeners, with a static init that replays existing changelists and the
 * default consolidation method into a listener.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.displaymodel.ScmConsolidationMethod;

import java.util.List;

public abstract class ScmMaterialsAdapter implements IScmMaterialsListener {
	@Override
	public void defaultConsolidationMethodChanged(IScmMaterials materials, ScmConsolidationMethod defaultMethod) {
	}
	
	@Override
	public void changelistsAdded(IScmMaterials materials, ScmConsolidationMethod addedMethod, List<? extends IReviewSummaryChangelist> changelists) {
	}
	
	@Override
	public void changelistsDeleted(IScmMaterials materials, ScmConsolidationMethod deletedMethod, List<? extends IReviewSummaryChangelist> changelists) {
	}

	public static void init(IScmMaterials materials, IScmMaterialsListener listener) {
		// Walks every consolidation method in declaration order and fires one changelistsAdded per
		// method that has changelists; the default method is reported last, after all changelists.
		for (ScmConsolidationMethod method : ScmConsolidationMethod.values()) {
			List<? extends IReviewSummaryChangelist> changelists = materials.getChangelists(method);
			if (!changelists.isEmpty()) {
				listener.changelistsAdded(materials, method, changelists);
			}
		}
		listener.defaultConsolidationMethodChanged(materials, materials.getDefaultConsolidationMethod());
	}
}
