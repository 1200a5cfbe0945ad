package com.welvitro.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Turns web addresses (http, https, ftp, file and mailto) in the text into links that open in a
 * new window. Punctuation that ends a sentence is not part of an address.
 */
public final class HyperlinkTextDecorator extends AbstractTextDecorator {
	public static final HyperlinkTextDecorator INSTANCE = new HyperlinkTextDecorator();

	private static final Pattern URL = Pattern.compile(
			"\\b(?:(?:https?|ftp|file)://|mailto:)[^\\s<>\"']*[^\\s<>\"'.,;:!?)\\]}]", Pattern.CASE_INSENSITIVE);

	private HyperlinkTextDecorator() {
	}

	@Override
	public void addReplacements(String text, StringReplacerRecipe recipe) {
		Matcher m = URL.matcher(text);
		while (m.find()) {
			String url = StringEscapeUtils.escapeHtml(m.group());
			recipe.addReplacement(m.start(), m.end(), "<a href=\"" + url + "\" target=\"_blank\">" + url + "</a>");
		}
	}
}
