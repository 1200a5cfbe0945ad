/*
 * Declares the system-level theme parts: error, warning and metrics message blocks, the footer
 * bar, the toolbar toggle button and workspace spacing. Each part appears as a getter followed by
 * four string constants in a fixed pattern: a key of the form Group_Name, a readable title, a
 * description and a default value. Defaults are CSS-style strings (hex colors, a decimal opacity
 * or pixel lengths), so every getter returns String rather than a parsed value.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * Constants declared in an interface are implicitly public, static and final, so every
 * implementing class and caller shares these keys and defaults, and changing a key string changes
 * it for all of them at once.
 */
public interface IWebUISystemParts extends IWebUIBaseParts {
    /**
     * Error block colors come as a background, text and border trio; the warning and metrics
     * groups below repeat the same three-part shape.
     */
    String getErrorBackgroundColor();
    String ERROR_BACKGROUND_COLOR = "Error_BackgroundColor";
    String ERROR_BACKGROUND_COLOR_TITLE = "Error block background color";
    String ERROR_BACKGROUND_COLOR_DESCRIPTION = "Background color of the system wide and error messages.";
    String DEFAULT_ERROR_BACKGROUND_COLOR = "#870102";

    String getErrorTextColor();
    String ERROR_TEXT_COLOR = "Error_TextColor";
    String ERROR_TEXT_COLOR_TITLE = "Error block text color";
    String ERROR_TEXT_COLOR_DESCRIPTION = "Text color of the system wide and error messages.";
    String DEFAULT_ERROR_TEXT_COLOR = "#ffffff";

    String getErrorBorderColor();
    String ERROR_BORDER_COLOR = "Error_BorderColor";
    String ERROR_BORDER_COLOR_TITLE = "Error block border color";
    String ERROR_BORDER_COLOR_DESCRIPTION = "Border color of the system wide and error messages.";
    String DEFAULT_ERROR_BORDER_COLOR = "#ec1c24";

    String getWarningBackgroundColor();
    String WARNING_BACKGROUND_COLOR = "Warning_BackgroundColor";
    String WARNING_BACKGROUND_COLOR_TITLE = "Warning block background color";
    String WARNING_BACKGROUND_COLOR_DESCRIPTION = "Background color of the system wide and warning messages.";
    String DEFAULT_WARNING_BACKGROUND_COLOR = "#BE7400";

    String getWarningTextColor();
    String WARNING_TEXT_COLOR = "Warning_TextColor";
    String WARNING_TEXT_COLOR_TITLE = "Warning block text color";
    String WARNING_TEXT_COLOR_DESCRIPTION = "Text color of the system wide and warning messages.";
    String DEFAULT_WARNING_TEXT_COLOR = "#FFFFFF";

    String getWarningBorderColor();
    String WARNING_BORDER_COLOR = "Warning_BorderColor";
    String WARNING_BORDER_COLOR_TITLE = "Warning block border color";
    String WARNING_BORDER_COLOR_DESCRIPTION = "Border color of the system wide and warning messages.";
    String DEFAULT_WARNING_BORDER_COLOR = "#FF8800";

    /**
     * The metrics defaults are the same three values as the error block defaults, so a theme left
     * at defaults shows both blocks alike; each group is still its own set of parts, and changing
     * one group's defaults leaves the other unchanged.
     */
    String getMetricsBackgroundColor();
    String METRICS_BACKGROUND_COLOR = "Metrics_BackgroundColor";
    String METRICS_BACKGROUND_COLOR_TITLE = "Metrics block background color";
    String METRICS_BACKGROUND_COLOR_DESCRIPTION = "Background color of the metrics block on the Review General Info section.";
    String DEFAULT_METRICS_BACKGROUND_COLOR = "#870102";

    String getMetricsTextColor();
    String METRICS_TEXT_COLOR = "Metrics_TextColor";
    String METRICS_TEXT_COLOR_TITLE = "Metrics block text color";
    String METRICS_TEXT_COLOR_DESCRIPTION = "Text color of the metrics block on the Review General Info section.";
    String DEFAULT_METRICS_TEXT_COLOR = "#ffffff";

    String getMetricsBorderColor();
    String METRICS_BORDER_COLOR = "Metrics_BorderColor";
    String METRICS_BORDER_COLOR_TITLE = "Metrics block border color";
    String METRICS_BORDER_COLOR_DESCRIPTION = "Border color of the metrics block on the Review General Info section.";
    String DEFAULT_METRICS_BORDER_COLOR = "#ec1c24";

