package com.welvitro.text;

/**
 * A set of replacements that is applied to a content, encoding the text between them.
 */
public interface ReplacerRecipe {
	String doReplacement(String content, ContentEncoder encoder);
}
