/*
 * Template for commands that change one existing defect. The final execute resolves the defect
 * reference, hands the defect to the subclass hook, then saves it. Progress is split over 100
 * units: 40 for loading, 50 for the subclass work through a sub-monitor, and 10 for the save.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IDefectRef;
import com.welvitro.ccollab.datamodel.Defect;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Base class for commands that act on an existing defect.
 */
public abstract class AbstractDefectCommand extends Command
{
	protected IDefectRef defectRef;

	@Command.Argument
	@ValidateBean.Ordering(1)
	@ValidateBean.Description("Must be either an integer defect-id or 'last'")
	public void setDefect(IDefectRef defectRef)
	{
		this.defectRef = defectRef;
	}

	public IDefectRef getDefect()
	{
		return defectRef;
	}

	@Override
	protected final void execute(IProgressMonitor monitor) throws CollabClientException
	{
		monitor.beginTask("Executing defect command", 100);

		Defect defect = defectRef.getDefect(getEngine());
		monitor.worked(40);

		execute(defect, new SubProgressMonitor(monitor, 50));

		// The save runs after the hook, so subclasses need not save the defect themselves. If the
		// hook throws, neither save nor done runs.
		defect.save(true);
		monitor.worked(10);
		monitor.done();
	}

	protected abstract void execute(Defect defect, IProgressMonitor monitor) throws CollabClientException;
}
