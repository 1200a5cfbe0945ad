/*
 * Supplies section styling (corner radius, header and body colors, border color) for
 * IWebUISectionParts, by passing Section_ keys and literals to getValueDef inherited from
 * WebUIBaseParts.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUISectionParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;

import java.util.Map;

/**
 * Default implementation of IWebUISectionParts
 *
 */
public class WebUISectionParts extends WebUIBaseParts implements IWebUISectionParts
{
    public WebUISectionParts(Map<String, IWebUIThemePart> themeParts)
    {
        super(themeParts);
    }

    /**
     * Package-private, so only code in this package can build an instance without a theme parts
     * map.
     */
    WebUISectionParts()
    {
        super();
    }

    /**
     * The radius comes back as a length string with its unit, for example 5px, and is not parsed
     * here.
     */
    @Override
    public String getBorderRadius()
    {
        return getValueDef("Section_BorderRadius", "5px");
    }

    @Override
    public String getHeaderBackgroundColor()
    {
        return getValueDef("Section_HeaderBackgroundColor", "#cccccc");
    }

    @Override
    public String getHeaderTextColor()
    {
        return getValueDef("Section_HeaderTextColor", "#000000");
    }

    @Override
    public String getBackgroundColor()
    {
        return getValueDef("Section_BackgroundColor", "#ffffff");
    }

    @Override
    public String getTextColor()
    {
        return getValueDef("Section_TextColor", "#000000");
    }

    @Override
    public String getBorderColor()
    {
        return getValueDef("Section_BorderColor", "#98B0FF");
    }
}
