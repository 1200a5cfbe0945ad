/*
 * Runs an embedded Eclipse/OSGi application inside the current JVM as a command that needs no
 * login and always forces quiet and non-interactive mode. executeJson first writes the OSGi system
 * properties (application id, install, configuration, instance and user areas, window system,
 * debug options). It then builds an argument map that holds the Java-serialized global and SCM
 * options plus any subclass entries. The map goes to a launcher subclass, which passes it to
 * EclipseStarter.run in place of the default argument. A non-zero return code is turned into
 * CollabClientException. The settings are process-wide system properties, so they must be in place
 * before the launcher runs and they stay set after it returns.
 */
package com.welvitro.ccollab.client.commands.eclipse;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICliCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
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

public abstract class AbstractGuiCommand extends Command implements ICliCommand {

    private static final Log LOG = LogFactory.getLog(AbstractGuiCommand.class);

    /**
     * Id of the Eclipse application to start, copied into the eclipse.application property on
     * every executeJson call.
     */
    private final String applicationId;

    public AbstractGuiCommand(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Extra entries that are merged into the argument map after the two serialized option entries.
     * Because putAll runs last, a key equal to the GlobalOptions or ScmOptions class name replaces
     * the serialized bytes. The default adds nothing.
     */
    protected Map<?, ?> getApplicationArguments() {
        return Collections.emptyMap();
    }

    /**
     * These three answers are final, so no GUI subclass can turn login back on or drop the quiet
     * and non-interactive overrides.
     */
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
     * Every value goes through System.setProperty, so it stays in the JVM after this call and is
     * what a later launch in the same process starts from.
     */
    protected final void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // Setup OSGi framework properties
        System.setProperty("eclipse.application", applicationId);
        System.setProperty("osgi.install.area", new File(PathUtils.getInstallationDirectory(), "ui").getAbsolutePath());
        System.setProperty("osgi.configuration.area", new File(ConfigUtils.getPreferenceDirectory(), "configuration").getAbsolutePath());

        // Kept in a variable because the debug branch below looks for .metadata/.log under this
        // directory.
        File instanceArea = new File(ConfigUtils.getPreferenceDirectory(), "instance");
        System.setProperty("osgi.instance.area", instanceArea.getAbsolutePath());
        System.setProperty("osgi.user.area", new File(ConfigUtils.getPreferenceDirectory(), "user").getAbsolutePath());

        // Null leaves osgi.ws unset. That covers Windows and any Mac whose architecture does not
        // end in "_64". For example, OS_ARCH "x86_64" on a Mac gives cocoa, and any OS that is
        // neither Windows nor Mac gives gtk.
        String windowSystem;
        if (SystemUtils.IS_OS_WINDOWS) {
            windowSystem = null;
        } else if (SystemUtils.IS_OS_MAC) {
            // Use cocoa for 64bit
            if (SystemUtils.OS_ARCH.endsWith("_64")) {
                windowSystem = "cocoa";
            } else {
                windowSystem = null;
            }
        } else {
            windowSystem = "gtk";
        }
        if (windowSystem != null) {
            System.setProperty("osgi.ws", windowSystem);
        }

        // Only with debug logging: osgi.debug points at the .options file in the install
        // directory, and an existing .metadata/.log is renamed to "<currentTimeMillis>.log" so the
        // previous log is kept. A failed move is only logged, and the launch continues.
        if (LOG.isDebugEnabled()) {
            System.setProperty("osgi.debug", new File(PathUtils.getInstallationDirectory(), ".options").getAbsolutePath());

            File metadataArea = new File(instanceArea, ".metadata");
            File eclipseLogFile = new File(metadataArea, ".log");
            if (eclipseLogFile.exists()) {
                try {
                    FileUtils.moveFile(eclipseLogFile, new File(metadataArea, System.currentTimeMillis() + ".log"));
                } catch (IOException e) {
                    LOG.error("Error archiving old eclipse log file: " + eclipseLogFile, e);
                }
            }
        }

        // Pass global options parameter to the application
        Map<Object, Object> applicationArguments = new HashMap<>();
        // Both streams start as null so the finally block can close whichever ones were created;
        // closeQuietly skips null and swallows close errors.
        ByteArrayOutputStream globalBuffer = null;
        ObjectOutputStream globalSerializer = null;
        try {
            globalBuffer = new ByteArrayOutputStream();
            globalSerializer = new ObjectOutputStream(globalBuffer);
            // Writes the options bean with Java serialization and stores the resulting bytes under
            // GlobalOptions' fully qualified class name.
            globalSerializer.writeObject(getGlobalOptions());
            applicationArguments.put(GlobalOptions.class.getName(), globalBuffer.toByteArray());
        } catch (IOException e) {
            throw new CollabClientException("Error serializing global options", e);
        } finally {
            IOUtils.closeQuietly(globalSerializer);
            IOUtils.closeQuietly(globalBuffer);
        }

        // Pass SCM options parameter to the application
        ByteArrayOutputStream scmBuffer = null;
        // Same pattern as above for the SCM options, stored under ScmOptions' class name.
        ObjectOutputStream scmSerializer = null;
        try {
            scmBuffer = new ByteArrayOutputStream();
            scmSerializer = new ObjectOutputStream(scmBuffer);
            scmSerializer.writeObject(getScmOptions());
            applicationArguments.put(ScmOptions.class.getName(), scmBuffer.toByteArray());
        } catch (IOException e) {
            throw new CollabClientException("Error serializing global options", e);
        } finally {
            IOUtils.closeQuietly(scmSerializer);
            IOUtils.closeQuietly(scmBuffer);
        }

        // Add additional application arguments
        applicationArguments.putAll(getApplicationArguments());

        // No Eclipse command-line arguments are passed; all configuration comes from the
        // properties set above. The call returns only after the framework's startup, run and
        // shutdown have finished.
        int returnCode = new EclipseMainWithApplicationArgument().run(ArrayUtils.EMPTY_STRING_ARRAY, applicationArguments);
        LOG.debug("Eclipse RCP application returned code: " + returnCode);
        // Return code 13 is reported together with the eclipse.exitdata property. Any other
        // non-zero code gets a generic message that points to the log, and 0 returns normally.
        if (returnCode == 13) {
            throw new CollabClientException("Eclipse error: " + System.getProperty("eclipse.exitdata"));
        } else if (returnCode != 0) {
            throw new CollabClientException("Error " + returnCode + " running GUI application - check log for more details");
        }
    }

