/*
 * Shows selectable elements in a viewer and turns the chosen ones into one addchangelist command.
 * Before createControl runs, the default selection stands in for the user's choice, so
 * createCommand works even if the page was never shown; after that, the viewer's selection is
 * read. Subclasses change the viewer's input or labels by overriding createViewer. toAtomicChange
 * maps each element to a changelist, either directly or through the adapter manager.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.CommandAddChangelist;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ChangelistRefByObject;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Lets the user choose atomic changes (changelists, change sets, revisions); the chosen ones are
 * added with one addchangelist command.
 */
public class AtomicChangesSelectionPage extends WizardPage implements IChangesSelectionPage
{
	private final IScmOptions options;
	/**
	 * Starts empty rather than null, so createViewer and getSelection work when
	 * setDefaultSelection is never called.
	 */
	private IStructuredSelection defaultSelection = StructuredSelection.EMPTY;
	private StructuredViewer viewer;

	public AtomicChangesSelectionPage(String title, IScmOptions options)
	{
		super(title, "Select " + title, null);
		this.options = options;
	}

	public void setDefaultSelection(IStructuredSelection selection)
	{
		this.defaultSelection = selection;
	}

	public IStructuredSelection getDefaultSelection()
	{
		return defaultSelection;
	}

	/** The elements chosen in the viewer, or the default selection before the viewer exists. */
	public IStructuredSelection getSelection()
	{
		return viewer == null ? defaultSelection : (IStructuredSelection) viewer.getSelection();
	}

	public void createControl(Composite parent)
	{
		// The viewer must exist before getTopControl is called, because the default getTopControl
		// returns the viewer's own control.
		viewer = createViewer(parent);
		setControl(getTopControl());
	}

	/** By default a table of the elements of the default selection, all of them selected. */
	protected StructuredViewer createViewer(Composite parent)
	{
		TableViewer table = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		table.setContentProvider(new ArrayContentProvider());
		// The input is the default selection's own elements, and selecting them with reveal set
		// scrolls the first one into view. Subclasses that replace the input select the default
		// again afterwards.
		table.setInput(defaultSelection.toList());
		table.setSelection(defaultSelection, true);
		return table;
	}

	protected Control getTopControl()
	{
		return viewer.getControl();
	}

	/** The change an element stands for: the element itself, or what it adapts to. */
	protected IScmChangelist toAtomicChange(Object element)
	{
		if (element instanceof IScmChangelist)
			return (IScmChangelist) element;
		return Platform.getAdapterManager().getAdapter(element, IScmChangelist.class);
	}

	public AbstractCreateReviewCommand createCommand() throws CollabClientException
	{
		List<IChangelistRef> refs = new ArrayList<IChangelistRef>();
		// The first element's client configuration is used for the whole command; the
		// configurations of later elements are not compared with it.
		IScmClientConfiguration clientConfig = null;
		for (Object element : getSelection().toList())
		{
			IScmChangelist changelist = toAtomicChange(element);
			// An element that is neither a changelist nor adaptable to one fails the whole
			// command, and the message names that element through its toString.
			if (changelist == null)
				throw new CollabClientException("Cannot add " + element + " to a review");
			if (clientConfig == null)
				clientConfig = changelist.getClientConfiguration();
			refs.add(new ChangelistRefByObject(changelist));
		}
		// Checked after the loop, so an empty selection, or an empty default before the page is
		// shown, is reported instead of building a command with no changelists and a null
		// configuration.
		if (refs.isEmpty())
			throw new CollabClientException("Nothing is selected");
		CommandAddChangelist command = new CommandAddChangelist(clientConfig);
		// The refs keep the selection's order, and duplicates in the selection are not removed.
		command.setChangelists(refs.toArray(new IChangelistRef[refs.size()]));
		return command;
	}

	public IScmOptions getScmOptions()
	{
		return options;
	}
}
