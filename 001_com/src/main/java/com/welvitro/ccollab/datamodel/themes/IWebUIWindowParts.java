/*
 * Declares the theme settings for the main window, its tab bar and its popup dialogs, on top of
 * the parts inherited from IWebUIBaseParts. Each setting is a group of constants, a key string, a
 * readable title, a description and a default value, followed by a getter that returns the current
 * value as a String. Every key string starts with a prefix naming its area: Window_, Tab_ or
 * Dialog_. The defaults are CSS-style values such as hex colors or pixel sizes. Implementations
 * supply the getters, and nothing here checks what they return.
 */
package com.welvitro.ccollab.datamodel.themes;

public interface IWebUIWindowParts extends IWebUIBaseParts
{

	/**
	 * Interface fields are implicitly public, static and final, so code can read these constants
	 * as IWebUIWindowParts.BACKGROUND_COLOR without an instance.
	 */
	static final String BACKGROUND_COLOR = "Window_BackgroundColor";
	static final String BACKGROUND_COLOR_TITLE = "Background color";
	static final String BACKGROUND_COLOR_DESCRIPTION = "The background color of the main window.";
	/**
	 * Defaults are CSS hex colors; this one has six digits, while some below use the three-digit
	 * short form.
	 */
	static final String DEFAULT_BACKGROUND_COLOR = "#22232A";
	/**
	 * The result is a plain String, so the interface does not hold an implementation to the
	 * DEFAULT_ format.
	 */
	String getBackgroundColor();

	static final String TEXT_COLOR = "Window_TextColor";
	static final String TEXT_COLOR_TITLE = "Text color";
	static final String TEXT_COLOR_DESCRIPTION = "The color of the text in the client area of the main window.";
	static final String DEFAULT_TEXT_COLOR = "#ffffff";
	String getTextColor();

	/**
	 * The key constant is named LOGIN_PROMPT_TEXT_COLOR, but its title and description constants
	 * are named LOGIN_PROMPT_COLOR_; code that refers to this setting must use both spellings as
	 * they stand.
	 */
	static final String LOGIN_PROMPT_TEXT_COLOR = "Window_LoginPromptTextColor";
	static final String LOGIN_PROMPT_COLOR_TITLE = "Login prompt text color";
	static final String LOGIN_PROMPT_COLOR_DESCRIPTION = "The color of the login prompt text in the login page.";
	/**
	 * This is CSS three-digit shorthand, so #AAA is read as #AAAAAA.
	 */
	static final String DEFAULT_LOGIN_PROMPT_TEXT_COLOR = "#AAA";
	String getLoginPromptTextColor();

	/**
	 * The stored key reads TextDescriptionColor, with its words in a different order from the
	 * constant's name; a search for persisted keys must use the string value.
	 */
	static final String DESCRIPTION_TEXT_COLOR = "Window_TextDescriptionColor";
	static final String DESCRIPTION_TEXT_COLOR_TITLE = "Text description color";
	static final String DESCRIPTION_TEXT_COLOR_DESCRIPTION = "The color of the description text in the client area of the main window.";
	static final String DEFAULT_DESCRIPTION_TEXT_COLOR = "#606060";
	String getDescriptionTextColor();

	static final String DESCRIPTION_TEXT_FONT_SIZE = "Window_TextDescriptionFontSize";
	static final String DESCRIPTION_TEXT_FONT_SIZE_TITLE = "Text description font size";
	static final String DESCRIPTION_TEXT_FONT_SIZE_DESCRIPTION = "The font size of the description text in the client area of the main window.";
	/**
	 * Unlike the color settings, this default is a CSS length with a px unit, so the getter yields
	 * text such as 11px rather than a color.
	 */
	static final String DEFAULT_DESCRIPTION_TEXT_FONT_SIZE = "11px";
	String getDescriptionTextFontSize();

	/**
	 * The workspace is a second background with its own text color; by default the text is black
	 * #000000 on #72c2ec.
	 */
	static final String WORKSPACE_COLOR = "Window_WorkspaceColor";
	static final String WORKSPACE_COLOR_TITLE = "Workspace color";
	static final String WORKSPACE_COLOR_DESCRIPTION = "The second background color - color of the workspace area.";
	static final String DEFAULT_WORKSPACE_COLOR = "#72c2ec";
	String getWorkspaceColor();

