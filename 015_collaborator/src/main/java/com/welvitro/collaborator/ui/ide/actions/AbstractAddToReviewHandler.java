/*
 * Base for command handlers that open the add-to-review wizard in a progress dialog. Subclasses
 * build the changes page from the execution event. execute wraps that page in a wizard carrying
 * the handler's title, attaches a ReviewFinishedHandler as job listener, and opens the dialog on
 * the active shell.
 */
package com.welvitro.collaborator.ui.ide.actions;

import com.welvitro.collaborator.ui.ide.jobs.ReviewFinishedHandler;
import com.welvitro.collaborator.ui.wizards.AddToReviewWizard;
import com.welvitro.collaborator.ui.wizards.IChangesSelectionPage;
import com.welvitro.collaborator.ui.wizards.ProgressWizardDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/** A command handler that opens the add-to-review wizard for the changes of its page. */
public abstract class AbstractAddToReviewHandler extends AbstractHandler
{
	private final String title;

	protected AbstractAddToReviewHandler(String title)
	{
		this.title = title;
	}

	protected abstract IChangesSelectionPage getChangesSelectionPage(ExecutionEvent event) throws ExecutionException;

	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// If the subclass fails to build the page, the command ends here before any dialog opens.
		AddToReviewWizard wizard = new AddToReviewWizard(title, getChangesSelectionPage(event));
		wizard.setJobListener(new ReviewFinishedHandler());
		// getActiveShellChecked throws ExecutionException when the event has no active shell.
		new ProgressWizardDialog(HandlerUtil.getActiveShellChecked(event), wizard).open();
		return null;
	}
}
