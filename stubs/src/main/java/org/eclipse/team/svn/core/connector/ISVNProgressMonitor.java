// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.ISVNProgressMonitor); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public interface ISVNProgressMonitor {
}
