/*
 * Shared base for the svnlook commands. It holds the executable, the repository path and at most
 * one of a transaction id or a revision number, because each constructor sets only one of them.
 * Subclasses call getArgs(String) to get the subcommand with its -t or -r option and the
 * repository path, then append their own arguments. Stderr lines are turned into an exception
 * unless a subclass overrides processStderr.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLine;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

abstract class SvnlookCommand implements ICommandLine
{
    private final File svnlook;

    private final File reposPath;

    private String transactionId;

    private Integer revisionNumber;

    public SvnlookCommand(File svnlook, File reposPath)
    {
        this.svnlook = svnlook;
        this.reposPath = reposPath;
    }

    public SvnlookCommand(SubversionTriggerClientConfiguration clientConfig)
    {
        this(clientConfig == null ? null : clientConfig.svnLookExe,
                clientConfig == null ? null : clientConfig.repositoryPath);
    }

    public SvnlookCommand(SubversionTriggerClientConfiguration clientConfig,
                          String transactionId)
    {
        this(clientConfig);
        this.transactionId = transactionId;
    }

    public SvnlookCommand(SubversionTriggerClientConfiguration clientConfig,
                          Integer revisionNumber)
    {
        this(clientConfig);
        this.revisionNumber = revisionNumber;
    }

    public final String getExe()
    {
        return svnlook.getPath();
    }

    @Override
    public Charset getIOCharset()
    {
        return null;
    }

    /**
     * Builds the arguments in this order: the subcommand, then an optional -t id, then an optional
     * -r number, then the repository path. For example, getArgs("info") with revision 42 gives
     * info -r 42 <reposPath>. A new ArrayList is returned on each call, so subclasses can append
     * to it.
     */
    protected final List<String> getArgs(String svnCommand)
    {
        ArrayList<String> args = new ArrayList<String>();
        args.add(svnCommand);
        if (transactionId != null)
        {
            args.add("-t");
            args.add(transactionId);
        }

        if (revisionNumber != null)
        {
            args.add("-r");
            args.add(Integer.toString(revisionNumber));
        }

        args.add(reposPath.getPath());
        return args;
    }

    @Override
    public final String getStdin()
    {
        return null;
    }

    @Override
    public final File getWorkingDirectory()
    {
        return null;
    }

    @Override
    public void processStderr(String[] stderr) throws IOException, ScmCommunicationException
    {
        // All stderr lines are joined with CRLF into the message of a single
        // ScmCommunicationException.
        throw new ScmCommunicationException(StringUtils.join(stderr, "\r\n"));
    }

    @Override
    public Map<String, String> getAdditionalEnvironmentVariables()
    {
        return null;
    }
}
