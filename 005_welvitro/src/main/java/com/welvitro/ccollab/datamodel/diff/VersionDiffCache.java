/*
 * Caches diff arrays for pairs of versions in a memory-bounded LRU cache that is held through a
 * soft reference, so the garbage collector may drop the whole cache and it is rebuilt on the next
 * access. Each lookup builds a CacheableDiffs key from both versions' content MD5s, the charset
 * and the whitespace and capitalization flags. On a miss the LRU cache asks DiffFactory for the
 * value. DiffFactory either goes through the static persistent cache, which is used only for
 * default options and only when one is set, or computes the diffs directly. The shared instance is
 * created lazily, with its size limit read from a system property.
 */
package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collections.CacheableFactory;
import com.welvitro.collections.ICacheable;
import com.welvitro.collections.LruCache;
import com.welvitro.collections.Pair;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cache diffs between pairs of versions.
 */
public class VersionDiffCache {
    private static final Log LOG = LogFactory.getLog(VersionDiffCache.class);
    /**
     * Passed as the fallback to parseInteger; because every entry costs 1, this is a limit of 2000
     * cached version pairs.
     */
    private static final int DEFAULT_MAX_CACHED_ENTRIES = 2000;

    /**
     * Static, so it is shared by all instances and read by DiffFactory on each miss; while it is
     * null, diffs are computed in memory only.
     */
    private static IDiffCache persistentCache;

    /**
     * Kept apart from the cache so that a cache rebuilt after garbage collection still uses the
     * latest limit set through setMaxCost; volatile so that change is seen by other threads.
     */
    private volatile long maxCost;

    /**
     * A soft reference lets the JVM reclaim the entire cache under memory pressure; always read it
     * through getCache, which rebuilds a cleared cache.
     */
    SoftReference<LruCache<Diff[], CacheableDiffs>> cache;

    /**
     * Holder class: INSTANCE is built when getInstance first touches this class, and the JVM runs
     * that class initialization once.
     */
    private static class LazyInitHelper {
        private static final VersionDiffCache INSTANCE = initializeVersionDiffCache();
    }

    public VersionDiffCache(long maxCost) {
        this.maxCost = maxCost;
        recreateCache();
    }

    public static VersionDiffCache getInstance() {
        return LazyInitHelper.INSTANCE;
    }

    private static VersionDiffCache initializeVersionDiffCache() {
        // For example, a property value of 500 gives a cache of at most 500 entries, since each
        // entry costs 1.
        long maxCost = NumberUtils.parseInteger(System.getProperty("com.welvitro.diff.cache.maxentries.memory"), DEFAULT_MAX_CACHED_ENTRIES);
        return new VersionDiffCache(maxCost);
    }

    public static void setPersistentCache(IDiffCache diffCache) {
        persistentCache = diffCache;
    }

    /**
     * A null from the cache, such as after an IOException or unavailable content in the factory,
     * becomes NO_DIFFS, so a caller cannot tell a failure from identical content.
     */
    Diff[] getDifferences(Version prev, Version curr, Charset cs, boolean ignoreWhitespace, boolean ignoreCapitalization) {
        LruCache<Diff[], CacheableDiffs> cache = getCache();
        // CacheableDiffs defines no equals, but its getUniqueId returns a value-equal descriptor,
        // so two fresh keys for versions with the same contents and options describe the same
        // entry.
        Diff[] diffs = cache.get(new CacheableDiffs(prev, curr, cs, ignoreWhitespace, ignoreCapitalization));

        if (diffs == null) {
            diffs = DiffUtils.NO_DIFFS;
        }

        return diffs;
    }

    Diff[] getDifferences(Version prev, Version curr) {
        return getDifferences(prev, curr, null, false, false);
    }

    /**
     * Iterates otherVersions twice and pairs the list from getAll with the second pass by
     * position, so the iterable must yield the same versions in the same order both times;
     * versions with equal ids overwrite each other in the map.
     */
    public Map<Integer, Diff[]> getDifferences(Version beforeVersion,
            Iterable<Version> otherVersions) {
        HashMap<Integer, Diff[]> result = new HashMap<Integer, Diff[]>();
        LruCache<Diff[], CacheableDiffs> cache = getCache();
        ArrayList<CacheableDiffs> cacheableDiffs = new ArrayList<CacheableDiffs>();
        for (Version otherVersion : otherVersions) {
            cacheableDiffs.add(new CacheableDiffs(beforeVersion, otherVersion, null, false, false));
        }

        int i = 0;
        List<Diff[]> diffs = cache.getAll(cacheableDiffs);

        for (Version otherVersion : otherVersions) {
            // Unlike the single-pair lookup, this puts the list element into the map as it is,
            // with no replacement of null by NO_DIFFS.
            result.put(otherVersion.getId(), diffs.get(i++));
        }

        return result;
    }

