/*
 * On Windows, adds the installation directory to the PATH stored in the registry so that later
 * processes can find it. Both install and performUnattendedAction call addInstallationPath.
 * install reports progress and shows any exception's stack trace as a failure, while the
 * unattended path just returns false. addInstallationPath checks the live PATH, reads the registry
 * PATH, merges the directory in with addWindowsPath, writes the result as an expandable string and
 * broadcasts the change. Both rollback methods leave PATH as it is.
 */
package com.welvitro.ccollab.installer;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class WindowsPostInstaller extends AbstractInstallAction
{
    public boolean install(InstallerContext context) throws UserCanceledException
    {
        ProgressInterface progress = context.getProgressInterface();

        try
        {
            progress.setStatusMessage("Updating PATH environment variable");
            addInstallationPath(context);

            progress.setStatusMessage("Finding existing Perforce configuration");

            progress.setPercentCompleted(100);
        }
        catch(Exception e)
        {
            // The full stack trace is captured as text so the failure dialog can show it.
            // Returning false marks the action as failed.
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));

            progress.showFailure(writer.getBuffer().toString());
            return false;
        }

        return true;
    }

    public int getPercentOfTotalInstallation()
    {
        // This is the share of the overall progress bar that this action claims.
        return 5;
    }

    public void rollback(InstallerContext context, ProgressInterface progress) {
        rollbackUnattended(context);
    }

    public boolean performUnattendedAction(InstallerContext context)
    {
        try
        {
            addInstallationPath(context);
            return true;
        }
        catch (Exception e)
        {
            // Any exception, including an IOException from resolving the canonical path, makes the
            // unattended action fail silently.
            return false;
        }
    }

    public void rollbackUnattended(InstallerContext context)
    {
    }

    private void addInstallationPath(InstallerContext context) throws IOException
    {
        if (!com.install4j.api.Util.isWindows())
            return;

        // The canonical form is used so that the entry written matches the form compared in
        // isPathIn.
        String installPath = context.getInstallationDirectory().getCanonicalPath();
        String pathEnv = com.install4j.api.windows.WinEnvVars.getenv("PATH");
        // Each entry of the process PATH is compared whole, ignoring case; if the install path
        // is already one of them, the method ends with no registry
        // write.
        if (isPathIn(pathEnv, System.getProperty("path.separator"), installPath))
        {
            return;
        }

        String pathSep = System.getProperty("path.separator");

        com.install4j.api.windows.RegistryRoot registryRoot;
        String registryPathKey;
        // Administrators change the machine-wide PATH under HKEY_LOCAL_MACHINE. Other users change
        // only their own PATH under HKEY_CURRENT_USER.
        if (com.install4j.api.Util.isAdminUser())
        {
            registryRoot = com.install4j.api.windows.RegistryRoot.HKEY_LOCAL_MACHINE;
            registryPathKey = "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";
        }
        else
        {
            registryRoot = com.install4j.api.windows.RegistryRoot.HKEY_CURRENT_USER;
            registryPathKey = "Environment";
        }

        Object pathObject = com.install4j.api.windows.WinRegistry.getValue(registryRoot, registryPathKey, "PATH");

        // If there is no PATH value yet, one is created holding just the install path. A failure
        // here is swallowed and caught by the re-read check below.
        if (pathObject == null)
        {
            try
            {
                com.install4j.api.windows.WinRegistry.setValue(registryRoot, registryPathKey, "PATH",
                        new com.install4j.api.windows.WinRegistry.ExpandString(installPath));
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            String currentValue = pathObject.toString();
            // A null result means the registry value already lists the path, so nothing is
            // written.
            String newValue = addWindowsPath(currentValue, pathSep, installPath);
            if (newValue != null) {
                com.install4j.api.windows.WinRegistry.setValue(registryRoot, registryPathKey, "PATH",
                        new com.install4j.api.windows.WinRegistry.ExpandString(newValue));
            }
        }

        // The value is read back to confirm the write. If it is still missing, the user is told to
        // add the directory by hand.
        if (com.install4j.api.windows.WinRegistry.getValue(registryRoot, registryPathKey, "PATH") == null)
            com.install4j.api.Util.showMessage("Could not set the global PATH variable.\n\n" +
                    "You will have to manually add the following directory to your PATH:\n\n" + installPath, 2);
         else {
            // notify other applications that the environment settings have
            // changed.
            com.install4j.runtime.installer.platform.win32.Misc
                    .broadcastSettingChange();
        }

    }

    /**
     * Example with separator ";" and install path "C:\x": "C:\a;C:\b" becomes "C:\a;C:\b;C:\x",
     * and "C:\a;" becomes "C:\a;C:\x". A current value containing "c:\X" gives null, as does an
     * empty install path. An empty current value gives "C:\x".
     */
    static String addWindowsPath(String currentValue, String pathSep,
            String installPath) {
        if (installPath == null || installPath.length() == 0) {
            return null;
        }

        if (currentValue == null || currentValue.length() == 0) {
            return installPath;
        }

        if (isPathIn(currentValue, pathSep, installPath)) {
            return null;
        } else if (currentValue.endsWith(pathSep)) {
            return (currentValue + installPath);
        } else {
            return (currentValue + pathSep + installPath);
        }
    }

    static boolean isPathIn(String pathList, String pathSep,
            String installPath) {
        // \Q and \E quote the separator so that split treats it literally rather than as a regex.
        // Entries must match whole, so "C:\x\" does not match "C:\x".
        String[] paths = pathList.split("\\Q" + pathSep + "\\E");
        for (int i = 0; i < paths.length; i++) {
            if (installPath.equalsIgnoreCase(paths[i])) {
                return true;
            }
        }
        return false;
    }

}
