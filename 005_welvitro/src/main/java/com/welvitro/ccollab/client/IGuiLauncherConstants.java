/*
 * Shared string constants naming standalone UI components and a preferences page; GuiLauncher
 * passes the external-diff page value after its own page flag when opening preferences.
 */
package com.welvitro.ccollab.client;

public interface IGuiLauncherConstants {
    /**
     * Every id below except the parameter flag starts with this prefix, written out in full rather
     * than built from it.
     */
    public static final String BASE_ID="com.welvitro.collaborator.ui.standalone.";

    public static final String EXTERNAL_DIFF_CONFIG_PROMPT_ID = "com.welvitro.collaborator.ui.standalone.ExternalDiffConfigPrompt";
    public static final String SHOW_PREFS_ID = "com.welvitro.collaborator.ui.standalone.ShowPrefs";
    public static final String SHOW_PREFS_PARAM_PAGE_ID = "--pageId";
    /**
     * Value that follows a page-id flag to pick the external diff preferences page.
     */
    public static final String SHOW_PREFS_PARAM_PAGE_ID_VALUE_EXTERNAL_DIFF_CONFIG =
            "com.welvitro.collaborator.ui.standalone.preferences.ExternalDiffPreferencePage";
    public static final String EXTERNAL_DIFF_ERROR_UI_ID = "com.welvitro.collaborator.ui.standalone.ExternalDiffErrorUI";
    public static final String MAIN_GUI_APP_ID = "com.welvitro.collaborator.ui.standalone.CollabGUIApp";
    public static final String TRAY_NOTIFIER_APP_ID = "com.welvitro.collaborator.ui.standalone.TrayNotifier";
}
