/*
 * Declares the toolbar theme parts: colors for the bar, its alternative variant, highlighted
 * elements, dropdown popups and hovered buttons, plus font sizes, heights and pager item metrics.
 * Each part is a getter followed by a key, title, description and default constant, all strings,
 * and every key here begins with Toolbar_. Color defaults are hex strings and size defaults are
 * pixel lengths, and the getters return them unparsed.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * Constant names here lack a group prefix, as BACKGROUND_COLOR, while the key strings carry
 * Toolbar_, so the constant name and the key text differ.
 */
public interface IWebUIToolbarParts extends IWebUIBaseParts {
    /**
     * The base and alternative pairs have separate defaults; the alternative values are fixed
     * strings, not derived from the base pair, so changing the base leaves the variation
     * untouched.
     */
    String getBackgroundColor();
    String BACKGROUND_COLOR = "Toolbar_BackgroundColor";
    String BACKGROUND_COLOR_TITLE = "Toolbar background color";
    String BACKGROUND_COLOR_DESCRIPTION = "The background color of the toolbar.";
    String DEFAULT_BACKGROUND_COLOR = "#f1f3ff";

    String getTextColor();
    String TEXT_COLOR = "Toolbar_TextColor";
    String TEXT_COLOR_TITLE = "Toolbar text color";
    String TEXT_COLOR_DESCRIPTION = "The text color of the toolbar.";
    String DEFAULT_TEXT_COLOR = "#000000";

    String getAltBackgroundColor();
    String ALT_BACKGROUND_COLOR = "Toolbar_AltBackgroundColor";
    String ALT_BACKGROUND_COLOR_TITLE = "Toolbar alternative background color";
    String ALT_BACKGROUND_COLOR_DESCRIPTION = "The variation of the background color of the toolbar.";
    String DEFAULT_ALT_BACKGROUND_COLOR = "#dee0ec";

    String getAltTextColor();
    String ALT_TEXT_COLOR = "Toolbar_AltTextColor";
    String ALT_TEXT_COLOR_TITLE = "Toolbar alternative text color";
    String ALT_TEXT_COLOR_DESCRIPTION = "The variation of the text color of the toolbar.";
    String DEFAULT_ALT_TEXT_COLOR = "#696969";

    /**
     * The key strings use Highlight while the constant and getter names use Highlighted; code that
     * matches on keys must use the strings as written.
     */
    String getHighlightedBackgroundColor();
    String HIGHLIGHTED_BACKGROUND_COLOR = "Toolbar_HighlightBackgroundColor";
    String HIGHLIGHTED_BACKGROUND_COLOR_TITLE = "Highlighted background color";
    String HIGHLIGHTED_BACKGROUND_COLOR_DESCRIPTION = "The color or background of the special highlighted element.";
    String DEFAULT_HIGHLIGHTED_BACKGROUND_COLOR = "#00b2ff";

    String getHighlightedTextColor();
    String HIGHLIGHTED_TEXT_COLOR = "Toolbar_HighlightTextColor";
    String HIGHLIGHTED_TEXT_COLOR_TITLE = "Highlighted text color";
    String HIGHLIGHTED_TEXT_COLOR_DESCRIPTION = "The text color of the special highlighted element.";
    String DEFAULT_HIGHLIGHTED_TEXT_COLOR = "#ffffff";

    /**
     * The popup background default is the same hex value as the alternative toolbar background
     * default, but the two are independent parts and can differ once either value is set.
     */
    String getPopupBackgroundColor();
    String POPUP_BACKGROUND_COLOR = "Toolbar_PopupBackgroundColor";
    String POPUP_BACKGROUND_COLOR_TITLE = "Dropdown menu background color";
    String POPUP_BACKGROUND_COLOR_DESCRIPTION = "The background color of the popup menu or dropdown list.";
    String DEFAULT_POPUP_BACKGROUND_COLOR = "#dee0ec";

