// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.ui.history.data.SVNLocalFileRevision); only the members the project calls.
package org.eclipse.team.svn.ui.history.data;

public class SVNLocalFileRevision {
}