    /**
     * Launcher that carries one extra object into the framework. The object is stored in a field
     * before run, so each instance serves one launch.
     */
    private static class EclipseMainWithApplicationArgument extends Main {
        private Object applicationArg;

        /**
         * The argument is stored first, because Main.run ends up calling invokeFramework below,
         * which reads it.
         */
        public int run(String[] eclipseArgs, Object applicationArg) {
            this.applicationArg = applicationArg;
            return run(eclipseArgs);
        }

        @Override
        protected void invokeFramework(String[] passThruArgs, URL[] bootPath) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, Error, Exception, InvocationTargetException {
            // osgi.parentClassloader picks the parent: "app" uses the system loader, "ext" uses
            // the system loader's parent, and any other value, including the default "boot",
            // leaves the parent null.
            String type = System.getProperty("osgi.parentClassloader", "boot"); //$NON-NLS-1$ //$NON-NLS-2$

            ClassLoader parent = null;

            /* determine the parent that we should use for our classloader */
            if ("app".equalsIgnoreCase(type)) //$NON-NLS-1$
            {
                parent = ClassLoader.getSystemClassLoader();
            } else if ("ext".equalsIgnoreCase(type)) //$NON-NLS-1$
            {
                ClassLoader appCL = ClassLoader.getSystemClassLoader();
                if (appCL != null) {
                    parent = appCL.getParent();
                }
            }

            /**
             * We run with the "boot" classloader (which is the default
             * behavior) by making the parentClassLoader be null. In order to do
             * this, we call our Startup classloader with a null parent
             * ClassLoader.
             */
            URLClassLoader loader = new StartupClassLoader(bootPath, parent);
            // EclipseStarter is loaded through the startup loader, so it resolves from bootPath
            // and the chosen parent rather than from this class's own loader.
            Class<?> clazz = loader.loadClass("org.eclipse.core.runtime.adaptor.EclipseStarter");

            /*
             * Locate the "startup", "run" and "shutdown" methods for later invocation
             */
            //@formatter:off
            Method startupMethod = clazz.getDeclaredMethod("startup", new Class[] {String[].class, Runnable.class});
            Method runMethod = clazz.getDeclaredMethod("run", new Class[] {Object.class});
            Method shutdownMethod = clazz.getDeclaredMethod("shutdown", new Class[] {});
            //@formatter:on
            try {
                // The methods are static, so the receiver passed to invoke is ignored. The order
                // is startup (which also gets the inherited splash handler), then run with the
                // argument map, then shutdown. shutdown sits in a finally block so the framework
                // is stopped even when run throws.
                startupMethod.invoke(clazz, new Object[] {passThruArgs, endSplashHandler});
                try {
                    runMethod.invoke(clazz, new Object[] {applicationArg});
                } finally {
                    shutdownMethod.invoke(clazz);
                }
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so the real Error or Exception reaches Main.run.
                // Any other Throwable keeps the wrapper.
                if (e.getTargetException() instanceof Error) {
                    throw (Error) e.getTargetException();
                }
                if (e.getTargetException() instanceof Exception) {
                    throw (Exception) e.getTargetException();
                }
                throw e;
            }
        }
    }
}
