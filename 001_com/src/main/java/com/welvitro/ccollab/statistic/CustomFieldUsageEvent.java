/*
 * Describes how many custom fields of one type a category holds, as a "Custom Field Usage" event.
 * The service creates one event per type, sets the category and type once, and then raises count
 * once for each matching field.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldCategory;
import com.welvitro.statistic.StatisticCollectionSystemEventProperty;

public class CustomFieldUsageEvent extends CollaboratorEvent {
    private static final String EVENT_NAME = "Custom Field Usage";

    private static final String TYPE_NAME = "Type";
    private static final String CATEGORY_NAME = "Category";
    private static final String COUNT_NAME = "Count";

    private MetaDataDescription.Type type;
    private CustomFieldCategory category;
    /**
     * Package-private so the service in the same package can increment it in place while grouping
     * fields; it starts at 0.
     */
    int count;

    @Override
    public String getName() {
        return EVENT_NAME;
    }

    @StatisticCollectionSystemEventProperty(name = TYPE_NAME)
    public String getType() {
        return type.getLabel();
    }

    public void setType(MetaDataDescription.Type type) {
        this.type = type;
    }

    @StatisticCollectionSystemEventProperty(name = CATEGORY_NAME)
    public String getCategory() {
        return category.getLabel();
    }

    public void setCategory(CustomFieldCategory category) {
        this.category = category;
    }

    @StatisticCollectionSystemEventProperty(name = COUNT_NAME)
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
