// Stand-in for Subclipse API (org.tigris.subversion.subclipse.core.resources.SVNWorkspaceRoot); only the members the project calls.
package org.tigris.subversion.subclipse.core.resources;

import org.eclipse.core.resources.IResource;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;

/** The host plug-in's view of shared resources. Without the host no resource is known to Subversion. */
public final class SVNWorkspaceRoot {
	private SVNWorkspaceRoot() {
	}

	public static ISVNLocalResource getSVNResourceFor(IResource resource) {
		throw new IllegalStateException("The Subversion team plug-in is not installed; cannot share " + resource);
	}
}
