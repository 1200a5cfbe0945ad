/*
 * Two-level diff cache: an in-memory LruCache reached through a SoftReference, backed for plain
 * diffs by an optional persistent IDiffCache set through setPersistentCache. getDifferences wraps
 * the versions and options in a CacheableDiffs. That object supplies the cache key through
 * getUniqueId and the diffs through createTargetObject, which tries the persistent store before
 * computing. If the garbage collector clears the soft reference, getCache builds a fresh, empty
 * LruCache with the current maximum cost.
 */
package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.ccollab.datamodel.api.IVersion;
import com.welvitro.collections.ICacheable;
import com.welvitro.collections.LruCache;
import com.welvitro.diffs.Diff;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches the output of comparison. Uses input file MD5 sums as keys. Insertions and deletions <b>will</b> be considered
 * the same inside the cache if they occur for a different files (same content, but different path).
 */
public class VersionDiffCache
{
    private static final Log LOG = LogFactory.getLog(VersionDiffCache.class);

    /**
     * Every entry costs 1, so this caps the number of cached diff results.
     */
    private static final int DEFAULT_MAX_CACHED_ENTRIES = 2000;

    /**
     * Static and unset by default; while it is null, every diff is computed and held in memory
     * only.
     */
    private static IDiffCache persistentCache;

    public static final VersionDiffCache INSTANCE = new VersionDiffCache();

    /**
     * Read once from a system property, with DEFAULT_MAX_CACHED_ENTRIES as the fallback. It is
     * kept here so that a cache rebuilt after garbage collection gets the same limit.
     */
    private volatile long maxCost = NumberUtils.parseInteger(System.getProperty("com.welvitro.diff.cache.maxentries.memory"), DEFAULT_MAX_CACHED_ENTRIES);

    /**
     * Soft, so that the whole cache can be reclaimed under memory pressure; access it through
     * getCache, which never returns null.
     */
    SoftReference<LruCache<Diff[]>> cache;

    private VersionDiffCache()
    {
        recreateCache();
    }

    public static void setPersistentCache( IDiffCache diffCache ) {
      persistentCache = diffCache;
    }

    /**
     * Both overloads build the same key for a null charset and false flags, so they share cache
     * entries.
     */
    Diff[] getDifferences(IVersion prev, IVersion curr, Charset cs, boolean ignoreWhitespace, boolean ignoreCapitalization) throws IOException
    {
        LruCache<Diff[]> cache = getCache();
        return cache.get(new CacheableDiffs(prev, curr, cs, ignoreWhitespace, ignoreCapitalization));
    }

    /**
     * Declares no IOException because read failures are logged inside createTargetObject rather
     * than thrown.
     */
    Diff[] getDifferences(IVersion prev, IVersion curr)
    {
        LruCache<Diff[]> cache = getCache();
        return cache.get(new CacheableDiffs(prev, curr, null, false, false));
    }

    public synchronized int size()
    {
        return getCache().size();
    }

    public synchronized void clear()
    {
        getCache().clear();
    }

    public int getCacheQueries()
    {
        return getCache().getCacheQueries();
    }

    public double getHitRate()
    {
        return getCache().getHitRate();
    }

    public long getMaxCost()
    {
        return getCache().getMaxCost();
    }

    /**
     * Updates the field first so that a cache rebuilt later uses the new limit, then applies the
     * limit to the live cache.
     */
    public void setMaxCost(long maxCost)
    {
        this.maxCost = maxCost;
        getCache().setMaxCost(maxCost);
    }

    /**
     * Synchronized so that two threads finding the reference cleared do not each build a separate
     * cache.
     */
    private synchronized LruCache<Diff[]> getCache()
    {
        LruCache<Diff[]> result = cache.get();
        if (result == null)
        {
            if (LOG.isDebugEnabled())
            {
                // This log message should be infrequent because we only expect
                // the GC to clear the cache in low-memory situations.
                LOG.debug("Version difference cache was cleared by the GC.");
            }
            result = recreateCache();
        }
        return result;
    }

    private synchronized LruCache<Diff[]> recreateCache()
    {
        LOG.info("Initializing diff cache. Max entries: " + maxCost);
        LruCache<Diff[]> result = new LruCache<Diff[]>(1, maxCost);
        cache = new SoftReference<LruCache<Diff[]>>(result);
        return result;
    }

    /**
     * Cache key: entries are shared only when both MD5s, both flags and the charset all match, so
     * equal content at different paths reuses one entry.
     */
    private static final class VersionDiffDescriptor
    {
        private String prevMd5;
        private String currMd5;
        private boolean ignoreWhitespace;
        private boolean ignoreCapitalization;
        private Charset charset;

