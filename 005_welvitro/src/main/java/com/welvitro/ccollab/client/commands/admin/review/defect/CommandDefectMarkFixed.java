/*
 * Marks a defect as fixed for the current user through Workflow; the base class resolves the
 * defect and saves it afterwards.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Workflow;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandDefectMarkFixed extends AbstractDefectCommand
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandDefectMarkFixed.class, "mark-fixed", "Mark a Defect as 'Fixed'");

	@Override
	protected void execute(Defect defect, IProgressMonitor monitor) throws CollabClientException
	{
		// An external defect is refused, and the error message tells the user to mark it open
		// first.
		if (defect.isMarkedExternal())
			throw new CollabClientInvalidInputException(
					"Cannot mark " + defect.getName() + " fixed because it marked external (to mark it fixed you have to first mark it open)."
			);

		Workflow.markDefectFixed(getCurrentUser(), defect);
		monitor.subTask(defect.getName() + " marked fixed");
	}
}
