/*
 * Follows the same flow as P4DescribeCmd but describes shelved changes with `p4 -G describe -S
 * <id>`. handleStdOut keeps the status map from the parsed output. Text on stderr or a nonzero
 * exit raises ScmCommunicationException. result() converts the map with
 * P4ChangeDescription.fromMap and needs handleStdOut to have run first.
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
 * Retrieve a description of a shelved change id from P4.
 */
public class P4DescribeShelvedCmd extends ConfigableCmd implements IScmStreamCmd<P4ChangeDescription> {
    /**
     * Change id passed unchanged as the last argument, after -S.
     */
    private String id;
    private Map<String, String> map;

    public P4DescribeShelvedCmd(String id) {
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
        // -S comes before the id so Perforce describes the shelved files of that change.
        return Arrays.asList(p4exe, "-G", "describe", "-S", id);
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
