/*
 * Supplies a Git diff between exactly two branches listed by a Git client configuration.
 * getDescription and getDiffArgs ask the configuration for the branches again on every call. When
 * a wizard has been set, getDiffArgs appends the two branch names to its window title. configure
 * points the SCM options at the configuration's working directory.
 */
package com.welvitro.collaborator.ui.diffs;

import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.ui.wizards.AddToReviewWizard;
import com.welvitro.scm.impl.git.GitClientConfiguration;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

/** The diff between the two branches chosen in the Git repositories view. */
public class GitBranchesDiffBuilder implements IDiffBuilder
{
	private final GitClientConfiguration clientConfig;
	private AddToReviewWizard wizard;

	public GitBranchesDiffBuilder(GitClientConfiguration clientConfig)
	{
		this.clientConfig = clientConfig;
	}

	public void setWizard(AddToReviewWizard wizard)
	{
		this.wizard = wizard;
	}

	public String getDescription()
	{
		try
		{
			// Joins however many branches are listed, so main and dev give Diff of main and dev;
			// if listing fails, a generic description is used instead.
			return "Diff of " + String.join(" and ", getBranches());
		}
		catch (ScmCommunicationException e)
		{
			return "Diff of branches";
		}
	}

	public String[] getDiffArgs() throws ScmCommunicationException
	{
		List<String> branches = getBranches();
		// A null list or any count other than two is rejected before the wizard title is touched.
		if (branches == null || branches.size() != 2)
			throw new ScmCommunicationException("No two branches are input to compare the difference!");
		if (wizard != null)
			wizard.setWindowTitle(wizard.getWindowTitle() + ": " + branches.get(0) + " .. " + branches.get(1));
		// The two names are returned in list order.
		return branches.toArray(new String[2]);
	}

	public void configure(ISettableScmOptions options)
	{
		options.setScm("git");
		options.setGitRepository(clientConfig.getGitWorkingDir());
	}

	private List<String> getBranches() throws ScmCommunicationException
	{
		// A fresh NullProgressMonitor means the listing reports its progress nowhere.
		return clientConfig.listBranches(new NullProgressMonitor());
	}
}
