/*
 * Constants shared by code that launches the standalone GUI: application ids built on BASE_ID,
 * command words passed as the first argument, and parameter names.
 */
package com.welvitro.ccollab.client;

public interface IGuiLauncherConstants {
	String	BASE_ID							= "com.welvitro.collaborator.ui.standalone.";

	String	PARAM_REVIEW					= "<review>";

	String	EXTERNAL_DIFF_CONFIG_PROMPT_ID			= BASE_ID + "ExternalDiffConfigPrompt";
	String	EXTERNAL_DIFF_CONFIG_PROMPT_COMMAND		= "external-diff-config-prompt";
	String	PREFS_ID							= BASE_ID + "ShowPrefs";
	String	PREFS_COMMAND						= "prefs";
	String	PREFS_PARAM_PAGE_ID					= "--page-id";
	/**
	 * A full id under BASE_ID, which GuiLauncher.ShowExternalDiffConfigPrefs sends right after
	 * --page-id.
	 */
	String	EXTERNAL_DIFF_CONFIG_PREF_PAGE_ID	= BASE_ID + "preferences.ExternalDiffPreferencePage";


	String	EXTERNAL_DIFF_ERROR_UI_ID = BASE_ID + "ExternalDiffErrorUI";

	String	PRINT_TO_REVIEW_APP_ID              = BASE_ID + "PrintToReview";
	String	PRINT_TO_REVIEW_PARAM_DOCUMENT_NAME = "--document-name";
	String	PRINT_TO_REVIEW_PARAM_PAGE_IMAGE    = "--page-image";

	String	ADD_CHANGES_APP_ID					= BASE_ID + "AddChanges";
	String	ADD_CHANGES_PARAM_FILE_SPECS		= "<file-specs>";
	String	ADD_CHANGES_PARAM_UPLOAD_COMMENT	= "--upload-comment";
	String	ADD_CHANGES_PARAM_DIFFBRANCH		= "--diffbranch";
	
	String ADD_CHANGELIST_APP_ID				= BASE_ID + "AddChangelist";
	String ADD_CHANGELIST_PARAM_CHANGELISTS		= "<changelists>";

	String MAIN_GUI_APP_ID = BASE_ID + "CollabGUIApp";
	/**
	 * GuiLauncher.MAIN_GUI_APP sends this word as the first argument to the executable.
	 */
	String MAIN_GUI_APP_COMMAND = "gui";	


	String TRAY_NOTIFIER_APP_ID					= BASE_ID + "TrayNotifier";
}
