/*
 * Supplies page-wide colors and sizes through IWebUISystemParts: error, warning and metrics
 * colors, footer colors, the toolbar toggle button, and workspace spacing. Each getter hands a key
 * and a literal to getValueDef from WebUIBaseParts and returns the result untouched. Key prefixes
 * (Error_, Warning_, Metrics_, Footer_, Toolbar_, Workspace_) follow the element rather than the
 * class. The Toolbar_ prefix is also used by WebUIToolbarParts, with different key names.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUISystemParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;

import java.util.Map;

/**
 * Default implementation of IWebUISystemParts
 *
 */
public class WebUISystemParts extends WebUIBaseParts implements IWebUISystemParts
{
    /**
     * Package-private: code outside this package can only create an instance by supplying a parts
     * map.
     */
    WebUISystemParts()
    {
        super();
    }

    public WebUISystemParts(Map<String, IWebUIThemePart> themeParts)
    {
        super(themeParts);
    }

    @Override
    public String getErrorBackgroundColor()
    { return getValueDef("Error_BackgroundColor", "#870102"); }

    @Override
    public String getErrorTextColor()
    { return getValueDef("Error_TextColor", "#ffffff"); }

    @Override
    public String getErrorBorderColor()
    { return getValueDef("Error_BorderColor", "#ec1c24"); }

    @Override
    public String getWarningBackgroundColor()
    { return getValueDef("Warning_BackgroundColor", "#BE7400"); }

    @Override
    public String getWarningTextColor()
    { return getValueDef("Warning_TextColor", "#FFFFFF"); }

    @Override
    public String getWarningBorderColor()
    { return getValueDef("Warning_BorderColor", "#FF8800"); }

    /**
     * Metrics uses the same literals as the error getters (#870102, #ffffff, #ec1c24), but under
     * its own keys, so a theme can set the two apart.
     */
    @Override
    public String getMetricsBackgroundColor()
    { return getValueDef("Metrics_BackgroundColor", "#870102"); }

    @Override
    public String getMetricsTextColor()
    { return getValueDef("Metrics_TextColor", "#ffffff"); }

    @Override
    public String getMetricsBorderColor()
    { return getValueDef("Metrics_BorderColor", "#ec1c24"); }

    @Override
    public String getFooterBackgroundColor()
    { return getValueDef("Footer_BackgroundColor", "#22232A"); }

    @Override
    public String getFooterTextColor()
    { return getValueDef("Footer_TextColor", "#ffffff"); }

    @Override
    public String getFooterHoverTextColor()
    { return getValueDef("Footer_HoverTextColor", "#C2F0FF"); }

    @Override
    public String getToolbarToggleButtonBackgroundColor()
    { return getValueDef("Toolbar_ToggleButtonBackgroundColor", "#28272f"); }

    @Override
    public String getToolbarToggleButtonColor()
    { return getValueDef("Toolbar_ToggleButtonColor", "#555555"); }

    /**
     * Opacity is a unitless number held as a string, 0.15 here, unlike the px lengths elsewhere in
     * this class.
     */
    @Override
    public String getToolbarToggleButtonOpacity()
    { return getValueDef("Toolbar_ToggleButtonOpacity", "0.15"); }

    /**
     * Spacing values keep their px unit, for example 8px between sections and 4px at the sides.
     */
    @Override
    public String getWorkspaceSectionGap()
    { return getValueDef("Workspace_SectionGap", "8px"); }

    @Override
    public String getWorkspaceSidesMargin()
    { return getValueDef("Workspace_SidesMargin", "4px"); }
}
