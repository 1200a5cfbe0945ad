/*
 * Downloads a page from the server at a path relative to the configured server URL and copies its
 * body to standard output. validate checks that the path is relative and that it joins to a valid
 * URL. execute opens an authenticated session from the global options and streams the response
 * with progress reporting, 10 of 100 units for the request and 90 for the copy. The command
 * requires a prior login.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabServerSession;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.util.URIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Collaborator support get URL
 */
public class CommandWget extends Command implements ICliCommand
{
	/**
	 * The long description warns that fetching a URL may consume a license.
	 */
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
		CommandWget.class, "wget", "Get the contents of a URL on the server"
		,"Gets the contents of a URL on the Collaborator server, taking care of authentication.  Note this command will effectively cause a license to be consumed if the URL requires a licensed user."
		);

	@Command.Argument
	@ValidateBean.Description( "URL relative to the server" )
	public void setRelativeUrl( String relativeUrl )
	{
		this.relativeUrl = relativeUrl;
	}

	public String getRelativeUrl()
	{
		return relativeUrl;
	}

	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		super.validate();

		try
		{
			URI uri = new URI( relativeUrl );
			if (uri.isAbsolute())
			{
				throw new ValidateBean.ValidationException("relative-url must be relative");
			}
		}
		catch( URISyntaxException e )
		{
			throw new ValidateBean.ValidationException( "Invalid relative-url: " + e.getMessage(), e );	
		}
		
		try
		{
			// The path is appended to the configured server URL and the result validated, so a
			// relative path that still produces a malformed URL fails before execute runs.
			URIUtils.validateUrl( URIUtils.appendUrl( getGlobalOptions().getUrl(), getRelativeUrl()) );
		}
		catch( MalformedURLException e )
		{
			throw new ValidateBean.ValidationException( "Invalid relative-url: " + e.getMessage(), e );	
		}
	}

	@Override
	public boolean needsLogin()
	{
		// True because the page is fetched through an authenticated session.
		return true;
	}

	@Override
	public boolean overrideNonInteractive()
	{
		return true;
	}

	@Override
	public boolean overrideQuiet()
	{
		return true;
	}

	protected void execute( IProgressMonitor monitor ) throws CollabClientException
	{
		// The total of 100 is split into 10 units when the response opens and 90 handed to the
		// copy.
		monitor.beginTask( "loading page", 100 );
		CollabServerSession session = new CollabServerSession( getGlobalOptions(), getClient() );
		InputStream body;
		try
		{
			body = session.getPageAsStream( getRelativeUrl() );
		}
		catch( IOException e )
		{
			throw new CollabClientException( "Error accessing URL", e );
		}
		monitor.worked( 10 );
		try
		{
			// Output goes to System.out as raw bytes, and the sub-monitor advances the remaining
			// 90 units during the copy.
			IOUtilsWithProgress.copy( body, System.out, new SubProgressMonitor( monitor, 90 ) );
		}
		catch( IOException e )
		{
			throw new CollabClientException( "Error reading URL content", e );
		}
		finally
		{
			// Closes only the response stream, whether or not the copy succeeded. System.out stays open.
			IOUtils.closeQuietly( body );
		}
		monitor.done();
	}

	protected void executeJson( IProgressMonitor monitor )
			throws CollabClientException
	{
		execute( monitor );
	}

	private String relativeUrl;
}
