package com.welvitro.collaborator.ui.ide.jobs;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefBySpec;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.ui.CollaboratorUI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/** Logs in to the server and runs a command that adds changes to a new review. */
public class AddToReviewJob extends Job
{
	private final AbstractCreateReviewCommand command;
	private final IScmOptions scmOptions;
	private int reviewId;

	public AddToReviewJob(String name, AbstractCreateReviewCommand command, IScmOptions scmOptions)
	{
		super(name);
		this.command = command;
		this.scmOptions = scmOptions;
	}

	/** The review the changes went to, once the job has run. */
	public int getReviewId()
	{
		return reviewId;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		// The command runs on the engine, so it logs in through the legacy API whatever the setting
		GlobalOptions options = (GlobalOptions) GlobalOptions.copy(Collaborator.getGlobalOptions());
		options.setUseLegacyApi(Boolean.TRUE);
		ICollabClientInterface client = Collaborator.getClientInterface();
		if (command.getReview() == null)
			command.setReview(new ReviewRefBySpec(ReviewRefBySpec.REVIEWSPEC_NEW));
		User user = null;
		boolean successful = false;
		try
		{
			user = LoginUtils.login(options, client);
			command.validateAndExecute(user.getEngine(), user, client, options, scmOptions, monitor);
			// the command records the review it created as the last one
			reviewId = ConfigUtils.getLastReview();
			successful = true;
			return Status.OK_STATUS;
		}
		catch (CollabClientException e)
		{
			return new Status(IStatus.ERROR, CollaboratorUI.PLUGIN_ID, e.getMessage(), e);
		}
		catch (ValidateBean.ValidationException e)
		{
			return new Status(IStatus.ERROR, CollaboratorUI.PLUGIN_ID, e.getMessage(), e);
		}
		finally
		{
			if (user != null)
				user.getEngine().close(successful);
		}
	}
}
