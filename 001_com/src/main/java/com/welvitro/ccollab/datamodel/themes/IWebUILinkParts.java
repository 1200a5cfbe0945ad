/*
 * Declares named string settings for hyperlink appearance in five areas of a web UI: dialogs,
 * windows, sections, the toolbar and grid cells. Each setting is four constants, a key beginning
 * "Link_", a title, a description and a default, plus a getter that returns the value as a String.
 * Every area has normal, visited, hover and active states, matching the CSS link pseudo-classes;
 * grid cells also carry a text-decoration and a transition for each state, giving 28 getters in
 * all. As interface fields the constants are public, static and final and shared by every
 * implementation, which supplies only the getters.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * The states are listed in normal, visited, hover, active order in every area; in CSS the later of
 * equally specific matching rules wins, so a stylesheet built from these values must keep that
 * order for hover and active to take over.
 */
public interface IWebUILinkParts extends IWebUIBaseParts {
    //Dialogs
    String DIALOG_COLOR = "Link_DialogColor";
    String DIALOG_COLOR_TITLE = "Dialog color";
    String DIALOG_COLOR_DESCRIPTION = "The color of the hyperlink in the client area of a dialog.";
    /**
     * Each key is "Link_" plus the constant name in PascalCase, so DIALOG_VISITED_COLOR maps to
     * "Link_DialogVisitedColor"; all keys here are distinct, which a new area or state should
     * preserve.
     */
    String DEFAULT_DIALOG_COLOR = "#0201ee";

    String getDialogColor();

    String DIALOG_VISITED_COLOR = "Link_DialogVisitedColor";
    String DIALOG_VISITED_COLOR_TITLE = "Dialog color - visited";
    String DIALOG_VISITED_COLOR_DESCRIPTION = "The color of the visited hyperlink in the client area of a dialog.";
    String DEFAULT_DIALOG_VISITED_COLOR = "#551b8b";

    String getDialogVisitedColor();

    String DIALOG_HOVER_COLOR = "Link_DialogHoverColor";
    String DIALOG_HOVER_COLOR_TITLE = "Dialog color - hover";
    String DIALOG_HOVER_COLOR_DESCRIPTION = "The color of the hovered hyperlink in the client area of a dialog.";
    String DEFAULT_DIALOG_HOVER_COLOR = "#4169E1";

    String getDialogHoverColor();

    String DIALOG_ACTIVE_COLOR = "Link_DialogActiveColor";
    String DIALOG_ACTIVE_COLOR_TITLE = "Dialog color - active";
    String DIALOG_ACTIVE_COLOR_DESCRIPTION = "The color of the active hyperlink in the client area of a dialog.";
    /**
     * The dialog defaults, "#0201ee", "#551b8b", "#4169E1" and "#ff0e17", are repeated exactly by
     * the section defaults; the two areas have separate keys, so either can be changed without
     * affecting the other.
     */
    String DEFAULT_DIALOG_ACTIVE_COLOR = "#ff0e17";

    String getDialogActiveColor();

    //Windows
    String WINDOW_COLOR = "Link_WindowColor";
    String WINDOW_COLOR_TITLE = "Window color";
    String WINDOW_COLOR_DESCRIPTION = "The color of the hyperlink in the client area of a window.";
    /**
     * The window defaults use "#ffffff" for both the normal and visited states, so by default a
     * visited link in a window shows the same colour as an unvisited one.
     */
    String DEFAULT_WINDOW_COLOR = "#ffffff";

    String getWindowColor();

    String WINDOW_VISITED_COLOR = "Link_WindowVisitedColor";
    String WINDOW_VISITED_COLOR_TITLE = "Window color - visited";
    String WINDOW_VISITED_COLOR_DESCRIPTION = "The color of the visited hyperlink in the client area of a window.";
    String DEFAULT_WINDOW_VISITED_COLOR = "#ffffff";

    String getWindowVisitedColor();

    String WINDOW_HOVER_COLOR = "Link_WindowHoverColor";
    String WINDOW_HOVER_COLOR_TITLE = "Window color - hover";
    String WINDOW_HOVER_COLOR_DESCRIPTION = "The color of the hovered hyperlink in the client area of a window.";
    /**
     * Hover defaults are not uniform: windows use "#55AAFF", grid cells "#2439FF", and dialogs,
     * sections and the toolbar "#4169E1".
     */
    String DEFAULT_WINDOW_HOVER_COLOR = "#55AAFF";

    String getWindowHoverColor();

    String WINDOW_ACTIVE_COLOR = "Link_WindowActiveColor";
    String WINDOW_ACTIVE_COLOR_TITLE = "Window color - active";
    String WINDOW_ACTIVE_COLOR_DESCRIPTION = "The color of the active hyperlink in the client area of a window.";
    /**
     * Active defaults are "#ff0e17" in every area except windows, whose default is "#A2A2D0".
     */
    String DEFAULT_WINDOW_ACTIVE_COLOR = "#A2A2D0";

