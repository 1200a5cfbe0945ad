/*
 * Gives each file version a timeline index, keyed by the triple of content MD5, SCM version and
 * file path. For each index it records whether that step was a rebase or a revert and how many
 * reworks led up to it. Callers add versions in timeline order, each flagged as a base or an after
 * version. The fields carry running state, so each result depends on everything added before it.
 * Base and after versions share one index counter and one seen-set, so a spec first met on one
 * side gets the same index on the other.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collections.Triplet;

import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Assigns timeline indices to base and after versions and tracks rebases, reverts and reworks.
class TimelineBuilder {

    private static final Log LOG = LogFactory.getLog(TimelineBuilder.class);

    /**
     * Used only to identify this timeline in warning logs.
     */
    private final Integer versionId;

    Map<Integer, Status> indexToStatus = Maps.newHashMap();
    Set<Triplet<String, String, String>> seenBases = Sets.newHashSet();
    Set<Triplet<String, String, String>> seenVersions = Sets.newHashSet();
    Map<Triplet<String, String, String>, Integer> specToId = Maps.newHashMap();
    /**
     * Set only by a base added before any index has been given out; it stays null if the first
     * call adds an after version.
     */
    Triplet<String, String, String> initialBase = null;
    Triplet<String, String, String> lastBase = null;
    String lastAfterMD5 = null;
    int lastAfterIndex = -1;
    int nextIndex = 0;
    /**
     * Starts at -1 so that the first after version with a new MD5 records zero reworks.
     */
    int nextReworkCounter = -1;

    /**
     * Raised by a base that differs from the previous base and has never been seen. The next after
     * version clears it and is marked as a rebase.
     */
    boolean differentBaseFromLast = false;
    boolean contentHasChanged = false;

    private boolean containsMerge = false;

    public TimelineBuilder(Integer versionId) {
        this.versionId = versionId;

    }

    public int add(Version v, boolean isBase) {
        return add(v.getContentMD5(), v.getScmVersion(), isBase, v.getFilePath());
    }

    int add(String md5, String versionSpec, boolean isBase, String filePath) {
        Triplet<String, String, String> spec = Triplet.of(md5, versionSpec, filePath);

        return isBase ? addBaseVersion(spec) : addAfterVersion(spec);
    }

    private int addBaseVersion(Triplet<String, String, String> spec) {
        if (nextIndex == 0) {
            initialBase = spec;
        }
        else if (!spec.equals(lastBase) && !seenVersions.contains(spec)) {
            differentBaseFromLast = true;
        }

        lastBase = spec;

        // A spec seen before, as either kind, gets its stored index back. Only a spec new to both
        // sets takes nextIndex.
        boolean seenAsAfterVersion = !seenVersions.add(spec);
        if (seenBases.add(spec) && !seenAsAfterVersion) {
            // NEW base as both base and after versions
            specToId.put(spec, nextIndex);
            indexToStatus.put(nextIndex, new Status(false, false, -1));

            return nextIndex++;
        }
        else {
            return specToId.get(spec);
        }
    }

    /**
     * Example: a base with MD5 a gets index 0. An after version with MD5 b then gets index 1 with
     * zero reworks. A later after version with MD5 a and a new SCM version gets index 2, marked as
     * a revert with one rework, because the content had moved away from the initial base.
     */
    private int addAfterVersion(Triplet<String, String, String> spec) {

        boolean isRevert = false;
        boolean isRebase = false;
        String md5 = spec.getA();

        if (differentBaseFromLast) {
            isRebase = true;
            differentBaseFromLast = false;
        }

        // Once any after version differs from the initial base, this flag stays set for the rest
        // of the timeline.
        if (!contentHasChanged && initialBase != null && !md5.equals(initialBase.getA())) {
            contentHasChanged = true;
        }

        if (initialBase != null && md5.equals(initialBase.getA()) && contentHasChanged) {
            /*
             * If we have a different content after the initial revision, and then the current revision ends up with the
             * same content as the initial base, we have a revert.
             */
            isRevert = true;
        }
        boolean newAfterVersion = seenVersions.add(spec);
        boolean newAfterMD5 = !md5.equals(lastAfterMD5);

        lastAfterMD5 = md5;
        if (newAfterMD5) {
            nextReworkCounter++;
        }

        // An old index is reused only for a known spec whose MD5 matches the previous after
        // version, with no rebase pending.
        if (newAfterMD5 || newAfterVersion || isRebase) {
            // NEW index for new md5
            // or last md5 with new version
            // or a rebase where only the parent changed.
            specToId.put(spec, nextIndex);
            indexToStatus.put(nextIndex, new Status(isRebase, isRevert, nextReworkCounter));
            lastAfterIndex = nextIndex++;
        }
        // If a new index was just made, specToId already points to it, so both returns give the
        // newest index.
        if (!newAfterVersion) {
            // known version
            return specToId.get(spec);
        }
        return lastAfterIndex;
    }

    boolean containsMerge() {
        return containsMerge;
    }

    void setContainsMerge(boolean containsMerge) {
        this.containsMerge = containsMerge;
    }

    /**
     * An unknown index logs a warning and answers false instead of failing.
     */
    public boolean isRebase(int index) {
        Status status = indexToStatus.get(index);
        if (status == null) {
            LOG.warn("Status is null while calling isRebase() with index " + index + " in version " + versionId);
            return false;
        }
        return status.isRebase();
    }

    public boolean isRevert(int index) {
        Status status = indexToStatus.get(index);
        if (status == null) {
            LOG.warn("Status is null while calling isRevert() with index " + index + " in version " + versionId);
            return false;
        }
        return status.isRevert();
    }

    /**
     * Reports the rework count of the latest after version, or 0 when no after version has been
     * added.
     */
    public int getTotalReworks() {
        if (lastAfterIndex < 0) {
            return 0;
        }
        return getReworksByIndex(lastAfterIndex);
    }

    /**
     * Checks the most recently assigned index, which may belong to a base version. With nothing
     * added, it looks up -1 and logs a warning.
     */
    public boolean latestWasRebase() {
        return isRebase(nextIndex - 1);
    }

    public boolean latestWasRevert() {
        return isRevert(nextIndex - 1);
    }

    public int getReworksByIndex(int index) {
        Status status = indexToStatus.get(index);
        if (status == null) {
            LOG.warn("Status is null while calling getReworksByIndex() with index " + index + " in version " + versionId);
            return 0;
        }
        return status.getNumReworks();

    }

    static class Status {
        boolean rebase = false;
        boolean revert = false;
        int numReworks = 0;

        public Status(boolean rebase, boolean revert, int numReworks) {
            this.rebase = rebase;
            this.revert = revert;
            this.numReworks = numReworks;
        }

        public int getNumReworks() {
            return numReworks;
        }

        public boolean isRebase() {
            return rebase;
        }

        public boolean isRevert() {
            return revert;
        }

    }
}
