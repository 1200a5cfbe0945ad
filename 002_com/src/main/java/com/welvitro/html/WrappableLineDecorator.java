package com.welvitro.html;

import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.text.StringReplacerRecipe;

/**
 * Lets the browser wrap long words: within every run of characters without white space, a
 * zero-width space is inserted after each maxRunLength characters.
 */
public class WrappableLineDecorator extends AbstractTextDecorator
{
    private final String zeroWidthSpace;
    private final int maxRunLength;

    public WrappableLineDecorator(Browser browser, int maxRunLength)
    {
        this.zeroWidthSpace = browser.getZeroWidthSpace();
        this.maxRunLength = maxRunLength;
    }

    @Override
    public void addReplacements(String text, StringReplacerRecipe recipe)
    {
        int run = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (Character.isWhitespace(text.charAt(i)))
            {
                run = 0;
            }
            else if (++run > maxRunLength)
            {
                recipe.addReplacement(i, i, zeroWidthSpace);
                run = 1;
            }
        }
    }
}
