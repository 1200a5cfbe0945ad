package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IDefect;

/**
 * Observes an <code>IDefect</code> and is notified when certain aspects of the defect changes.
 *
 */
public interface IDefectListener {
    /**
     * Text on this defect changed.
     *
     * @param text is the new text.
     */
    public void textChanged(IDefect defect, String text);

    /**
     * The defect's state changed.
     *
     * @param newState is the new state.
     */
    public void stateChanged(IDefect defect, DefectState newState);

    /**
     * External name set on the defect changed.
     *
     * @param newExternalName is the new external name.
     */
    public void externalNameChanged(IDefect defect, String newExternalName);

    /**
     * Sent when the reason this defect cannot be modified changes. DefectAdapter.init sends the
     * current reason once.
     */
    public void whyNotAllowedToModifyChanged(IDefect defect, String whyNotAllowedToModify);

    /**
     * Sent when the reason this defect cannot be deleted changes. DefectAdapter.init sends the
     * current reason once.
     */
    public void whyNotAllowedToDeleteChanged(IDefect defect, String whyNotAllowedToDelete);
}
