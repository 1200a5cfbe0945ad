package com.welvitro.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Utility methods related to configuration, such as initialization of
 * configuration folder
 * 
 */
public class ConfigUtils {

    /** System property, for setting the SmartBear profile folder */
    private static final String SMARTBEAR_PROFILE_SYSTEM_PROPERTY_NAME = "smartbear.profile";

    /**
     * System property, for setting the name of a preference folder, which must be a direct subfolder
     * of the SmartBear profile folder, unless it is full path
     */
    private static final String SMARTBEAR_PREFERENCE_DIRECTORY_SYSTEM_PROPERTY_NAME = "smartbear.preference.directory";

    /** File of preference directory, created based on the two property values above. */
    private static File preferenceDirectory = null;

    /**
     * Gets the name of preference directory, which is relative to the profile dir unless it is
     * an absolute path.
     * 
     * @return the preference directory name
     */
    public static String getPreferenceDirectoryName()
    {
        // The default is relative, so it resolves under the profile folder.
        return System.getProperty( SMARTBEAR_PREFERENCE_DIRECTORY_SYSTEM_PROPERTY_NAME,
                ".smartbear" );
    }

    /**
     * Resolves the directory where the preferences are saved.
     * 
     * @return true if the preference directory was resolved, false if an error occurred.
     */
    public static boolean initPreferenceDirectory()
    {
        // Also catches an InvalidPathException from Paths.get, which getPreferenceDirectory does
        // not catch.
        try {
            ConfigUtils.getPreferenceDirectory();
        }
        catch( RuntimeException e ) {
            System.err.print( "Unable to initialize preference directory!" );
            if( StringUtils.isNotBlank( e.getMessage() ) )
            {
                System.err.println();
                System.err.print( ": " + e.getMessage() );
            }
            System.err.println();
            return false;
        }
        return true;
    }

    /**
     * Gets the file object that represents the preference directory, where Collab client instance
     * preferences may be saved.
     * 
     * @return the canonical preference directory
     */
    public static File getPreferenceDirectory()
    {
        // Resolved once and cached. Changing the system properties afterwards has no effect.
        if( preferenceDirectory == null )
        {

            // The profile folder defaults to the user's home directory.
            String profileDirectory = System.getProperty( SMARTBEAR_PROFILE_SYSTEM_PROPERTY_NAME,
                    SystemUtils.USER_HOME );

            String preferenceDirectoryName = getPreferenceDirectoryName();

            try {
                Path path = Paths.get( preferenceDirectoryName );
                if( path.isAbsolute() )
                {
                    // Canonicalizing resolves "." and ".." but neither creates the folder nor
                    // checks that it exists.
                    preferenceDirectory = new File( preferenceDirectoryName ).getCanonicalFile();
                }
                else
                {
                    // Example: a profile folder P and the default name give P/.smartbear.
                    preferenceDirectory = new File( profileDirectory, preferenceDirectoryName )
                            .getCanonicalFile();
                }

            }
            catch( IOException e ) {
                // The field stays null on failure, so the next call tries again.
                throw new RuntimeException( String
                        .format( "%s is not a valid preference folder."
                                + "%nThe path to preference folder must be specified either as relative path (a subfolder of the SmartBear profile folder), or as absolute path."
                                + "%nThe folder should allow read/write access to files."
                                + "%nThe current SmartBear profile folder is %s."
                                + "%nTo specify the preference folder, use '--pref-dir <new-preference-subdir>' or '--pref-dir <absolute-path>' command-line argument.",
                                preferenceDirectoryName, profileDirectory ) );
            }
        }
        return preferenceDirectory;
    }

    /**
     * Sets the smartbear.preference.directory system property to that of arg
     * 
     * @param prefDirOptionValue
     *           a directory name or full path
     */
    public static void setPreferenceDirectorySystemProperty( String prefDirOptionValue )
    {
        // Only takes effect if called before the preference directory is first resolved.
        System.setProperty( SMARTBEAR_PREFERENCE_DIRECTORY_SYSTEM_PROPERTY_NAME, prefDirOptionValue );

    }
}
