/*
 * Runs svnlook history <repositoryPath> <relativePath> with no transaction or revision, and keeps
 * the revision number from the first entry line. getPreviousRevision returns -1 when no number was
 * found, including when stderr reported File not found.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

public final class SvnlookHistoryCommand extends SvnlookCommand implements ICommandLineText
{
    /**
     * Stays at -1 until a number is parsed. Once it becomes non-negative, the scan in
     * processStdout stops.
     */
    private int previousRevision = -1;

    /**
     * Entry lines start with whitespace, so header lines are not matched. For the line "   17
     * /trunk/a.txt", group 1 is 17.
     */
    private static final Pattern patternRevision = Pattern.compile("\\s+(\\d+)\\s+.+");

    private final String relativePath;

    public SvnlookHistoryCommand(SubversionTriggerClientConfiguration clientConfig,
                                 String relativePath)
    {
        super(clientConfig);
        this.relativePath = relativePath;
    }

    public int getPreviousRevision()
    {
        return previousRevision;
    }

    @Override
    public List<String> getArgs()
    {
        List<String> list;

        list = super.getArgs("history");
        list.add(relativePath);

        return list;
    }

    @Override
    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException
    {
        // The scan stops at the first line whose number parses. A matching line that fails to
        // parse leaves the value at -1, and the scan continues.
        for (int l = 0; l < stdout.length && previousRevision < 0; l++)
        {
            Matcher matcher = patternRevision.matcher(stdout[l]);
            if (matcher.matches())
            {
                previousRevision = NumberUtils.parseInteger(matcher.group(1), -1);
            }
        }
    }

    @Override
    public void processStderr(String[] stderr) throws IOException, ScmCommunicationException
    {
        // A "File not found" error only means there is no previous revision
        // of the file, so it is not reported.

        if (stderr[0].indexOf("File not found") >= 0)
        {
            return;
        }

        super.processStderr(stderr);
    }
}
