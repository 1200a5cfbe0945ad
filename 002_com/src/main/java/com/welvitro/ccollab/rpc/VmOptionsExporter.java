/*
 * Tells the data package writer where to find JVM option files and which to take: files ending in
 * vmoptions, read only directly inside one root directory, placed at the zip root.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of AbstractFilesystemExporter for exporting vmoptions files.
 */
public class VmOptionsExporter extends DataPackageWriter.AbstractFileSystemExporter
{
    private static final Log log = LogFactory.getLog(VmOptionsExporter.class);

    /**
     * Shared by the filename filter and getExtensions, so the root search and the export select
     * the same files; matching is a plain suffix test, so any name ending in vmoptions counts.
     */
    static final String[] vmExtensions = new String[]{"vmoptions"};
    private static final FilenameFilter VM_OPTION_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name)
        {
            for (String extension : vmExtensions)
            {
                if (name.endsWith(extension))
                {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Tries the install4j.appDir then catalina.home system properties and returns the first naming
     * an existing directory with at least one matching file; blank or unset properties and
     * directories without such a file are logged and skipped, and if neither qualifies the
     * relative path ".." is returned.
     */
    @Override
    protected File getRootDirectory()
    {
        // find root folder for vmoptions files, either in install4j or catalina
        String[] paths = new String[]{
                System.getProperty("install4j.appDir"),
                System.getProperty("catalina.home")
        };
        for (String path : paths)
        {
            if (StringUtils.isBlank(path))
            {
                log.info("Invalid path for vmoptions files: " + path);
                continue;
            }

            File dir = new File(path);

            if (containsVmOptions(dir))
            {
                return dir;
            }
            else
            {
                log.info("No vmoptions file found under " + path);
            }
        }
        return new File("..");
    }

    private boolean containsVmOptions(File dir)
    {
        if (!dir.exists() || !dir.isDirectory())
        {
            return false;
        }

        String[] files = dir.list(VM_OPTION_FILTER);
        if (files.length > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    protected String getZipRootPath()
    {
        return "";
    }

    @Override
    protected boolean isRecursive()
    {
        return false;
    }

    @Override
    protected String[] getExtensions()
    {
        return vmExtensions;
    }
}
