package com.welvitro.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Applies several decorators to one text, in the order they were added. Their replacements go
 * into one recipe, so they must not overlap.
 */
public class CompositeTextDecorator extends AbstractTextDecorator {
	private final List<AbstractTextDecorator> decorators = new ArrayList<AbstractTextDecorator>();

	public CompositeTextDecorator(AbstractTextDecorator... decorators) {
		this.decorators.addAll(Arrays.asList(decorators));
	}

	public void addDecorator(AbstractTextDecorator decorator) {
		decorators.add(decorator);
	}

	@Override
	public void addReplacements(String text, StringReplacerRecipe recipe) {
		for (AbstractTextDecorator decorator : decorators) {
			decorator.addReplacements(text, recipe);
		}
	}
}
