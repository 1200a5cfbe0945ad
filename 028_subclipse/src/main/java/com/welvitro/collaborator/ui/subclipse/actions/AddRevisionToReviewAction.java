/*
 * Adds Subclipse history revisions to a review. getWizard treats the selection as structured and
 * builds an AddToReviewWizard around a revision page. The page is an anonymous subversion
 * AtomicChangesSelectionPage that lists the selected log entries in Subclipse's history table. Its
 * comparer matches entries by revision number. The border composite made while building the viewer
 * also serves as the page's top control, and the user's selection becomes the page's default
 * selection.
 */
package com.welvitro.collaborator.ui.subclipse.actions;

import com.welvitro.beans.ScmOptions;
import com.welvitro.collaborator.ui.ide.actions.AddToReviewAction;
import com.welvitro.collaborator.ui.wizards.AddToReviewWizard;
import com.welvitro.collaborator.ui.wizards.AtomicChangesSelectionPage;
import com.welvitro.collaborator.ui.wizards.IChangesSelectionPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.tigris.subversion.subclipse.core.history.ILogEntry;
import org.tigris.subversion.subclipse.ui.history.HistoryTableProvider;

public class AddRevisionToReviewAction extends AddToReviewAction {
	protected IChangesSelectionPage getRevisionSelectionPage(IStructuredSelection userInitialSelection) {
		AtomicChangesSelectionPage page = new AtomicChangesSelectionPage("Revision",  ScmOptions.create("subversion")) {
			// Set only by createViewer, so getTopControl returns null until the viewer has been
			// built.
			Composite border;

			protected StructuredViewer createViewer(Composite parent) {
				@SuppressWarnings("rawtypes")
				List selectionElements = getSelection().toList();
				List<ILogEntry> logEntries = new ArrayList<ILogEntry>(getSelection().size());
				for (Object selectionElement: selectionElements)
					logEntries.add(Platform.getAdapterManager().getAdapter(selectionElement, ILogEntry.class));

				// Looks like the only way to fill up the whole composite with the table
				// is to have a FillLayout as the composite's layout manager...
				// and so here is an extra composite to prevent falling foul of that
				// from the other GUI code below.
				border = new Composite(parent, SWT.BORDER);
				border.setLayout(new FillLayout());

				HistoryTableProvider tableProvider = new HistoryTableProvider();
				// The table's remote resource comes from the first entry, so this needs at least
				// one selected element; an empty selection makes get(0) throw
				// IndexOutOfBoundsException.
				tableProvider.setRemoteResource(logEntries.get(0).getRemoteResource());
				TableViewer viewer = tableProvider.createTable(border);
				viewer.getControl().setLayoutData(null); // this is needed otherwise the TableViewer adds its own layout managed...
				// ArrayContentProvider makes each ILogEntry in the list one table row.
				viewer.setContentProvider(new ArrayContentProvider());
				viewer.setInput(logEntries);
				// With this comparer, a different ILogEntry object for the same revision finds the
				// same row, for example when the viewer matches a selection against its rows.
				viewer.setComparer(
						new IElementComparer() {

							// Hashes by revision for entries and by the object's own hash
							// otherwise, matching equals below so equal elements always hash
							// alike.
							public int hashCode(Object element)
							{
								if (element instanceof ILogEntry)
									return ((ILogEntry)element).getRevision().hashCode();
								else
									return element.hashCode();
							}

							// An entry never equals a non-entry; two entries are equal when their
							// revisions are equal, and other objects fall back to their own
							// equals.
							public boolean equals(Object left, Object right)
							{
								if (left instanceof ILogEntry)
								{
									if (right instanceof ILogEntry)
										return ((ILogEntry)left).getRevision().equals(((ILogEntry)right).getRevision());
									else
										return false;
								}
								else if (right instanceof ILogEntry)
									return false;
								else
									return left.equals(right);
							}

						});
				return viewer;
			}
			@Override protected Control getTopControl() { return border; }
		};
		// The user's original selection becomes the page's default selection.
		page.setDefaultSelection(userInitialSelection);
		return page;
	}

	@Override
	protected AddToReviewWizard getWizard(ISelection selection) {
		// Any selection that is not an IStructuredSelection makes this cast throw
		// ClassCastException.
		IStructuredSelection initialSelection = (IStructuredSelection)selection;
		return new AddToReviewWizard("Add Revision", getRevisionSelectionPage(initialSelection));
	}
}
