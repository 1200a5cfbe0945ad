package com.welvitro.collaborator.ui.standalone;

import com.welvitro.beans.GlobalOptions;
import com.welvitro.collaborator.ui.standalone.preferences.ExternalDiffPreferencePage;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.window.Window;

/** The preferences dialog; "--page-id" selects the page shown first. */
public class ShowPrefs extends StandaloneApplication
{
	@Override
	protected Object run()
	{
		return open(globalOptions, (String) args.get("--page-id")) == Window.OK ? EXIT_OK : Integer.valueOf(1);
	}

	/** Opens the dialog with its pages, the given one selected; returns how it was closed. */
	static int open(GlobalOptions options, String pageId)
	{
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode(ExternalDiffPreferencePage.ID, new ExternalDiffPreferencePage(options)));
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		if (pageId != null)
			dialog.setSelectedNode(pageId);
		return dialog.open();
	}
}
