// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.ui.history.SVNHistoryPage); only the members the project calls.
package org.eclipse.team.svn.ui.history;

/** The history page of the host plug-in. */
public abstract class SVNHistoryPage implements ISVNHistoryViewInfo {
}
