/*
 * Adds to a review every change that fixes a named job. execute gets the job's client
 * configuration, reads the job date to suggest a review title, and fetches the set of fixing
 * change numbers. It then hands those numbers to a nested CommandAddChangelist aimed at the same
 * review. Progress runs over 105 units: 5 for configuration, 15 for the job, 15 for the fixes and
 * 70 for the nested command.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ChangelistRefById;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefByObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.newp4.P4ClientConf;
import com.welvitro.scm.impl.perforce.PerforceSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandAddP4Job extends AbstractCreateReviewCommand
{
	/**
	 * The command is restricted to PerforceSystem.INSTANCE and has no long description.
	 */
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandAddP4Job.class, "addp4job",
			"Adds all numbered local changes that fix a job to the review",
			/*description*/null,
			Arrays.asList(new IScmSystem[] { PerforceSystem.INSTANCE }),
			false);
	
	/**
	 * Set through the positional argument and used in execute without further checks.
	 */
	private String jobName;
	
	@Override
	protected void execute(Review review, IProgressMonitor monitor)
			throws CollabClientException
	{
		monitor.beginTask("Adding p4 job to review", 105);
		// The cast relies on requireScm returning a P4ClientConf for PerforceSystem.
		P4ClientConf p4Config = (P4ClientConf) 
			requireScm(PerforceSystem.INSTANCE, new SubProgressMonitor(monitor, 5));
		Date jobDate = p4Config.getJob(jobName,
				new SubProgressMonitor(monitor, 15));
		monitor.subTask("Found Job '" + jobName + "'.");
		// The suggested title is the job name, a space, and the job date formatted with
		// PerforceSystem's job date format.
		setSuggestedReviewTitle(jobName + " " + PerforceSystem.getJobDateFormat().format(jobDate));
		Set<Integer> changes = p4Config.getFixes(jobName,
				new SubProgressMonitor(monitor, 15));
		// A null or empty fix set is rejected before anything is added to the review.
		if (changes == null || changes.size() == 0)
		{
			throw new CollabClientInvalidInputException("No fixes found for job: " + jobName);
		}
		monitor.subTask("Found " + changes.size() + " fixes for " + jobName + ".");
		List<IChangelistRef> changeRefs = new ArrayList<IChangelistRef>(changes.size());
		for (Integer change : changes)
		{
			// Each change number becomes an id reference from its decimal string; for example,
			// 1234 becomes "1234".
			changeRefs.add(new ChangelistRefById(change.toString()));
		}
		// The nested command shares this client configuration, and ReviewRefByObject points it at
		// the review already chosen. validateAndExecute runs its own validation with this
		// command's engine, user, client and options.
		CommandAddChangelist addChangelist = new CommandAddChangelist(p4Config);
		addChangelist.setChangelists(changeRefs.toArray(new IChangelistRef[changeRefs.size()]));
		addChangelist.setReview(new ReviewRefByObject(review));
		addChangelist.validateAndExecute(getEngine(), getCurrentUser(), 
				getClient(), getGlobalOptions(), getScmOptions(),
				new SubProgressMonitor(monitor, 70));
	}

	@Command.Argument
	@ValidateBean.Ordering(2)
	@ValidateBean.Description("Perforce changes that fix this job will be added to the review.")
	public void setJobName(String jobName)
	{
		this.jobName = jobName;
	}

	public String getJobName()
	{
		return jobName;
	}
}
