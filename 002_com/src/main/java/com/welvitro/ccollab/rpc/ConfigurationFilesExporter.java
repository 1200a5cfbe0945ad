package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Exports the configuration files of the servlet container (its conf folder, which holds the
 * database configuration) into a data package.
 */
public class ConfigurationFilesExporter extends DataPackageWriter.AbstractFileSystemExporter {

    private static final String[] CONFIGURATION_EXTENSIONS = { "xml", "properties" };

    /**
     * The conf folder of catalina.base, else of catalina.home, else "conf" in the working directory.
     */
    @Override
    protected File getRootDirectory() {
        String home = StringUtils.defaultIfEmpty(System.getProperty("catalina.base"), System.getProperty("catalina.home"));
        return new File(StringUtils.defaultIfEmpty(home, "."), "conf");
    }

    @Override
    protected String getZipRootPath() {
        return "conf";
    }

    @Override
    protected String[] getExtensions() {
        return CONFIGURATION_EXTENSIONS;
    }

    @Override
    protected boolean isRecursive() {
        return true;
    }
}
