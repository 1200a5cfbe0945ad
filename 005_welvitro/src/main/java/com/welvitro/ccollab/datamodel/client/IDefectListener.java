/*
 * Change callbacks for an IDefect, each passing the defect and the new value of the matching
 * IDefect getter.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.DefectState;

public interface IDefectListener {
    void textChanged(IDefect defect, String newText);

    void stateChanged(IDefect defect, DefectState state);

    void whyNotAllowedToModifyChanged(IDefect defect, String newValue);

    void whyNotAllowedToDeleteChanged(IDefect defect, String newValue);
}
