package com.welvitro.ccollab.html;

import com.welvitro.text.SgmlStringReplacerRecipe;
import com.welvitro.util.TemplateStringTokenizer;

import java.util.regex.Pattern;

/**
 * Utility class for providing markup for in-line diff (between single changed lines).
 */
public abstract class IntralineDiffHighlight
{
	/**
	 * Inserts markup before and after the part of each line that differs from
	 * the other line.
	 * 
	 * @see IntralineDiffHighlight
	 * @param textPrev String for previous version of line
	 * @param textCurr String for new version of line
	 * @return always true
	 * @param prevMarkup Add markup for the previous line to this recipe.
	 * @param currMarkup Add markup for the new line to this recipe.
	 */
	public static boolean addDiffDecoration(String textPrev, String textCurr,
		SgmlStringReplacerRecipe prevMarkup, SgmlStringReplacerRecipe currMarkup)
	{
		// The result holds firstDiff twice, at indexes 0 and 2, so spans[2] is not needed here.
		int[] spans = findDiffSpans(textPrev, textCurr);
		int firstDiff = spans[0];
		int lastDiffInPrev = spans[1];
		int lastDiffInCurr = spans[3];

		// An empty span in the previous line means text was only inserted. A visible » marker is
		// shown there in place of highlighted text.
		if (firstDiff < lastDiffInPrev)
		{
			prevMarkup.addSplittableMarkupElementPair(firstDiff, lastDiffInPrev,
				INNER_CHANGE_SPAN_START, INNER_CHANGE_SPAN_END);
		}
		else
		{
			prevMarkup
				.addSplittableMarkupElementPair(
					firstDiff,
					lastDiffInPrev,
					INNER_CHANGE_SPAN_START
						+ "<span title=\"Insertion marker.  Not included in actual code.\">&raquo;</span>",
					INNER_CHANGE_SPAN_END);
		}

		// An empty span in the new line means text was only deleted. A « marker is shown there
		// instead.
		if (firstDiff < lastDiffInCurr)
		{
			currMarkup.addSplittableMarkupElementPair(firstDiff, lastDiffInCurr,
				INNER_CHANGE_SPAN_START, INNER_CHANGE_SPAN_END);
		}
		else
		{
			currMarkup
				.addSplittableMarkupElementPair(
					firstDiff,
					lastDiffInCurr,
					INNER_CHANGE_SPAN_START
						+ "<span title=\"Deletion marker.  Not included in actual code.\">&laquo;</span>",
					INNER_CHANGE_SPAN_END);
		}

		return true;
	}

	/**
	 * @return array of int offsets into the text of each string: [ firstDiff,
	 *         lastDiffInPrev, firstDiff, lastDiffInCurr ];
	 */
	static int[] findDiffSpans(String textPrev, String textCurr)
	{
		TemplateStringTokenizer prev = new TemplateStringTokenizer(textPrev, PATTERN_DIFF_TOKEN);
		TemplateStringTokenizer curr = new TemplateStringTokenizer(textCurr, PATTERN_DIFF_TOKEN);
		int[] startStop = new int[2]; // offset-stop result array for findTokenAtOffset

		// Find indexes where the strings first differ.
		int nPrefix = findFirstDifferentChar(textPrev, textCurr, 0);
		int firstDiff = nPrefix;

		// expand the prefix to include complete tokens in either string.
		if (nPrefix > 0)
		{
			if (prev.findTokenAtOffset(nPrefix, startStop))
				firstDiff = startStop[0];
			if (curr.findTokenAtOffset(nPrefix, startStop))
				firstDiff = Math.min(firstDiff, startStop[0]);
		}

		// Find the lengths of the matching suffixes of the two strings
		// Note that nSuffix is reported relative to to the END of each string!
		int nSuffix = findLastDifferentChar(textPrev, textCurr, firstDiff);

		// expand the suffix to include complete tokens in either string.
		int lastDiffInPrev = textPrev.length() - nSuffix;
		int lastDiffInCurr = textCurr.length() - nSuffix;
		if (nSuffix > 0)
		{
			// Don't let the expandSuffix result in a true REduction of differing spans.  
			// If there IS black space to be reported, ignore it in the suffix matcher.
			// E.g., consider the case of newly inserted white space between code.  Because
			// the "new" text is inserted *before* the common suffix, we can mistakenly 
			// add that newly inserted token to the <span> markup even though it really is
			// part of the common suffix.
			
			if (lastDiffInPrev - firstDiff > 0)
			{
				// If the last differing character sits inside a token, the span end is pushed to
				// the token's end. Both ends move by the same amount so the suffixes stay equal in
				// length.
				if (prev.findTokenAtOffset(lastDiffInPrev - 1, startStop))
				{
					// If the end point of the token is beyond the current endpoint of the token...
					// increase the suffix count (i.e. only decrease the number of different chars)
					if (startStop[1] > lastDiffInPrev)
					{
						int removedFromSuffix = startStop[1] - lastDiffInPrev;
						lastDiffInPrev += removedFromSuffix;
						lastDiffInCurr += removedFromSuffix;
					}
				}
	
			}
			
	
			// Continuing the example, the token "21" covers 2 to 4 in the new line. Both ends grow
			// by 1, to 3 and 4, so "1" is highlighted in the old line and "21" in the new one.
			if (lastDiffInCurr - firstDiff > 0)
			{
				if (curr.findTokenAtOffset(lastDiffInCurr - 1, startStop))
				{
					if (startStop[1] > lastDiffInCurr)
					{
						int removedFromSuffix = startStop[1] - lastDiffInCurr;
						lastDiffInPrev += removedFromSuffix;
						lastDiffInCurr += removedFromSuffix;
					}
				}
			}
		}

		// Note: we convert the suffix count to an index relative to the beginning of
		// each string to make it's usage later more intuitive.
		return new int[] { firstDiff, lastDiffInPrev, firstDiff, lastDiffInCurr };
	}

	static int findFirstDifferentChar(String a, String b, int stop)
	{
		// stop narrows the window. The result is the count of matching leading characters, which
		// equals the shorter length when one string is a prefix of the other.
		int max = Math.min(a.length(), b.length()) - stop;
		int k;
		for (k = 0; k < max; k++)
			if (a.charAt(k) != b.charAt(k))
				return k;
		return k; // return result = index of first different char OR number of total
					// matching chars.
	}

	/**
	 * Returns the count of matching trailing characters, never more than the shorter length minus
	 * stop.
	 */
	static int findLastDifferentChar(String a, String b, int stop)
	{
		int aLen = a.length();
		int bLen = b.length();
		int max = Math.min(aLen, bLen) - stop;
		int k;
		for (k = 1; k <= max; k++)
			if (a.charAt(aLen - k) != b.charAt(bLen - k))
				return k - 1;
		return k - 1; // return result = number of matching last chars
	}

	/**
	 * Regex pattern for extracting tokens in differencing source-code
	 */
	private static final Pattern PATTERN_DIFF_TOKEN = Pattern
		.compile("[$%@#]?[\\w]+|&[^;]+;|<[^= >]+>");

	private static final String INNER_CHANGE_SPAN_START = "<span class=SubMatch>";
	private static final String INNER_CHANGE_SPAN_END = "</span>";

}
