// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.operation.SVNNullProgressMonitor); only the members the project calls.
package org.eclipse.team.svn.core.operation;

import org.eclipse.team.svn.core.connector.ISVNProgressMonitor;

public class SVNNullProgressMonitor implements ISVNProgressMonitor {
}
