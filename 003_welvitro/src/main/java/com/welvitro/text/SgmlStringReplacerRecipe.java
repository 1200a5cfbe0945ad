package com.welvitro.text;

import java.util.ArrayList;
import java.util.List;

/**
 * A recipe that can also wrap spans of the text in start and end markup. Such a pair may be cut
 * by {@link #getSubRecipe(int, int)}: each part gets its own start and end markup, so every
 * piece of the text stays well-formed.
 */
public class SgmlStringReplacerRecipe extends StringReplacerRecipe {
	private final List<MarkupPair> pairs;

	public SgmlStringReplacerRecipe() {
		pairs = new ArrayList<MarkupPair>();
	}

	public SgmlStringReplacerRecipe(SgmlStringReplacerRecipe toCopy) {
		super(toCopy);
		pairs = new ArrayList<MarkupPair>(toCopy.pairs);
	}

	private SgmlStringReplacerRecipe(StringReplacerRecipe replacements, List<MarkupPair> pairs) {
		super(replacements);
		this.pairs = pairs;
	}

	/**
	 * Wraps the characters from start up to end in the markup. With start == end the markup marks
	 * a point.
	 */
	public void addSplittableMarkupElementPair(int start, int end, String startMarkup, String endMarkup) {
		pairs.add(new MarkupPair(start, end, startMarkup, endMarkup));
	}

	/**
	 * The replacements of the text from start to stop, moved to start at 0; markup pairs that
	 * reach over either end are cut there.
	 */
	@Override
	public SgmlStringReplacerRecipe getSubRecipe(int start, int stop) {
		List<MarkupPair> subPairs = new ArrayList<MarkupPair>();
		for (MarkupPair pair : pairs) {
			boolean inside = pair.start == pair.end ? (start <= pair.start && pair.start <= stop)
					: (pair.start < stop && start < pair.end);
			if (inside) {
				subPairs.add(new MarkupPair(Math.max(pair.start, start) - start, Math.min(pair.end, stop) - start,
						pair.startMarkup, pair.endMarkup));
			}
		}
		return new SgmlStringReplacerRecipe(super.getSubRecipe(start, stop), subPairs);
	}

	/**
	 * The markup pairs become insertions when the recipe is applied: each start markup where the
	 * pair starts and each end markup where it ends.
	 */
	@Override
	protected void finishAddingReplacements() {
		for (MarkupPair pair : pairs) {
			addInsertion(pair.start, pair.startMarkup);
			addInsertion(pair.end, pair.endMarkup);
		}
		pairs.clear();
	}

	private static final class MarkupPair {
		final int start;
		final int end;
		final String startMarkup;
		final String endMarkup;

		MarkupPair(int start, int end, String startMarkup, String endMarkup) {
			this.start = start;
			this.end = end;
			this.startMarkup = startMarkup;
			this.endMarkup = endMarkup;
		}
	}
}
