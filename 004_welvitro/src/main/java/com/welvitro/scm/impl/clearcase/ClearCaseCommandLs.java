/*
 * Maps element paths to versions by running cleartool ls -short, either recursively over a path or
 * for one path at a given version. processStdout fills versionMap from the output lines, and the
 * static getVersionMap runs the command and returns that map.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class ClearCaseCommandLs extends ClearCaseCommandLineBase implements IScmCommandLineText
{
    private static final Log log = LogFactory.getLog(ClearCaseCommandLs.class);

    /**
     * Filled by processStdout and returned as is, not copied, by both getVersionMap methods.
     */
    private Map<String, String> versionMap = new HashMap<String, String>();

    private final String version;

    private final File localPath;

    ClearCaseCommandLs(ClearCaseClientConfiguration clientConfig, File localPath, String version)
    {
        super(clientConfig);
        this.version = version;
        this.localPath = localPath;
    }

    @Override
    public List<String> getArgs()
    {
        List<String> args = new ArrayList<String>(4);
        args.add("ls");

        args.add("-short");

        // With a version only the extended name path@@version is listed; without one, -recurse
        // lists everything under the path.
        if (version != null) {
            args.add(ClearCaseDecoratedName.joinParts(localPath.getPath(), version));
        } else {
            args.add("-recurse");
            args.add(localPath.getPath());
        }

        return args;
    }

    @Override
    public File getWorkingDirectory()
    {
        return localPath.getParentFile();
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException,
            ScmCommunicationException
    {
        for (String str : stdout) {
            // Without a version the separator is '@@', so src/a.c@@/main/4 maps src/a.c to
            // /main/4; with a version the separator also contains it, leaving the path in front.
            String[] keyvalue = StringUtils.splitByWholeSeparator(str, "@@" + (version == null ? "" : version));
            if (keyvalue == null || keyvalue.length != 2) {
                log.debug("ClearCase command ls parse bad data:" + str);
                continue;
            }

            if (keyvalue[0] == null || keyvalue[1] == null) {
                log.debug("ClearCase command ls handle bad data:" + str);
            } else {
                if (version == null) {
                    versionMap.put(keyvalue[0], keyvalue[1]);
                } else {
                    // The key is the text before the separator plus whatever follows it with '@@'
                    // removed, and every such key maps to the requested version.
                    versionMap.put(keyvalue[0] + StringUtils.remove(keyvalue[1], "@@"), version);
                }
            }
        }
    }

    public Map<String, String> getVersionMap()
    {
        return versionMap;
    }

    public static Map<String, String> getVersionMap(ClearCaseClientConfiguration clientConfig, File localPath,
            String version, IProgressMonitor monitor) throws ScmCommunicationException
    {
        ClearCaseCommandLs cmd = new ClearCaseCommandLs(clientConfig, localPath, version);
        CommandLine.executeCommandLine(cmd, monitor);
        return cmd.versionMap;
    }
}
