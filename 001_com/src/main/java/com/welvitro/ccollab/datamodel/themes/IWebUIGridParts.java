/*
 * Declares the grid section of a web UI theme using the same pattern as the other parts: a key, a
 * title, a description, a default and a String getter, with every key prefixed Grid_. The settings
 * cover the header row, the grid lines, separate odd and even row backgrounds, the background of
 * the grid's free space and the text color.
 */
package com.welvitro.ccollab.datamodel.themes;

public interface IWebUIGridParts extends IWebUIBaseParts {

    static final String HEADER_TEXT_COLOR = "Grid_HeaderTextColor";

    static final String HEADER_TEXT_COLOR_TITLE = "Header text color";

    static final String HEADER_TEXT_COLOR_DESCRIPTION = "The text color of the grid header row.";

    static final String DEFAULT_HEADER_TEXT_COLOR = "#000000";

    public String getHeaderTextColor();

    static final String HEADER_BACKGROUND_COLOR = "Grid_HeaderBackgroundColor";

    static final String HEADER_BACKGROUND_COLOR_TITLE = "Header background color";

    static final String HEADER_BACKGROUND_COLOR_DESCRIPTION = "The background color of the grid header row.";

    static final String DEFAULT_HEADER_BACKGROUND_COLOR = "#d8e8ff";

    public String getHeaderBackgroundColor();

    static final String LINE_COLOR = "Grid_LineColor";

    static final String LINE_COLOR_TITLE = "Grid line color";

    static final String LINE_COLOR_DESCRIPTION = "The color of the grid lines.";

    static final String DEFAULT_LINE_COLOR = "#c9c8c8";

    public String getLineColor();

    /**
     * Odd and even rows each have a key, so rows can be striped. With default values, odd rows
     * share "#ffffff" with DEFAULT_BACKGROUND_COLOR and only even rows differ.
     */
    static final String ODD_ROW_COLOR = "Grid_OddRowColor";

    static final String ODD_ROW_COLOR_TITLE = "Odd row background color";

    static final String ODD_ROW_COLOR_DESCRIPTION = "";

    static final String DEFAULT_ODD_ROW_COLOR = "#ffffff";

    public String getOddRowColor();

    static final String EVEN_ROW_COLOR = "Grid_EvenRowColor";

    static final String EVEN_ROW_COLOR_TITLE = "Even row background color";

    static final String EVEN_ROW_COLOR_DESCRIPTION = "";

    static final String DEFAULT_EVEN_ROW_COLOR = "#f2f2f2";

    public String getEvenRowColor();

    /**
     * The key is Grid_BackgroundColor, distinct from Control_BackgroundColor even though the
     * constant name and getter match IWebUIControlParts. The description limits it to the grid's
     * free space, not its rows.
     */
    static final String BACKGROUND_COLOR = "Grid_BackgroundColor";

    static final String BACKGROUND_COLOR_TITLE = "Background color";

    static final String BACKGROUND_COLOR_DESCRIPTION = "The background color of the grid's free space.";

    static final String DEFAULT_BACKGROUND_COLOR = "#ffffff";

    public String getBackgroundColor();

    static final String TEXT_COLOR = "Grid_TextColor";

    static final String TEXT_COLOR_TITLE = "Text Color";

    static final String TEXT_COLOR_DESCRIPTION = "The color of the grid's text.";

    static final String DEFAULT_TEXT_COLOR = "#000000";

    public String getTextColor();

}
