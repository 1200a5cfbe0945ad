/*
 * Caches per-version file metrics in one shared LRU cache, keyed by a version id and bounded by
 * total weight. Each entry weighs 1, so the bound is an entry count: 10000 by default, or the
 * value of a system property. On a miss, the loader calls Version.loadMetrics and stores a value
 * copy of the result, or absent when there is none. Keys hold their Version only until that load
 * ends. The cache field is read only through the synchronized getCache, while size and clear hold
 * the instance lock for their whole call.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.welvitro.collections.CacheableKey;
import com.welvitro.collections.CacheableKeyWeigher;
import com.welvitro.collections.GuavaCache;
import com.welvitro.collections.ILruCache;
import com.welvitro.util.NumberUtils;

public class FileMetricsCache implements IFileMetricsProvider
{
  /**
   * Because every key costs 1, this is the maximum number of cached versions.
   */
  private static final int DEFAULT_MAX_CACHED_ENTRIES = 10000;

  static final FileMetricsCache INSTANCE = new FileMetricsCache();

  private ILruCache<FileMetricsDatum, CacheableFileMetrics> cache;

  FileMetricsCache()
  {
    // The system property is parsed as an integer, with DEFAULT_MAX_CACHED_ENTRIES passed as the
    // fallback.
    long maxCost = NumberUtils.parseInteger(System.getProperty("com.welvitro.filemetrics.cache.maxentries"), DEFAULT_MAX_CACHED_ENTRIES);

    cache = GuavaCache.wrap(
        CacheBuilder.newBuilder()
            .weigher(CacheableKeyWeigher.INSTANCE)
            .maximumWeight(maxCost)
            .<CacheableFileMetrics, Optional<FileMetricsDatum>>build(new FileMetricsFactory()));
  }

  public IFileMetrics getMetrics(Version version)
  {
    // A fresh key carries the version, so a miss can load metrics from it.
    return getCache().get(new CacheableFileMetrics(version));
  }

  public void invalidate(Version version)
  {
    // Drops the version's entry, so the next getMetrics reloads through the loader.
    getCache().remove(new CacheableFileMetrics(version));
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

  public void setMaxCost(long maxCost)
  {
    // Changes the bound at runtime; the cost per entry stays 1.
    getCache().setMaxCost(maxCost);
  }

  private synchronized ILruCache<FileMetricsDatum, CacheableFileMetrics> getCache()
  {
    return cache;
  }

  private static final class CacheableFileMetrics extends CacheableKey<FileMetricsDatum>
  {
    private Integer versionId;

    private Version version;  //version whose metrics are loaded; cleared once loading is done

    CacheableFileMetrics(Version version)
    {
      // The id is kept apart from the version so the key still identifies its entry after the
      // loader clears the version reference.
      this.versionId = version.getId();
      this.version = version;
    }

    @Override
    public long getCost()
    {
      return 1L;
    }

    @Override
    public Object getUniqueId()
    {
      return versionId;
    }
  }

  private static class FileMetricsFactory extends CacheLoader<CacheableFileMetrics, Optional<FileMetricsDatum>>
  {
    @Override
    public Optional<FileMetricsDatum> load(@SuppressWarnings("NullableProblems") CacheableFileMetrics id)
    {
      try
      {
        // The loader reads the version from the key, so it must run on a key built from a live
        // Version, as getMetrics does.
        FileMetrics metrics = id.version.loadMetrics();
        return (metrics != null ? Optional.of(new FileMetricsDatum(metrics)) : Optional.<FileMetricsDatum>absent());
      }
      finally
      {
       // Runs even when loading throws, so a key kept by the cache never holds on to its Version
       // object.
       id.version = null;
      }
    }
  }

  /**
   * A copy of the metric values, including the derived lines-affected sum, so a cached entry holds
   * plain ints rather than the FileMetrics object or its engine.
   */
  private static class FileMetricsDatum implements IFileMetrics
  {
    private int lines;
    private int linesAdded;
    private int linesAffected;
    private int linesDelta;
    private int linesModified;
    private int linesRemoved;
    private int pages;


    private FileMetricsDatum(FileMetrics metrics)
    {
      this.lines = metrics.getLines();
      this.linesAdded = metrics.getLinesAdded();
      this.linesAffected = metrics.getLinesAffected();
      this.linesDelta = metrics.getLinesDelta();
      this.linesModified = metrics.getLinesModified();
      this.linesRemoved = metrics.getLinesRemoved();
      this.pages = metrics.getPages();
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
