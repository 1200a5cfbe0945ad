/*
 * Copies a map into a HashMap with capacity eight times its size and returns a read-only view of
 * that copy.
 */
package com.welvitro.collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class UnmodifiableFastFactory {

    private static final int FAST_HASHMAP_SIZE_MULTIPLIER = 8;

    public static <K,V> Map<K,V> unmodifiableMap(Map<K,V> map) {
        Map<K, V> bigMap = new HashMap<K, V>(map.size() * FAST_HASHMAP_SIZE_MULTIPLIER);
        bigMap.putAll(map);
        return Collections.unmodifiableMap(bigMap);
    }
}
