/*
 * Looks up the ClearCase registry host by running cleartool hostinfo -long and scanning its
 * output. getHostInfo runs the command, whose stdout is kept by processStdout, then parses it with
 * getHost. A host that is missing or empty becomes an ScmCommunicationException, so callers get
 * either a non-empty host or an exception.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.util.ColumnedFields;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ClearCaseCommandHostInfo extends ClearCaseCommandLineBase implements IScmCommandLineText
{
    /**
     * Raw output kept by processStdout for getHost to scan.
     */
    private String[] stdout;

    ClearCaseCommandHostInfo(ClearCaseClientConfiguration clientConfig)
    {
        super(clientConfig);
    }

    @Override
    public List<String> getArgs()
    {
        return Arrays.asList("hostinfo", "-long");
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException,
            ScmCommunicationException
    {
        this.stdout = stdout;
    }

    static public String getHostInfo(ClearCaseClientConfiguration clientConfig, IProgressMonitor monitor)
            throws CommandLineExeMissingException, ScmCommunicationException
    {
        ClearCaseCommandHostInfo cmd = new ClearCaseCommandHostInfo(clientConfig);
        CommandLine.executeCommandLine(cmd, monitor);
        String host = getHost(cmd.stdout);
        if(StringUtils.isEmpty(host)) {
            throw new ScmCommunicationException("Unable to query ClearCase registry host");
        }
        return host;

    }
    /**
     * Returns the value of the first line whose colon-delimited key equals Registry host exactly,
     * or null when no line matches; lines that ColumnedFields cannot split into a pair are
     * skipped.
     */
    static String getHost(String[] output)
    {
        for(String line : output) {
            Pair<String,String> pair = ColumnedFields.parseColonDelimitedPair(line);
            if (pair != null && StringUtils.equals(pair.getKey(), "Registry host"))
            {
                return pair.getValue();
            }
        }
        return null;
    }
}
