/*
 * Declares a set of named string settings for the look of a diff and source viewer. Each setting
 * is written as four constants and one getter: a key beginning "Highlighting_", a title, a
 * description, a default value, and a method that returns the setting as a String. The constants
 * are interface fields, so Java makes them public, static and final, and every implementation
 * shares them; implementations supply only the getters. Default values are CSS value text: hex
 * colours, pixel widths and a font-weight keyword. The interface extends IWebUIBaseParts, holds no
 * state and needs no call order of its own.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * Every getter returns String, including the width and weight settings, so a value keeps its unit
 * or keyword in the text, as in "0px" rather than 0; code that needs a number has to parse it.
 */
public interface IWebUIHighlightingParts extends IWebUIBaseParts {
    /**
     * Each key is the prefix "Highlighting_" plus the constant name in PascalCase, so
     * BACKGROUND_COLOR maps to "Highlighting_BackgroundColor" and INNER_BORDER_WIDTH to
     * "Highlighting_InnerBorderWidth"; all keys in this interface are distinct, and a new part
     * should keep both the pattern and the uniqueness.
     */
    String BACKGROUND_COLOR = "Highlighting_BackgroundColor";
    String BACKGROUND_COLOR_TITLE = "Background color";
    String BACKGROUND_COLOR_DESCRIPTION = "The background color of the diff viewer.";
    String DEFAULT_BACKGROUND_COLOR = "#ffffff";

    /**
     * Getters sit beside their constants only for grouping; Java allows fields and methods in any
     * order within an interface, and every getter here is implicitly public and abstract.
     */
    String getBackgroundColor();

    String TEXT_COLOR = "Highlighting_TextColor";
    String TEXT_COLOR_TITLE = "Text Color";
    String TEXT_COLOR_DESCRIPTION = "The color of the diff viewer text.";
    String DEFAULT_TEXT_COLOR = "#000000";

    String getTextColor();

    //==================================================================================================================
    //Diff viewer
    //==================================================================================================================

    //Added parts
    String ADDED_BACKGROUND_COLOR = "Highlighting_AddedBackgroundColor";
    String ADDED_BACKGROUND_COLOR_TITLE = "Added background color";
    String ADDED_BACKGROUND_COLOR_DESCRIPTION = "The background color of the added content.";
    /**
     * In the added, deleted and changed groups the border default differs from the background
     * default, as "#B0F0B0" against "#C0FFC0" here, so each block's edge and fill are separate
     * values that can be set independently.
     */
    String DEFAULT_ADDED_BACKGROUND_COLOR = "#C0FFC0";

    String getAddedBackgroundColor();

    String ADDED_BORDER_COLOR = "Highlighting_AddedBorderColor";
    String ADDED_BORDER_COLOR_TITLE = "Added border color";
    String ADDED_BORDER_COLOR_DESCRIPTION = "The border color of the added content.";
    String DEFAULT_ADDED_BORDER_COLOR = "#B0F0B0";

    String getAddedBorderColor();

    //Deleted parts
    String DELETED_BACKGROUND_COLOR = "Highlighting_DeletedBackgroundColor";
    String DELETED_BACKGROUND_COLOR_TITLE = "Deleted background color";
    String DELETED_BACKGROUND_COLOR_DESCRIPTION = "The background color of the deleted content.";
    String DEFAULT_DELETED_BACKGROUND_COLOR = "#FFCCCC";

    String getDeletedBackgroundColor();

    String DELETED_BORDER_COLOR = "Highlighting_DeletedBorderColor";
    String DELETED_BORDER_COLOR_TITLE = "Deleted border color";
    String DELETED_BORDER_COLOR_DESCRIPTION = "The border color of the deleted content.";
    String DEFAULT_DELETED_BORDER_COLOR = "#F0B0B0";

    String getDeletedBorderColor();

    //Changed parts
    String CHANGED_BACKGROUND_COLOR = "Highlighting_ChangedBackgroundColor";
    String CHANGED_BACKGROUND_COLOR_TITLE = "Changed background color";
    String CHANGED_BACKGROUND_COLOR_DESCRIPTION = "The background color of the changed content.";
    String DEFAULT_CHANGED_BACKGROUND_COLOR = "#FFFFCC";

    String getChangedBackgroundColor();

    String CHANGED_BORDER_COLOR = "Highlighting_ChangedBorderColor";
    String CHANGED_BORDER_COLOR_TITLE = "Changed border color";
    String CHANGED_BORDER_COLOR_DESCRIPTION = "The border color of the changed content.";
    String DEFAULT_CHANGED_BORDER_COLOR = "#EEEE99";

    String getChangedBorderColor();

    //Inner added parts
    String INNER_ADDED_BACKGROUND_COLOR = "Highlighting_InnerAddedBackgroundColor";
    String INNER_ADDED_BACKGROUND_COLOR_TITLE = "Inner added background color";
    String INNER_ADDED_BACKGROUND_COLOR_DESCRIPTION = "The background color of the inner added content.";
    /**
     * In the three inner groups, unlike the outer ones, each border default repeats its background
     * default, here "#90F090" for both, so at default settings an inner border, if drawn, has the
     * same colour as the fill it surrounds.
     */
    String DEFAULT_INNER_ADDED_BACKGROUND_COLOR = "#90F090";

