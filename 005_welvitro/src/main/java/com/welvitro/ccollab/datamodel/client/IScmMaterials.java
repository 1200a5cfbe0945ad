package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;

import java.util.List;

/**
 * Materials (changelists and files) in Review Summary
 */
public interface IScmMaterials extends IScm {

    IReviewSummary getReviewSummary();

    ScmConsolidationMethod getDefaultConsolidationMethod();

    /**
     * Changelist grouping depends on the consolidation method; listener callbacks carry the same
     * method.
     */
    List<? extends IReviewSummaryChangelist> getChangelists(ScmConsolidationMethod consolidation);

    /**
     * The changelists of the effective consolidation method, the consolidated one first.
     */
    List<? extends IReviewSummaryChangelist> getChangelists();

    void addMaterialsListener(IScmMaterialsListener listener);

    void removeMaterialsListener(IScmMaterialsListener listener);
}
