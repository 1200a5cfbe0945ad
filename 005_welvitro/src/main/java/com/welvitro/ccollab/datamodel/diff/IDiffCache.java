package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collections.Pair;
import com.welvitro.diffs.Diff;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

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
   * Load the stored diffs of several version pairs at once; pairs with nothing stored are left out.
   */
  Map<Pair<Version, Version>, Diff[]> loadStoredDiffs(Collection<Pair<Version, Version>> versionsToLoad);

  /**
   * Computes and stores difference of two versions.
   * @return stored calculated diffs
   */
  Diff[] computeAndStoreDifferences(Version prev, Version curr)
      throws IOException;
}
