package com.welvitro.text;

/**
 * Decorates nothing; the text is only encoded.
 */
public final class NullTextDecorator extends AbstractTextDecorator {
	public static final NullTextDecorator INSTANCE = new NullTextDecorator();

	private NullTextDecorator() {
	}

	@Override
	public void addReplacements(String text, StringReplacerRecipe recipe) {
	}
}