    String getInnerAddedBackgroundColor();

    String INNER_ADDED_BORDER_COLOR = "Highlighting_InnerAddedBorderColor";
    String INNER_ADDED_BORDER_COLOR_TITLE = "Inner added border color";
    String INNER_ADDED_BORDER_COLOR_DESCRIPTION = "The border color of the inner added content.";
    String DEFAULT_INNER_ADDED_BORDER_COLOR = "#90F090";

    String getInnerAddedBorderColor();

    //Inner deleted parts
    String INNER_DELETED_BACKGROUND_COLOR = "Highlighting_InnerDeletedBackgroundColor";
    String INNER_DELETED_BACKGROUND_COLOR_TITLE = "Inner deleted background color";
    String INNER_DELETED_BACKGROUND_COLOR_DESCRIPTION = "The background color of the inner deleted content.";
    String DEFAULT_INNER_DELETED_BACKGROUND_COLOR = "#EE8888";

    String getInnerDeletedBackgroundColor();

    String INNER_DELETED_BORDER_COLOR = "Highlighting_InnerDeletedBorderColor";
    String INNER_DELETED_BORDER_COLOR_TITLE = "Inner deleted border color";
    String INNER_DELETED_BORDER_COLOR_DESCRIPTION = "The border color of the inner deleted content.";
    String DEFAULT_INNER_DELETED_BORDER_COLOR = "#EE8888";

    String getInnerDeletedBorderColor();

    //Inner changed parts
    String INNER_CHANGED_BACKGROUND_COLOR = "Highlighting_InnerChangedBackgroundColor";
    String INNER_CHANGED_BACKGROUND_COLOR_TITLE = "Inner changed background color";
    String INNER_CHANGED_BACKGROUND_COLOR_DESCRIPTION = "The background color of the inner changed content.";
    String DEFAULT_INNER_CHANGED_BACKGROUND_COLOR = "#FFFF88";

    String getInnerChangedBackgroundColor();

    String INNER_CHANGED_BORDER_COLOR = "Highlighting_InnerChangedBorderColor";
    String INNER_CHANGED_BORDER_COLOR_TITLE = "Inner changed border color";
    String INNER_CHANGED_BORDER_COLOR_DESCRIPTION = "The border color of the inner changed content.";
    String DEFAULT_INNER_CHANGED_BORDER_COLOR = "#FFFF88";

    String getInnerChangedBorderColor();

    String INNER_BORDER_WIDTH = "Highlighting_InnerBorderWidth";
    String INNER_BORDER_WIDTH_TITLE = "Inner change border width";
    String INNER_BORDER_WIDTH_DESCRIPTION = "The border width of the inner changed content.";
    /**
     * The default is a zero CSS length, so at default settings a border given this width takes up
     * no space and its colour is not seen; a replacement value needs its unit, as in "1px", since
     * the getter hands back text. One width key serves all three inner groups.
     */
    String DEFAULT_INNER_BORDER_WIDTH = "0px";

    String getInnerBorderWidth();

    //Miscellaneous parts
    String MARGIN_BACKGROUND_COLOR = "Highlighting_MarginBackgroundColor";
    String MARGIN_BACKGROUND_COLOR_TITLE = "Margin background color";
    String MARGIN_BACKGROUND_COLOR_DESCRIPTION = "The background color of the margin column.";
    /**
     * This default is "#FFFFFF" while DEFAULT_BACKGROUND_COLOR is "#ffffff"; as CSS hex colours
     * they are the same colour, but as Java strings String.equals reports them different.
     */
    String DEFAULT_MARGIN_BACKGROUND_COLOR = "#FFFFFF";

    String getMarginBackgroundColor();

    //Line number parts
    String LINE_NUMBER_BACKGROUND_COLOR = "Highlighting_LineNumberBackgroundColor";
    String LINE_NUMBER_BACKGROUND_COLOR_TITLE = "Line number background color";
    String LINE_NUMBER_BACKGROUND_COLOR_DESCRIPTION = "The background color of the line number column.";
    String DEFAULT_LINE_NUMBER_BACKGROUND_COLOR = "#DDECFE";

    String getLineNumberBackgroundColor();

    String LINE_NUMBER_TEXT_COLOR = "Highlighting_LineNumberTextColor";
    String LINE_NUMBER_TEXT_COLOR_TITLE = "Line number text color";
    String LINE_NUMBER_TEXT_COLOR_DESCRIPTION = "The text color of the line number column.";
    String DEFAULT_LINE_NUMBER_TEXT_COLOR = "#333333";

    String getLineNumberTextColor();

    String LINE_NUMBER_BORDER_COLOR = "Highlighting_LineNumberBorderColor";
    String LINE_NUMBER_BORDER_COLOR_TITLE = "Line number border color";
    String LINE_NUMBER_BORDER_COLOR_DESCRIPTION = "The border color of the line number column.";
    /**
     * The border default equals the line-number background default, both "#DDECFE", so by default
     * the column's border and fill share one colour.
     */
    String DEFAULT_LINE_NUMBER_BORDER_COLOR = "#DDECFE";

