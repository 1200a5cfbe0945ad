package com.welvitro.html;

/**
 * A link the user can follow or click, shown with a title.
 */
public interface IAction
{
    String getTitle();

    /**
     * @return the link's URL, or null for plain text
     */
    String getUrl();

    String getTooltip();

    /**
     * @return the script run on a click, or null
     */
    String getOnClick();
}
