/*
 * Runs cleartool find and turns its printed lines into results. Each instance puts its arguments
 * between find and -print, and CommandLine.executeCommandLine runs it. processStdout keeps the raw
 * stdout lines in output, and the static helpers read that field after the run. findLatest reads
 * the version of the first line, findBranchChanges turns each line into a File, and
 * findBranchVersions groups lines into a map from element path to the version strings found after
 * '@@'. Relative paths in the last two are made absolute against the view root, which is read from
 * the configuration only after the command has run.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class ClearCaseCommandFind extends ClearCaseCommandLineBase implements IScmCommandLineText
{
    private static final Log log = LogFactory.getLog(ClearCaseCommandFind.class);
    private final String[] findArgs;
    /**
     * Raw stdout lines, null until processStdout runs, so parseVersion and the static helpers may
     * read it only after execution.
     */
    private String[] output;
    /**
     * Set only by setViewRoot and used as the prefix for printed paths that contain no ':'.
     */
    private String viewRoot;

    public ClearCaseCommandFind(ClearCaseClientConfiguration config, String[] findArgs)
    {
        super(config);
        this.findArgs = findArgs;
    }

    private void setViewRoot(ClearCaseClientConfiguration config, IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        this.viewRoot = config.getViewRoot(monitor);
    }

    /**
     * Example: the File/version constructor yields find, <path>, -version, version(<name>),
     * -print.
     */
    @Override
    public List<String> getArgs()
    {
        List<String> args = new ArrayList<>();
        args.add("find");
        args.addAll(Arrays.asList(findArgs));
        args.add("-print");
        return args;
    }

    public ClearCaseCommandFind(ClearCaseClientConfiguration clientConfig, File file, String versionName)
    {
        // Selects one version of one element, with versionName wrapped as version(<name>) so the
        // query prints only matching versions.
        this(clientConfig, new String[] { file.getPath(), "-version", "version(" + versionName + ")" });
    }

    public ClearCaseCommandFind(ClearCaseClientConfiguration config, String dir, char findFileType)
    {
        // The type letter becomes a one-character argument, so 'f' gives -type f.
        this(config, new String[] { dir, "-type", Character.toString(findFileType) });
    }

    /**
     * Only the first printed line is decoded, by ClearCaseDecoratedName, and its version part is
     * returned; further lines are ignored and an empty result gives null.
     */
    public String parseVersion() throws ScmCommunicationException
    {
        if (output.length > 0) {
            final String latest = new ClearCaseDecoratedName(output[0]).getVersion();
            ScmUtils.getLog().debug("Found LATEST version " + latest);
            return latest;
        }
        return null;
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException
    {
        this.output = stdout;
    }

    public static String findLatest(ClearCaseClientConfiguration clientConfig, File file, String latest,
            IProgressMonitor monitor) throws ScmCommunicationException
    {
        // The latest argument is passed as the version name, so the query asks for that version
        // selector on this file.
        ClearCaseCommandFind query = new ClearCaseCommandFind(clientConfig, file, latest);
        CommandLine.executeCommandLine(query, monitor);
        return query.parseVersion();
    }


    @SuppressWarnings("unused")
    private String getViewRoot(ClearCaseClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException {
        return clientConfig.getViewRoot(monitor);
    }

    public static List<File> findBranchChanges(ClearCaseClientConfiguration clientConfig, File directory,
                                               String branchName, IProgressMonitor monitor) throws ScmCommunicationException
    {

        // -avob searches all VOBs, brtype selects elements carrying the branch, -type f keeps
        // files, and -nxname prints names without the '@@' extended part, so each line is a plain
        // path.
        ClearCaseCommandFind cmd = new ClearCaseCommandFind(clientConfig,
            new String[]{ "-avob", "-element", "brtype(" + branchName + ")", "-type", "f", "-nxname"});
        CommandLine.executeCommandLine(cmd, monitor);
        // The view root is needed only to resolve relative output paths below, so it is read after
        // the query has run.
        cmd.setViewRoot(clientConfig, monitor);
        log.debug("[findBranchchanges]viewRoot=" + cmd.viewRoot);

        // No output, null or empty, yields an immutable empty list.
        if (ArrayUtils.isEmpty(cmd.output)) {
            return Collections.emptyList();
        }

        List<File> branchChanges = new ArrayList<File>(cmd.output.length);
        for (String path : cmd.output)
        {
            // Example: root /views/me and line /vob/a.c give /views/me/vob/a.c, while a line such
            // as C:\vob\a.c is kept as printed because it has a ':'.
            branchChanges.add(new File(getAbsolutePath(cmd.viewRoot, path)));
        }

        for (File path : branchChanges)
        {
            log.debug("[findBranchchanges]path:" + path.getPath());
        }

        return branchChanges;
    }

    // if path has no ':' in it, the viewRoot path is prepended to it.
    private static String getAbsolutePath(String root, String path)
    {
        // No separator is inserted, so root /v and path /vob/x give /v/vob/x.
        return path.contains(":") ? path : root + path;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> findBranchVersions(ClearCaseClientConfiguration clientConfig,  String branchName, IProgressMonitor monitor)
        throws ScmCommunicationException
    {
        // A null or empty branch name returns the immutable Collections.EMPTY_MAP without running
        // cleartool, so callers must not add to the result.
        if (!StringUtils.isNotEmpty(branchName)) {
            return Collections.EMPTY_MAP;
        }

        // Without -nxname each line is an extended name of the form path@@version, which the loop
        // below splits into its two halves.
        ClearCaseCommandFind cmd = new ClearCaseCommandFind(clientConfig,
                        new String[]{ "-avob", "-version", "brtype(" + branchName + ")" });

        CommandLine.executeCommandLine(cmd, monitor);
        cmd.setViewRoot(clientConfig, monitor);

        if (ArrayUtils.isEmpty(cmd.output)) {
            return Collections.EMPTY_MAP;
        }

        Map<String, List<String>> fileVersions = new HashMap<String, List<String>>();
        for (String str : cmd.output) {
            // Example: /vob/a.c@@/main/br/2 splits into /vob/a.c and /main/br/2; a line that does
            // not split into exactly two parts is logged and skipped.
            String[] keyvalue = StringUtils.splitByWholeSeparator(str, "@@");

            if (keyvalue == null || keyvalue.length != 2) {
                log.debug("ClearCase command ls parse bad data:" + str);
                continue;
            }

            if (keyvalue[0] == null || keyvalue[1] ==null){
                log.debug("ClearCase command ls handle bad data:" + str);
            }
            else {
                // Versions of one element collect in output order under its absolute path, so an
                // element printed twice gets a list of two.
                List<String> versions = fileVersions.get(getAbsolutePath(cmd.viewRoot, keyvalue[0]));
                if (versions == null) {
                    versions = new ArrayList<String>();
                    fileVersions.put(getAbsolutePath(cmd.viewRoot, keyvalue[0]), versions);
                }
                versions.add(keyvalue[1]);
            }
        }

        // Debug output only; the map is not changed.
        for (Map.Entry<String, List<String>> fileEntry : fileVersions.entrySet()) {
            String file = fileEntry.getKey();
            log.debug("[findBranchVersions]file:" + file);
            List<String> versions = fileEntry.getValue();
            for (String version : versions) {
                log.debug("         [findBranchVersions]version:" + version);
            }
        }

        return fileVersions;
    }
}
