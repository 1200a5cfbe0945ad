/*
 * Base for context menu actions that open the add-to-review wizard for the current selection. The
 * workbench reports the active part and the selection before run. run records the action id and
 * has the subclass build the wizard from the last selection. It then attaches a fresh
 * ReviewFinishedHandler as job listener and opens the wizard in a progress dialog. A CoreException
 * while building the wizard is logged and shown in an error dialog instead of propagating.
 */
package com.welvitro.collaborator.ui.ide.actions;

import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.ide.jobs.ReviewFinishedHandler;
import com.welvitro.collaborator.ui.wizards.AddToReviewWizard;
import com.welvitro.collaborator.ui.wizards.ProgressWizardDialog;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/** A context menu action that opens the add-to-review wizard for the selected elements. */
public abstract class AddToReviewAction implements IObjectActionDelegate
{
	/** The id of the action last run or selected. */
	protected String actionId;
	/**
	 * The last selection reported, null until selectionChanged has been called.
	 */
	private ISelection selection;
	private Shell shell;
	private IJobChangeListener addToReviewListener;

	protected abstract AddToReviewWizard getWizard(ISelection selection) throws CoreException;

	/** Follows the job that the wizard starts; the finished-review handler by default. */
	protected void setAddToReviewListener(IJobChangeListener listener)
	{
		this.addToReviewListener = listener;
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		// A null part clears the shell, so run falls back to the workbench's active shell.
		shell = targetPart == null ? null : targetPart.getSite().getShell();
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		this.selection = selection;
		this.actionId = action.getId();
	}

	public void run(IAction action)
	{
		actionId = action.getId();
		// A new ReviewFinishedHandler is set on every run, replacing any listener given through
		// setAddToReviewListener.
		addToReviewListener = new ReviewFinishedHandler();
		try
		{
			AddToReviewWizard wizard = getWizard(selection);
			wizard.setJobListener(addToReviewListener);
			new ProgressWizardDialog(shell != null ? shell : CollaboratorUI.getShell(), wizard).open();
		}
		catch (CoreException e)
		{
			// The error is logged and shown at once on the calling thread, with the part's shell,
			// which may be null.
			CollaboratorUI.openError(shell, "Error in adding to the Review", e, true, false);
		}
	}
}