        VersionDiffDescriptor(String prevMd5, String currMd5, Charset charset, boolean ignoreWhitespace, boolean ignoreCapitalization)
        {
            this.prevMd5 = prevMd5;
            this.currMd5 = currMd5;
            this.ignoreWhitespace = ignoreWhitespace;
            this.ignoreCapitalization = ignoreCapitalization;
            this.charset = charset;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof VersionDiffDescriptor))
            {
                return false;
            }

            VersionDiffDescriptor d = (VersionDiffDescriptor) obj;
            // The MD5 strings must be non-null, and versionDiffs only reaches the cache after
            // hasNoDifferences has rejected blank MD5s. The charset may be null because
            // ObjectUtils.equals compares it.
            return (prevMd5.equals(d.prevMd5) && currMd5.equals(d.currMd5) && ignoreCapitalization == d.ignoreCapitalization && ignoreWhitespace == d.ignoreWhitespace && ObjectUtils.equals(charset, d.charset));
        }

        @Override
        public int hashCode()
        {
            HashCodeBuilder builder = new HashCodeBuilder();
            // Hashes exactly the five fields that equals compares, so equal keys always hash
            // alike.
            return builder.append(prevMd5).append(currMd5).append(ignoreCapitalization).append(ignoreWhitespace).append(charset).toHashCode();
        }

        @Override
        public String toString()
        {
            return "[ " + prevMd5 + ", " + currMd5 + ", " + ignoreWhitespace + ", " + ignoreCapitalization + ", " + charset + " ]";
        }
    }

    /**
     * Pending cache entry that holds the versions and options needed to compute diffs on demand
     * and memoizes the result in diffs.
     */
    private static final class CacheableDiffs implements ICacheable<Diff[]>
    {
        private String prevMd5;
        private String currMd5;

        private IVersion prevVersion;
        private IVersion currVersion;

        private boolean ignoreWhitespace;
        private boolean ignoreCapitalization;
        private Diff[] diffs;
        private Charset charset;

        CacheableDiffs(IVersion prev, IVersion curr, Charset charset, boolean ignoreWhitespace, boolean ignoreCapitalization)
        {
            this.prevMd5 = prev.getContentMD5();
            this.prevVersion = prev;
            this.currMd5 = curr.getContentMD5();
            this.currVersion = curr;
            this.charset = charset;
            this.ignoreWhitespace = ignoreWhitespace;
            this.ignoreCapitalization = ignoreCapitalization;
        }

        @Override
        public Diff[] createTargetObject()
        {
            // Once diffs is non-null, later calls return it without touching the versions again.
            if (diffs == null)
            {
                boolean persisted = canBePersisted();
                // Example: with ignoreWhitespace set, canBePersisted is false and the else branch
                // computes locally. With no options and a persistent cache set, stored diffs are
                // loaded, and only a null load triggers compute-and-store.
                if(persisted  && persistentCache != null) {
                  diffs = persistentCache.loadStoredDiffs( prevVersion, currVersion );
                  if(diffs == null) {
                    try {
                      diffs = persistentCache.computeAndStoreDifferences( prevVersion, currVersion );
                    } catch( IOException ioe ) {
                      // On failure diffs stays null and null is returned, so the next call tries
                      // again.
                      LOG.error("Could not read files for differencing.", ioe);
                    }
                  }
                } else {
                  try {
                    // computeDifferencesNoCache returns an array, never null, so after this line
                    // the version fields cleared below are never read again; the persisted branch
                    // keeps its references.
                    diffs = VersionDiffUtils.computeDifferencesNoCache( prevVersion, currVersion, charset, ignoreWhitespace, ignoreCapitalization );
                    // allow these to be garbage collected; we don't need to hold on to them anymore
                    prevVersion = null;
                    currVersion = null;
                  } catch (IOException ioe) {
                    LOG.error("Could not read files for differencing.", ioe);
                  }
                }
            }
            return diffs;
        }

      // Only plain diffs (no whitespace/capitalization options, default charset) go to the persistent cache
      private boolean canBePersisted() {
        return !(ignoreWhitespace || ignoreCapitalization || charset != null);
      }

        @Override
        public long getCost()
        {
            return 1;
        }

        @Override
        public Object getUniqueId()
        {
            // A new descriptor is built on each call; descriptor equality, not identity, decides a
            // cache hit.
            return new VersionDiffDescriptor(prevMd5, currMd5, charset, ignoreWhitespace, ignoreCapitalization);
        }
    }
}
