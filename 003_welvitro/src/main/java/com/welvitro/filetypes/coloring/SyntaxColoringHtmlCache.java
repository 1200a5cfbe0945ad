package com.welvitro.filetypes.coloring;

import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.highlighting.LexemeType;
import com.welvitro.text.SgmlStringReplacerRecipe;

import java.util.List;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;

/**
 * The syntax coloring of contents, as markup recipes, kept for contents seen recently. Each
 * lexeme is wrapped in a span whose class is the lexeme type's name without spaces, such as
 * "&lt;span class=Comment&gt;", cut at line ends. The cache holds up to a total content length.
 */
public class SyntaxColoringHtmlCache {
	private final Cache<String, Entry> cache;
	private final long maxCost;
	private long requests;
	private long hits;
	private long cost;

	public SyntaxColoringHtmlCache(int maxCost) {
		this.maxCost = maxCost;
		this.cache = CacheBuilder.newBuilder().maximumWeight(maxCost).weigher(new Weigher<String, Entry>() {
			@Override
			public int weigh(String key, Entry value) {
				return value.length;
			}
		}).build();
	}

	/**
	 * The coloring of the content, split at the given lines. The caller gets its own copy and may
	 * add markup to it.
	 */
	public SgmlStringReplacerRecipe getColorRecipe(IContentSource source, List<ParsePoint> lines) {
		String key = source.getContentMd5() + "/" + System.identityHashCode(source.getLexicalInfo());
		Entry entry;
		synchronized (this) {
			requests++;
			entry = source.getContentMd5() == null ? null : cache.getIfPresent(key);
			if (entry != null) {
				hits++;
			}
		}
		if (entry == null) {
			String content = source.getContent();
			SgmlStringReplacerRecipe recipe = new SgmlStringReplacerRecipe();
			List<ParsePoint> lexemes = FileTypeUtils.parseContent(source.getLexicalInfo(), content);
			int lineIdx = 0;
			for (ParsePoint lexeme : lexemes) {
				String startMarkup = "<span class=" + lexeme.type.getName().replace(" ", "") + ">";
				// A lexeme that runs over several lines is marked on each of its lines.
				while (lineIdx < lines.size() && lines.get(lineIdx).end < lexeme.start) {
					lineIdx++;
				}
				for (int k = lineIdx; k < lines.size() && lines.get(k).start <= lexeme.end; k++) {
					int from = Math.max(lexeme.start, lines.get(k).start);
					int to = Math.min(lexeme.end, lines.get(k).end) + 1;
					if (from < to) {
						recipe.addSplittableMarkupElementPair(from, to, startMarkup, "</span>");
					}
				}
			}
			entry = new Entry(recipe, content.length());
			if (source.getContentMd5() != null) {
				synchronized (this) {
					cache.put(key, entry);
					cost = 0;
					for (Entry e : cache.asMap().values()) {
						cost += e.length;
					}
				}
			}
		}
		return new SgmlStringReplacerRecipe(entry.recipe);
	}

	public synchronized long getCacheRequests() {
		return requests;
	}

	/**
	 * The share of requests answered from the cache, from 0 to 1.
	 */
	public synchronized double getHitRate() {
		return requests == 0 ? 0 : (double) hits / requests;
	}

	/**
	 * The total content length cached.
	 */
	public synchronized long getCost() {
		return cost;
	}

	public long getMaxCost() {
		return maxCost;
	}

	private static final class Entry {
		final SgmlStringReplacerRecipe recipe;
		final int length;

		Entry(SgmlStringReplacerRecipe recipe, int length) {
			this.recipe = recipe;
			this.length = length;
		}
	}
}
