/*
 * Runs a single test that asks the engine to delete old notification data, passing the runner so
 * the engine can report what it did.
 */
package com.welvitro.ccollab.diagnostics;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Deletes notification data from the notifications queue that is older than a particular date.
 *
 */
public class DeleteOldNotificationsDataDiagnostic extends AbstractTestDiagnostic
{
	@Override
	public String getTitle()
	{
		return "Delete Old Notification Data";
	}


	@Override
	public String getDescription()
	{
		return "Removes data older than 90 days from the notifications table.";
	}

	public DeleteOldNotificationsDataDiagnostic()
	{
		getTests().add( new IDiagnosticTest()
		{
			public String getTitle()
			{
				return "Process complete.";
			}


			public void run( IDiagnosticRunner runner, IProgressMonitor progress ) throws Throwable
			{
				// This test registers no completion itself. Any result reaches the runner only
				// through notificationsDeleteOld.
				runner.getEngine().notificationsDeleteOld( runner );
			}
		} );
	}

}
