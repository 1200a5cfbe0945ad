/*
 * Lists the files touched by a transaction by running svnlook changed -t <id>. From each output
 * line it keeps the path part, but only when that path does not end in a slash or backslash. The
 * collected paths are read with getRelativePaths after the command has run.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.scm.ScmUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

public final class SvnlookChangedCommand extends SvnlookCommand implements ICommandLineText
{
    public SvnlookChangedCommand(SubversionTriggerClientConfiguration clientConfig,
                                 String transactionId)
    {
        super(clientConfig, transactionId);
    }

    public List<String> getRelativePaths()
    {
        return relativePaths;
    }

    @Override
    public List<String> getArgs()
    {
        return getArgs("changed");
    }

    @Override
    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException
    {
        monitor.beginTask("processing svnlook changed", stdout.length);

        ScmUtils.getLog().debug("Processing svnlook changed");

        // Each run replaces the earlier list; before the first run, getRelativePaths returns null.
        relativePaths = new ArrayList<String>(stdout.length);

        for (String line : stdout)
        {
            ScmUtils.getLog().debug("Line: " + line);
            Matcher matcher = patternFile.matcher(line);
            if (matcher.matches())
            {
                String relativePath = matcher.group(2);

                ScmUtils.getLog().debug("relativePath = '" + relativePath + "'");

                relativePaths.add(relativePath);
            }

            monitor.worked(1);
        }

        monitor.done();
    }

    /**
     * Group 1 is the first status column, the second character is skipped, and group 2 is the path
     * after the whitespace, whose last character must not be / or a backslash. For example, U
     * trunk/a.txt yields trunk/a.txt, while A   trunk/dir/ does not match and is dropped.
     */
    private static final Pattern patternFile = Pattern.compile("(.).\\s+(.*[^/\\\\])");

    private List<String> relativePaths;
}
