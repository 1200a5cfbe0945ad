package com.welvitro.ccollab.datamodel;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.welvitro.util.NumberUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches the metrics of versions, since FileMetrics objects are immutable once created and
 * are loaded frequently.
 * 
 * All fields of an entry are copied at once when it is first loaded.
 * 
 * Cached entries expire 4 hours after they are written, and the number of entries is limited.
 * The limit can be set with a system property; the default is to cache 10,000 entries.
 * 
 **/

public class FileMetricsCache implements IFileMetricsProvider
{
    private static final Log LOG = LogFactory.getLog(FileMetricsCache.class);

    private static final int DEFAULT_MAX_CACHED_ENTRIES = 10000;

    // Shared instance, so code holding a Version can reach the cache without extra arguments
    static final FileMetricsCache INSTANCE = new FileMetricsCache();

    /**
     * Keyed by version id; expired or evicted entries are reloaded from the version on the next
     * get.
     */
    private Cache<Integer, FileMetricsDatum> cache;

    FileMetricsCache()
    {
        // A missing or unparsable property falls back to 10,000 entries.
        int maxEntries = NumberUtils.parseInteger(System.getProperty("com.welvitro.filemetrics.cache.maxentries"), DEFAULT_MAX_CACHED_ENTRIES);
        cache = CacheBuilder.newBuilder().maximumSize(maxEntries).expireAfterWrite(4, TimeUnit.HOURS).build();
    }

    @Override
    public IFileMetrics getMetrics(final Version version)
    {
        try
        {
            // The loader runs only on a miss, and the cache waits for it before returning the
            // result for that id.
            return cache.get(version.getId(), new Callable<FileMetricsDatum>()
            {
                @Override
                public FileMetricsDatum call() throws Exception
                {
                    FileMetrics metrics = version.loadMetrics();
                    if (metrics == null)
                    {
                        // Raising here instead of returning null turns a missing row into an
                        // ExecutionException caught below, and the failed load is not stored, so a
                        // later call tries again.
                        throw new Exception("Metrics are missing for version " + version.getId());
                    }
                    return new FileMetricsDatum(metrics);
                }
            });
        }
        catch (ExecutionException e)
        {
            // Callers get null when a version has no metrics and must handle it.
            LOG.debug(e.getMessage());
            return null;
        }
    }

    @Override
    public void invalidate(Version version)
    {
        // Needed whenever a version's metrics are rewritten, or the old copy is served until it
        // expires.
        cache.invalidate(version.getId());
    }

    // Essentially just a FileMetrics look-alike, only without getVersion().
    // Copies all fields over at once.
    private static class FileMetricsDatum implements IFileMetrics
    {
        /**
         * Plain copies taken when the entry is built, so a cached entry holds no reference to the
         * FileMetrics or its engine.
         */
        private int lines;
        private int linesAdded;
        private int linesAffected;
        private int linesDelta;
        private int linesModified;
        private int linesRemoved;
        private int pages;

        private FileMetricsDatum(FileMetrics metrics)
        {
            lines = metrics.getLines();
            linesAdded = metrics.getLinesAdded();
            // Stored as computed at load time instead of being summed on each call.
            linesAffected = metrics.getLinesAffected();
            linesDelta = metrics.getLinesDelta();
            linesModified = metrics.getLinesModified();
            linesRemoved = metrics.getLinesRemoved();
            pages = metrics.getPages();
        }

        @Override
        public int getLines()
        {
            return lines;
        }

        @Override
        public int getLinesAdded()
        {
            return linesAdded;
        }

        @Override
        public int getLinesAffected()
        {
            return linesAffected;
        }

        @Override
        public int getLinesDelta()
        {
            return linesDelta;
        }

        @Override
        public int getLinesModified()
        {
            return linesModified;
        }

        @Override
        public int getLinesRemoved()
        {
            return linesRemoved;
        }

        @Override
        public int getPages()
        {
            return pages;
        }
    }
}
