package com.welvitro.collaborator.git;

import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.lib.Repository;

/** The diff command of JGit, which JGit itself only creates through its porcelain. */
public class GitConnectorDiffCommand extends DiffCommand
{
	public GitConnectorDiffCommand(Repository repository)
	{
		super(repository);
	}
}
