/*
 * Provides one shared review command, reachable through INSTANCE, whose validation and execution
 * both do nothing. The private constructor prevents any other instances from being created.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.ccollab.client.commands.admin.review.AbstractExistingReviewCommand;
import com.welvitro.ccollab.datamodel.Review;

import org.eclipse.core.runtime.IProgressMonitor;

public final class CommandNoop extends AbstractExistingReviewCommand
{
	public static final CommandNoop INSTANCE = new CommandNoop();

	private CommandNoop() { }

	@Override
	public void validate()
	{
	}

	@Override
	protected void execute( Review review, IProgressMonitor monitor )
	{
	}
}
