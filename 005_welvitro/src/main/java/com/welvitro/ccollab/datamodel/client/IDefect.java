/*
 * View of one defect that is also a custom field container; it declares only getters and listener
 * registration, and changes to its text, state and two permission texts are pushed to
 * IDefectListener subscribers.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.DefectState;

import java.util.Date;

/**
 * Defect in Review Summary
 */
public interface IDefect extends ICustomFieldTarget {
    int getId();

    IContributor getCreator();

    String getText();

    DefectState getState();

    Date getCreationDate();

    String getWhyNotAllowedToModify();

    String getWhyNotAllowedToDelete();

    /**
     * A registered listener receives the new value each time one of the IDefectListener-tracked
     * values changes.
     */
    void addDefectListener(IDefectListener listener);

    void removeDefectListener(IDefectListener listener);
}
