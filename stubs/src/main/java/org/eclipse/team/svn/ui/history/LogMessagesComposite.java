// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.ui.history.LogMessagesComposite); only the members the project calls.
package org.eclipse.team.svn.ui.history;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.team.svn.core.connector.SVNLogEntry;
import org.eclipse.team.svn.ui.history.model.SVNLogNode;

/** Lists the remote history of a history view as checkable revisions. */
public class LogMessagesComposite extends Composite {
	private final CheckboxTreeViewer viewer;
	private final ISVNHistoryViewInfo info;

	public LogMessagesComposite(Composite parent, boolean multiSelect, boolean useCheckboxes, ISVNHistoryViewInfo info) {
		super(parent, SWT.NONE);
		this.info = info;
		setLayout(new FillLayout());
		// This stub ignores useCheckboxes and always builds a checkbox tree, whereas in Subversive
		// that flag decides whether the listed revisions get check boxes.
		viewer = new CheckboxTreeViewer(this, multiSelect ? SWT.MULTI : SWT.SINGLE);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				List<SVNLogNode> nodes = new ArrayList<SVNLogNode>();
				for (SVNLogEntry entry : ((ISVNHistoryViewInfo) input).getRemoteHistory()) {
					nodes.add(new SVNLogNode(entry));
				}
				return nodes.toArray();
			}

			public Object[] getChildren(Object parentElement) {
				return new Object[0];
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return false;
			}

			public void dispose() {
			}

			public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			}
		});
	}

	public void refresh(int refreshType) {
		viewer.setInput(info);
	}

	public CheckboxTreeViewer getTreeViewer() {
		return viewer;
	}
}
