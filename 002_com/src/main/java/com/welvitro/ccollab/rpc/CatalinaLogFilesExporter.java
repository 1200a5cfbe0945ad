/*
 * Exports the .log files found directly in one directory, without descending into subdirectories,
 * into the root of a data package zip. The directory is chosen by checking the install4j.appDir
 * and then the catalina.home system properties, taking the first one that holds a file named
 * error.log; otherwise it uses the parent of the working directory.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CatalinaLogFilesExporter extends DataPackageWriter.AbstractFileSystemExporter {

    private static final String LOG_EXTENSION = "log";

    private static final String ERROR_LOG = "error.log";

    private static final Log LOG = LogFactory.getLog(CatalinaLogFilesExporter.class);

    private static final FilenameFilter LOG_FILTER = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            // Matches on the suffix only, with no dot, so a name such as "catalog" also passes.
            return name.endsWith(LOG_EXTENSION);
        }
    };

    protected File getRootDirectory() {
        // 1. Search for logs under the installer's directory
        // 2. Search for logs under CATALINA_HOME
        // Falls back to the parent of the working directory if neither contains an error log.
        String[] paths = { System.getProperty("install4j.appDir"), System.getProperty("catalina.home") };
        for (String path : paths) {
            if (StringUtils.isBlank(path)) {
                LOG.info("Invalid path for Catalina log files: " + path);
                continue;
            }

            File dir = new File(path);
            if (containsLogs(dir)) {
                return dir;
            }
            LOG.info("No Catalina log files were found under: " + path);
        }

        // Resolved against the process working directory, so the result depends on where the
        // server was started.
        return new File("..");
    }

    private boolean containsLogs(File dir) {
        // Rejects a missing path or a plain file here, so that dir.list is only called on a
        // directory.
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        String[] files = dir.list(LOG_FILTER);
        for (String file : files) {
            if (ERROR_LOG.equals(file)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getZipRootPath() {
        return StringUtils.EMPTY; // override if files are exported into a subfolder
    }

    @Override
    protected String[] getExtensions() {
        return new String[] { LOG_EXTENSION };
    }

    @Override
    protected boolean isRecursive() {
        return false;
    }
}
