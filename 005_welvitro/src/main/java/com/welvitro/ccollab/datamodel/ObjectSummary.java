/*
 * Immutable holder of an object count, a total byte size and an estimate flag, all fixed in the
 * constructor and returned unchanged by the getters.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.util.DeepObject;

public class ObjectSummary extends DeepObject implements ILargeObjectStore.IObjectSummary {

  private final int numObjects;
  private final long totalBytes;
  private final boolean estimate;

  public ObjectSummary(int numObjects, long totalBytes, boolean estimate) {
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
