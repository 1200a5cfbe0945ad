/*
 * Runs svnlook info for a transaction, for a revision, or with neither, and reads the author and
 * log message out of the output lines.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLineText;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public final class SvnlookInfoCommand extends SvnlookCommand implements ICommandLineText
{
    public SvnlookInfoCommand(SubversionTriggerClientConfiguration clientConfig)
    {
        super(clientConfig);
    }

    public SvnlookInfoCommand(SubversionTriggerClientConfiguration clientConfig,
                              String transactionId)
    {
        super(clientConfig, transactionId);
    }

    public SvnlookInfoCommand(SubversionTriggerClientConfiguration clientConfig,
                              Integer revisionNumber)
    {
        super(clientConfig, revisionNumber);
    }

    public String getAuthor()
    {
        return author;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public List<String> getArgs()
    {
        return getArgs("info");
    }

    @Override
    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException
    {
        if (stdout.length >= 1)
        {
            author = stdout[0];
            if (stdout.length >= 4)
            {
                message = StringUtils.join(ArrayUtils.
                        subarray(stdout, 3, stdout.length), SystemUtils.LINE_SEPARATOR).trim();
            }
        }
    }

    /**
     * Both fields start as empty strings, so the getters return "" when no output was parsed.
     */
    private String author = "";

    private String message = "";
}
