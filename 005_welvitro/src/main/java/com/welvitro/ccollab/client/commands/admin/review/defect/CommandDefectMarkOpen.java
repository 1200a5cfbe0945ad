/*
 * Reopens a defect, accepting only one already marked fixed. The state change goes through
 * Workflow as the current user, and then a status line is written to the monitor.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Workflow;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandDefectMarkOpen extends AbstractDefectCommand {
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandDefectMarkOpen.class,
																					"mark-open", "Mark a Defect as 'Open'");

	public CommandDefectMarkOpen() {
	}

	protected void execute(Defect defect, IProgressMonitor monitor) throws CollabClientException {
		// Any defect not marked fixed, whatever its other state, fails here with an input error
		// before Workflow is reached.
		if (!defect.isMarkedFixed()) {
			throw new CollabClientInvalidInputException("Cannot mark " + defect.getName() + " open because it is not marked fixed");
		}
		Workflow.markDefectOpen(getCurrentUser(), defect);
		monitor.subTask(defect.getName() + " marked open");
	}
}