    public synchronized int size() {
        return getCache().size();
    }

    /**
     * Remove all cached version differences.
     */
    public synchronized void clear() {
        getCache().clear();
    }

    public int getCacheQueries() {
        return getCache().getCacheQueries();
    }

    public double getHitRate() {
        return getCache().getHitRate();
    }

    public long getMaxCost() {
        return getCache().getMaxCost();
    }

    /**
     * Updates the field for future rebuilds and also the limit of the live cache.
     */
    public void setMaxCost(long maxCost) {
        this.maxCost = maxCost;
        getCache().setMaxCost(maxCost);
    }

    /**
     * Synchronized so that threads which find a cleared reference at the same moment do not each
     * build a separate cache.
     */
    private synchronized LruCache<Diff[], CacheableDiffs> getCache() {
        LruCache<Diff[], CacheableDiffs> result = cache.get();

        if (result == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Version difference cache was cleared by the GC.");
            }
            result = recreateCache();
        }

        return result;
    }

    private synchronized LruCache<Diff[], CacheableDiffs> recreateCache() {
        LOG.info("Initializing diff cache. Max entries: " + maxCost);
        // The DiffFactory fills every miss; the soft reference is replaced before returning, so
        // later getCache calls see the new cache.
        LruCache<Diff[], CacheableDiffs> result = new LruCache<Diff[], CacheableDiffs>(new DiffFactory(), 1, maxCost);
        cache = new SoftReference<LruCache<Diff[], CacheableDiffs>>(result);
        return result;
    }

    /**
     * Value key: two descriptors are equal when both MD5s, both flags and the charset match, so
     * different Version objects with identical contents share one cache entry.
     */
    private static final class VersionDiffDescriptor {
        private String prevMd5;
        private String currMd5;
        private boolean ignoreWhitespace;
        private boolean ignoreCapitalization;
        private Charset charset;

        VersionDiffDescriptor(String prevMd5, String currMd5, Charset cs, boolean ignoreWhitespace, boolean ignoreCapitalization) {
            this.prevMd5 = prevMd5;
            this.currMd5 = currMd5;
            this.ignoreWhitespace = ignoreWhitespace;
            this.ignoreCapitalization = ignoreCapitalization;
            this.charset = cs;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof VersionDiffDescriptor)) {
                return false;
            }

            VersionDiffDescriptor d = (VersionDiffDescriptor) obj;
            // The charset may be null (the default), so it is compared with a null-safe helper,
            // while the MD5 strings must be non-null.
            return prevMd5.equals(d.prevMd5)
                    && currMd5.equals(d.currMd5)
                    && this.ignoreCapitalization == d.ignoreCapitalization
                    && this.ignoreWhitespace == d.ignoreWhitespace
                    && ObjectUtils.equals(this.charset, d.charset);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields compared in equals, which keeps equal descriptors in the
            // same bucket.
            HashCodeBuilder builder = new HashCodeBuilder();
            return builder.append(prevMd5).append(currMd5)
                    .append(ignoreCapitalization).append(ignoreWhitespace)
                    .append(charset)
                    .toHashCode();
        }

        @Override
        public String toString() {
            return "[ " + prevMd5 + ", " + currMd5 + ", " + ignoreWhitespace + ", " + ignoreCapitalization + ", " + charset + " ]";
        }
    }

    /**
     * Holds the Version references only until the factory has used them, after which they are
     * nulled so cached entries do not keep the versions alive; the MD5s stay as the identity.
     */
    private static final class CacheableDiffs implements ICacheable<Diff[]> {
        private String prevMd5;
        private String currMd5;
        private Version prevVersion;
        private Version currVersion;
        private boolean ignoreWhitespace;
        private boolean ignoreCapitalization;
        private Charset charset;

        CacheableDiffs(Version prev, Version curr, Charset cs, boolean ignoreWhitespace, boolean ignoreCapitalization) {
            this.prevMd5 = prev.getContentMD5();
            this.prevVersion = prev;
            this.currMd5 = curr.getContentMD5();
            this.currVersion = curr;
            this.charset = cs;
            this.ignoreWhitespace = ignoreWhitespace;
            this.ignoreCapitalization = ignoreCapitalization;
        }

        /**
         * The persistent cache calls take only the two versions and no options, so only diffs with
         * default settings (no charset, no ignoring) may go through it.
         */
        private boolean canBePersisted() {
            return !ignoreWhitespace && !ignoreCapitalization && charset == null;
        }

        /**
         * A constant cost of 1 makes maxCost a count of entries.
         */
        public long getCost() {
            return 1;
        }

        public Object getUniqueId() {
            return new VersionDiffDescriptor(prevMd5, currMd5, charset, ignoreWhitespace, ignoreCapitalization);
        }
    }

    private static final class DiffFactory implements CacheableFactory<Diff[], CacheableDiffs> {

        /**
         * On an IOException nothing is assigned, so null is returned and the lookup turns it into
         * NO_DIFFS.
         */
        public Diff[] createTargetObject(CacheableDiffs id) {
            Diff[] diffs = null;

            boolean persisted = id.canBePersisted();
            if (persisted && persistentCache != null) {
                // First tries stored diffs, and only when none are found does it compute the diffs
                // and store them.
                diffs = persistentCache.loadStoredDiffs(id.prevVersion, id.currVersion);
                if (diffs == null) {
                    try {
                        diffs = persistentCache.computeAndStoreDifferences(id.prevVersion, id.currVersion);
                    } catch (IOException ioe) {
                        LOG.error("Could not read files for differencing.", ioe);
                    }
                }
            } else {
                try {
                    diffs = VersionDiffUtils.computeDifferencesNoCache(id.prevVersion, id.currVersion, id.charset, id.ignoreWhitespace, id.ignoreCapitalization);
                    // The references are cleared only on this path and only after a successful
                    // computation.
                    id.prevVersion = null; // Clearing these references so that they can be GC'd
                    id.currVersion = null;
                } catch (IOException ioe) {
                    LOG.error("Could not read files for differencing.", ioe);
                }
            }

            return diffs;
        }


        /**
         * Runs in two passes: the first resolves identical contents and non-persistable keys
         * directly and gathers the version pairs for a single bulk load from the persistent cache;
         * the second fills the persistable keys from that load, computing and storing any pair
         * that is missing.
         */
        public Map<CacheableDiffs, Diff[]> createTargetObjects(List<CacheableDiffs> ids) {
            HashMap<CacheableDiffs, Diff[]> result = new HashMap<CacheableDiffs, Diff[]>();
            HashSet<Pair<Version, Version>> versionsToLoad = new HashSet<Pair<Version, Version>>();
            for (CacheableDiffs id : ids) {
                // For example, both versions having the same MD5 or a blank MD5 gives NO_DIFFS
                // with no file read and no store lookup.
                if (VersionDiffUtils.hasNoDifferences(id.prevVersion, id.currVersion)) {
                    result.put(id, DiffUtils.NO_DIFFS);
                } else {

                    boolean persisted = id.canBePersisted();
                    if (persisted && persistentCache != null) {
                        versionsToLoad.add(Pair.of(id.prevVersion, id.currVersion));
                    } else {
                        try {
                            Diff[] versionDiffs = VersionDiffUtils.computeDifferencesNoCache(id.prevVersion, id.currVersion, id.charset, id.ignoreWhitespace, id.ignoreCapitalization);
                            result.put(id, versionDiffs);
                        } catch (IOException ioe) {
                            LOG.error("Could not read files for differencing.", ioe);
                        }
                    }
                }
            }
            // Stored diffs are only used below when a persistent cache is set
            Map<Pair<Version, Version>, Diff[]> diffs = persistentCache != null ? persistentCache.loadStoredDiffs(versionsToLoad) : null;

            for (CacheableDiffs id : ids) {
                boolean persisted = id.canBePersisted();
                if (persisted && persistentCache != null) {
                    // The lookup key is the same pair of version objects gathered in the first
                    // pass, which is why the references are kept until this loop.
                    Diff[] versionDiffs = diffs.get(Pair.of(id.prevVersion, id.currVersion));
                    if (versionDiffs == null) {
                        try {
                            versionDiffs = persistentCache.computeAndStoreDifferences(id.prevVersion, id.currVersion);
                            result.put(id, versionDiffs);
                        } catch (IOException ioe) {
                            LOG.error("Could not read files for differencing.", ioe);
                        }
                    } else {
                        result.put(id, versionDiffs);
                    }
                }
                // Cleared for every key only after both passes, because the second pass still
                // needs the versions to build the lookup pair.
                id.prevVersion = null;
                id.currVersion = null;
            }

            return result;
        }
    }
}
