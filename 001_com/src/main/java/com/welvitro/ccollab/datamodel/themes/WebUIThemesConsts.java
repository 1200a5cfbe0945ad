/*
 * Holds the error texts for empty theme keys or titles, key and title clashes, and deleting a
 * built-in theme.
 */
package com.welvitro.ccollab.datamodel.themes;

public class WebUIThemesConsts
{
	public static final String ERROR_THEME_KEY_EMPTY = "Theme key cannot be empty.";
	public static final String ERROR_THEME_TITLE_EMPTY = "Theme title cannot be empty.";
	/**
	 * The three messages with '%s' are templates in java.util.Formatter syntax, each taking the
	 * offending key or title as its single argument.
	 */
	public static final String ERROR_FS_THEME_KEY_EXISTS = "Theme with the '%s' key already exists.";
	public static final String ERROR_FS_THEME_TITLE_EXISTS = "Theme with the '%s' title already exists.";
	public static final String ERROR_FS_THEME_TITLE_DOES_NOT_EXISTS = "Theme with the '%s' title does not exist.";
	public static final String ERROR_BUILT_IN_THEME_REMOVING = "Built-in theme cannot be deleted.";

}
