/*
 * Moves a line-number pin from one logical version of a file to another. For binary or remote URL
 * versions promote keeps the line number. Otherwise it takes the line diff for the ordered version
 * pair from a per-instance cache, which is filled on demand or in advance by preloadDiffs. It then
 * passes the diff and both physical line counts to mapLocator. mapLocator maps the line through
 * the diff, caps it, clamps it to the target's length, and returns DeletedLocator when no line
 * remains. The cache is a plain HashMap with no eviction, so entries live as long as the promoter.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;
import com.welvitro.collections.Pair;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LineLocatorPromoter {

    /**
     * Keyed by the ordered (from, to) pair; nothing is ever removed.
     */
    private Map<Pair<LogicalVersion, LogicalVersion>, Diff[]> diffCache =
        new HashMap<Pair<LogicalVersion, LogicalVersion>, Diff[]>();
    
    LineLocatorPromoter() {        
    }

    /**
     * Maps a line locator from one version to another using the line diff between them.
     * Binary and remote URL versions keep the line number, capped at the maximum line.
     */
    public ILocator promote(LogicalVersion fromVersion, LogicalVersion toVersion, LineLocator locator) throws IOException {

        int lineNumber = locator.getLineNumber();
        if (toVersion.isBinary() || fromVersion.isBinary() || toVersion.isRemoteUrl() || fromVersion.isRemoteUrl()) {
            // The cap, 0x7FFFFFFF - 3, equals the largest line mapLocator can return
            // (zeroBasedMaxLine + 1), so both paths share one upper bound.
            return new LineLocator(Math.min(lineNumber, 0x7FFFFFFF - 3));
        }
        
        Pair<LogicalVersion, LogicalVersion> key = Pair.of(fromVersion, toVersion);
        // preloadDiffs stores entries as (logicalVersion, other), so a later promote from that
        // version to any of its neighbours hits the cache.
        Diff[] diffs = diffCache.get(key);
        if (diffs == null) {
            diffs = VersionDiffUtils.versionDiffs(fromVersion.getRealVersion(), toVersion.getRealVersion());
            diffCache.put(key, diffs);
        }
        
        // Line counts are read from the real versions on every call; only the diffs are cached.
        int toLength = countLines(toVersion);
        int fromLength = countLines(fromVersion);
        
        return mapLocator(locator, diffs, fromLength, toLength);
    }

    private int countLines(LogicalVersion lv) throws IOException {
        Version version = lv.getRealVersion();
        return version.physicalLineCount();
    }

    /**
     * Gathers the real version of every earlier and later entry in the history whose pair is not
     * yet cached. It computes all of their diffs against this version in one batched call, then
     * stores each result under its pair. Versions whose id is absent from the result stay uncached
     * and are diffed later by promote.
     */
    @SuppressWarnings("unchecked")
    public void preloadDiffs(LogicalVersion logicalVersion) {
        
        LogicalFileHistory canonicalHistory = logicalVersion.getHistory();

        // gather list of versions from the current logical version to all other REAL versions in the logical file history
        ArrayList<Version> otherVersions = new ArrayList<Version>();
        
        // Add the previous versions
        for (LogicalVersion older : canonicalHistory.reverseOrder(canonicalHistory.getPrevious(logicalVersion))) {
            Pair<LogicalVersion, LogicalVersion> key = Pair.of(logicalVersion, older);
            if (!diffCache.containsKey(key)) {
                otherVersions.add(older.getRealVersion());
            }
        }

        // Add the following versions
        for (LogicalVersion newer : canonicalHistory.forwardOrder(canonicalHistory.getNext(logicalVersion))) {
            Pair<LogicalVersion, LogicalVersion> key = Pair.of(logicalVersion, newer);
            if (!diffCache.containsKey(key)) {
                otherVersions.add(newer.getRealVersion());
            }
        }

        // calculate all the diffs at once
        Map<Integer, Diff[]> versionDiffs = VersionDiffUtils.versionDiffs(logicalVersion.getRealVersion(), otherVersions);

        // save to the cache
        for (LogicalVersion older : canonicalHistory.reverseOrder(canonicalHistory.getPrevious(logicalVersion))) {
            Pair<LogicalVersion, LogicalVersion> key = Pair.of(logicalVersion, older);
            // The batched result is looked up by the logical version's id.
            Integer olderId = older.getId();
            if (!diffCache.containsKey(key)) {
                if (versionDiffs.containsKey(olderId)) {
                    diffCache.put(key, versionDiffs.get(olderId));
                }
            }
        }
        for (LogicalVersion newer : canonicalHistory.forwardOrder(canonicalHistory.getNext(logicalVersion))) {
            Pair<LogicalVersion, LogicalVersion> key = Pair.of(logicalVersion, newer);
            Integer newerId = newer.getId();
            if (!diffCache.containsKey(key)) {
                if (versionDiffs.containsKey(newerId)) {
                    diffCache.put(key, versionDiffs.get(newerId));
                }
            }
        }
    }
    
    public static ILocator mapLocator(LineLocator locator, Diff[] diffs, int fromLength, int toLength) {    
        int lineNumber;
        final int zeroBasedMaxLine = 0x7FFFFFFF - 4;  // max line number, zero-based;
        // one is added below to convert to 1-based

        lineNumber = locator.getLineNumber();
        int zeroBasedLineNumber = lineNumber - 1;
        // The cap keeps the +1 below from overflowing int.
        int zeroBasedMappedLine = Math.min(DiffUtils.createLineNumberMapping(diffs, zeroBasedLineNumber), zeroBasedMaxLine);
        lineNumber = zeroBasedMappedLine + 1;

        if (lineNumber < 1) {
            lineNumber = 1;
        }
        
        int lastActiveLineNumber = toLength;
        
        if (lineNumber > lastActiveLineNumber) {
            if (lastActiveLineNumber > 0) {
                lineNumber = lastActiveLineNumber;
            }
            else if (fromLength != 0) {
                // Text was emptied - the line no longer exists
                lineNumber = lastActiveLineNumber;  
            }
        }
        
        // consider the line deleted if the mapped line is now fictitious
        if (lineNumber == 0) {
            return DeletedLocator.INSTANCE;
        }
        
        return new LineLocator(lineNumber);
    }
}
