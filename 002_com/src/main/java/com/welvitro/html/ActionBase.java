/*
 * Holds an action's four values, fixed at construction, and returns them as they were given.
 */
package com.welvitro.html;

/**
 * An action given by its title, URL, tooltip and click script.
 */
public class ActionBase implements IAction
{
    private final String title;
    private final String url;
    private final String tooltip;
    private final String onClick;

    /**
     * Creates an action with no click script, so getOnClick returns null.
     */
    public ActionBase(String title, String url, String tooltip)
    {
        this(title, url, tooltip, null);
    }

    /**
     * No argument is checked, so any of the four may be null and is returned as null.
     */
    public ActionBase(String title, String url, String tooltip, String onClick)
    {
        this.title = title;
        this.url = url;
        this.tooltip = tooltip;
        this.onClick = onClick;
    }

    public String getTitle()
    {
        return title;
    }

    public String getUrl()
    {
        return url;
    }

    public String getTooltip()
    {
        return tooltip;
    }

    public String getOnClick()
    {
        return onClick;
    }
}
