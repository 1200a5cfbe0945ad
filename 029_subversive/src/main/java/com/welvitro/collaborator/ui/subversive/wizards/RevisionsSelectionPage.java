/*
 * Wizard page that lists a Subversion history in a checkable tree and turns each chosen log node
 * into a review changelist. createViewer builds a bordered container holding a
 * LogMessagesComposite. The composite is fed by FilteredHistoryViewInfo, which forwards every
 * query to the history page but drops remote entries whose revision is not positive. The viewer
 * then selects the default selection passed to the constructor. getTopControl returns that
 * container, so it is null until createViewer has run. toAtomicChange asks the client
 * configuration for the changelist of each node's revision number.
 */
package com.welvitro.collaborator.ui.subversive.wizards;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.ui.wizards.AtomicChangesSelectionPage;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.impl.subversion.SubversionClientConfiguration;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.team.svn.core.connector.SVNLogEntry;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.eclipse.team.svn.ui.history.ISVNHistoryViewInfo;
import org.eclipse.team.svn.ui.history.LogMessagesComposite;
import org.eclipse.team.svn.ui.history.SVNHistoryPage;
import org.eclipse.team.svn.ui.history.data.SVNLocalFileRevision;
import org.eclipse.team.svn.ui.history.model.SVNLogNode;

public class RevisionsSelectionPage extends AtomicChangesSelectionPage {
	/**
	 * Used only in toAtomicChange to fetch a changelist by revision.
	 */
	private final SubversionClientConfiguration clientConfig;
	/**
	 * Also serves as the ISVNHistoryViewInfo that FilteredHistoryViewInfo wraps for the log
	 * composite.
	 */
	private final SVNHistoryPage historyPage;
	private Composite borderComposite;

	public RevisionsSelectionPage(SubversionClientConfiguration clientConfig,
			IScmOptions options, SVNHistoryPage historyPage,
			List<SVNLogNode> defaultSelection) {
		super("Revisions", options);
		this.clientConfig = clientConfig;
		this.historyPage = historyPage;
		// The list becomes a StructuredSelection kept by the base page; createViewer reads it back
		// through getDefaultSelection.
		setDefaultSelection(
				new StructuredSelection(defaultSelection));
	}

	@Override
	protected Control getTopControl() {
		return borderComposite;
	}

	@Override
	protected StructuredViewer createViewer(Composite parent) {
		borderComposite = new Composite(parent, SWT.BORDER);
		borderComposite.setLayout(new FillLayout());
		// The history page is wrapped so the composite sees only positive-revision remote entries.
		LogMessagesComposite logMessages =
				new LogMessagesComposite(borderComposite, true, false,
						new FilteredHistoryViewInfo(historyPage));
		logMessages.refresh(3);
		CheckboxTreeViewer viewer = logMessages.getTreeViewer();
		// The second argument asks the viewer to reveal the selected nodes; the tree returned is
		// the one inside the log composite, not a new viewer.
		viewer.setSelection(getDefaultSelection(), true);
		return viewer;
	}

	@Override
	protected IScmChangelist toAtomicChange(Object element) {
		try {
			// The revision is passed as a decimal string, so revision 1234 becomes "1234"; an
			// element that is not an SVNLogNode fails the cast here.
			return clientConfig.getChangelist(
					Long.toString(((SVNLogNode) element).getRevision()),
					new NullProgressMonitor());
		} catch (ScmCommunicationException e) {
			// The communication failure is rethrown unchecked, with the element in the message,
			// because this override declares no checked exception.
			throw new RuntimeException(
					"Could not get IScmChangelist for element " + element, e);
		}
	}

	/**
	 * Delegates to the history page's view info, but hides remote log
	 * entries without a positive revision number.
	 */
	private static class FilteredHistoryViewInfo
			implements ISVNHistoryViewInfo {
		/**
		 * Every method except getRemoteHistory returns this delegate's value unchanged.
		 */
		private final ISVNHistoryViewInfo info;

		public FilteredHistoryViewInfo(ISVNHistoryViewInfo info) {
			this.info = info;
		}

		public IResource getResource() {
			return info.getResource();
		}

		public IRepositoryResource getRepositoryResource() {
			return info.getRepositoryResource();
		}

		public long getCurrentRevision() {
			return info.getCurrentRevision();
		}

		public boolean isPending() {
			return info.isPending();
		}

		public boolean isRelatedPathsOnly() {
			return info.isRelatedPathsOnly();
		}

		public boolean isGrouped() {
			return info.isGrouped();
		}

		public int getMode() {
			return info.getMode();
		}

		public SVNLocalFileRevision[] getLocalHistory() {
			return info.getLocalHistory();
		}

		/**
		 * Shared zero-length array passed to toArray so the result has type SVNLogEntry[]; a
		 * non-empty list gets a newly allocated array of the right size.
		 */
		private static final SVNLogEntry[] EMPTY_LOG_ENTRY_ARRAY =
				new SVNLogEntry[0];

		public SVNLogEntry[] getRemoteHistory() {
			// Entries keep their original order, so remote revisions 5, 0, -1 and 7 yield an array
			// holding 5 and 7, and a new list is built on each call.
			List<SVNLogEntry> history = Arrays.asList(info.getRemoteHistory());
			history = Lists.newArrayList(Iterables.filter(history,
					new Predicate<SVNLogEntry>() {
						public boolean apply(SVNLogEntry logEntry) {
							return logEntry.revision > 0;
						}
					}));
			return history.toArray(EMPTY_LOG_ENTRY_ARRAY);
		}
	}
}
