package com.welvitro.text;

/**
 * Marks up plain text, such as turning links into anchors. A decorator adds replacements to a
 * recipe; the text between them is encoded.
 */
public abstract class AbstractTextDecorator {
	/**
	 * Adds the replacements this decorator makes in the text.
	 */
	public abstract void addReplacements(String text, StringReplacerRecipe recipe);

	public String decorate(String text, ContentEncoder encoder) {
		if (text == null) {
			return null;
		}
		StringReplacerRecipe recipe = new StringReplacerRecipe();
		addReplacements(text, recipe);
		return recipe.doReplacement(text, encoder);
	}
}
