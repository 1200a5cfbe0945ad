/*
 * Install4j action that adds the installation directory to the Windows PATH in the registry and,
 * when no SCM system is configured yet, copies Perforce settings into ScmPrefs. The interactive
 * and unattended entry points run the same two steps; interactively a failure is shown through the
 * progress interface, and unattended it is reported only by returning false. Both steps return at
 * once on non-Windows systems, and rollback does nothing.
 */
package com.welvitro.ccollab;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinEnvVars;
import com.install4j.api.windows.WinRegistry;
import com.install4j.runtime.installer.platform.win32.Misc;
import com.welvitro.scm2.ScmPrefs;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class WindowsPostInstaller extends AbstractInstallAction
{

    public int getPercentOfTotalInstallation()
    {
        // Share of the overall installation progress claimed by this action.
        return 5;
    }

    public boolean install( InstallerContext context ) throws UserCanceledException
    {
        ProgressInterface progress = context.getProgressInterface();
        try
        {
            progress.setStatusMessage( "Updating PATH environment variable" );
            addInstallationPath( context );

            progress.setStatusMessage( "Finding existing Perforce configuration" );
            if( shouldConfigurePerforce() )
                configurePerforce();

            progress.setPercentCompleted( 100 );
            return true;
        }
        catch( Exception e )
        {
            StringWriter writer = new StringWriter();
            e.printStackTrace( new PrintWriter( writer ) );
            // The full stack trace is shown to the user as the failure text.
            progress.showFailure( writer.getBuffer().toString() );
            return false;
        }
    }

    public void rollback( InstallerContext context, ProgressInterface progress )
    {
        rollbackUnattended( context );
    }

    public boolean performUnattendedAction( InstallerContext context )
    {
        try
        {
            addInstallationPath( context );
            if( shouldConfigurePerforce() )
                configurePerforce();
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    public void rollbackUnattended( InstallerContext context )
    {
    }

    private void addInstallationPath(InstallerContext context) throws IOException
    {
        if( !Util.isWindows() )
            return;

        // The canonical path is what gets compared against and added to PATH entries.
        String installPath = context.getInstallationDirectory().getCanonicalPath();

        String pathEnv = WinEnvVars.getenv( "PATH" );
        // Case-insensitive entry test on the running process's PATH. Only an entry equal to the
        // install path counts as already present.
        if( isPathIn( pathEnv, System.getProperty( "path.separator" ), installPath ) )
        {
            // it has already been added
            return;
        }
        String pathSep = System.getProperty( "path.separator" );

        RegistryRoot registryRoot;
        String registryPathKey;

        // Admins update the machine-wide PATH under HKEY_LOCAL_MACHINE; others update only their
        // own user PATH under HKEY_CURRENT_USER.
        if( Util.isAdminUser() )
        {
            registryRoot = RegistryRoot.HKEY_LOCAL_MACHINE;
            registryPathKey = "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";
        }
        else
        {
            registryRoot = RegistryRoot.HKEY_CURRENT_USER;
            registryPathKey = "Environment";
        }

        Object pathObject = WinRegistry.getValue( registryRoot, registryPathKey, "PATH" );
        if( pathObject == null )
        {
            try
            {
                // Stored as an expandable string so %VAR% references in PATH are still expanded; a
                // failure here is ignored and caught by the re-read below.
                WinRegistry.setValue( registryRoot, registryPathKey, "PATH",
                        new WinRegistry.ExpandString( installPath ) );
            }
            catch( Exception e )
            {
                // ignore
            }
        }
        else
        {
            String currentValue = pathObject.toString();
            String newValue = addWindowsPath(currentValue, pathSep, installPath);
            // A null result means the registry value already lists the directory, so nothing is
            // written.
            if(newValue != null)
                WinRegistry.setValue( registryRoot, registryPathKey, "PATH",
                        new WinRegistry.ExpandString( newValue ) );
        }

        // Reading the value back is how success is judged: if it is still missing, the user is
        // asked to add the directory by hand.
        if( WinRegistry.getValue( registryRoot, registryPathKey, "PATH" ) == null )
        {
            Util.showMessage( "Could not set the global PATH variable.\n\n" +
                    "You will have to manually add the following directory to your PATH:\n\n" + installPath, 2 );
        }
        else
        {
            // Tells running programs that environment settings changed, so they can pick up the
            // new PATH.
            Misc.broadcastSettingChange();
        }
    }

    private void configurePerforce() throws IOException
    {
        if( !Util.isWindows() )
            return;

        // The same keys are read from three sources in order: machine registry, user registry,
        // then process environment.
        String[] p4keys = {"P4INSTROOT", "P4ROOT", "P4PORT", "P4USER", "P4PASSWD", "P4CLIENT"};

        ScmPrefs scmPrefs = ScmPrefs.getSingleton();

        for( int k = 0; k < p4keys.length; k++ )
        {
            overlayPerforceVariable(scmPrefs, p4keys[k], WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, "SOFTWARE\\perforce\\environment", p4keys[k] ));
        }
        // Later sources overwrite earlier ones; e.g. P4PORT set both in HKEY_LOCAL_MACHINE and in
        // the environment ends up with the environment's value.
        for( int k = 0; k < p4keys.length; k++ )
        {
            overlayPerforceVariable( scmPrefs, p4keys[k], WinRegistry.getValue( RegistryRoot.HKEY_CURRENT_USER, "SOFTWARE\\perforce\\environment", p4keys[k] ));
        }
        for( int k = 0; k < p4keys.length; k++ )
        {
            overlayPerforceVariable(scmPrefs, p4keys[k], WinEnvVars.getenv(p4keys[k]));
        }

        // Saved even when no source supplied any value; in that case the system name is left
        // unchanged.
        scmPrefs.save();
    }

    private void overlayPerforceVariable(ScmPrefs scmPrefs, String key, Object data) throws IOException
    {
        if( data == null || key == null || key.length() == 0 )
            return;

        String value = data.toString();
        if( value.length() == 0 )
            return;

        // The system is set to perforce only once a non-empty value is found for some key.
        scmPrefs.setSystem( "perforce" );
        scmPrefs.setClientConfigurationProperty( key, value );
    }

    private boolean shouldConfigurePerforce() throws IOException
    {
        ScmPrefs prefs = ScmPrefs.getSingleton();
        // True only when the stored system name equals ""; a null name gives false.
        return "".equals( prefs.getSystemName() );
    }

    /**
     * Returns the new PATH value, or null when nothing should change. Example with ";":
     * "C:\a;C:\b" plus "C:\x" gives "C:\a;C:\b;C:\x", and "C:\a;" gives "C:\a;C:\x" without
     * doubling the separator.
     */
    static String addWindowsPath(String currentValue, String pathSep, String installPath)
    {
        if(installPath == null || installPath.length() == 0)
            return null;

        if(currentValue == null || currentValue.length() == 0)
            return installPath;

        if(isPathIn(currentValue, pathSep, installPath))
            return null;

        if(currentValue.endsWith(pathSep))
            return currentValue + installPath;

        return  currentValue + pathSep + installPath;
    }

    static boolean isPathIn(String pathList, String pathSep, String installPath)
    {
        // \Q and \E make split treat the separator literally rather than as a regex; trailing
        // empty entries are dropped by split.
        String[] paths = pathList.split("\\Q" + pathSep + "\\E");
        for( int i = 0; i < paths.length; i++ )
        {
            // Only whole entries match, ignoring case, so "C:\x\" does not count as "C:\x".
            if(installPath.equalsIgnoreCase(paths[i]))
                return true;
        }

        return false;
    }
}
