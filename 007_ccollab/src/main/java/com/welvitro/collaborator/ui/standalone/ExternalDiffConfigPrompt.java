package com.welvitro.collaborator.ui.standalone;

import com.welvitro.collaborator.ui.standalone.preferences.ExternalDiffPreferencePage;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Shown after the external diff viewer was started: asks whether to change its settings, and if so
 * opens the external diff preferences.
 */
public class ExternalDiffConfigPrompt extends StandaloneApplication
{
	@Override
	protected Object run()
	{
		if (MessageDialog.openQuestion(null, "External Diff Viewer",
				"The external diff viewer was launched. Do you want to change its configuration?"))
			ShowPrefs.open(globalOptions, ExternalDiffPreferencePage.ID);
		return EXIT_OK;
	}
}