    String getPopupTextColor();
    String POPUP_TEXT_COLOR = "Toolbar_PopupTextColor";
    String POPUP_TEXT_COLOR_TITLE = "Dropdown menu items text color";
    String POPUP_TEXT_COLOR_DESCRIPTION = "The text color of the menu item.";
    String DEFAULT_POPUP_TEXT_COLOR = "#000000";

    /**
     * Selection colors apply to the chosen popup item, giving a background and text pair separate
     * from the plain popup pair above.
     */
    String getPopupSelectionBackgroundColor();
    String POPUP_SELECTION_BACKGROUND_COLOR = "Toolbar_PopupSelectionBackgroundColor";
    String POPUP_SELECTION_BACKGROUND_COLOR_TITLE = "Dropdown menu selection background color";
    String POPUP_SELECTION_BACKGROUND_COLOR_DESCRIPTION = "Background color of the selected item of the dropdown menu or popup.";
    String DEFAULT_POPUP_SELECTION_BACKGROUND_COLOR = "#1976d2";

    String getPopupSelectionTextColor();
    String POPUP_SELECTION_TEXT_COLOR = "Toolbar_PopupSelectionTextColor";
    String POPUP_SELECTION_TEXT_COLOR_TITLE = "Dropdown menu selection text color";
    String POPUP_SELECTION_TEXT_COLOR_DESCRIPTION = "Text color of the selected item of the dropdown menu or popup.";
    String DEFAULT_POPUP_SELECTION_TEXT_COLOR = "#FFFFFF";

    /**
     * Hover styling has three parts, background, text and border, in the same shape as the error
     * and warning trios in the system parts.
     */
    String getButtonMouseOverBackgroundColor();
    String BUTTON_MOUSE_OVER_BACKGROUND_COLOR = "Toolbar_ButtonMouseOverBackgroundColor";
    String BUTTON_MOUSE_OVER_BACKGROUND_COLOR_TITLE = "Toolbar button hover background color";
    String BUTTON_MOUSE_OVER_BACKGROUND_COLOR_DESCRIPTION = "The background color of the toolbar button under mouse cursor.";
    String DEFAULT_BUTTON_MOUSE_OVER_BACKGROUND_COLOR = "#d8e8fe";

    String getButtonMouseOverTextColor();
    String BUTTON_MOUSE_OVER_TEXT_COLOR = "Toolbar_ButtonMouseOverTextColor";
    String BUTTON_MOUSE_OVER_TEXT_COLOR_TITLE = "Toolbar button hover text color";
    String BUTTON_MOUSE_OVER_TEXT_COLOR_DESCRIPTION = "The text color of the toolbar button under mouse cursor.";
    String DEFAULT_BUTTON_MOUSE_OVER_TEXT_COLOR = "#1a74d2";

    String getButtonMouseOverBorderColor();
    String BUTTON_MOUSE_OVER_BORDER_COLOR = "Toolbar_ButtonMouseOverBorderColor";
    String BUTTON_MOUSE_OVER_BORDER_COLOR_TITLE = "Toolbar button hover border color";
    String BUTTON_MOUSE_OVER_BORDER_COLOR_DESCRIPTION = "The border color of the toolbar button under mouse cursor.";
    String DEFAULT_BUTTON_MOUSE_OVER_BORDER_COLOR = "#71c3ec";

    /**
     * Font sizes and heights are pixel strings; the action toolbar defaults to a 12px font in a
     * 34px bar, leaving 22px between the font size and the bar height.
     */
    String getActionToolbarFontSize();
    String ACTION_TOOLBAR_FONT_SIZE = "Toolbar_ActionToolbarFontSize";
    String ACTION_TOOLBAR_FONT_SIZE_TITLE = "Actions toolbar font size";
    String ACTION_TOOLBAR_FONT_SIZE_DESCRIPTION = "The size of the font used on the actions toolbar.";
    String DEFAULT_ACTION_TOOLBAR_FONT_SIZE = "12px";

