/*
 * Wraps one changes-selection page in a wizard. On finish it asks the page for a review command
 * and runs it, with the page's SCM options, in a user-visible background job named after the
 * window title.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.ui.ide.jobs.AddToReviewJob;

import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.jface.wizard.Wizard;

/** Shows the page on which the user chooses changes, then adds them to a new review in a job. */
public class AddToReviewWizard extends Wizard
{
	private final IChangesSelectionPage changesPage;
	private IJobChangeListener jobListener;

	public AddToReviewWizard(String title, IChangesSelectionPage changesPage)
	{
		this.changesPage = changesPage;
		setWindowTitle(title);
	}

	public void setJobListener(IJobChangeListener jobListener)
	{
		this.jobListener = jobListener;
	}

	@Override
	public void addPages()
	{
		addPage(changesPage);
	}

	@Override
	public boolean performFinish()
	{
		AbstractCreateReviewCommand command;
		try
		{
			command = changesPage.createCommand();
		}
		catch (CollabClientException e)
		{
			// A failing page keeps the wizard open: the error text shows on the page, and
			// returning false stops the dialog from closing.
			changesPage.setErrorMessage(e.getMessage());
			return false;
		}
		AddToReviewJob job = new AddToReviewJob(getWindowTitle(), command, changesPage.getScmOptions());
		// The listener has to be set before finish to see this job. It is added before scheduling
		// so that the job's done event cannot be missed.
		if (jobListener != null)
			job.addJobChangeListener(jobListener);
		job.setUser(true);
		job.schedule();
		return true;
	}
}
