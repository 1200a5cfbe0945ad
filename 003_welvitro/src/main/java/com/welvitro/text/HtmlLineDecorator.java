/*
 * Replaces each line terminator with a break tag followed by a newline, using one shared stateless
 * instance.
 */
package com.welvitro.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ends each line of the text with an HTML line break.
 */
public final class HtmlLineDecorator extends AbstractTextDecorator {
	public static final HtmlLineDecorator INSTANCE = new HtmlLineDecorator();

	/**
	 * CR LF is tried before the single characters, so "a\r\nb" gets one break, not two.
	 */
	private static final Pattern LINE_END = Pattern.compile("\r\n|\n|\r");

	private HtmlLineDecorator() {
	}

	@Override
	public void addReplacements(String text, StringReplacerRecipe recipe) {
		Matcher m = LINE_END.matcher(text);
		while (m.find()) {
			recipe.addReplacement(m.start(), m.end(), "<br/>\n");
		}
	}
}
