/*
 * Builds an AccuRev client configuration for the Eclipse project behind a repository provider,
 * using the project's location as working directory, fixed "accurev" options and no user
 * prompting. The lookup runs inside the workbench busy-cursor service, and its result leaves the
 * runnable through a shared holder. Any failure reaches callers as a ScmConfigurationException.
 */
package com.welvitro.collaborator.ui.accurev;

import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.NullAskUser;
import com.welvitro.beans.ScmOptions;
import com.welvitro.collaborator.team.IResourceScmClientConfiguration;
import com.welvitro.collaborator.team.ResourceScmClientConfigurationWrapper;
import com.welvitro.collaborator.team.scm.IResourceScmClientConfigurationFactory;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.accurev.AccuRevSystem;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.PlatformUI;

public class AccuRevClientConfigFactory implements IResourceScmClientConfigurationFactory
{
	public IResourceScmClientConfiguration getClientConfiguration( final RepositoryProvider provider,
		final IProgressMonitor monitor ) throws ScmConfigurationException
	{
		// The anonymous runnable cannot assign a local variable, so it stores the wrapped
		// configuration in this holder for the caller to read afterwards.
		final ClosureReturn<IResourceScmClientConfiguration> result = new ClosureReturn<>();

		try
		{
			// Run the lookup with a busy cursor; SCM errors are tunnelled out as InvocationTargetException
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile( new IRunnableWithProgress()
			{
				@Override
				public void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException
				{
					IScmSystem scmSystem = AccuRevSystem.INSTANCE;
					File workingDirectory = provider.getProject().getLocation().toFile();
					// NullAskUser means the SCM system is given no way to prompt the user during
					// the lookup.
					IScmOptions options = ScmOptions.create( "accurev" );
					try
					{
						result.set( new ResourceScmClientConfigurationWrapper( scmSystem.getClientConfiguration(
							workingDirectory, options, NullAskUser.INSTANCE, monitor ) ) );
					}
					catch( ScmConfigurationException e )
					{
						throw new InvocationTargetException( e );
					}
				}
			} );
		}
		catch( InvocationTargetException e )
		{
			// Rethrowing the unwrapped cause lets callers see the original SCM error instead of a
			// reflection wrapper.
			if( e.getCause() instanceof ScmConfigurationException )
				throw ( ScmConfigurationException )e.getCause();

			// Any other failure inside the runnable is converted, keeping its cause.
			throw new ScmConfigurationException( "Could not get SCM configuration for provider '" + provider + "'",
				e.getCause() );
		}
		catch( InterruptedException e )
		{
			throw new ScmConfigurationException( "Could not get SCM configuration for provider '" + provider + "'",
				e.getCause() );
		}

		// busyCursorWhile blocks until the runnable finishes, so the holder is filled before this
		// read when no exception was thrown.
		return result.get();
	}
}
