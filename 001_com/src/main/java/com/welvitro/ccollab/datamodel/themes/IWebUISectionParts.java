/*
 * Declares the setting catalogue for a section box in a web UI theme. It holds six settings, each
 * with a "Section_"-prefixed key, a title, a description, a CSS-style default string and a
 * matching String getter. It extends IWebUIBaseParts and keeps the same key, title, description
 * and default naming pattern as the other theme parts.
 */
package com.welvitro.ccollab.datamodel.themes;

public interface IWebUISectionParts extends IWebUIBaseParts
{
    final static String BORDER_RADIUS = "Section_BorderRadius";
    final static String BORDER_RADIUS_TITLE = "Border radius";
    final static String BORDER_RADIUS_DESCRIPTION = "Section border radius.";
    /**
     * The radius default keeps its unit, 5px, inside the string rather than being a number.
     */
    final static String DEFAULT_BORDER_RADIUS = "5px";

    final static String HEADER_BACKGROUND_COLOR = "Section_HeaderBackgroundColor";
    final static String HEADER_BACKGROUND_COLOR_TITLE = "Header background color";
    final static String HEADER_BACKGROUND_COLOR_DESCRIPTION = "The background color in the header a section.";
    final static String DEFAULT_HEADER_BACKGROUND_COLOR = "#cccccc";

    final static String HEADER_TEXT_COLOR = "Section_HeaderTextColor";
    final static String HEADER_TEXT_COLOR_TITLE = "Header text color";
    final static String HEADER_TEXT_COLOR_DESCRIPTION = "The color of the text in the section's header.";
    final static String DEFAULT_HEADER_TEXT_COLOR = "#000000";

    final static String BACKGROUND_COLOR = "Section_BackgroundColor";
    final static String BACKGROUND_COLOR_TITLE = "Background color";
    final static String BACKGROUND_COLOR_DESCRIPTION = "The color of the section's workspace area.";
    final static String DEFAULT_BACKGROUND_COLOR = "#ffffff";

    final static String TEXT_COLOR = "Section_TextColor";
    final static String TEXT_COLOR_TITLE = "Text color";
    final static String TEXT_COLOR_DESCRIPTION = "The color of the text in the section's workspace area.";
    final static String DEFAULT_TEXT_COLOR = "#000000";

    final static String BORDER_COLOR = "Section_BorderColor";
    final static String BORDER_COLOR_TITLE = "Border color";
    final static String BORDER_COLOR_DESCRIPTION = "The color of the section border.";
    /**
     * This default uses upper-case hex letters, unlike the lower-case #cccccc and #ffffff defaults
     * here. A plain String comparison of colours would treat the case difference as significant.
     */
    final static String DEFAULT_BORDER_COLOR = "#98B0FF";

    /**
     * One getter per key, six in all, each returning String. The public modifier is implied for
     * interface methods.
     */
    public String getBorderRadius();

    public String getHeaderBackgroundColor();

    public String getHeaderTextColor();

    public String getBackgroundColor();

    public String getTextColor();

    public String getBorderColor();
}
