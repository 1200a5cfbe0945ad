/*
 * Logs changes to an SCM materials object and carries tracing down to its changelists. Each added
 * changelist receives the one changelist listener owned by this object, and each deleted
 * changelist has that same instance passed to its remove call. Instances are created by the review
 * summary trace listener, one per summary listener.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceScmMaterialsListener implements IScmMaterialsListener {

    private static final Log LOG = LogFactory.getLog(TraceScmMaterialsListener.class);

    /**
     * Shared by every changelist of every materials object this listener is attached to, because
     * the summary listener attaches one instance everywhere.
     */
    private final IReviewSummaryChangelistListener changelistListener = new TraceReviewSummaryChangelistListener();

    private String getLogId(IScmMaterials scmRepositoryMaterial) {
        // A display name trunk gives "Scm Materials trunk added changelists [...]".
        return "Scm Materials " + scmRepositoryMaterial.getDisplayName();
    }

    @Override
    public void defaultConsolidationMethodChanged(IScmMaterials sender, ScmConsolidationMethod defaultConsolidationMethod) {
        LOG.debug(getLogId(sender) + " default consolidation method changed to " + defaultConsolidationMethod);
    }

    @Override
    public void changelistsAdded(IScmMaterials sender, List<? extends IReviewSummaryChangelist> addedChangelists) {
        LOG.debug(getLogId(sender) + " added changelists " + addedChangelists);
        for (IReviewSummaryChangelist changelist : addedChangelists) {
            changelist.addChangelistListener(changelistListener);
        }
    }

    @Override
    public void changelistsDeleted(IScmMaterials sender, List<? extends IReviewSummaryChangelist> deletedChangelists) {
        LOG.debug(getLogId(sender) + " deleted changelists " + deletedChangelists);
        for (IReviewSummaryChangelist changelist : deletedChangelists) {
            changelist.removeChangelistListener(changelistListener);
        }
    }
}
