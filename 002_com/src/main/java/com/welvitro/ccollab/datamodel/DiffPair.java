package com.welvitro.ccollab.datamodel;

import com.google.common.collect.ArrayListMultimap;
import com.welvitro.diffs.Diff;
import com.welvitro.util.SmartBearUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A DiffPair is a pair of MD5 checksums, which is enough to uniquely identify a
 * diff after the files have been uploaded. A record contains the diff elements.
 */
public class DiffPair extends EngineObjectBase<DiffPair, DiffPairData> {
	
	public static final DiffPair[] EMPTY_ARRAY = {};
	
	/**
	 * Loads the elements of all pairs with one engine call and fills each pair's cache, so
	 * getDiffs needs no query per pair. Pairs with no elements keep a null cache and query lazily
	 * later.
	 */
	public static void preloadDiffs(Engine engine, Collection<DiffPair> diffPairs) {
		List<DiffEl> diffEls = engine.diffElGet(diffPairs);
		
		ArrayListMultimap<Integer, DiffEl> elsByPairId = ArrayListMultimap.create();
		for (DiffEl el : diffEls) {
			Integer diffPairId = el.data.diffPairId;
			// Groups elements by the id of the pair that owns them.
			elsByPairId.put(diffPairId, el);
		}
		
		for (DiffPair pair : diffPairs) {
			List<DiffEl> els = elsByPairId.get(pair.getId());
			if (!SmartBearUtils.isEmpty(els))
				pair.createDiffs(els);
		}
	}

	/**
	 * This diff cache is not thread safe. Even if redundant diffs are
	 * calculated and put in the cache, they are immutable and should not
	 * alter program state.
	 */
	private volatile Diff[] diffs = null;

	public DiffPair(Engine engine, DiffPairData data) {
		super(engine, data);
	}

	public String getPreviousMD5() {
		return data.previousMd5;
	}

	public String getCurrentMD5() {
		return data.currentMd5;
	}

	public Diff[] getDiffs() {
		if (diffs != null)
			return diffs;
		// An empty result still caches an empty array, so the query is not repeated.
		return createDiffs(queryForDiffEls());
	}

	private Diff [] createDiffs(List<DiffEl> els) {
		// The cache field is assigned after it is filled. Diff order follows the element list
		// order.
		Diff[] result = new Diff[els.size()];

		for (int k = 0; k < result.length; k++) {
			result[k] = (els.get(k).getDiff());
		}
		diffs = result;
		return result;
	}

	private List<DiffEl> queryForDiffEls() {
		Map<?, ?> criteria = Collections.singletonMap("diffPairId", getId());
	
		return getEngine().queryObjectsSimple(DiffElData.class,
									criteria,
									10000);
	}
}
