package com.welvitro.util;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.welvitro.util.Hashing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;

/**
 * Utility class for getting Environment variables.
 * Some environments do not support getting environment variables.
 * This class falls back to a cached copy of the environment in that case
 * instead of letting the failure propagate.
 */
public final class EnvironmentUtils {
    
    /**
     * Filled from System.getenv() once and never refreshed. Later changes to the process
     * environment are not seen.
     */
    private static HashMap<String,String> cachedEnv = null;
    private static boolean isSystemGetenvBroken = false;
    /** Random secret drawn once per JVM and never logged; it is mixed into every masked value. */
    private static final String MASK_SECRET = UUID.randomUUID().toString();
    
    /**
     * Returns a string containing the value of the environment 
     * variable having the specified name.
     * @param name The name of the environment variable to retrieve.
     * @param defaultValue The value returned if the variable is not found.
     * @return The value of the environment variable having
     * the specified name or defaultValue if an environment variable 
     * by that name does not exist. 
     */
    private static synchronized String getEnv(String name, String defaultValue) {
        if (name == null) {
            return defaultValue;
        }
        // Once System.getenv has thrown, this flag stays set for the life of the JVM, and every
        // lookup uses the cached map.
        if (!isSystemGetenvBroken) {
            try {
                String value = System.getenv(name);
                if (value == null) {
                    // Retries the upper-case name, so "path" still finds "PATH" where lookup is
                    // case-sensitive.
                    value = System.getenv(name.toUpperCase());
                }
                return (value != null) ? value : defaultValue;
            } catch(Throwable t) {
                isSystemGetenvBroken = true;
                //Ignore and go to the alternate method
            }
        }
        
        // The fallback looks only for the upper-case name, so a variable stored in mixed case is
        // not found here.
        return MoreObjects.firstNonNull( getEnv().get(name.toUpperCase()), defaultValue);
    }
    
    public static String getEnv(String name) {
    	// Returns null when the variable does not exist.
    	return getEnv(name, null);
    }
    
    /**
     * determine (from the term variable) whether this is the Cygwin
     * shell on windows or not
     */
    public static boolean isCygwin() {
        String s = EnvironmentUtils.getEnv("TERM");
        return "cygwin".equals(s);
    }
    
    public static String[] getEnvNames() {
        return getEnv().keySet().toArray(new String[getEnv().keySet().size()]);
    }
    
    /**
     * finds the full path for an application using the PATH variable,
     * then the java.library.path property
     * @param applicationName name of the application to look for
     * @return the application file, or null if it was not found
     */
    public static File resolvePath(final String applicationName)
    {
        // PATH is searched before java.library.path. A missing property splits to null and is
        // skipped.
        File result = resolvePath(applicationName, StringUtils.split(EnvironmentUtils.getEnv("PATH"), SystemUtils.PATH_SEPARATOR));
        if (result != null)
            return result;
         
        result = resolvePath(applicationName, StringUtils.split(System.getProperty("java.library.path", null), SystemUtils.PATH_SEPARATOR));
        if (result != null)
            return result;
        return null;
    }
    
    /**
     * finds the full path for an application in the given directories
     * @param applicationName name of the application to look for
     * @param scanList directories to scan
     * @return the application file, or null if it was not found
     */
    public static File resolvePath(final String applicationName, String[] scanList)
    {
        if (scanList != null)
        {
            String scanName = applicationName;
            // On Windows ".exe" is appended unless already present in any case, so "tool.bat" is
            // searched as "tool.bat.exe".
            if (SystemUtils.IS_OS_WINDOWS && 
                !scanName.toLowerCase().endsWith(".exe"))
            {
                scanName += ".exe";
            }
            
            for(int k = 0; k < scanList.length; k++)
            {
                // Empty path entries are skipped, and a directory that has the wanted name does
                // not count as a match.
                if (scanList[k] != null && scanList[k].length() > 0) {
                    File file = new File(scanList[k], scanName);
                    if (file.exists() && !file.isDirectory())
                    {
                        return file;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * gets the current environment variables and combines them with any new environment
     * variables that are passed in.
     */
    public static Map<String, String> getEnvironment( Map<String, String> overrides )
    {
        // Copies the shared cached map so that callers can modify the result without changing the
        // cache.
        Map<String, String> envVars = new HashMap<String, String>( EnvironmentUtils.getEnv() );
        
        if( overrides != null && overrides.size() > 0 )
        {
            envVars = combineEnvironmentVariables( envVars, overrides );
        }
        
        return envVars;
    }
    
    /**
     * Combines the current and new environment variables. If the name of the variable 
     * matches (ignoring case) it will overwrite the existing value, otherwise it will
     * simply add the new variable.
     * 
     * @param currEnv
     * @param newEnv
     */
    static Map<String, String> combineEnvironmentVariables( Map<String, String> currEnv, 
                                                            Map<String, String> newEnv )
    {
        // An override whose name matches an existing key ignoring case replaces the value under
        // the existing spelling. Example: current "Path" plus override "PATH" updates "Path". Only
        // currEnv is searched, so new override keys "Foo" and "FOO" are both added.
        HashMap<String, String> result = new HashMap<String, String>( currEnv );
        for( Map.Entry<String, String> pair : newEnv.entrySet() )
        {
            String newKey = pair.getKey();
            boolean foundKey = false;
           
            for( String currKey : currEnv.keySet() )
            {
                if( currKey.equalsIgnoreCase( newKey ) )
                {
                    foundKey = true;
                    result.put( currKey, pair.getValue() );
                    break;
                }
            }
            if( !foundKey )
            {
                result.put( newKey, pair.getValue() );
            }
        }
        return result;
    }
    
    /**
     * returns a cached copy of the current environment, creating it on first use
     */
    private static synchronized HashMap<String, String> getEnv()
    {
        // The returned map is the shared cache itself. Callers in this class either copy it or
        // only read it.
        if (cachedEnv == null)
        {
            cachedEnv = new HashMap<String, String>(System.getenv());
        }
        return cachedEnv;
    }
    
    /**
     * Logs the environment of this JVM.
     *
     * @param log logger used for logging the environment
     */
    public static void logEnvironment(Log log)
    {
        log.debug("Logging environment variables.");
        HashMap<String, String> environment = getEnv();
        // transformEntries returns a lazy view, so masking runs as logMap reads each entry.
        LoggingUtils.logMap(log, Maps.transformEntries(environment, new Maps.EntryTransformer<String, String, String>()
        {
            @Override
            public String transformEntry(@Nonnull String key, @Nonnull String value)
            {
                String keyToMatch = key.toLowerCase();
                // Keys containing "passwd" or "password", ignoring case, are masked. The value is
                // MD5-hashed with a secret drawn once per run, so equal values produce equal masks.
                if (keyToMatch.contains("passwd") || keyToMatch.contains("password"))
                {
                    value = "MASKED: " + Hashing
                            .getMD5((MASK_SECRET + value).getBytes(StandardCharsets.UTF_8));
                }
                return value;
            }
        }));
    }
    

}
