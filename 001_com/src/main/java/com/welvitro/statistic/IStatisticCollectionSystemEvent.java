package com.welvitro.statistic;

/**
 * One usage event. Its properties are the getters marked with StatisticCollectionSystemEventProperty.
 */
public interface IStatisticCollectionSystemEvent {
    String getName();
}
