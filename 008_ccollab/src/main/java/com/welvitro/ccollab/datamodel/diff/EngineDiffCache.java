/*
 * Server-side persistent diff store that looks up and saves diffs in the Engine as DiffPair
 * records, keyed by the before and after MD5 of two versions. VersionDiffCache consults it only
 * for plain diffs: it loads first and computes only when the load returns null.
 */
package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.ccollab.datamodel.DiffPair;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.api.IVersion;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;

import java.io.IOException;

public enum EngineDiffCache implements IDiffCache {
  INSTANCE;

  public Diff[] loadStoredDiffs( IVersion previous, IVersion current ) {
    if( VersionDiffUtils.hasNoDifferences( previous, current ) )
      return DiffUtils.NO_DIFFS;

    // The cast requires current to be a Version; the Engine reached through it holds the stored
    // pairs.
    Engine engine = (( Version )current).getEngine();
    String beforeMD5 = previous.getContentMD5();
    String afterMD5 = current.getContentMD5();
    DiffPair diffPair = engine.diffPairFind( beforeMD5, afterMD5 );
    if( diffPair != null )
      return diffPair.getDiffs();
    else
      return null;
  }

  public Diff[] computeAndStoreDifferences( IVersion previous, IVersion current ) throws IOException {
    Diff[] diffs = VersionDiffUtils.computeDifferencesNoCache( previous, current, null, false, false );
    // Empty results are not stored, so a later load for the same MD5 pair returns null again and
    // triggers a new computation.
    if( diffs.length > 0 ) {
      Engine engine = (( Version )current).getEngine();
      String beforeMD5 = previous.getContentMD5();
      String afterMD5 = current.getContentMD5();
      engine.diffPairCreate( beforeMD5, afterMD5, diffs );
    }
    return diffs;
  }
}
