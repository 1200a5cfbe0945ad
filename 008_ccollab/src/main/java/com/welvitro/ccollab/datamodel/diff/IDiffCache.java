/*
 * Load-then-compute contract used by VersionDiffCache, where a null from loadStoredDiffs is a miss
 * that leads to computeAndStoreDifferences.
 */
package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.ccollab.datamodel.api.IVersion;
import com.welvitro.diffs.Diff;

import java.io.IOException;

/**
 * Defines a persistent cache of diffs.
 */
public interface IDiffCache {
  Diff[] loadStoredDiffs( IVersion previous, IVersion current );
  Diff[] computeAndStoreDifferences( IVersion previous, IVersion current ) throws IOException;
}