	static final String WORKSPACE_TEXT_COLOR = "Window_WorkspaceTextColor";
	static final String WORKSPACE_TEXT_COLOR_TITLE = "Workspace text color";
	static final String WORKSPACE_TEXT_COLOR_DESCRIPTION = "The color of the text in the workspace area of a window.";
	static final String DEFAULT_WORKSPACE_TEXT_COLOR = "#000000";
	String getWorkspaceTextColor();

	// TabBar
	static final String TAB_BACKGROUND_COLOR = "Tab_BackgroundColor";
	/**
	 * Tab settings cover three states, active, inactive and hovered, each with a background and a
	 * text color; only the active and inactive states also have a border color.
	 */
	static final String TAB_BACKGROUND_COLOR_TITLE = "Tab background color";
	static final String TAB_BACKGROUND_COLOR_DESCRIPTION = "The background color of the active tab.";
	static final String DEFAULT_TAB_BACKGROUND_COLOR = "#1974D2";
	String getTabBackgroundColor();

	static final String TAB_TEXT_COLOR = "Tab_TextColor";
	static final String TAB_TEXT_COLOR_TITLE = "Tab text color";
	static final String TAB_TEXT_COLOR_DESCRIPTION = "The color of the text of the active tab.";
	static final String DEFAULT_TAB_TEXT_COLOR = "#FFFFFF";
	String getTabTextColor();

	/**
	 * The constant and the key say Frame, while the title and description say border; all of them
	 * refer to this one setting.
	 */
	static final String TAB_FRAME_COLOR = "Tab_FrameColor";
	static final String TAB_FRAME_COLOR_TITLE = "Tab border color";
	static final String TAB_FRAME_COLOR_DESCRIPTION = "The color of the active tab's border.";
	/**
	 * This matches DEFAULT_TAB_BACKGROUND_COLOR (#1974D2), so by default the active tab's border
	 * is the same color as its fill.
	 */
	static final String DEFAULT_TAB_FRAME_COLOR = "#1974D2";

	String getTabFrameColor();

	// Inactive Tab
	static final String TAB_INACTIVE_BACKGROUND_COLOR = "Tab_InactiveBackgroundColor";
	static final String TAB_INACTIVE_BACKGROUND_COLOR_TITLE = "Tab inactive background color";
	static final String TAB_INACTIVE_BACKGROUND_COLOR_DESCRIPTION = "The background color of an inactive tab.";
	static final String DEFAULT_TAB_INACTIVE_BACKGROUND_COLOR = "#d8e8fe";
	String getTabInactiveBackgroundColor();

	static final String TAB_INACTIVE_TEXT_COLOR = "Tab_InactiveTextColor";
	static final String TAB_INACTIVE_TEXT_COLOR_TITLE = "Tab inactive text color";
	static final String TAB_INACTIVE_TEXT_COLOR_DESCRIPTION = "The color of the text of an inactive tab.";
	static final String DEFAULT_TAB_INACTIVE_TEXT_COLOR = "#505050";
	String getTabInactiveTextColor();

	static final String TAB_INACTIVE_FRAME_COLOR = "Tab_InactiveFrameColor";
	static final String TAB_INACTIVE_FRAME_COLOR_TITLE = "Tab inactive border color";
	static final String TAB_INACTIVE_FRAME_COLOR_DESCRIPTION = "The color of an inactive tab's border.";
	/**
	 * This equals DEFAULT_TAB_INACTIVE_BACKGROUND_COLOR (#d8e8fe), so by default an inactive tab's
	 * border also matches its fill.
	 */
	static final String DEFAULT_TAB_INACTIVE_FRAME_COLOR = "#d8e8fe";
	String getTabInactiveFrameColor();

	// Tab mouse over
	static final String TAB_MOUSE_OVER_BACKGROUND_COLOR = "Tab_MouseOverBackgroundColor";
	static final String TAB_MOUSE_OVER_BACKGROUND_COLOR_TITLE = "Tab hover background color";
	static final String TAB_MOUSE_OVER_BACKGROUND_COLOR_DESCRIPTION = "The background color of the hovered tab.";
	/**
	 * The hover state has no border setting; only its background and text are themed.
	 */
	static final String DEFAULT_TAB_MOUSE_OVER_BACKGROUND_COLOR = "#4688CE";
	String getTabMouseOverBackgroundColor();

	static final String TAB_MOUSE_OVER_TEXT_COLOR = "Tab_MouseOverTextColor";
	static final String TAB_MOUSE_OVER_TEXT_COLOR_TITLE = "Tab hover text color";
	static final String TAB_MOUSE_OVER_TEXT_COLOR_DESCRIPTION = "The color of the text of the hovered tab.";
	static final String DEFAULT_TAB_MOUSE_OVER_TEXT_COLOR = "#FFFFFF";
	String getTabMouseOverTextColor();

