/*
 * Marks a defect as tracked externally under a given external name. A defect already marked fixed
 * is refused, mirroring the mark-fixed command, which refuses external defects. The base class
 * loads the defect before execute and saves it after.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Workflow;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandDefectMarkExternal extends AbstractDefectCommand
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandDefectMarkExternal.class,
			"mark-external",
			"Mark a Defect as 'Tracked Externally'");

	/**
	 * Second positional argument after the defect reference, passed unchanged to Workflow.
	 */
	private String externalName;

	@ValidateBean.Description("External name to refer to externally tracked Defect")
	@Command.Argument
	@ValidateBean.Ordering(2)
	public void setExternalName(String externalName)
	{
		this.externalName = externalName;
	}

	public String getExternalName()
	{
		return externalName;
	}

	@Override
	protected void execute(Defect defect, IProgressMonitor monitor) throws CollabClientException
	{
		if (defect.isMarkedFixed())
			throw new CollabClientInvalidInputException("Cannot mark " + defect.getName() + " as external because it is has been marked fixed");

		Workflow.markDefectExternal(getCurrentUser(), defect, externalName);
		monitor.subTask(defect.getName() + " marked as external");
	}
}
