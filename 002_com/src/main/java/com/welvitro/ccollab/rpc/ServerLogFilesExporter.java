package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exports all Tomcat log files (in ${catalina.home}/logs directory) to the output stream.
 */
class ServerLogFilesExporter extends DataPackageWriter.AbstractFileSystemExporter {
	private static final Log log = LogFactory.getLog(ServerLogFilesExporter.class);

	@Override
	protected File getRootDirectory() {
        final String catalinaHome = System.getProperty("catalina.home");
        if (catalinaHome == null) {
            log.warn("No catalina.home variable set. Not running Tomcat?");
        }
        // With no catalina.home, a null parent makes this the relative path "logs", resolved
        // against the working directory.
        return new File(catalinaHome, "logs"); // the default relative location of the logs directory
	}

	@Override
	protected String getZipRootPath() {
		// Log files are placed under this folder inside the dump zip.
		return "tomcat/logs";
	}

	@Override
	protected String[] getExtensions() {
		// null takes every file, whatever its extension.
		return null;
	}

	@Override
	protected boolean isRecursive() {
		return false;
	}
}
