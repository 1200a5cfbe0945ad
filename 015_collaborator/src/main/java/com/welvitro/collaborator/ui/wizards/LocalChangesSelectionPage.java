/*
 * Shows the given checkouts by their local paths and turns the chosen ones into one addchanges
 * command. The command's single file spec returns exactly those checkouts and their paths, so the
 * command is given only the checkouts chosen here.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.CommandAddChanges;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ILocalCheckoutsRef;
import com.welvitro.scm.IScmLocalCheckout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Lets the user choose among local changes, the checkouts of modified files, all of them selected;
 * the chosen ones are added with one addchanges command.
 */
public class LocalChangesSelectionPage extends AtomicChangesSelectionPage
{
	public LocalChangesSelectionPage(List<IScmLocalCheckout> checkouts, IScmOptions options)
	{
		super("Local Changes", options);
		// Every checkout becomes the default selection, so the base table lists all of them and
		// selects all of them.
		setDefaultSelection(new StructuredSelection(checkouts));
	}

	@Override
	protected StructuredViewer createViewer(Composite parent)
	{
		StructuredViewer viewer = super.createViewer(parent);
		viewer.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				// The label treats each element as a checkout, which holds while the input is the
				// checkouts list.
				return ((IScmLocalCheckout) element).getLocalPath().getPath();
			}
		});
		return viewer;
	}

	@Override
	public AbstractCreateReviewCommand createCommand()
	{
		// The selection is read once, when the command is created. Unlike the base page, an empty
		// selection is not rejected here, and the file spec then returns an empty list.
		final List<IScmLocalCheckout> checkouts = getSelection().toList();
		CommandAddChanges command = new CommandAddChanges();
		command.setFileSpecs(new ILocalCheckoutsRef[] { new ILocalCheckoutsRef()
		{
			// The options, user prompt, previously modified files and monitor are all ignored.
			public List<IScmLocalCheckout> getCheckouts(IScmOptions options, IAskUser askUser, List<File> previouslyModifiedFiles,
					IProgressMonitor monitor)
			{
				return checkouts;
			}

			public List<File> getResolvedPaths()
			{
				// Paths come back in selection order, one for each checkout.
				List<File> paths = new ArrayList<File>();
				for (IScmLocalCheckout checkout : checkouts)
					paths.add(checkout.getLocalPath());
				return paths;
			}
		} });
		return command;
	}
}
