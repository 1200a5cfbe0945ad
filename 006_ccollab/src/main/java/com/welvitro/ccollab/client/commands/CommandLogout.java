/*
 * Logs the user out. It first calls the server-side logout with the current global options, then
 * writes an empty password and an empty login ticket id to the configuration. If the server call
 * throws, both local entries are left unchanged. Storage and encryption errors are rewrapped as
 * CollabClientException.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.LoginUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Logs out the user: clears the stored password and login ticket id
 * and invalidates the login ticket on the server.
 */
public class CommandLogout extends Command implements ICliCommand
{
	static private ICommandDescriptor getDescriptor()
	{
		return new SimpleCommandDescriptor(
			CommandLogout.class, 
			"logout",
			"Clears the stored password and/or login ticket id, and invalidates the user's login ticket on the server."
		);
	}
	
	/**
	 * Built once at class load through getDescriptor.
	 */
	public static final ICommandDescriptor DESCRIPTOR = getDescriptor();

	protected void executeJson( IProgressMonitor monitor ) throws CollabClientException
	{
		// The JSON path runs the same steps as execute.
		execute(monitor);
	}

	protected void execute( IProgressMonitor monitor ) throws CollabClientException
	{
		monitor.subTask("Logging out.");
		
		try
		{
			LoginUtils.logout( getGlobalOptions() );
	
			// Written as an empty string rather than removed, which the set command reports as
			// clearing a key.
			ConfigUtils.saveConfig( "password", "" );
			ConfigUtils.saveLoginTicketId( "" );
		}
		catch (IOException e)
		{
			throw new CollabClientException(e);	
		}
		catch (GeneralSecurityException e)
		{
			throw new CollabClientException(e);
		}
		
		monitor.subTask("Successfully logged out.  Use 'ccollab login' to log back in.");
	}

	@Override
	public boolean needsLogin()
	{
		return false;
	}

	@Override
	public boolean overrideNonInteractive()
	{
		return false;
	}

	@Override
	public boolean overrideQuiet()
	{
		return false;
	}
}
