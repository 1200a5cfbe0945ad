/*
 * Reads the current workspace's spec from "p4 -G client -o" and copies its fields into a
 * P4ClientSpec. handleStdOut fills spec and result returns it, so result is null if stdout was
 * never handled. Any stderr output or a non-zero exit code fails the command.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4ClientSpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * "p4 -G client -o": the spec of the current client workspace.
 */
public class P4ClientCmd extends ConfigableCmd implements IScmStreamCmd<P4ClientSpec> {
    private P4ClientSpec spec;

    @Override
    public File getWorkingDirectory() {
        // No working directory is set; the client comes from P4CLIENT in p4env.
        return null;
    }

    @Override
    public List<String> getCommand() {
        return Arrays.asList(p4exe, "-G", "client", "-o");
    }

    @Override
    public Map<String, String> getEnvironment() {
        return p4env;
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        // getStatusInformation already throws on an error record, so null here means the output
        // held no stat record.
        Map<String, String> map = P4CmdUtil.getStatusInformation(new P4DashGParser().parse(stdout));
        if (map == null)
            throw new ScmCommunicationException("No client spec from p4 client -o");
        spec = new P4ClientSpec();
        spec.client = map.get("Client");
        spec.host = map.get("Host");
        spec.owner = map.get("Owner");
        spec.root = map.get("Root");
        spec.update = map.get("Update");
        spec.access = map.get("Access");
        spec.options = map.get("Options");
        spec.submitOptions = map.get("SubmitOptions");
        spec.lineEnd = map.get("LineEnd");
        spec.description = map.get("Description");
        // View lines arrive as View0, View1, ... and are collected up to the first gap.
        spec.view = P4CmdUtil.slurpAll("View", map);
        // The leading space keeps "unlocked" from matching, e.g. options "noallwrite noclobber
        // locked" gives true and "noallwrite noclobber unlocked" gives false.
        spec.isLocked = spec.options != null && spec.options.contains(" locked");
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
    public P4ClientSpec result() {
        return spec;
    }
}
