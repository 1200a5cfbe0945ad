/*
 * Offers an empty defect listener to subclass, and a static init that pushes the defect's current
 * text, state, external name and modify and delete reasons to a listener as change events, one
 * call each.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

/**
 * Default implementation which does nothing.
 *
 */
public class DefectAdapter implements IDefectListener {

    @Override
    public void stateChanged(IDefect defect, DefectState state) {
    }

    @Override
    public void textChanged(IDefect defect, String text) {
    }

    @Override
    public void externalNameChanged(IDefect defect, String externalName) {
    }

    @Override
    public void whyNotAllowedToModifyChanged(IDefect defect, String whyNotAllowedToModify) {
    }

    @Override
    public void whyNotAllowedToDeleteChanged(IDefect defect, String whyNotAllowedToDelete) {
    }

    /**
     * Sends all initial notifications.
     */
    public static void init(IDefect defect, IDefectListener listener) {
        // Each value is sent whatever it is, with no empty or null check, so the listener always
        // receives all five events.
        listener.textChanged(defect, defect.getText());
        listener.stateChanged(defect, defect.getState());
        listener.externalNameChanged(defect, defect.getExternalName());
        listener.whyNotAllowedToModifyChanged(defect, defect.getWhyNotAllowedToModify());
        listener.whyNotAllowedToDeleteChanged(defect, defect.getWhyNotAllowedToDelete());
    }
}