    /**
     * The footer has separate normal and hover text colors, each with its own key and default.
     */
    String getFooterBackgroundColor();
    String FOOTER_BACKGROUND_COLOR = "Footer_BackgroundColor";
    String FOOTER_BACKGROUND_COLOR_TITLE = "Footer background color";
    String FOOTER_BACKGROUND_COLOR_DESCRIPTION = "Background color of the footer bar.";
    String DEFAULT_FOOTER_BACKGROUND_COLOR = "#22232A";

    String getFooterTextColor();
    String FOOTER_TEXT_COLOR = "Footer_TextColor";
    String FOOTER_TEXT_COLOR_TITLE = "Footer text color";
    String FOOTER_TEXT_COLOR_DESCRIPTION = "Color of the text on the footer bar.";
    String DEFAULT_FOOTER_TEXT_COLOR = "#ffffff";

    String getFooterHoverTextColor();
    String FOOTER_HOVER_TEXT_COLOR = "Footer_HoverTextColor";
    String FOOTER_HOVER_TEXT_COLOR_TITLE = "Footer hovered text color";
    String FOOTER_HOVER_TEXT_COLOR_DESCRIPTION = "Color of the text under mouse on the footer bar.";
    String DEFAULT_FOOTER_HOVER_TEXT_COLOR = "#C2F0FF";

    /**
     * These three keys use the Toolbar_ prefix although they belong to the system group; keep any
     * key added to IWebUIToolbarParts distinct from them.
     */
    String getToolbarToggleButtonBackgroundColor();
    String TOOLBAR_TOGGLE_BUTTON_BACKGROUND_COLOR = "Toolbar_ToggleButtonBackgroundColor";
    String TOOLBAR_TOGGLE_BUTTON_BACKGROUND_COLOR_TITLE = "Toolbar toggle button background color";
    String TOOLBAR_TOGGLE_BUTTON_BACKGROUND_COLOR_DESCRIPTION = "Background color of toolbar toggle button.";
    String DEFAULT_TOOLBAR_TOGGLE_BUTTON_BACKGROUND_COLOR = "#28272f";

    String getToolbarToggleButtonColor();
    String TOOLBAR_TOGGLE_BUTTON_COLOR = "Toolbar_ToggleButtonColor";
    String TOOLBAR_TOGGLE_BUTTON_COLOR_TITLE = "Toolbar toggle button foreground color";
    String TOOLBAR_TOGGLE_BUTTON_COLOR_DESCRIPTION = "Foreground color of toolbar toggle button.";
    String DEFAULT_TOOLBAR_TOGGLE_BUTTON_COLOR = "#555555";

    /**
     * Opacity is a decimal string, not a color; the default 0.15 sits in the 0 to 1 range that CSS
     * opacity accepts.
     */
    String getToolbarToggleButtonOpacity();
    String TOOLBAR_TOGGLE_BUTTON_OPACITY = "Toolbar_ToggleButtonOpacity";
    String TOOLBAR_TOGGLE_BUTTON_OPACITY_TITLE = "Toolbar toggle button opacity";
    String TOOLBAR_TOGGLE_BUTTON_OPACITY_DESCRIPTION = "Opacity for toolbar toggle button.";
    String DEFAULT_TOOLBAR_TOGGLE_BUTTON_OPACITY = "0.15";

    /**
     * Spacing parts hold CSS lengths with units, 8px here and 4px for the side margin, so a
     * non-zero value written without a unit would not be a valid CSS length.
     */
    String getWorkspaceSectionGap();
    String WORKSPACE_SECTION_GAP = "Workspace_SectionGap";
    String WORKSPACE_SECTION_GAP_TITLE = "Workspace section gap";
    String WORKSPACE_SECTION_GAP_DESCRIPTION = "A gap between sections in the Review Overview workspace area.";
    String DEFAULT_WORKSPACE_SECTION_GAP = "8px";

    String getWorkspaceSidesMargin();
    String WORKSPACE_SIDES_MARGIN = "Workspace_SidesMargin";
    String WORKSPACE_SIDES_MARGIN_TITLE = "Workspace sides margin";
    String WORKSPACE_SIDES_MARGIN_DESCRIPTION = "Workspace left and right margin.";
    String DEFAULT_WORKSPACE_SIDES_MARGIN = "4px";
}
