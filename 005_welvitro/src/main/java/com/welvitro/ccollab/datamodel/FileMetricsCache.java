package com.welvitro.ccollab.datamodel;

import com.welvitro.collections.CacheableFactory;
import com.welvitro.collections.ICacheable;
import com.welvitro.collections.LruCache;
import com.welvitro.util.NumberUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache for file metrics information. It can be accessed as a singleton and
 * therefore shared among all threads. The number of cached entries can be given
 * as the system property com.welvitro.filemetrics.cache.maxentries.
 * 
 * This service caches a simple value object holding all the filemetrics.
 */
public class FileMetricsCache
{

	/**
	 * The default max number of cached entries. This only considers the number
	 * of cached objects.
	 */
	private static final int DEFAULT_MAX_CACHED_ENTRIES = 10000;

	/** The singleton instance of this cache. */
	static final FileMetricsCache INSTANCE = new FileMetricsCache();

	/**
	 * @return The metrics associated to the given version.
	 * @param version
	 *        The version for which to obtain metrics.
	 */
	public IFileMetrics getMetrics(Version version)
	{
		// The key is the version id. On a miss the factory loads the metrics, and it may yield
		// null when the version has none.
		return getCache().get(new CacheableFileMetrics(version));
	}

	/**
	 * This method should be called when an action is performed that invalidates
	 * the corresponding metrics.
	 * 
	 * @param version
	 *        The version for which metrics became invalid.
	 */
	void invalidate(Version version)
	{
		getCache().remove(new CacheableFileMetrics(version));
	}

	/**
	 * Returns the number of cached objects.
	 * 
	 * @return The number of cached objects.
	 */
	public synchronized int size()
	{
		// size and clear hold the lock for the whole call. The other methods hold it only while
		// reading the field.
		return getCache().size();
	}

	/**
	 * Clears the entire cache.
	 */
	public synchronized void clear()
	{
		getCache().clear();
	}

	/**
	 * @return The number of cache queries performed so far.
	 */
	public int getCacheQueries()
	{
		return getCache().getCacheQueries();
	}

	/**
	 * @return The hit rate.
	 */
	public double getHitRate()
	{
		return getCache().getHitRate();
	}

	/**
	 * @return The configured max cost of the cache. Since each cacheable item
	 *         currently has a cost of 1, this is the max number of cached items.
	 */
	public long getMaxCost()
	{
		return getCache().getMaxCost();
	}

	/**
	 * Adjusts the max cost of the cache. Since each cacheable item currently
	 * has a cost of 1, this is the max number of cached items.
	 * 
	 * @param maxCost
	 *        The new max cost of the cache.
	 */
	public void setMaxCost(final long maxCost)
	{
		getCache().setMaxCost(maxCost);
	}

	private FileMetricsCache()
	{
		// DEFAULT_MAX_CACHED_ENTRIES is passed as the default value for the system property.
		final long maxCost =
			NumberUtils.parseInteger(System.getProperty("com.welvitro.filemetrics.cache.maxentries"),
				DEFAULT_MAX_CACHED_ENTRIES);
		// Every entry costs 1, so maxCost is the maximum number of entries.
		cache = new LruCache<FileMetricsDatum, CacheableFileMetrics>(new FileMetricsFactory(), 1, maxCost);
	}

	private static final class CacheableFileMetrics implements ICacheable<FileMetricsDatum>
	{
		CacheableFileMetrics(final Version version)
		{
			// The id is captured now. The version itself is kept only until the factory loads its
			// metrics.
			this.versionId = version.getId();
			this.version = version;
		}

		public long getCost()
		{
			// each item has a fixed cost
			return 1;
		}

		public Object getUniqueId()
		{
			return versionId;
		}

		/** The version for which we want to extract metrics. */
		private Version version;
		private Integer versionId;
	}

	private static class FileMetricsFactory implements CacheableFactory<FileMetricsDatum, CacheableFileMetrics>
	{
		public FileMetricsDatum createTargetObject(CacheableFileMetrics id)
		{
			try
			{
				// The finally block clears the version whether loading returns metrics, returns
				// null or throws.
				final FileMetrics metrics = id.version.loadMetrics();
				if (metrics == null)
				{
					// There are no stored metrics for this version, so the factory yields null.
					return null;
				}
				return new FileMetricsDatum(metrics);
			}
			finally
			{
				// allow the file metrics and version to be garbage-collected
				id.version = null;
			}
		}

		public Map<CacheableFileMetrics, FileMetricsDatum> createTargetObjects(
			List<CacheableFileMetrics> ids)
		{
			HashMap<CacheableFileMetrics, FileMetricsDatum> result =
				new HashMap<CacheableFileMetrics, FileMetricsDatum>();
			for (CacheableFileMetrics id : ids)
			{
				result.put(id, createTargetObject(id));
			}
			return result;
		}
	}

	private static class FileMetricsDatum implements IFileMetrics
	{
		private int lines;
		private int linesAdded;
		private int linesAffected;
		private int linesDelta;
		private int linesModified;
		private int linesRemoved;
		private int pages;

		/**
		 * Copies the values so that the cached entry holds no reference to the engine object.
		 */
		private FileMetricsDatum(final FileMetrics metrics)
		{
			// fully initialize all private state
			lines = metrics.getLines();
			linesAdded = metrics.getLinesAdded();
			linesAffected = metrics.getLinesAffected();
			linesDelta = metrics.getLinesDelta();
			linesModified = metrics.getLinesModified();
			linesRemoved = metrics.getLinesRemoved();
			pages = metrics.getPages();
		}

		public int getLines()
		{
			return lines;
		}

		public int getLinesAdded()
		{
			return linesAdded;
		}

		public int getLinesAffected()
		{
			return linesAffected;
		}

		public int getLinesDelta()
		{
			return linesDelta;
		}

		public int getLinesModified()
		{
			return linesModified;
		}

		public int getLinesRemoved()
		{
			return linesRemoved;
		}

		public int getPages()
		{
			return pages;
		}
	}

	private LruCache<FileMetricsDatum, CacheableFileMetrics> cache;

	/** Accesses the internal cache in a synchronized way for multi-threading. */
	private synchronized LruCache<FileMetricsDatum, CacheableFileMetrics> getCache()
	{
		// Only the field read is synchronized. Calls made on the returned cache run outside this
		// lock.
		return cache;
	}
}
