package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.diffs.Diff;

import java.io.IOException;

/**
 * Interface for a diff cache.  The default {@link VersionDiffCache} uses an 
 * LRU cache, soft references, etc for caching in the VM.  An IDiffCache is 
 * allowed to be used to persist diffs using some other mechanism.  An example of 
 * this could be persisting diffs in the database, so they can be shared across multiple VMs.
 * 
 */
public interface IDiffCache {

  /**
   * Load diffs from persistent store (e.g. Database).
   * Returns <tt>null</tt> if not found.
   */
  Diff[] loadStoredDiffs(Version prev, Version curr);

  /**
   * Computes and stores difference of two versions.
   * @return stored calculated diffs
   */
  Diff[] computeAndStoreDifferences(Version prev, Version curr)
      throws IOException;
}
