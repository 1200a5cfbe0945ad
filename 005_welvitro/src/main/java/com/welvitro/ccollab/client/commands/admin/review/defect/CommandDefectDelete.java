/*
 * Deletes an existing defect through Workflow as the current user; the base class resolves the
 * defect first and calls save on it afterwards.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Workflow;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandDefectDelete extends AbstractDefectCommand
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandDefectDelete.class, "delete", "Delete a Defect");

	@Override
	protected void execute(Defect defect, IProgressMonitor monitor) throws CollabClientException
	{
		// The name is read before deletion, so the progress message does not depend on the
		// defect's state afterwards.
		String defectName = defect.getName();
		Workflow.deleteDefect(getCurrentUser(), defect);
		monitor.subTask(defectName + " deleted");
	}
}
