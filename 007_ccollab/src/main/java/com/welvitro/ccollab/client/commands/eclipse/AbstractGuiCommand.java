/*
 * Runs a command-line command by starting an embedded Eclipse OSGi application in the same
 * process. execute sets the OSGi system properties and serializes the current global and SCM
 * options into byte arrays. It merges in the subclass's getApplicationArguments map and hands the
 * result to a Main subclass, whose invokeFramework passes it to EclipseStarter.run as the
 * application argument. The returned code becomes either a normal return or a
 * CollabClientException. Subclasses supply only the application id and, optionally, extra
 * arguments.
 */
package com.welvitro.ccollab.client.commands.eclipse;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICliCommand;
import com.welvitro.util.PathUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.launcher.Main;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractGuiCommand extends Command
		implements ICliCommand {

	private static final Log LOG = LogFactory.getLog(AbstractGuiCommand.class);
	/**
	 * Eclipse application id, written to the eclipse.application property on each execute to
	 * select which application the framework starts.
	 */
	private final String applicationId;

	/**
	 * @param applicationId eclipse applicationId
	 */
	public AbstractGuiCommand(final String applicationId) {
		this.applicationId = applicationId;
	}
	
	/**
	 * Extra entries for the application argument map. The base returns an immutable empty map, so
	 * overriders must copy it before adding. Their entries are merged last.
	 */
	protected Map<?, ?> getApplicationArguments() {
		return Collections.emptyMap();
	}
	
	@Override
	public final boolean needsLogin() {
		return false;
	}
	
	@Override
	public final boolean overrideQuiet() {
		return true;
	}
	
	@Override
	public final boolean overrideNonInteractive() {
		return true;
	}

	/**
	 * Picks the validateAndExecute overload by the JSON API flag. executeJson below only delegates
	 * to execute, so either path launches the same application.
	 */
	public final void validateAndExecute(IGlobalOptions globalOptions, IScmOptions scmOptions, IProgressMonitor monitor)
	throws CollabClientException, ValidateBean.ValidationException {
		if (globalOptions.isUseJsonApi()) {
			validateAndExecute(null, null, globalOptions, scmOptions, monitor);
		} else {
			validateAndExecute(null, null, null, globalOptions, scmOptions, monitor);
		}
	}

	protected final void executeJson(final IProgressMonitor monitor)
	throws CollabClientException {
		execute(monitor);
	}

	protected final void execute(final IProgressMonitor monitor)
	throws CollabClientException {
		// configure the embedded Eclipse/OSGi runtime through system properties
		System.setProperty("eclipse.application", applicationId);

		// These properties are process-wide and stay set after the command returns. The install
		// area is the ui folder under the installation directory, while the configuration,
		// instance and user areas live under the preference directory.
		System.setProperty("osgi.install.area", new File(PathUtils.getInstallationDirectory(), "ui").getAbsolutePath());
		System.setProperty("osgi.configuration.area", new File(ConfigUtils.PREFERENCE_DIRECTORY, "configuration").getAbsolutePath());

		File instanceArea = new File(ConfigUtils.PREFERENCE_DIRECTORY, "instance");
		System.setProperty("osgi.instance.area", instanceArea.getAbsolutePath());

		System.setProperty("osgi.user.area", new File(ConfigUtils.PREFERENCE_DIRECTORY, "user").getAbsolutePath());

		// The window system is gtk on systems that are neither Windows nor Mac, and cocoa on a Mac
		// only when os.arch ends in _64, such as x86_64. Otherwise osgi.ws is not set here.
		String ws = null;
		if (SystemUtils.IS_OS_WINDOWS) {
			ws = null;
		} else if (SystemUtils.IS_OS_MAC) {
			if (SystemUtils.OS_ARCH.endsWith("_64")) {
				ws = "cocoa";
			} else {
				ws = null;
			}
		} else {
			ws = "gtk";
		}

		if (ws != null) {
			System.setProperty("osgi.ws", ws);
		}
		// With debug logging on, tracing reads the .options file, and an existing .metadata/.log
		// is renamed to the current time in milliseconds plus .log, so this run writes a fresh
		// log. A failed rename is logged and the launch goes on.
		if (LOG.isDebugEnabled()) {
			System.setProperty("osgi.debug", new File(PathUtils.getInstallationDirectory(), ".options").getAbsolutePath());
			File metadataArea = new File(instanceArea, ".metadata");
			File eclipseLogFile = new File(metadataArea, ".log");
			if (eclipseLogFile.exists()) {
				try {
					FileUtils.moveFile(eclipseLogFile,new File(metadataArea,  System.currentTimeMillis() + ".log"));
				} catch (IOException x) {
					LOG.error("Error archiving old eclipse log file: " + eclipseLogFile, x);
				}
			}
		}

		Map<Object, Object> applicationArguments = new HashMap<Object, Object>();  

		ByteArrayOutputStream buffer = null;
		ObjectOutputStream serializer = null;
		try {
			buffer = new ByteArrayOutputStream();
			serializer = new ObjectOutputStream(buffer);
			// The cast requires getGlobalOptions to return a GlobalOptions instance, or a
			// ClassCastException escapes. The entry maps the class's full name to the
			// Java-serialized bytes.
			serializer.writeObject((GlobalOptions) getGlobalOptions());
			applicationArguments.put(GlobalOptions.class.getName(), buffer.toByteArray());
			
		} catch (IOException x) {
			throw new CollabClientException("Error serializing global options", x);
		} finally {
			IOUtils.closeQuietly(serializer);
			IOUtils.closeQuietly(buffer);
		}

		ByteArrayOutputStream scmBuffer = null;
		ObjectOutputStream scmSerializer = null;
		try {
			scmBuffer = new ByteArrayOutputStream();
			scmSerializer = new ObjectOutputStream(scmBuffer);
			scmSerializer.writeObject((ScmOptions) getScmOptions());
			applicationArguments.put(ScmOptions.class.getName(), scmBuffer.toByteArray());
		} catch (IOException x) {
			throw new CollabClientException("Error serializing global options", x);
		} finally {
			IOUtils.closeQuietly(scmSerializer);
			IOUtils.closeQuietly(scmBuffer);
		}

		// Merged last, so a subclass entry with either options class name as its key would replace
		// the serialized options.
		applicationArguments.putAll(getApplicationArguments());
		
		// Starts the framework with no command-line arguments and waits for its exit code. The map
		// reaches the application through invokeFramework below.
		final int returnCode = new EclipseMainWithApplicationArgument().run(ArrayUtils.EMPTY_STRING_ARRAY, applicationArguments);
		LOG.debug("Eclipse RCP application returned code: " + returnCode);
		// 13 signals an Eclipse error with details in eclipse.exitdata
		if (returnCode == 13) {
			throw new CollabClientException("Eclipse error: " + System.getProperty("eclipse.exitdata"));
		} else if (returnCode != 0) {
			throw new CollabClientException("Error " + returnCode + " running GUI application - check log for more details");
		}
	}

	/**
	 * Launcher subclass that keeps one extra object so it can be handed to EclipseStarter.run.
	 */
	private static class EclipseMainWithApplicationArgument extends Main {
		private Object applicationArg;

		public EclipseMainWithApplicationArgument() {
			super();
		}

		/**
		 * Stores the argument before super.run leads to invokeFramework. Without it,
		 * applicationArg would be null there.
		 */
		public int run(String[] args, Object applicationArg) {
			this.applicationArg = applicationArg;
			return super.run(args);
		}

		 protected void invokeFramework(String[] passThruArgs, URL[] bootPath)
				 throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, Error, Exception, InvocationTargetException {
			 // osgi.parentClassloader, compared without case, picks the parent loader: app uses
			 // the system loader and ext uses its parent. boot, the default, or any other value
			 // leaves parent null, which means the bootstrap loader.
			 String type = System.getProperty("osgi.parentClassloader", "boot"); //$NON-NLS-1$
			 ClassLoader parent = null;
			 if ("app".equalsIgnoreCase(type)) //$NON-NLS-1$
				 parent = ClassLoader.getSystemClassLoader();
			 else if ("ext".equalsIgnoreCase(type)) { //$NON-NLS-1$
				 ClassLoader appCL = ClassLoader.getSystemClassLoader();
				 if (appCL != null)
					 parent = appCL.getParent();
			 }
			 URLClassLoader loader = new StartupClassLoader(bootPath, parent);
			 // EclipseStarter is loaded by the new StartupClassLoader rather than this class's
			 // loader, so its methods are found by reflection.
			 Class<?> clazz = loader.loadClass("org.eclipse.core.runtime.adaptor.EclipseStarter"); //$NON-NLS-1$
			 Method startupMethod = clazz.getDeclaredMethod("startup", new Class[] {String[].class, Runnable.class}); //$NON-NLS-1$
			 Method runMethod = clazz.getDeclaredMethod("run", new Class[] {Object.class}); //$NON-NLS-1$
			 Method shutdownMethod = clazz.getDeclaredMethod("shutdown", new Class[0]); //$NON-NLS-1$
			 try {
				 // Startup, run, shutdown in that order. Shutdown also runs if run throws.
				 startupMethod.invoke(clazz, new Object[] {passThruArgs, endSplashHandler});
				 try {
					 runMethod.invoke(clazz, new Object[] {applicationArg});
				 } finally {
					 shutdownMethod.invoke(clazz, new Object[0]);
				 }
			 } catch (InvocationTargetException e) {
				 //rethrow the exception from the eclipse code
				 if (e.getTargetException() instanceof Error)
					 throw (Error) e.getTargetException();
				 if (e.getTargetException() instanceof Exception)
					 throw (Exception) e.getTargetException();
				 throw e;
			 }
		 }

		 
	}
}
