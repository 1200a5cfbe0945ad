/*
 * Declares the control section of a web UI theme with the same per-setting pattern as the chat
 * part: a Control_-prefixed key, a title, a description, a default hex string and a String getter.
 * The settings cover normal, disabled, hover, pressed and selection states. Each state has
 * background and text colors, and every state except selection also has a border color.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * getBackgroundColor() and getTextColor() have the same signatures as in IWebUIGridParts, so one
 * method would serve both interfaces in a class that implements both. In such a class, an
 * unqualified use of BACKGROUND_COLOR or TEXT_COLOR would be ambiguous and would not compile.
 */
public interface IWebUIControlParts extends IWebUIBaseParts {

    static final String BACKGROUND_COLOR = "Control_BackgroundColor";

    static final String BACKGROUND_COLOR_TITLE = "Normal background color";

    static final String BACKGROUND_COLOR_DESCRIPTION = "The background color of the control.";

    static final String DEFAULT_BACKGROUND_COLOR = "#ffffff";

    public String getBackgroundColor();

    static final String TEXT_COLOR = "Control_TextColor";

    static final String TEXT_COLOR_TITLE = "Normal text color";

    static final String TEXT_COLOR_DESCRIPTION = "";

    static final String DEFAULT_TEXT_COLOR = "#000000";

    public String getTextColor();

    static final String BORDER_COLOR = "Control_BorderColor";

    static final String BORDER_COLOR_TITLE = "Normal border color";

    static final String BORDER_COLOR_DESCRIPTION = "";

    static final String DEFAULT_BORDER_COLOR = "#cccccc";

    public String getBorderColor();

    static final String DISABLED_BACKGROUND_COLOR = "Control_DisabledBackgroundColor";

    static final String DISABLED_BACKGROUND_COLOR_TITLE = "Disabled background color";

    static final String DISABLED_BACKGROUND_COLOR_DESCRIPTION = "The background color of the disabled control.";

    /**
     * This is the same default string as DEFAULT_BORDER_COLOR, "#cccccc".
     */
    static final String DEFAULT_DISABLED_BACKGROUND_COLOR = "#cccccc";

    public String getDisabledBackgroundColor();

    static final String DISABLED_TEXT_COLOR = "Control_DisabledTextColor";

    static final String DISABLED_TEXT_COLOR_TITLE = "Disabled text color";

    static final String DISABLED_TEXT_COLOR_DESCRIPTION = "";

    static final String DEFAULT_DISABLED_TEXT_COLOR = "#696969";

    public String getDisabledTextColor();

    static final String DISABLED_BORDER_COLOR = "Control_DisabledBorderColor";

    static final String DISABLED_BORDER_COLOR_TITLE = "Disabled border color";

    static final String DISABLED_BORDER_COLOR_DESCRIPTION = "";

    static final String DEFAULT_DISABLED_BORDER_COLOR = "#aaaaaa";

    public String getDisabledBorderColor();

    /**
     * The MOUSE_OVER_ constants and keys say MouseOver while their titles say Hover, so search for
     * both words when looking for this setting.
     */
    static final String MOUSE_OVER_BACKGROUND_COLOR = "Control_MouseOverBackgroundColor";

    static final String MOUSE_OVER_BACKGROUND_COLOR_TITLE = "Hover background color";

    static final String MOUSE_OVER_BACKGROUND_COLOR_DESCRIPTION = "";

    static final String DEFAULT_MOUSE_OVER_BACKGROUND_COLOR = "#F2F7FF";

    public String getMouseOverBackgroundColor();

    static final String MOUSE_OVER_TEXT_COLOR = "Control_MouseOverTextColor";

    static final String MOUSE_OVER_TEXT_COLOR_TITLE = "Hover text color";

    static final String MOUSE_OVER_TEXT_COLOR_DESCRIPTION = "";

    static final String DEFAULT_MOUSE_OVER_TEXT_COLOR = "#1800AA";

    public String getMouseOverTextColor();

    static final String MOUSE_OVER_BORDER_COLOR = "Control_MouseOverBorderColor";

    static final String MOUSE_OVER_BORDER_COLOR_TITLE = "Hover border color";

    static final String MOUSE_OVER_BORDER_COLOR_DESCRIPTION = "";

    static final String DEFAULT_MOUSE_OVER_BORDER_COLOR = "#dddddd";

    public String getMouseOverBorderColor();

    /**
     * The titles name pressed and focused together, and this interface has no separate focused
     * key, so these three colors cover both states.
     */
    static final String PRESSED_BACKGROUND_COLOR = "Control_PressedBackgroundColor";

    static final String PRESSED_BACKGROUND_COLOR_TITLE = "Pressed (focused) background color";

    static final String PRESSED_BACKGROUND_COLOR_DESCRIPTION = "";

    static final String DEFAULT_PRESSED_BACKGROUND_COLOR = "#ffffff";

    public String getPressedBackgroundColor();

    static final String PRESSED_TEXT_COLOR = "Control_PressedTextColor";

    static final String PRESSED_TEXT_COLOR_TITLE = "Pressed (focused) text color";

    static final String PRESSED_TEXT_COLOR_DESCRIPTION = "";

    static final String DEFAULT_PRESSED_TEXT_COLOR = "#1A153F";

    public String getPressedTextColor();

    static final String PRESSED_BORDER_COLOR = "Control_PressedBorderColor";

    static final String PRESSED_BORDER_COLOR_TITLE = "Pressed (focused) border color";

    static final String PRESSED_BORDER_COLOR_DESCRIPTION = "";

    static final String DEFAULT_PRESSED_BORDER_COLOR = "#bbbbbb";

    public String getPressedBorderColor();

    /**
     * Selection has only background and text keys, with no border key, and its descriptions limit
     * it to the selected item in list controls.
     */
    static final String SELECTION_BACKGROUND_COLOR = "Control_SelectionBackgroundColor";

    static final String SELECTION_BACKGROUND_COLOR_TITLE = "Selection background color";

    static final String SELECTION_BACKGROUND_COLOR_DESCRIPTION = "Background color of the selected item in the list controls.";

    static final String DEFAULT_SELECTION_BACKGROUND_COLOR = "#1976d2";

    public String getSelectionBackgroundColor();

    static final String SELECTION_TEXT_COLOR = "Control_SelectionTextColor";

    static final String SELECTION_TEXT_COLOR_TITLE = "Selection text color";

    static final String SELECTION_TEXT_COLOR_DESCRIPTION = "Text color of the selected item in the list controls.";

    static final String DEFAULT_SELECTION_TEXT_COLOR = "#FFFFFF";

    public String getSelectionTextColor();

}
