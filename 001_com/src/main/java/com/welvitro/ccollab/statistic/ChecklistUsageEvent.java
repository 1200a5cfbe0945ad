/*
 * Carries one checklist's item count and its mandatory flag as a "Checklist Usage" event. The
 * service fills both through the setters before registering the event, and each annotated getter
 * is tagged with its label constant.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.statistic.StatisticCollectionSystemEventProperty;

public class ChecklistUsageEvent extends CollaboratorEvent {
    private static final String EVENT_NAME = "Checklist Usage";

    private static final String CHECKLIST_ITEMS_COUNT_NAME = "Number of Items";
    private static final String IS_MANDATORY_NAME = "Mandatory";

    /**
     * Stays 0 until setChecklistItemsCount runs, and the service sets it to the size of the
     * checklist's item list.
     */
    private int checklistItemsCount;
    private boolean isMandatory;

    @Override
    public String getName() {
        return EVENT_NAME;
    }

    @StatisticCollectionSystemEventProperty(name = CHECKLIST_ITEMS_COUNT_NAME)
    public int getChecklistItemsCount() {
        return checklistItemsCount;
    }

    public void setChecklistItemsCount(int checklistItemsCount) {
        this.checklistItemsCount = checklistItemsCount;
    }

    @StatisticCollectionSystemEventProperty(name = IS_MANDATORY_NAME)
    public boolean isMandatory() {
        return isMandatory;
    }

    public void setMandatory(boolean mandatory) {
        isMandatory = mandatory;
    }
}
