/*
 * Stand-in for the old Eclipse startup jar's launcher class (startup.jar, org.eclipse.core.launcher.Main),
 * which no registry serves. Only the members the client's launchers use: run, the overridable
 * invokeFramework, StartupClassLoader and endSplashHandler. It hands on to Equinox's EclipseStarter
 * from the served org.eclipse.osgi jar to start the framework.
 */
package org.eclipse.core.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Main {

	/**
	 * Handed to EclipseStarter.startup; there is no splash screen to take down.
	 */
	protected Runnable endSplashHandler = new Runnable() {
		public void run() {
		}
	};

	/**
	 * Class loader for the framework, loading from the boot path.
	 */
	protected static class StartupClassLoader extends URLClassLoader {
		public StartupClassLoader(URL[] urls, ClassLoader parent) {
			super(urls, parent);
			frameworkLoader = this;
		}
	}

	/** The loader of the framework last started, so that a failed run can still shut it down. */
	private static ClassLoader frameworkLoader;

	/**
	 * Starts the framework with the given arguments and returns the exit code it leaves in
	 * eclipse.exitcode (0 if none); a failure returns 13 with its text in eclipse.exitdata, after the
	 * framework is shut down.
	 */
	public int run(String[] args) {
		try {
			URL frameworkJar = EclipseStarter.class.getProtectionDomain().getCodeSource().getLocation();
			invokeFramework(args, new URL[] { frameworkJar });
			return Integer.parseInt(System.getProperty("eclipse.exitcode", "0"));
		} catch (Throwable t) {
			System.setProperty("eclipse.exitdata", t.toString());
			t.printStackTrace();
			try {
				if (frameworkLoader != null)
					frameworkLoader.loadClass("org.eclipse.core.runtime.adaptor.EclipseStarter").getDeclaredMethod("shutdown").invoke(null);
			} catch (Throwable e) {
				// the framework did not start
			}
			return 13;
		}
	}

	/**
	 * Loads EclipseStarter through a StartupClassLoader over the boot path and runs it.
	 */
	protected void invokeFramework(String[] passThruArgs, URL[] bootPath) throws ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, Error, Exception, InvocationTargetException {
		URLClassLoader loader = new StartupClassLoader(bootPath, null);
		Class<?> clazz = loader.loadClass("org.eclipse.core.runtime.adaptor.EclipseStarter");
		Method runMethod = clazz.getDeclaredMethod("run", String[].class, Runnable.class);
		runMethod.invoke(null, passThruArgs, endSplashHandler);
	}
}
