/*
 * Supplies link styling values, grouped by context (dialog, window, section, toolbar and grid) and
 * by link state (normal, visited, hover, active), to code that works through IWebUILinkParts. Each
 * getter passes a fixed key beginning with Link_ and a literal string to getValueDef, inherited
 * from WebUIBaseParts, and returns whatever that call yields. Which theme entries a getter sees
 * therefore depends on the map given to the constructor, or on the base class's own state when the
 * no-argument constructor is used. Nothing is cached, parsed or checked in this class.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUILinkParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;

import java.util.Map;

/**
 * Default implementation of IWebUILinkParts
 *
 */
public class WebUILinkParts extends WebUIBaseParts implements IWebUILinkParts
{
    /**
     * The theme parts map goes unchanged to the base class, which the getters below query by their
     * key strings.
     */
    public WebUILinkParts(Map<String, IWebUIThemePart> themeParts)
    {
        super(themeParts);
    }

    public WebUILinkParts()
    {
        super();
    }

    /**
     * A getter's name and its key string are separate. Renaming a getter leaves the key it reads
     * unchanged, and editing a key string changes which theme entry is looked up even if the
     * method name stays the same.
     */
    @Override
    public String getDialogColor()
    { return getValueDef("Link_DialogColor", "#0201ee"); }

    @Override
    public String getDialogVisitedColor()
    { return getValueDef("Link_DialogVisitedColor", "#551b8b"); }

    @Override
    public String getDialogHoverColor()
    { return getValueDef("Link_DialogHoverColor", "#4169E1"); }

    @Override
    public String getDialogActiveColor()
    { return getValueDef("Link_DialogActiveColor", "#ff0e17"); }

    @Override
    public String getWindowColor()
    { return getValueDef("Link_WindowColor", "#ffffff"); }

    @Override
    public String getWindowVisitedColor()
    { return getValueDef("Link_WindowVisitedColor", "#ffffff"); }

    @Override
    public String getWindowHoverColor()
    { return getValueDef("Link_WindowHoverColor", "#55AAFF"); }

    @Override
    public String getWindowActiveColor()
    { return getValueDef("Link_WindowActiveColor", "#A2A2D0"); }


    @Override
    public String getSectionColor()
    { return getValueDef("Link_SectionColor", "#0201ee"); }

    @Override
    public String getSectionVisitedColor()
    { return getValueDef("Link_SectionVisitedColor", "#551b8b"); }

    @Override
    public String getSectionHoverColor()
    { return getValueDef("Link_SectionHoverColor", "#4169E1"); }

    @Override
    public String getSectionActiveColor()
    { return getValueDef("Link_SectionActiveColor", "#ff0e17"); }


    @Override
    public String getToolbarColor()
    { return getValueDef("Link_ToolbarColor", "#640bac"); }

    @Override
    public String getToolbarVisitedColor()
    { return getValueDef("Link_ToolbarVisitedColor", "#640bac"); }

    @Override
    public String getToolbarHoverColor()
    { return getValueDef("Link_ToolbarHoverColor", "#4169E1"); }

    @Override
    public String getToolbarActiveColor()
    { return getValueDef("Link_ToolbarActiveColor", "#ff0e17"); }


    /**
     * The dialog and section getters share the same four color literals (#0201ee, #551b8b,
     * #4169E1, #ff0e17). Grid links carry their own set of literals instead.
     */
    @Override
    public String getGridColor()
    { return getValueDef("Link_GridColor", "#1800AD"); }

    @Override
    public String getGridVisitedColor()
    { return getValueDef("Link_GridVisitedColor", "#240935"); }

    @Override
    public String getGridHoverColor()
    { return getValueDef("Link_GridHoverColor", "#2439FF"); }

    @Override
    public String getGridActiveColor()
    { return getValueDef("Link_GridActiveColor", "#ff0e17"); }

    /**
     * Grid is the only context here with text-decoration and transition entries. With these CSS
     * literals, a grid link is underlined only in the hover and active states, and shows none
     * while normal or visited.
     */
    @Override
    public String getGridTextDecoration()
    { return getValueDef("Link_GridTextDecoration", "none"); }

    @Override
    public String getGridVisitedTextDecoration()
    { return getValueDef("Link_GridVisitedTextDecoration", "none"); }

    @Override
    public String getGridHoverTextDecoration()
    { return getValueDef("Link_GridHoverTextDecoration", "underline"); }

    @Override
    public String getGridActiveTextDecoration()
    { return getValueDef("Link_GridActiveTextDecoration", "underline"); }

    /**
     * In CSS, "all 0.7s ease" animates every animatable property over 0.7 seconds along the ease
     * curve. The visited and active getters use "unset", which resets the transition to its
     * inherited or initial value for those states.
     */
    @Override
    public String getGridTransition()
    { return getValueDef("Link_GridTransition", "all 0.7s ease"); }

    @Override
    public String getGridVisitedTransition()
    { return getValueDef("Link_GridVisitedTransition", "unset"); }

    @Override
    public String getGridHoverTransition()
    { return getValueDef("Link_GridHoverTransition", "all 0.7s ease"); }

    @Override
    public String getGridActiveTransition()
    { return getValueDef("Link_GridActiveTransition", "unset"); }
}
