/*
 * Runs `p4 -G describe <id>` and builds a P4ChangeDescription from the reply. handleStdOut reduces
 * the parsed records to one status map with P4CmdUtil.getStatusInformation. Text on stderr or a
 * nonzero exit fails with ScmCommunicationException. result() converts the stored map with
 * P4ChangeDescription.fromMap, so it relies on handleStdOut having run first.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4ChangeDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Retrieve a description of a describe ID from P4.
 */
public class P4DescribeCmd extends ConfigableCmd implements IScmStreamCmd<P4ChangeDescription> {
    /**
     * Change id passed unchanged as the last argument to describe.
     */
    private String id;
    private Map<String, String> map;

    public P4DescribeCmd(String id) {
        this.id = id;
    }

    @Override
    public File getWorkingDirectory() {
        return null;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return p4env;
    }

    @Override
    public List<String> getCommand() {
        // Unlike P4DescribeShelvedCmd, no -S flag is passed here.
        return Arrays.asList(p4exe, "-G", "describe", id);
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        // Only the status map chosen by P4CmdUtil is kept; the other parsed records are dropped.
        map = P4CmdUtil.getStatusInformation(new P4DashGParser().parse(stdout));
    }

    @Override
    public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(stderr);
    }

    @Override
    public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {

    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public P4ChangeDescription result() throws ScmCommunicationException {
        return P4ChangeDescription.fromMap(map);
    }
}
