package com.welvitro.text;

/**
 * Wraps each occurrence of a substring, in any case, in start and end markup. The substring is
 * matched against the text as it is; the markup is written as it is.
 */
public class HighlightSubstringTextDecorator extends AbstractTextDecorator {
	private final String substring;
	private final String startMarkup;
	private final String endMarkup;

	public HighlightSubstringTextDecorator(String substring, String startMarkup, String endMarkup) {
		this.substring = substring;
		this.startMarkup = startMarkup;
		this.endMarkup = endMarkup;
	}

	@Override
	public void addReplacements(String text, StringReplacerRecipe recipe) {
		if (substring == null || substring.length() == 0) {
			return;
		}
		int len = substring.length();
		for (int pos = 0; pos + len <= text.length(); pos++) {
			if (text.regionMatches(true, pos, substring, 0, len)) {
				recipe.addInsertion(pos, startMarkup);
				recipe.addInsertion(pos + len, endMarkup);
				pos += len - 1;
			}
		}
	}
}
