// Stand-in for Subclipse API (org.tigris.subversion.subclipse.ui.history.HistoryTableProvider); only the members the project calls.
package org.tigris.subversion.subclipse.ui.history;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.tigris.subversion.subclipse.core.ISVNRemoteResource;

/** Builds the table of revisions shown in the history view. */
public class HistoryTableProvider {
	private ISVNRemoteResource remoteResource;

	public void setRemoteResource(ISVNRemoteResource remoteResource) {
		this.remoteResource = remoteResource;
	}

	public TableViewer createTable(Composite parent) {
		return new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION);
	}
}