    String getWindowActiveColor();

    //Sections
    String SECTION_COLOR = "Link_SectionColor";
    String SECTION_COLOR_TITLE = "Section color";
    String SECTION_COLOR_DESCRIPTION = "The color of the hyperlink in the client area of a section.";
    String DEFAULT_SECTION_COLOR = "#0201ee";

    String getSectionColor();

    String SECTION_VISITED_COLOR = "Link_SectionVisitedColor";
    String SECTION_VISITED_COLOR_TITLE = "Section color - visited";
    String SECTION_VISITED_COLOR_DESCRIPTION = "The color of the visited hyperlink in the client area of a section.";
    String DEFAULT_SECTION_VISITED_COLOR = "#551b8b";

    String getSectionVisitedColor();

    String SECTION_HOVER_COLOR = "Link_SectionHoverColor";
    String SECTION_HOVER_COLOR_TITLE = "Section color - hover";
    String SECTION_HOVER_COLOR_DESCRIPTION = "The color of the hovered hyperlink in the client area of a section.";
    String DEFAULT_SECTION_HOVER_COLOR = "#4169E1";

    String getSectionHoverColor();

    String SECTION_ACTIVE_COLOR = "Link_SectionActiveColor";
    String SECTION_ACTIVE_COLOR_TITLE = "Section color - active";
    String SECTION_ACTIVE_COLOR_DESCRIPTION = "The color of the active hyperlink in the client area of a section.";
    String DEFAULT_SECTION_ACTIVE_COLOR = "#ff0e17";

    String getSectionActiveColor();

    //Toolbar
    String TOOLBAR_COLOR = "Link_ToolbarColor";
    String TOOLBAR_COLOR_TITLE = "Toolbar color";
    String TOOLBAR_COLOR_DESCRIPTION = "The color of the hyperlink on the toolbar.";
    String DEFAULT_TOOLBAR_COLOR = "#640bac";

    String getToolbarColor();

    String TOOLBAR_VISITED_COLOR = "Link_ToolbarVisitedColor";
    String TOOLBAR_VISITED_COLOR_TITLE = "Toolbar color - visited";
    String TOOLBAR_VISITED_COLOR_DESCRIPTION = "The color of the visited hyperlink on the toolbar.";
    /**
     * The toolbar's visited default repeats its normal default "#640bac", so visited and unvisited
     * toolbar links look alike unless one of the two keys is changed.
     */
    String DEFAULT_TOOLBAR_VISITED_COLOR = "#640bac";

    String getToolbarVisitedColor();

    String TOOLBAR_HOVER_COLOR = "Link_ToolbarHoverColor";
    String TOOLBAR_HOVER_COLOR_TITLE = "Toolbar color - hover";
    String TOOLBAR_HOVER_COLOR_DESCRIPTION = "The color of the hovered hyperlink on the toolbar.";
    String DEFAULT_TOOLBAR_HOVER_COLOR = "#4169E1";

    String getToolbarHoverColor();

    String TOOLBAR_ACTIVE_COLOR = "Link_ToolbarActiveColor";
    String TOOLBAR_ACTIVE_COLOR_TITLE = "Toolbar color - active";
    String TOOLBAR_ACTIVE_COLOR_DESCRIPTION = "The color of the active hyperlink on the toolbar.";
    String DEFAULT_TOOLBAR_ACTIVE_COLOR = "#ff0e17";

    String getToolbarActiveColor();

    //Grid cells
    String GRID_COLOR = "Link_GridColor";
    String GRID_COLOR_TITLE = "Grid color";
    String GRID_COLOR_DESCRIPTION = "The color of the hyperlink in the Grid cells.";
    /**
     * The grid's colour defaults are its own and shared with no other area, except the active
     * default "#ff0e17".
     */
    String DEFAULT_GRID_COLOR = "#1800AD";

    String getGridColor();

    String GRID_VISITED_COLOR = "Link_GridVisitedColor";
    String GRID_VISITED_COLOR_TITLE = "Grid color - visited";
    String GRID_VISITED_COLOR_DESCRIPTION = "The color of the visited hyperlink in the Grid cells.";
    String DEFAULT_GRID_VISITED_COLOR = "#240935";

    String getGridVisitedColor();

    String GRID_HOVER_COLOR = "Link_GridHoverColor";
    String GRID_HOVER_COLOR_TITLE = "Grid color - hover";
    String GRID_HOVER_COLOR_DESCRIPTION = "The color of the hovered hyperlink in the Grid cells.";
    String DEFAULT_GRID_HOVER_COLOR = "#2439FF";

