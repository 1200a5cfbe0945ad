/*
 * Immutable summary of a set of stored large objects: how many there are, their total size in
 * bytes, and whether these figures are an estimate rather than exact.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.util.DeepObject;

public class ObjectSummary extends DeepObject implements ILargeObjectStore.IObjectSummary {
    private final int numObjects;
    private final long totalBytes;
    private final boolean estimate;

    public ObjectSummary( int numObjects, long totalBytes, boolean estimate ) {
        this.numObjects = numObjects;
        this.totalBytes = totalBytes;
        this.estimate = estimate;
    }

    public int getNumObjects() {
        return numObjects;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isEstimate() {
        return estimate;
    }
}
