/*
 * Fills the atomic-changes table with the client's pending changelists, fetched when the page's
 * control is created, and selects those that were in the initial selection.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;

import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Composite;

/** Lets the user choose among the pending changelists of the client; the given ones are selected. */
public class LocalChangelistsSelectionPage extends AtomicChangesSelectionPage
{
	private final IScmClientConfiguration clientConfig;

	public LocalChangelistsSelectionPage(IScmClientConfiguration clientConfig, IStructuredSelection initialSelection, IScmOptions options)
	{
		super("Pending Changelists", options);
		this.clientConfig = clientConfig;
		setDefaultSelection(initialSelection);
	}

	@Override
	protected StructuredViewer createViewer(Composite parent)
	{
		// The base viewer first shows the initial selection's elements. They are replaced by the
		// pending changelists only if the client returns a non-null array.
		StructuredViewer viewer = super.createViewer(parent);
		try
		{
			IScmChangelist[] pending = clientConfig.getLocalChangelists(new NullProgressMonitor());
			if (pending != null)
				viewer.setInput(Arrays.asList(pending));
			// Selecting again after the new input marks those initial elements that are among the
			// pending changelists.
			viewer.setSelection(getDefaultSelection(), true);
		}
		catch (ScmCommunicationException e)
		{
			// A failed listing is only logged, and the table keeps the initial elements as its
			// input, so the page stays usable.
			CollaboratorUI.log("Could not list the pending changelists", e);
		}
		return viewer;
	}
}
