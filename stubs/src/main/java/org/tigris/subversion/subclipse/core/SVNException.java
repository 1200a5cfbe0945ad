// Stand-in for Subclipse API (org.tigris.subversion.subclipse.core.SVNException); only the members the project calls.
package org.tigris.subversion.subclipse.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;

public class SVNException extends TeamException {
	public SVNException(IStatus status) {
		super(status);
	}
}
