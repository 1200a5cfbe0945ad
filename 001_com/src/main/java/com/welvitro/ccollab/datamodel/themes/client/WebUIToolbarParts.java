/*
 * Supplies toolbar styling for IWebUIToolbarParts: base and alternate colors, highlight and popup
 * colors, button mouse-over colors, and font sizes, heights and item spacing for the action and
 * pager toolbars. Each getter sends a key starting with Toolbar_ and a literal to getValueDef from
 * WebUIBaseParts, and returns what it yields without parsing. Colors and px lengths alike
 * therefore come back as plain text.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;
import com.welvitro.ccollab.datamodel.themes.IWebUIToolbarParts;

import java.util.Map;

/**
 * Default implementation of IWebUIToolbarParts
 *
 */
public class WebUIToolbarParts extends WebUIBaseParts implements IWebUIToolbarParts
{
    public WebUIToolbarParts(Map<String, IWebUIThemePart> themeParts)
    {
        super(themeParts);
    }

    /**
     * Package-private; code outside this package has to pass a theme parts map.
     */
    WebUIToolbarParts()
    {
        super();
    }

    @Override
    public String getBackgroundColor()
    {
        return getValueDef("Toolbar_BackgroundColor", "#f1f3ff");
    }

    @Override
    public String getTextColor()
    {
        return getValueDef("Toolbar_TextColor", "#000000");
    }

    @Override
    public String getAltBackgroundColor()
    {
        return getValueDef("Toolbar_AltBackgroundColor", "#dee0ec");
    }

    @Override
    public String getAltTextColor()
    {
        return getValueDef("Toolbar_AltTextColor", "#696969");
    }

    /**
     * The key reads Toolbar_HighlightBackgroundColor, not "Highlighted", so a theme entry must use
     * that spelling. Renaming the method leaves the key as it is.
     */
    @Override
    public String getHighlightedBackgroundColor()
    {
        return getValueDef("Toolbar_HighlightBackgroundColor", "#00b2ff");
    }

    /**
     * This getter is likewise keyed as Toolbar_HighlightTextColor.
     */
    @Override
    public String getHighlightedTextColor()
    {
        return getValueDef("Toolbar_HighlightTextColor", "#ffffff");
    }

    @Override
    public String getPopupBackgroundColor()
    {
        return getValueDef("Toolbar_PopupBackgroundColor", "#dee0ec");
    }

    @Override
    public String getPopupTextColor()
    {
        return getValueDef("Toolbar_PopupTextColor", "#000000");
    }

    /**
     * Hex case varies among the literals (#FFFFFF here, #ffffff elsewhere), and CSS treats both
     * spellings as the same color.
     */
    @Override
    public String getPopupSelectionBackgroundColor()
    {
        return getValueDef("Toolbar_PopupSelectionBackgroundColor", "#1976d2");
    }

    @Override
    public String getPopupSelectionTextColor()
    {
        return getValueDef("Toolbar_PopupSelectionTextColor", "#FFFFFF");
    }

    @Override
    public String getButtonMouseOverBackgroundColor()
    {
        return getValueDef("Toolbar_ButtonMouseOverBackgroundColor", "#d8e8fe");
    }

    @Override
    public String getButtonMouseOverTextColor()
    {
        return getValueDef("Toolbar_ButtonMouseOverTextColor", "#1a74d2");
    }

    @Override
    public String getButtonMouseOverBorderColor()
    {
        return getValueDef("Toolbar_ButtonMouseOverBorderColor", "#71c3ec");
    }

    /**
     * Font sizes and heights are px strings. With these literals the action toolbar is 34px high
     * with 12px text, and the pager toolbar is 30px high with 13px text.
     */
    @Override
    public String getActionToolbarFontSize()
    {
        return getValueDef("Toolbar_ActionToolbarFontSize", "12px");
    }

    @Override
    public String getActionToolbarHeight()
    {
        return getValueDef("Toolbar_ActionToolbarHeight", "34px");
    }

    @Override
    public String getReviewTitleFontSize()
    {
        return getValueDef("Toolbar_ReviewTitleFontSize", "13px");
    }

    @Override
    public String getPagerToolbarFontSize()
    {
        return getValueDef("Toolbar_PagerToolbarFontSize", "13px");
    }

    @Override
    public String getPagerToolbarHeight()
    {
        return getValueDef("Toolbar_PagerToolbarHeight", "30px");
    }

    /**
     * Stroke height (2px), stroke offset (6px) and item gap (7px) are separate lengths for pager
     * items. Nothing here relates them to each other, so each one has to be set on its own.
     */
    @Override
    public String getPagerToolbarItemStrokeHeight()
    {
        return getValueDef("Toolbar_PagerToolbarItemStrokeHeight", "2px");
    }

    @Override
    public String getPagerToolbarItemStrokeOffset()
    {
        return getValueDef("Toolbar_PagerToolbarItemStrokeOffset", "6px");
    }

    @Override
    public String getPagerToolbarItemGap()
    {
        return getValueDef("Toolbar_PagerToolbarItemGap", "7px");
    }
}
