package com.welvitro.statistic;

/**
 * A usage statistics service that events are sent to while it is enabled.
 */
public interface IStatisticCollectionSystem {
    boolean isEnabled();

    void setEnabled(boolean enabled);

    void registerEvent(IStatisticCollectionSystemEvent event);
}
