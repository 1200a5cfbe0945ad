/*
 * Change callbacks for SCM materials: the default consolidation method, and changelists added or
 * deleted, each tagged with the consolidation method whose list changed.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.displaymodel.ScmConsolidationMethod;

import java.util.List;

public interface IScmMaterialsListener {
    void defaultConsolidationMethodChanged(IScmMaterials scmMaterials, ScmConsolidationMethod newValue);

    void changelistsAdded(IScmMaterials scmMaterials, ScmConsolidationMethod consolidation,
                          List<? extends IReviewSummaryChangelist> addedChangelists);

    void changelistsDeleted(IScmMaterials scmMaterials, ScmConsolidationMethod consolidation,
                            List<? extends IReviewSummaryChangelist> deletedChangelists);
}
