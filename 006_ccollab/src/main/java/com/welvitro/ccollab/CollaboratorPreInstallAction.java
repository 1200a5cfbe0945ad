/*
 * Before installation goes on, deletes a fixed set of library jars from the installation's lib
 * directory and reports the outcome through the installer's progress interface. install calls
 * removeOldJars: if it succeeds, progress is set to 100 and install returns true. If it fails, a
 * failure message is shown and install returns false. A missing lib directory or missing jars
 * count as success.
 */
package com.welvitro.ccollab;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

public class CollaboratorPreInstallAction extends AbstractInstallAction {

    public boolean install( InstallerContext context ) throws UserCanceledException {

        ProgressInterface progress = context.getProgressInterface();
        progress.setStatusMessage( "Removing previous version" );

        if ( removeOldJars( context.getInstallationDirectory() ) ) {
            progress.setPercentCompleted( 100 );
            return true;
        }
        else {
            progress.showFailure( "Could not remove previous Code Collaborator Client.\n" +
                                  "Is the client currently running?" );
            return false;
        }
    }


    private boolean removeOldJars( File installDirectory ) {

        File libDirectory = new File( installDirectory, "lib" );
        if ( libDirectory.exists() ) {
            String[] oldLibraries = new String[] {
                    "activation.jar",
                    "ccollab-cmdline.jar",
                    "commons-codec-1.3.jar",
                    "commons-io-1.0.jar",
                    "commons-lang-2.1.jar",
                    "commons-logging.jar",
                    "ostermillerutils_1_05_00_for_java_1_4.jar",
                    "xmlrpc-2.0.jar",
            };

            for ( int i = 0; i < oldLibraries.length; i++ ) {
                String library = oldLibraries[i];
                File libraryFile = new File( libDirectory, library );
                // An absent jar is skipped; the loop stops at the first jar that exists but cannot
                // be deleted, so jars later in the array are left in place.
                if ( libraryFile.exists() && !libraryFile.delete() ) {
                    return false;
                }
            }
        }

        return true;
    }

}
