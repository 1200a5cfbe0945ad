/*
 * Keeps one process-wide cache of line differences between two versions, keyed by content MD5s,
 * charset and the two ignore flags. Lookups go through a Guava loading cache with soft values,
 * wrapped as an ILruCache. On a miss, DiffLoader passes the key to DiffFactory. DiffFactory either
 * uses the static persistent cache, when one is set and the options are the defaults, or computes
 * the diffs directly through VersionDiffUtils. Batch lookups reach loadAll, which gathers the
 * persistable pairs into one persistent-cache query. The persistent cache is read at load time, so
 * setting it affects only entries loaded afterwards.
 */
package com.welvitro.ccollab.datamodel.diff;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collections.CacheableFactory;
import com.welvitro.collections.CacheableKey;
import com.welvitro.collections.GuavaCache;
import com.welvitro.collections.ILruCache;
import com.welvitro.collections.Pair;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.util.NumberUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton manager for the Version difference cache.
 *
 */
public class VersionDiffCache {
	private static final Log LOG = LogFactory.getLog(VersionDiffCache.class);

    /**
     * Handed to the constructor by initializeVersionDiffCache when the system property gives no
     * number; the constructor discards it.
     */
    private static final int DEFAULT_MAX_CACHED_ENTRIES = 2000;

    /**
     * Static, so every instance and every DiffFactory shares it; while it is null, every miss is
     * computed directly.
     */
    private static IDiffCache persistentCache;

    /**
     * Holder class: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization runs once, so concurrent first calls get the same instance.
     */
    private static class LazyInitHelper {
        private static final VersionDiffCache INSTANCE = initializeVersionDiffCache();
    }

    ILruCache<Diff[], CacheableDiffs> cache;

    /**
     * Constructs a new version difference cache.
     */
	public VersionDiffCache() {
        // Capacity is governed only by soft-value reclamation in makeGuavaDiffCache, not by an
        // entry count.
        this.cache = makeGuavaDiffCache();
    }


    /**
     * Constructs a new version difference cache with specified maximum-cost.
     * maxCost is ignored.
     */
	public VersionDiffCache(long maxCost) {
		// maxCost is dropped, so the system property has no effect on how many entries are kept.
		this();
	}

    /**
     * Returns the one instance of the difference cache which is used
     * by the server.
     * @return Instance of VersionDiffCache
     */
	public static VersionDiffCache getInstance(){
		return LazyInitHelper.INSTANCE;
	}

    private static VersionDiffCache initializeVersionDiffCache() {
        // The parsed value only reaches the constructor parameter that is ignored.
        long maxCost = NumberUtils.parseInteger(System.getProperty("com.welvitro.diff.cache.maxentries.memory"), DEFAULT_MAX_CACHED_ENTRIES);
        return new VersionDiffCache(maxCost);
    }

    /**
     * Set an external diff cache object.  This cache will be tried before computing diffs.  Computed diffs will be stored there.
     * @param diffCache the external cache object
     */
    public static void setPersistentCache(IDiffCache diffCache) {
        // Entries already in memory are not reloaded, so only later misses use the new cache.
        persistentCache = diffCache;
    }

    /**
     * A miss runs DiffLoader.load; a null from the cache, as when content is unavailable or
     * reading failed, is turned into NO_DIFFS so this method never returns null.
     */
    Diff[] getDifferences(Version prev, Version curr, Charset charset, boolean ignoreWhitespace, boolean ignoreCapitalization) {
        ILruCache<Diff[], CacheableDiffs> cache = getCache();
        Diff[] diffs = cache.get(new CacheableDiffs(prev, curr, charset, ignoreWhitespace, ignoreCapitalization));
        if (diffs == null) {
           diffs = DiffUtils.NO_DIFFS;
        }
        return diffs;
    }

    /**
     * A null charset and both flags false is the only combination canBePersisted accepts, so this
     * form can use the persistent cache.
     */
    Diff[] getDifferences(Version prev, Version curr) {
        return getDifferences(prev, curr, null, false, false);
    }

	/**
	 * Builds one key per other version and fetches them together, so misses go through
	 * DiffLoader.loadAll. Results are then paired with version ids by position, which needs
	 * otherVersions to yield the same order on both passes and getAll to return values in key
	 * order. Two versions with the same id leave only the later entry.
	 */
	public Map<Integer, Diff[]> getDifferences(Version beforeVersion, Iterable<Version> otherVersions) {
		HashMap<Integer, Diff[]> result = new HashMap<Integer, Diff[]>();
		
		ILruCache<Diff[],CacheableDiffs> cache = getCache();
		ArrayList<CacheableDiffs> cacheableDiffs = new ArrayList<CacheableDiffs>();
		
		for(Version otherVersion : otherVersions){
			cacheableDiffs.add(new CacheableDiffs(beforeVersion, otherVersion, null, false, false));
		}
		int i = 0;
		List<Diff[]> diffs = cache.getAll(cacheableDiffs);

		for (Version otherVersion : otherVersions) {
			result.put(otherVersion.getId(),diffs.get(i++));
		}
		return result;
	}

