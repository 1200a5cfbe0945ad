// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.ui.SVNTeamUIPlugin); only the members the project calls.
package org.eclipse.team.svn.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/** The UI plug-in; this stand-in keeps its preferences in memory. */
public class SVNTeamUIPlugin {
	private static final SVNTeamUIPlugin INSTANCE = new SVNTeamUIPlugin();

	private final IPreferenceStore preferenceStore = new PreferenceStore();

	public static SVNTeamUIPlugin instance() {
		return INSTANCE;
	}

	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}
}
