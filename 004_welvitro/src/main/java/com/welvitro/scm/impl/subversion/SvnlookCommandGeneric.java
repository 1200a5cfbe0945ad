/*
 * Runs svnlook with an arbitrary argument list and keeps its text output lines, which getLines
 * returns afterwards. It does not use getArgs(String), so no -t, -r or repository path is added to
 * the arguments.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLineText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SvnlookCommandGeneric extends SvnlookCommand implements ICommandLineText
{
    private final String[] args;

    public SvnlookCommandGeneric(File svnLookExe, File repositoryPath, String... args)
    {
        super(svnLookExe, repositoryPath);
        this.args = args;
    }

    public SvnlookCommandGeneric(SubversionTriggerClientConfiguration clientConfig, String... args)
    {
        super(clientConfig);
        this.args = args;
    }

    public String[] getLines()
    { return result; }

    @Override
    public List<String> getArgs()
    {
        // The array is wrapped in a new ArrayList, so the list can be appended to without touching
        // the stored array.
        return new ArrayList<String>(Arrays.asList(args));
    }

    @Override
    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException
    {
        result = stdout;
    }

    private String[] result = null;
}
