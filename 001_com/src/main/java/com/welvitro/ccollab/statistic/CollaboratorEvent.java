/*
 * Base for the collaborator events that gives every subclass a product version property, read from
 * Product.current each time the getter is called rather than stored.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.statistic.IStatisticCollectionSystemEvent;
import com.welvitro.statistic.StatisticCollectionSystemEventProperty;

public abstract class CollaboratorEvent implements IStatisticCollectionSystemEvent {
    public static final String PRODUCT_VERSION_NAME = "Product Version";

    @StatisticCollectionSystemEventProperty(name = PRODUCT_VERSION_NAME)
    public String getProductVersion() {
        return Product.current.getProductVersion();
    }
}