    /**
     * Synchronized on this instance, like clear.
     */
    public synchronized int size() {
        return getCache().size();
    }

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

    public void setMaxCost(long maxCost) {
    }

    /**
     * Returns appropriate cache instance.
     * @return key value pairs, where value represents differences between key versions.
     */
    private ILruCache<Diff[], CacheableDiffs> getCache() {
        return cache;
    }

	/**
	 * Value object built by getUniqueId. equals and hashCode use the same five fields, and the
	 * charset comparison accepts null, so two keys with equal MD5s and options match even when
	 * their Version objects differ.
	 */
	private static final class VersionDiffDescriptor {
		private String prevMd5;
		private String currMd5;
		private boolean ignoreWhitespace;
		private boolean ignoreCapitalization;
		private Charset charset;

		VersionDiffDescriptor(String prevMd5, String currMd5, Charset charset, boolean ignoreWhitespace, boolean ignoreCapitalization) {
			this.prevMd5 = prevMd5;
			this.currMd5 = currMd5;
			this.ignoreWhitespace = ignoreWhitespace;
			this.ignoreCapitalization = ignoreCapitalization;
			this.charset = charset;
		}

		@Override
		public boolean equals(Object obj) {
			if( !(obj instanceof VersionDiffDescriptor) ) {
				return false;
			}
			VersionDiffDescriptor d = (VersionDiffDescriptor) obj;
			return (prevMd5.equals(d.prevMd5) &&
					currMd5.equals(d.currMd5) &&
					ignoreCapitalization == d.ignoreCapitalization &&
					ignoreWhitespace == d.ignoreWhitespace &&
					ObjectUtils.equals(charset, d.charset));
		}

		@Override
		public int hashCode() {
			final HashCodeBuilder builder = new HashCodeBuilder();
			return builder.append(prevMd5)
					.append(currMd5)
					.append(ignoreCapitalization)
					.append(ignoreWhitespace)
					.append(charset).toHashCode();
		}

		@Override
		public String toString() {
			return "[ " + prevMd5 + ", " + currMd5 + ", " + ignoreWhitespace + ", " + ignoreCapitalization + 
					", " + charset + " ]";
		}
	}

    /**
     * Key carrying both MD5s and the Version objects. The versions are needed only to compute the
     * diffs; the factory sets them to null after loading so that keys held by the cache do not
     * keep the versions reachable.
     */
    private static final class CacheableDiffs extends CacheableKey<Diff[]>{
        private String prevMd5;
        private String currMd5;
        private Version prevVersion;
        private Version currVersion;
        private boolean ignoreWhitespace;
        private boolean ignoreCapitalization;
        private Charset charset;

        CacheableDiffs(Version prev, Version curr, Charset charset, boolean ignoreWhitespace, boolean ignoreCapitalization) {
            prevMd5 = prev.getContentMD5();
            prevVersion = prev;
            currMd5 = curr.getContentMD5();
            currVersion = curr;
            this.charset = charset;
            this.ignoreWhitespace = ignoreWhitespace;
            this.ignoreCapitalization = ignoreCapitalization;
        }

        /**
         * The persistent cache stores only default-option diffs. For example, a key with
         * ignoreWhitespace true is computed directly on every miss.
         */
        private boolean canBePersisted() {
            return (!ignoreWhitespace && !ignoreCapitalization && charset == null);
        }

		/**
		 * A constant 1 means any cost accounting counts entries.
		 */
		@Override
		public long getCost() {
			//Not sure what a good measure here is.
			//Perhaps number of lines in each file?
			return 1;
		}

        @Override
        public Object getUniqueId(){
            // A fresh descriptor is made on each call; it depends only on the MD5s, charset and
            // flags.
            return new VersionDiffCache.VersionDiffDescriptor(prevMd5,currMd5,charset,ignoreWhitespace,ignoreCapitalization);
        }
	
		/**
		 * Reads prevVersion and currVersion, so it must be called before the factory clears them.
		 */
		public boolean hasNoDifferences() {
	        return VersionDiffUtils.hasNoDifferences(prevVersion, currVersion);
        }
    }

    private static final class DiffFactory implements CacheableFactory<Diff[], CacheableDiffs> {

        /**
         * Persistable keys with a persistent cache are first loaded from the store, then computed
         * and stored if absent. Other keys are computed directly. An IOException is logged and
         * leaves the result null, which DiffLoader turns into an absent Optional.
         */
        public Diff[] createTargetObject(CacheableDiffs id) {
            Diff[] diffs = null;
            boolean persisted = id.canBePersisted();
            if (persisted && persistentCache != null) {
                diffs = persistentCache.loadStoredDiffs(id.prevVersion, id.currVersion);
                if (diffs == null) {
                    try {
                        diffs = persistentCache.computeAndStoreDifferences(id.prevVersion, id.currVersion);
                    } catch (IOException ioe) {
                        LOG.error("Could not read files for differencing.", ioe);
                    }
                }
                // The versions are cleared only after a non-null result, so a failed load keeps
                // them on the key.
                if (diffs != null) {
                    id.prevVersion = null;
                    id.currVersion = null;
                }
            } else {
                try {
                    diffs = VersionDiffUtils.computeDifferencesNoCache(id.prevVersion, id.currVersion, id.charset, id.ignoreWhitespace, id.ignoreCapitalization);
                    id.prevVersion = null;
                    id.currVersion = null;
                } catch (IOException ioe) {
                    LOG.error("Could not read files for differencing.", ioe);
                }
            }
            return diffs;
        }

