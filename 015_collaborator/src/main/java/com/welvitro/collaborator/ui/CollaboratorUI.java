package com.welvitro.collaborator.ui;

import com.welvitro.collaborator.Collaborator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** The user interface of the plug-ins: its log and its error dialogs. */
public final class CollaboratorUI
{
	public static final String PLUGIN_ID = "com.welvitro.collaborator.ui";

	private CollaboratorUI()
	{
	}

	public static void log(String message, Throwable e)
	{
		Collaborator.log(message, e);
	}

	/** The active shell of the workbench, or null when no window is active. */
	public static Shell getShell()
	{
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		return display.getActiveShell();
	}

	/**
	 * Shows an error; when log is set it is also logged, and when async is set it is shown later on
	 * the user interface thread, so that any thread may call this.
	 */
	public static void openError(final Shell shell, final String message, Throwable e, boolean log, boolean async)
	{
		if (log)
			log(message, e);
		final IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, e == null ? message : String.valueOf(e.getMessage()), e);
		Runnable open = new Runnable()
		{
			public void run()
			{
				ErrorDialog.openError(shell, "Collaborator", message, status);
			}
		};
		if (async)
			Display.getDefault().asyncExec(open);
		else
			open.run();
	}
}