	// Dialog Window
	static final String DIALOG_BACKGROUND_COLOR = "Dialog_BackgroundColor";
	/**
	 * Dialog settings cover four areas, each with its own colors: the client area, the caption
	 * (title bar), the frame and the buttons area.
	 */
	static final String DIALOG_BACKGROUND_COLOR_TITLE = "Dialog background color";
	static final String DIALOG_BACKGROUND_COLOR_DESCRIPTION = "The background color in the client area of a popup dialog.";
	static final String DEFAULT_DIALOG_BACKGROUND_COLOR = "#FAEEDD";
	String getDialogBackgroundColor();

	static final String DIALOG_TEXT_COLOR = "Dialog_TextColor";
	static final String DIALOG_TEXT_COLOR_TITLE = "Dialog text color";
	static final String DIALOG_TEXT_COLOR_DESCRIPTION = "The color of the text in the client area of a popup dialog.";
	static final String DEFAULT_DIALOG_TEXT_COLOR = "#3D2B1F";
	String getDialogTextColor();

	static final String DIALOG_CAPTION_BACKGROUND_COLOR = "Dialog_CaptionBackgroundColor";
	static final String DIALOG_CAPTION_BACKGROUND_COLOR_TITLE = "Dialog caption background color";
	static final String DIALOG_CAPTION_BACKGROUND_COLOR_DESCRIPTION = "The background color of the popup dialog title bar.";
	static final String DEFAULT_DIALOG_CAPTION_BACKGROUND_COLOR = "#FAE7B5";
	String getDialogCaptionBackgroundColor();

	static final String DIALOG_CAPTION_TEXT_COLOR = "Dialog_CaptionTextColor";
	static final String DIALOG_CAPTION_TEXT_COLOR_TITLE = "Dialog caption text color";
	static final String DIALOG_CAPTION_TEXT_COLOR_DESCRIPTION = "The color of the text in popup dialog's title bar.";
	static final String DEFAULT_DIALOG_CAPTION_TEXT_COLOR = "#6D6552";
	String getDialogCaptionTextColor();

	static final String DIALOG_FRAME_COLOR = "Dialog_FrameColor";
	static final String DIALOG_FRAME_COLOR_TITLE = "Dialog frame color";
	static final String DIALOG_FRAME_COLOR_DESCRIPTION = "The color of a popup dialog's frame.";
	static final String DEFAULT_DIALOG_FRAME_COLOR = "#FFDEAD";
	String getDialogFrameColor();

	static final String DIALOG_BUTTONS_BACKGROUND_COLOR = "Dialog_ButtonsBackgroundColor";
	static final String DIALOG_BUTTONS_BACKGROUND_COLOR_TITLE = "Dialog buttons area background color";
	static final String DIALOG_BUTTONS_BACKGROUND_COLOR_DESCRIPTION = "The background color in the buttons area of a popup dialog.";
	static final String DEFAULT_DIALOG_BUTTONS_BACKGROUND_COLOR = "#FDD9B5";
	String getDialogButtonsBackgroundColor();

	static final String DIALOG_BUTTONS_TEXT_COLOR = "Dialog_ButtonsTextColor";
	static final String DIALOG_BUTTONS_TEXT_COLOR_TITLE = "Dialog buttons area text color";
	static final String DIALOG_BUTTONS_TEXT_COLOR_DESCRIPTION = "The color of the text in the buttons area of a popup dialog.";
	static final String DEFAULT_DIALOG_BUTTONS_TEXT_COLOR = "#2F353B";
	String getDialogButtonsTextColor();

	static final String DIALOG_BUTTONS_HOVER_TEXT_COLOR = "Dialog_ButtonsHoverTextColor";
	/**
	 * This colors hyperlink-style text in the buttons area while it is hovered; by default such
	 * text goes from #2F353B at rest to #474A51.
	 */
	static final String DIALOG_BUTTONS_HOVER_TEXT_COLOR_TITLE = "Dialog buttons area hovered text (hyperlink) color";
	static final String DIALOG_BUTTONS_HOVER_TEXT_COLOR_DESCRIPTION = "The color of the hovered text (hyperlink) in the buttons area of a popup dialog.";
	static final String DEFAULT_DIALOG_BUTTONS_HOVER_TEXT_COLOR = "#474A51";
	String getDialogButtonsHoverTextColor();
}
