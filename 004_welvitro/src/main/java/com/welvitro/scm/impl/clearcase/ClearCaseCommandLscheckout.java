/*
 * Finds the files the current user has checked out in the current view, using cleartool lsco
 * scoped to one file, recursively to a directory, or across all VOBs. processStdout turns output
 * lines into existing regular Files, and processStderr maps two groups of error messages to
 * specific exceptions. getModifiedFiles drives this: it first queries the directory itself and
 * returns nothing when it is view-private. When the directory is not in a VOB it retries across
 * all VOBs.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.util.PathUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Cleartool command for ls checkouts.
 */
public class ClearCaseCommandLscheckout extends ClearCaseCommandLineBase implements IScmCommandLineText
{
    private static final Log LOG = LogFactory.getLog(ClearCaseCommandLscheckout.class);

    /**
     * Null until processStdout runs; after that a new list on each call, empty when there is no
     * output.
     */
    private ArrayList<File> checkouts;

    private final File localPath;

    private final boolean isDirectory;

    private final boolean allVobs;

    ClearCaseCommandLscheckout(
            ClearCaseClientConfiguration clientConfig, boolean allVobs, File localPath)
    {
        super(clientConfig);
        // The path is made absolute and its directory status captured once, so getArgs and
        // getWorkingDirectory reflect the file system at construction time.
        this.localPath = localPath.getAbsoluteFile();
        this.isDirectory = localPath.isDirectory();
        this.allVobs = allVobs;
    }

    @Override
    public List<String> getArgs()
    {
        List<String> args =new ArrayList<String>();
        args.add("lsco");
        args.add("-short");
        args.add("-cview"); // Show checkouts only in current view
        args.add("-me"); // Show only my checkouts

        // -avobs is used only for a directory with allVobs set; a file is always named explicitly,
        // even when allVobs is true.
        if (allVobs && isDirectory) {
            args.add("-avobs"); // Scan all VOBs
        } else {
            if (isDirectory) {
                args.add("-recurse");
            }
            args.add(ClearCaseUtils.escapeFileArgument(localPath.getPath()));
        }

        return args;
    }

    @Override
    public File getWorkingDirectory() {
        // A directory is its own working directory, while a file runs in its parent.
        return isDirectory ? localPath : localPath.getParentFile();
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException
    {
        checkouts = new ArrayList<File>();
        if (ArrayUtils.isEmpty(stdout)) {
            return;
        }
        monitor.beginTask("Parsing history lines", stdout.length);
        // Printed paths may lack a drive letter; when localPath has one, it is joined in front of
        // such lines so they resolve on the same drive.
        String windowsDrive = PathUtils.getWindowsDrive(localPath.getPath());
        for (String line : stdout)
        {
            String path = line.trim();
            if(StringUtils.isNotEmpty(windowsDrive) && PathUtils.getWindowsDrive(path) == null)
            {
                path = PathUtils.joinPaths(windowsDrive, path, '\\');
            }
            File file = new File(path);
            // Only existing regular files are kept, so checked-out directories and paths missing
            // locally are dropped.
            if(file.isFile())
            {
                ScmUtils.getLog().debug("Found checkout file " + path);
                checkouts.add(file);
            }
            else
            {
                ScmUtils.getLog().debug("Ignoring non-file checkout " + path);
            }
            monitor.worked(1);
        }
        monitor.done();
    }

    @Override
    public void processStderr(String[] stderr) throws IOException, ScmCommunicationException
    {
        if (stderr.length == 0) {
            return;
        }

        // Only the first stderr line is inspected, lower-cased and before warnings are stripped;
        // any other message goes to the base handler, which strips warnings first.
        String errMsg = stderr[0].toLowerCase();
        if (StringUtils.contains(errMsg, "not an object in a vob") || StringUtils.contains(errMsg, "not a clearcase object"))
        {
            throw new ClearCaseNotInVobException(errMsg);
        }
        else if (StringUtils.contains(errMsg, "not a vob object") || StringUtils.contains(errMsg, "not an element")) {
            // This exception is built from localPath, not from the message text.
            throw new ClearCaseViewPrivateFileException(localPath);
        }
        else
        {
            super.processStderr(stderr);
        }
    }

    public List<File> getCheckouts()
    {
        return checkouts;
    }

    public static List<File> getModifiedFiles(
            ClearCaseClientConfiguration clientConfig, File directory, IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        monitor.beginTask("Determining which files are modified under " + directory, 100);
        try
        {
            ClearCaseCommandLscheckout lsco = new ClearCaseCommandLscheckout(clientConfig, false, directory);
            // The first query gets half of the 100 units, and the other half is marked worked once
            // it returns.
            CommandLine.executeCommandLine(lsco, new SubProgressMonitor(monitor, 50));
            monitor.worked(50);
            return lsco.getCheckouts();
        }
        // If directory is view-private, no checkouts are to be expected
        catch (ClearCaseViewPrivateFileException e)
        {
            LOG.debug("Ignoring " + e);
            return Collections.emptyList();
        }
        catch (final ClearCaseNotInVobException e)
        {
            // Retry with allVobs true: for a directory this replaces the path with -avobs, while
            // for a file the arguments stay the same.
            ClearCaseCommandLscheckout lsco = new ClearCaseCommandLscheckout(clientConfig, true, directory);
            CommandLine.executeCommandLine(lsco, new SubProgressMonitor(monitor, 50));
            return lsco.getCheckouts();
        }
        finally
        {
            // Runs on every exit path, including the retry and any exception.
            monitor.done();
        }
    }

    /**
     * Thrown by processStderr with the lower-cased first stderr line as its message, so
     * getModifiedFiles can catch it apart from other failures and retry.
     */
    static class ClearCaseNotInVobException extends ScmCommunicationException {

        public ClearCaseNotInVobException(String errMsg) {
            super(errMsg);
        }

    }

}
