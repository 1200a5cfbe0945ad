package com.welvitro.collaborator.ui.ide.jobs;

import com.welvitro.collaborator.ui.CollaboratorUI;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/** Follows an add-to-review job: reports its failure, and hands a finished review on. */
public class ReviewFinishedHandler extends JobChangeAdapter
{
	@Override
	public void done(IJobChangeEvent event)
	{
		IStatus result = event.getResult();
		if (result.isOK() && event.getJob() instanceof AddToReviewJob)
			reviewFinished(((AddToReviewJob) event.getJob()).getReviewId());
		else if (result.getSeverity() == IStatus.ERROR)
			CollaboratorUI.openError(null, "Could not add the changes to a review", result.getException(), true, true);
	}

	/** Called once the changes are in the review. */
	protected void reviewFinished(int reviewId)
	{
	}
}
