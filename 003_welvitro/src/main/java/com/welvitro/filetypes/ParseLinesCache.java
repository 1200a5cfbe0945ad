/*
 * Caches the line splits of contents by their MD5, dropping the least recently used entry once
 * more than maxEntries are held. It also counts requests and hits for statistics. Every access to
 * the map and counters holds the map's lock.
 */
package com.welvitro.filetypes;

import com.welvitro.filetypes.coloring.IContentSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the line splits of the most recently used contents, by content MD5.
 */
public class ParseLinesCache {
	private static final int DEFAULT_MAX_ENTRIES = 1000;

	private final Map<String, List<ParsePoint>> cache;
	private final int maxEntries;
	private long requests;
	private long hits;

	public ParseLinesCache() {
		this(DEFAULT_MAX_ENTRIES);
	}

	public ParseLinesCache(final int maxEntries) {
		this.maxEntries = maxEntries;
		// The true flag orders entries by access, so a get refreshes an entry, and
		// removeEldestEntry drops the least recently used one after any put that exceeds the
		// limit.
		cache = new LinkedHashMap<String, List<ParsePoint>>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, List<ParsePoint>> eldest) {
				return size() > maxEntries;
			}
		};
	}

	public List<ParsePoint> getLines(IContentSource content) {
		String md5 = content.getContentMd5();
		// Without an MD5 there is no key, so the content is parsed every time and the call is not
		// counted.
		if (md5 == null) {
			return FileTypeUtils.parseLines(content.getContent());
		}
		synchronized (cache) {
			requests++;
			List<ParsePoint> lines = cache.get(md5);
			if (lines != null) {
				hits++;
				return lines;
			}
		}
		// Parsed outside the lock so other callers are not held up; two threads that miss at once
		// both parse, and the later put replaces the earlier.
		List<ParsePoint> lines = Collections.unmodifiableList(FileTypeUtils.parseLines(content.getContent()));
		synchronized (cache) {
			cache.put(md5, lines);
		}
		return lines;
	}

	public long getCacheRequests() {
		synchronized (cache) {
			return requests;
		}
	}

	/**
	 * The share of requests answered from the cache, from 0 to 1.
	 */
	public double getHitRate() {
		synchronized (cache) {
			return requests == 0 ? 0 : (double) hits / requests;
		}
	}

	/**
	 * The number of contents cached.
	 */
	public int getCost() {
		synchronized (cache) {
			return cache.size();
		}
	}

	public int getMaxCost() {
		return maxEntries;
	}
}
