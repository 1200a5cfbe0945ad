// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.ui.preferences.SVNTeamPreferences); only the members the project calls.
package org.eclipse.team.svn.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public final class SVNTeamPreferences {
	private SVNTeamPreferences() {
	}

	public static boolean getBehaviourBoolean(IPreferenceStore store, String shortName) {
		return store.getBoolean("preference.behaviour." + shortName);
	}
}
