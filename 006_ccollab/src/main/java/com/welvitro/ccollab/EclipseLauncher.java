package com.welvitro.ccollab;

import com.welvitro.beans.ConfigUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.lang.SystemUtils;

/**
 * Launches the Collaborator standalone Eclipse applications.
 */
public class EclipseLauncher
{
	public static void main( String[] _args ) throws Exception
	{
		System.exit( doMain( _args, null ) );
	}

	/**
	 * Runs the given Eclipse application with an application argument and
	 * returns its exit code.
	 */
	static int main( String _eclipseApplication, Object _applicationArg ) throws Exception
	{
		// This system property is global, and doMain reads it back to choose the preference
		// directory; a later call with another application overwrites it.
		System.setProperty( "eclipse.application", _eclipseApplication );
		return doMain( ArrayUtils.EMPTY_STRING_ARRAY, _applicationArg );
	}

	private static int doMain( String[] _eclipseArgs, Object _applicationArg ) throws Exception
	{
		String application = System.getProperty( "eclipse.application" );
		File eclipsePreferenceDir;

		if( "com.welvitro.collaborator.ui.standalone.CollabGUIApp".equals( application ) )
		{
			eclipsePreferenceDir = ConfigUtils.PREFERENCE_DIRECTORY;
		}
		else if( "com.welvitro.collaborator.ui.standalone.TrayNotifier".equals( application ) )
		{
			eclipsePreferenceDir = new File(ConfigUtils.PREFERENCE_DIRECTORY, "ccollabtray");
		}
		else if( "com.welvitro.collaborator.ui.standalone.ExternalDiffErrorUI".equals( application ) )
		{
			eclipsePreferenceDir = new File(ConfigUtils.PREFERENCE_DIRECTORY, "ccollabexternaldiff");
		}
		else
		{
			// An unset property (null) also ends up here, because the comparisons call equals on
			// the constants.
			throw new RuntimeException( "Expected system property 'eclipse.application' " +
					"to be set to " + "com.welvitro.collaborator.ui.standalone.CollabGUIApp" + ", " +
						"com.welvitro.collaborator.ui.standalone.TrayNotifier" + ", " +
						"or " + "com.welvitro.collaborator.ui.standalone.ExternalDiffErrorUI" );
		}

		// Each application gets its own configuration, instance and user areas, so CollabGUIApp's
		// directories never overlap the tray's or external diff's subdirectories.
		System.setProperty( "osgi.configuration.area", new File(eclipsePreferenceDir, "configuration").getAbsolutePath() );
		System.setProperty( "osgi.instance.area", new File(eclipsePreferenceDir, "instance").getAbsolutePath() );
		System.setProperty( "osgi.user.area", new File(eclipsePreferenceDir, "user").getAbsolutePath() );

		// If we aren't running on an OS that defaults to the right SWT window system,
		// then specify one.

		String ws;

		if( SystemUtils.IS_OS_WINDOWS )
		{
			ws = null;
		}
		else if( SystemUtils.IS_OS_MAC  )
		{
			// For example, "x86_64" selects cocoa.
			if( SystemUtils.OS_ARCH.endsWith( "_64" ) )
			{
				// 64-bit OS X system.

				ws = "cocoa";
			}
			else
			{
				// 32-bit OS X system.

				ws = null;
			}
		}
		else
		{
			ws = "gtk";
		}

		if( ws != null )
		{
			_eclipseArgs = ArrayUtils.addAll( _eclipseArgs, new String[] { "-ws", ws } );
		}

		// The "--debug" argument stays in the array and is still passed to Eclipse.
		for( int i = 0; i < _eclipseArgs.length; ++i )
		{
			if( "--debug".equals( _eclipseArgs[ i ] ) )
			{
				System.setProperty( "osgi.debug", "" );
			}
		}

		return new EclipseMainWithApplicationArgument().run( _eclipseArgs, _applicationArg );
	}

	/**
	 * Like org.eclipse.core.launcher.Main, but supports passing an application argument
	 * to the application (EclipseStarter.run() only takes a single argument
	 * anyway).
	 */
	private static class EclipseMainWithApplicationArgument
		extends org.eclipse.core.launcher.Main
	{
		private Object applicationArg;

		/**
		 * Runs the application with the given application argument and returns
		 * the application's exit code.
		 */
		public int run( String[] _args, Object _applicationArg )
		{
			// invokeFramework hands this field to EclipseStarter.run, so it must be set before run
			// starts.
			applicationArg = _applicationArg;
			return run( _args );
		}

		/* (non-JavaDoc)
		 * Method declared on Main.
		 */
		protected void invokeFramework( String[] passThruArgs, URL[] bootPath ) throws Exception
		{
			// ensure we use the parent classloader as the parent of the Framework classloader
			String type = System.getProperty( "osgi.parentClassloader", "boot" ); //$NON-NLS-1$ //$NON-NLS-2$

			// A null parent makes the bootstrap loader the parent, which is the "boot" default and
			// also the "ext" result when there is no system loader.
			ClassLoader parent = null;
			if( "app".equalsIgnoreCase( type ) )//$NON-NLS-1$
			{
				parent = ClassLoader.getSystemClassLoader();
			}
			else if( "ext".equalsIgnoreCase( type ) )//$NON-NLS-1$
			{
				ClassLoader appCL = ClassLoader.getSystemClassLoader();
				if( appCL != null )
				{
					parent = appCL.getParent();
				}
			}

			URLClassLoader loader = new StartupClassLoader( bootPath, parent );
			@SuppressWarnings( "rawtypes" )
			Class clazz = loader.loadClass( "org.eclipse.core.runtime.adaptor.EclipseStarter" );
			Method startupMethod = clazz.getDeclaredMethod( "startup", new Class[] { String[].class, Runnable.class } ); //$NON-NLS-1$
			Method runMethod = clazz.getDeclaredMethod( "run", new Class[] { Object.class } ); //$NON-NLS-1$
			Method shutdownMethod = clazz.getDeclaredMethod( "shutdown", new Class[] {} ); //$NON-NLS-1$

			try
			{
				// The receiver is ignored because these methods are static. Shutdown is reached
				// even when startup or run throws.
				try
				{
					startupMethod.invoke( clazz, new Object[] { passThruArgs, endSplashHandler } );
					runMethod.invoke( clazz, new Object[] { applicationArg } );
				}
				finally
				{
					shutdownMethod.invoke( clazz, new Object[] {} );
				}
			}
			catch( InvocationTargetException e )
			{
				// Unwrap the reflection wrapper so callers see the application's own Error or
				// Exception; a Throwable that is neither is rethrown still wrapped.
				if( e.getTargetException() instanceof Error )
				{
					throw ( Error )e.getTargetException();
				}

				if( e.getTargetException() instanceof Exception )
				{
					throw ( Exception )e.getTargetException();
				}

				throw e;
			}
		}
	}
}
