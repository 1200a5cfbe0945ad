/*
 * Supplies window-level styling for IWebUIWindowParts: main window and workspace colors,
 * description text, tab colors for active, inactive and mouse-over states, and dialog colors for
 * body, caption, frame and buttons. Each getter passes a key and a literal to getValueDef from
 * WebUIBaseParts and returns the string. The keys use three prefixes, Window_, Tab_ and Dialog_,
 * so this one class reads entries from several key groups.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;
import com.welvitro.ccollab.datamodel.themes.IWebUIWindowParts;

import java.util.Map;

/**
 * Default implementation of IWebUIWindowParts
 *
 */
public class WebUIWindowParts extends WebUIBaseParts implements IWebUIWindowParts
{
    /**
     * Package-private; code outside this package constructs this class with a parts map.
     */
    WebUIWindowParts()
    {
        super();
    }

    public WebUIWindowParts(Map<String, IWebUIThemePart> themeParts)
    {
        super(themeParts);
    }

    @Override
    public String getBackgroundColor()
    {
        return getValueDef("Window_BackgroundColor", "#22232A");
    }

    @Override
    public String getTextColor()
    {
        return getValueDef("Window_TextColor", "#ffffff");
    }

    /**
     * #AAA is CSS shorthand hex for #AAAAAA, so code that expects six hex digits must expand it
     * first.
     */
    @Override
    public String getLoginPromptTextColor()
    {
        return getValueDef("Window_LoginPromptTextColor", "#AAA");
    }

    /**
     * The key is Window_TextDescriptionColor, with the words in a different order from the method
     * name. A theme entry must use the key's spelling.
     */
    @Override
    public String getDescriptionTextColor()
    {
        return getValueDef("Window_TextDescriptionColor", "#606060");
    }

    /**
     * This getter is likewise keyed Window_TextDescriptionFontSize, and its value is a length
     * string such as 11px.
     */
    @Override
    public String getDescriptionTextFontSize()
    {
        return getValueDef("Window_TextDescriptionFontSize", "11px");
    }

    @Override
    public String getWorkspaceColor()
    {
        return getValueDef("Window_WorkspaceColor", "#72c2ec");
    }

    @Override
    public String getWorkspaceTextColor()
    {
        return getValueDef("Window_WorkspaceTextColor", "#000000");
    }

    /**
     * The active tab frame and background share #1974D2, and the inactive frame and background
     * share #d8e8fe. Each reads its own key, so a theme can split them.
     */
    @Override
    public String getTabFrameColor()
    {
        return getValueDef("Tab_FrameColor", "#1974D2");
    }

    @Override
    public String getTabInactiveFrameColor()
    {
        return getValueDef("Tab_InactiveFrameColor", "#d8e8fe");
    }

    @Override
    public String getTabMouseOverBackgroundColor()
    {
        return getValueDef("Tab_MouseOverBackgroundColor", "#4688CE");
    }

    @Override
    public String getTabMouseOverTextColor()
    {
        return getValueDef("Tab_MouseOverTextColor", "#FFFFFF");
    }

    @Override
    public String getTabBackgroundColor()
    {
        return getValueDef("Tab_BackgroundColor", "#1974D2");
    }

    @Override
    public String getTabInactiveBackgroundColor()
    {
        return getValueDef("Tab_InactiveBackgroundColor", "#d8e8fe");
    }

    @Override
    public String getTabTextColor()
    {
        return getValueDef("Tab_TextColor", "#FFFFFF");
    }

    @Override
    public String getTabInactiveTextColor()
    {
        return getValueDef("Tab_InactiveTextColor", "#505050");
    }

    /**
     * Dialog colors have their own Dialog_ keys and literals, for example #FAEEDD for the body and
     * #3D2B1F for text. They are independent of the window's #22232A background and #ffffff text.
     */
    @Override
    public String getDialogBackgroundColor()
    {
        return getValueDef("Dialog_BackgroundColor", "#FAEEDD");
    }

    @Override
    public String getDialogTextColor()
    {
        return getValueDef("Dialog_TextColor", "#3D2B1F");
    }

    @Override
    public String getDialogCaptionBackgroundColor()
    {
        return getValueDef("Dialog_CaptionBackgroundColor", "#FAE7B5");
    }

    @Override
    public String getDialogCaptionTextColor()
    {
        return getValueDef("Dialog_CaptionTextColor", "#6D6552");
    }

    @Override
    public String getDialogFrameColor()
    {
        return getValueDef("Dialog_FrameColor", "#FFDEAD");
    }

    @Override
    public String getDialogButtonsBackgroundColor()
    {
        return getValueDef("Dialog_ButtonsBackgroundColor", "#FDD9B5");
    }

    @Override
    public String getDialogButtonsTextColor()
    {
        return getValueDef("Dialog_ButtonsTextColor", "#2F353B");
    }

    @Override
    public String getDialogButtonsHoverTextColor()
    {
        return getValueDef("Dialog_ButtonsHoverTextColor", "#474A51");
    }

}
