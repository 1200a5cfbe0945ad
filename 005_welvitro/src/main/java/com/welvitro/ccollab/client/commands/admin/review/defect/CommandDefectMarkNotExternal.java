/*
 * Takes a defect out of the externally tracked state. It rejects any defect not currently marked
 * external; otherwise it passes the change to Workflow under the current user and reports the
 * result on the monitor.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Workflow;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandDefectMarkNotExternal extends AbstractDefectCommand {
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandDefectMarkNotExternal.class,
																					"mark-not-external", "Mark a Defect as not 'Tracked Externally' (Open)");

	public CommandDefectMarkNotExternal() {
	}

	protected void execute(Defect defect, IProgressMonitor monitor) throws CollabClientException {
		// The guard runs before Workflow is called, so a defect that is not marked external is
		// rejected with an input error and left unchanged.
		if (!defect.isMarkedExternal()) {
			throw new CollabClientInvalidInputException("Cannot mark " + defect.getName() + " as 'not external' because it is has not been marked external");
		}
		Workflow.markDefectNotExternal(getCurrentUser(), defect);
		monitor.subTask(defect.getName() + " marked as not external (now open)");
	}
}
