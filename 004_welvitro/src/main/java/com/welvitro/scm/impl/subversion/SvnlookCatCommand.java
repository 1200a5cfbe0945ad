/*
 * Fetches the raw bytes of one file as it stands in a transaction by running svnlook cat with the
 * transaction id and the file's path; getData returns the bytes after the command has run.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLineBinary;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public final class SvnlookCatCommand extends SvnlookCommand implements ICommandLineBinary
{
    /**
     * Holds the whole stdout of the command; it is null until processStdout has run.
     */
    private byte[] data;

    private final String relativePath;

    public SvnlookCatCommand(SubversionTriggerClientConfiguration clientConfig,
                             String transactionId,
                             String relativePath)
    {
        super(clientConfig, transactionId);
        this.relativePath = relativePath;
    }

    public byte[] getData()
    {
        return data;
    }

    @Override
    public List<String> getArgs()
    {
        List<String> list;

        list = getArgs("cat");

        // A leading slash is added when it is missing, so trunk/a.txt and /trunk/a.txt both
        // produce the argument /trunk/a.txt.
        if (relativePath.startsWith("/"))
        {
            list.add(relativePath);
        }
        else
        {
            list.add("/" + relativePath);
        }

        return list;
    }

    @Override
    public void processStdout(byte[] stdout, IProgressMonitor monitor) throws IOException
    {
        data = stdout;
    }
}
