/*
 * Reads the version history of one element with cleartool lshistory, printing each version with
 * its predecessor, and picks the version that exists on a branch. The constructor builds all the
 * arguments, and the command runs in the element's parent directory. processStdout keeps the raw
 * lines, which getBranchVersion then interprets.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Queries version history for a ClearCase element.
 */
public class ClearCaseCommandLshistory extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private String[] history;
	private final File localPath;
    /**
     * Filled once by the constructor; getArgs returns it as is.
     */
    private final List<String> args = new ArrayList<String>();

    private ClearCaseCommandLshistory(ClearCaseClientConfiguration clientConfig, File localPath,
			String branchName, int numVersions)
    {
		super(clientConfig);
		this.localPath = localPath;
        args.add("lshistory");
        // -last is added only for 1 through Integer.MAX_VALUE - 1, so zero, negative values and
        // MAX_VALUE list the whole history.
        if (numVersions > 0 && numVersions < Integer.MAX_VALUE) {
            args.add("-last");
            args.add(Integer.toString(numVersions));
        }
        if (!StringUtils.isBlank(branchName)) {
            args.add("-branch");
            args.add(branchName);
        }
        args.add("-fmt");
        args.add("%Vn\\t%PVn\\n"); // \t  - the tab character, %Vn - version, %PVn - predecessor version
        // Only the file name is passed, resolved against the parent directory used as working
        // directory.
        args.add(localPath.getName());
	}

	@Override
	public List<String> getArgs()
	{
		return args;
	}

	@Override
	public File getWorkingDirectory()
	{
		return localPath.getParentFile();
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException
	{
		this.history = stdout;
	}

    @Override
    public void processStderr(String[] stderr) throws IOException, ScmCommunicationException
    {
        if (stderr.length == 0) {
            return;
        }

        String errMsg = stderr[0].toLowerCase();
        // A first line containing not a vob object becomes an error that points to a possibly
        // hijacked file; other messages go through warning stripping in the base class.
        if (errMsg.indexOf("not a vob object") >= 0){
            throw new ScmCommunicationException("File is not a VOB object. Check for hijacked file: " + localPath);
        } else {
            super.processStderr(stderr);
        }
    }

    /**
	 * Queries the latest version of the element on the given branch. If that
	 * version is checked out, its predecessor is used instead.
	 * 
	 * @return branch version which already exists or null if no such version
	 */
	public static String getBranchVersion(ClearCaseClientConfiguration clientConfig, File localPath,
			String branchName, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// Only one entry is requested, so only the first history line matters.
		ClearCaseCommandLshistory cmd = new ClearCaseCommandLshistory(clientConfig, localPath, branchName, 1);
		CommandLine.executeCommandLine(cmd, monitor);
        return getBranchVersion(cmd.history);
    }

    /* package */static String getBranchVersion(String[] history) throws ScmCommunicationException
    {
        // Example: line 'A\tB' gives version A and predecessor B; B replaces A only when A reports
        // checked out and B is not blank, and null is returned when the chosen version reports
        // isMainZero or there is no history.
        if (!ArrayUtils.isEmpty(history)) {
            String[] versions = getVersionsFromLine(history[0]);
            ClearCaseVersion latest = new ClearCaseVersion(versions[0]);
            if (latest.isCheckedOut() && StringUtils.isNotBlank(versions[1])) {
                latest = new ClearCaseVersion(versions[1]);
            }
            if (!latest.isMainZero()) {
                return latest.getVersionString();
            }
        }
        return null;
    }

    /**
     * Splits lshistory log line to version and predecessor version.
     * @see #getBranchVersion(ClearCaseClientConfiguration, File, String, IProgressMonitor)
     */

    /* package */ static String[] getVersionsFromLine(String line){
        // splitPreserveAllTokens keeps empty fields, so 'A\t' gives A and an empty predecessor; a
        // line that does not have exactly one tab throws IllegalStateException.
        final String[] parts = StringUtils.splitPreserveAllTokens(line, '\t');
        if (parts.length != 2) {
            throw new IllegalStateException("Unexpected lshistory line: \"" + line + "\"");
        }
        return parts;
    }
}