        /**
         * Using the persistentCache interface, create the diffs from a batch
         * of Versions
         *
         * @param ids CacheableDiffs object representing Version diff pairs
         * @return Map of each id to its diff objects
         * */
        public Map<CacheableDiffs, Diff[]> createTargetObjects(List<CacheableDiffs> ids) {
            // The first pass sorts the keys into three groups. Keys with no difference by MD5 get
            // NO_DIFFS. Persistable keys are queued for one batched persistent load, and the set
            // merges identical version pairs. All other keys are computed now, and a key whose
            // read fails is left out of the result.
            Map<CacheableDiffs, Diff[]> result = new HashMap<CacheableDiffs, Diff[]>();
            Set<Pair<Version,Version>> versionsToLoad = new HashSet<Pair<Version, Version>>();

            for(CacheableDiffs id : ids){
                if(id.hasNoDifferences()){
                    result.put(id, DiffUtils.NO_DIFFS);
                }
                else if(id.canBePersisted() && persistentCache != null) {
                    versionsToLoad.add(Pair.of(id.prevVersion, id.currVersion));
                }
                else{
                    try {
                        Diff[] versionDiffs = VersionDiffUtils.computeDifferencesNoCache(id.prevVersion, id.currVersion, id.charset, id.ignoreWhitespace, id.ignoreCapitalization);
                        result.put(id,versionDiffs);
                    } catch (IOException ioe) {
                        LOG.error("Could not read files for differencing.", ioe);
                    }
                }
            }

            // When persistentCache is null this map is null; the second loop checks
            // persistentCache before using it.
            Map<Pair<Version, Version>, Diff[]> diffs = persistentCache == null ? null : persistentCache.loadStoredDiffs(versionsToLoad);

            // The second pass looks up each persistable key by the same version pair that was
            // queued. Pairs the store lacks are computed and stored one by one, and a failure puts
            // null. The versions are cleared for every key only after that key's lookup, because
            // both the pair and hasNoDifferences read them.
            for(CacheableDiffs id : ids){
                if(id.canBePersisted() && !id.hasNoDifferences() && persistentCache != null) {
                    Diff[] versionDiffs = diffs.get(Pair.of(id.prevVersion, id.currVersion));
                    if(versionDiffs == null){
                        try {
                            versionDiffs = persistentCache.computeAndStoreDifferences(id.prevVersion, id.currVersion);
                        } catch (IOException ioe) {
                            LOG.error("Could not read files for differencing.", ioe);
                        }
                    }
                    result.put(id,versionDiffs);
                }
                id.prevVersion = null;
                id.currVersion = null;
            }

            return result;
        }
    }

    /**
     * Values are wrapped in Optional because a Guava CacheLoader may not return null; a null
     * Diff[] becomes Optional.absent.
     */
    private static class DiffLoader extends CacheLoader<CacheableDiffs, Optional<Diff[]>>{
        DiffFactory diffFactory = new DiffFactory();
        @Override
        public Optional<Diff[]> load(CacheableDiffs key) {
            return Optional.fromNullable(diffFactory.createTargetObject(key));
        }

        @Override
        public Map<CacheableDiffs, Optional<Diff[]>> loadAll(Iterable<? extends CacheableDiffs> keys) throws Exception{
            List<CacheableDiffs> keysList;
            // A List is used as is; any other Iterable is copied, since createTargetObjects takes
            // a List.
            if (keys instanceof List) {
                keysList = (List<CacheableDiffs>)(keys);
            } else {
                keysList = Lists.newArrayList(keys);
            }

            Map<CacheableDiffs,Diff[]> diffs = diffFactory.createTargetObjects(keysList);

            //convert Diff[]'s to Optional<Diff[]> for every requested key and store in new Map
            Map<CacheableDiffs,Optional<Diff[]>> out = Maps.newHashMapWithExpectedSize(keysList.size());
            // Every requested key gets an entry, absent when the factory produced none, because
            // Guava's getAll rejects a loadAll result that is missing requested keys.
            for(CacheableDiffs key : keys){
                out.put(key, Optional.fromNullable(diffs.get(key)));
            }

            return out;
        }
    }

    private ILruCache<Diff[], CacheableDiffs> makeGuavaDiffCache() {
        // Soft values with no maximumSize let the garbage collector evict entries under memory
        // pressure. GuavaCache.wrap then adapts the Optional-valued cache to the ILruCache
        // interface used here.
        LoadingCache<CacheableDiffs, Optional<Diff[]>> guavaCache = CacheBuilder.newBuilder()
                .softValues()
                .build(new DiffLoader());

		return GuavaCache.wrap(guavaCache);
    }
}