    String getActionToolbarHeight();
    String ACTION_TOOLBAR_HEIGHT = "Toolbar_ActionToolbarHeight";
    String ACTION_TOOLBAR_HEIGHT_TITLE = "Actions toolbar height";
    String ACTION_TOOLBAR_HEIGHT_DESCRIPTION = "The desired height of the actions toolbar.";
    String DEFAULT_ACTION_TOOLBAR_HEIGHT = "34px";

    /**
     * The review title and the pager toolbar font sizes both default to 13px, one pixel above the
     * action toolbar font; each is its own part and can be changed alone.
     */
    String getReviewTitleFontSize();
    String REVIEW_TITLE_FONT_SIZE = "Toolbar_ReviewTitleFontSize";
    String REVIEW_TITLE_FONT_SIZE_TITLE = "Review title font size";
    String REVIEW_TITLE_FONT_SIZE_DESCRIPTION = "The size of the font used for the review title.";
    String DEFAULT_REVIEW_TITLE_FONT_SIZE = "13px";

    String getPagerToolbarFontSize();
    String PAGER_TOOLBAR_FONT_SIZE = "Toolbar_PagerToolbarFontSize";
    String PAGER_TOOLBAR_FONT_SIZE_TITLE = "Pager toolbar font size";
    String PAGER_TOOLBAR_FONT_SIZE_DESCRIPTION = "The size of the font used on the pager toolbar.";
    String DEFAULT_PAGER_TOOLBAR_FONT_SIZE = "13px";

    /**
     * The pager bar defaults to 30px, 4px shorter than the action toolbar default of 34px.
     */
    String getPagerToolbarHeight();
    String PAGER_TOOLBAR_HEIGHT = "Toolbar_PagerToolbarHeight";
    String PAGER_TOOLBAR_HEIGHT_TITLE = "Pager toolbar height";
    String PAGER_TOOLBAR_HEIGHT_DESCRIPTION = "The desired height of the pager toolbar.";
    String DEFAULT_PAGER_TOOLBAR_HEIGHT = "30px";

    /**
     * The stroke marks the selected pager item: its height is the stroke's thickness, 2px by
     * default, and the offset moves it horizontally, 6px by default, as the descriptions state.
     */
    String getPagerToolbarItemStrokeHeight();
    String PAGER_TOOLBAR_ITEM_STROKE_HEIGHT = "Toolbar_PagerToolbarItemStrokeHeight";
    String PAGER_TOOLBAR_ITEM_STROKE_HEIGHT_TITLE = "Pager toolbar selected item stroke height";
    String PAGER_TOOLBAR_ITEM_STROKE_HEIGHT_DESCRIPTION = "The height of the selected item's stroke on the pager toolbar.";
    String DEFAULT_PAGER_TOOLBAR_ITEM_STROKE_HEIGHT = "2px";

    String getPagerToolbarItemStrokeOffset();
    String PAGER_TOOLBAR_ITEM_STROKE_OFFSET = "Toolbar_PagerToolbarItemStrokeOffset";
    String PAGER_TOOLBAR_ITEM_STROKE_OFFSET_TITLE = "Pager toolbar selected item stroke offset";
    String PAGER_TOOLBAR_ITEM_STROKE_OFFSET_DESCRIPTION = "The horizontal offset of the selected item's stroke on the pager toolbar.";
    String DEFAULT_PAGER_TOOLBAR_ITEM_STROKE_OFFSET = "6px";

    /**
     * The item gap, 7px by default, is the spacing between pager items and is a separate part from
     * the stroke offset above.
     */
    String getPagerToolbarItemGap();
    String PAGER_TOOLBAR_ITEM_GAP = "Toolbar_PagerToolbarItemGap";
    String PAGER_TOOLBAR_ITEM_GAP_TITLE = "Pager toolbar item gap";
    String PAGER_TOOLBAR_ITEM_GAP_DESCRIPTION = "The space between pager toolbar items.";
    String DEFAULT_PAGER_TOOLBAR_ITEM_GAP = "7px";
}
