package com.welvitro.collaborator.ui.standalone;

import com.welvitro.beans.GlobalOptions;
import com.welvitro.collaborator.ui.standalone.preferences.ExternalDiffPreferencePage;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;

/** The preferences dialog; "--page-id" selects the page shown first. */
public class ShowPrefs extends StandaloneApplication
{
	@Override
	protected Object run()
	{
		open(globalOptions, (String) args.get("--page-id"));
		return EXIT_OK;
	}

	/** Opens the dialog with its pages, the given one selected. */
	static void open(GlobalOptions options, String pageId)
	{
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode(ExternalDiffPreferencePage.ID, new ExternalDiffPreferencePage(options)));
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		if (pageId != null)
			dialog.setSelectedNode(pageId);
		dialog.open();
	}
}