    String getGridHoverColor();

    String GRID_ACTIVE_COLOR = "Link_GridActiveColor";
    String GRID_ACTIVE_COLOR_TITLE = "Grid color - active";
    String GRID_ACTIVE_COLOR_DESCRIPTION = "The color of the active hyperlink in the Grid cells.";
    String DEFAULT_GRID_ACTIVE_COLOR = "#ff0e17";

    String getGridActiveColor();

    String GRID_TEXT_DECORATION = "Link_GridTextDecoration";
    String GRID_TEXT_DECORATION_TITLE = "Grid text decoration";
    String GRID_TEXT_DECORATION_DESCRIPTION = "Specifies the appearance of decorative lines used on the hyperlink in the Grid cells. ";
    /**
     * Decoration values are CSS text-decoration keywords: defaults are "none" for the normal and
     * visited states and "underline" for hover and active, so by default a grid link is underlined
     * only while hovered or active.
     */
    String DEFAULT_GRID_TEXT_DECORATION = "none";

    String getGridTextDecoration();

    String GRID_VISITED_TEXT_DECORATION = "Link_GridVisitedTextDecoration";
    String GRID_VISITED_TEXT_DECORATION_TITLE = "Grid text decoration - visited";
    String GRID_VISITED_TEXT_DECORATION_DESCRIPTION = "Specifies the appearance of decorative lines used on the visited hyperlink in the Grid cells. ";
    String DEFAULT_GRID_VISITED_TEXT_DECORATION = "none";

    String getGridVisitedTextDecoration();

    String GRID_HOVER_TEXT_DECORATION = "Link_GridHoverTextDecoration";
    String GRID_HOVER_TEXT_DECORATION_TITLE = "Grid text decoration - hover";
    String GRID_HOVER_TEXT_DECORATION_DESCRIPTION = "Specifies the appearance of decorative lines used on the hovered hyperlink in the Grid cells. ";
    String DEFAULT_GRID_HOVER_TEXT_DECORATION = "underline";

    String getGridHoverTextDecoration();

    String GRID_ACTIVE_TEXT_DECORATION = "Link_GridActiveTextDecoration";
    String GRID_ACTIVE_TEXT_DECORATION_TITLE = "Grid text decoration - active";
    String GRID_ACTIVE_TEXT_DECORATION_DESCRIPTION = "Specifies the appearance of decorative lines used on the acrive hyperlink in the Grid cells. ";
    String DEFAULT_GRID_ACTIVE_TEXT_DECORATION = "underline";

    String getGridActiveTextDecoration();

    String GRID_TRANSITION = "Link_GridTransition";
    String GRID_TRANSITION_TITLE = "Grid transition";
    String GRID_TRANSITION_DESCRIPTION = "Specifies the transition properties for the hyperlink in the Grid cells.";
    /**
     * "all 0.7s ease" is CSS transition shorthand: every animatable property changes over 0.7
     * seconds with the ease timing curve; the hover state repeats this value.
     */
    String DEFAULT_GRID_TRANSITION = "all 0.7s ease";

    String getGridTransition();

    String GRID_VISITED_TRANSITION = "Link_GridVisitedTransition";
    String GRID_VISITED_TRANSITION_TITLE = "Grid transition - visited";
    String GRID_VISITED_TRANSITION_DESCRIPTION = "Specifies the transition properties for the visited hyperlink in the Grid cells.";
    /**
     * "unset" resets a property to its inherited value if it inherits and otherwise to its initial
     * value; transition does not inherit, so this default amounts to the initial, zero-duration
     * transition for visited links.
     */
    String DEFAULT_GRID_VISITED_TRANSITION = "unset";

    String getGridVisitedTransition();

    String GRID_HOVER_TRANSITION = "Link_GridHoverTransition";
    String GRID_HOVER_TRANSITION_TITLE = "Grid transition - hover";
    String GRID_HOVER_TRANSITION_DESCRIPTION = "Specifies the transition properties for the hovered hyperlink in the Grid cells.";
    String DEFAULT_GRID_HOVER_TRANSITION = "all 0.7s ease";

    String getGridHoverTransition();

    String GRID_ACTIVE_TRANSITION = "Link_GridActiveTransition";
    String GRID_ACTIVE_TRANSITION_TITLE = "Grid transition - active";
    String GRID_ACTIVE_TRANSITION_DESCRIPTION = "Specifies the transition properties for the active hyperlink in the Grid cells.";
    /**
     * The active state also defaults to "unset", so only the normal and hover states carry the
     * 0.7-second transition by default.
     */
    String DEFAULT_GRID_ACTIVE_TRANSITION = "unset";

    String getGridActiveTransition();
}
