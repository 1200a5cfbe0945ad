package com.welvitro.collaborator.ui.wizards;

import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.IScmClientConfiguration;

import org.eclipse.jface.viewers.IStructuredSelection;

/** Lets the user confirm the submitted changelists chosen in the SCM's view. */
public class SubmittedChangelistsSelectionPage extends AtomicChangesSelectionPage
{
	public SubmittedChangelistsSelectionPage(IScmClientConfiguration clientConfig, IStructuredSelection initialSelection, IScmOptions options)
	{
		super("Submitted Changelists", options);
		setDefaultSelection(initialSelection);
	}
}