    String getLineNumberBorderColor();

    //Selected line parts
    String SELECTED_LINE_OUTLINE_COLOR = "Highlighting_SelectedLineOutlineColor";
    String SELECTED_LINE_OUTLINE_COLOR_TITLE = "Selected line outline color";
    String SELECTED_LINE_OUTLINE_COLOR_DESCRIPTION = "The color of the selected line outline.";
    String DEFAULT_SELECTED_LINE_OUTLINE_COLOR = "#225EF0";

    String getSelectedLineOutlineColor();

    String SELECTED_LINE_OUTLINE_WIDTH = "Highlighting_SelectedLineOutlineWidth";
    String SELECTED_LINE_OUTLINE_WIDTH_TITLE = "Selected line outline width";
    String SELECTED_LINE_OUTLINE_WIDTH_DESCRIPTION = "The width the selected line width.";
    /**
     * Outline colour and width are separate keys; the width default "1px" keeps its unit in the
     * string, and a width of "0px" would leave the outline colour with nothing to show.
     */
    String DEFAULT_SELECTED_LINE_OUTLINE_WIDTH = "1px";

    String getSelectedLineOutlineWidth();

    String SELECTED_LINE_NUMBER_TEXT_COLOR = "Highlighting_SelectedLineNumberTextColor";
    String SELECTED_LINE_NUMBER_TEXT_COLOR_TITLE = "Selected line number text color";
    String SELECTED_LINE_NUMBER_TEXT_COLOR_DESCRIPTION = "The text color of the selected line number.";
    String DEFAULT_SELECTED_LINE_NUMBER_TEXT_COLOR = "#FFFFFF";

    String getSelectedLineNumberTextColor();

    /////////////////////////
    //Code
    /////////////////////////
    String CODE_COMMENT_TEXT_COLOR = "Highlighting_CodeCommentTextColor";
    /**
     * The code group covers token styling: text colours for comments, constants, keywords and
     * functions, plus font weights for keywords and functions only.
     */
    String CODE_COMMENT_TEXT_COLOR_TITLE = "Color of the comment";
    String CODE_COMMENT_TEXT_COLOR_DESCRIPTION = "The text color of the comment.";
    String DEFAULT_CODE_COMMENT_TEXT_COLOR = "#777777";

    String getCodeCommentTextColor();

    String CODE_CONSTANT_TEXT_COLOR = "Highlighting_CodeConstantTextColor";
    String CODE_CONSTANT_TEXT_COLOR_TITLE = "Color of the constant";
    String CODE_CONSTANT_TEXT_COLOR_DESCRIPTION = "The text color of the constant.";
    String DEFAULT_CODE_CONSTANT_TEXT_COLOR = "#000088";

    String getCodeConstantTextColor();

    String CODE_KEYWORD_TEXT_COLOR = "Highlighting_CodeKeywordTextColor";
    String CODE_KEYWORD_TEXT_COLOR_TITLE = "Color of the keyword";
    String CODE_KEYWORD_TEXT_COLOR_DESCRIPTION = "The text color of the keyword.";
    String DEFAULT_CODE_KEYWORD_TEXT_COLOR = "#884488";

    String getCodeKeywordTextColor();

    String CODE_KEYWORD_FONT_WEIGHT = "Highlighting_CodeKeywordFontWeight";
    String CODE_KEYWORD_FONT_WEIGHT_TITLE = "Font weight of the keyword";
    String CODE_KEYWORD_FONT_WEIGHT_DESCRIPTION = "The font weight of the keyword.";
    /**
     * "bold" is a CSS font-weight keyword; because the value is free text, a numeric weight such
     * as "700" fits the same getter.
     */
    String DEFAULT_CODE_KEYWORD_FONT_WEIGHT = "bold";

    String getCodeKeywordFontWeight();

    String CODE_FUNCTION_TEXT_COLOR = "Highlighting_CodeFunctionTextColor";
    String CODE_FUNCTION_TEXT_COLOR_TITLE = "Color of the function";
    String CODE_FUNCTION_TEXT_COLOR_DESCRIPTION = "The text color of the function.";
    /**
     * The function defaults repeat the keyword defaults, "#884488" and "bold", yet live under
     * their own keys, so changing one setting leaves the other as it was.
     */
    String DEFAULT_CODE_FUNCTION_TEXT_COLOR = "#884488";

    String getCodeFunctionTextColor();

    String CODE_FUNCTION_FONT_WEIGHT = "Highlighting_CodeFunctionFontWeight";
    String CODE_FUNCTION_FONT_WEIGHT_TITLE = "Font weight of the function";
    String CODE_FUNCTION_FONT_WEIGHT_DESCRIPTION = "The font weight of the function.";
    String DEFAULT_CODE_FUNCTION_FONT_WEIGHT = "bold";

    String getCodeFunctionFontWeight();
}
