package com.welvitro.collaborator.ui.standalone;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;

/**
 * Shows why the external diff viewer could not be started: the Throwable handed over by itself
 * (EclipseLauncher) or under the key Throwable.class (CommandExternalDiffError).
 */
public class ExternalDiffErrorUI extends StandaloneApplication
{
	@Override
	protected Object run()
	{
		Throwable error = argument instanceof Throwable ? (Throwable) argument : (Throwable) ((Map<?, ?>) args).get(Throwable.class);
		IStatus status = new Status(IStatus.ERROR, "com.welvitro.collaborator.ui.standalone", String.valueOf(error), error);
		ErrorDialog.openError(null, "External Diff Viewer", "The external diff viewer could not be launched.", status);
		return EXIT_OK;
	}
}
