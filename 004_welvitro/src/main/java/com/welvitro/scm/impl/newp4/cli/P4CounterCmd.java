/*
 * Runs `p4 -G counter <name>` and returns that counter's value as a string. The executable and
 * environment come from fields inherited from ConfigableCmd. P4DashGParser decodes stdout, and
 * P4CmdUtil.getStatusInformation reduces the result to one status map. Any text on stderr or a
 * nonzero exit raises ScmCommunicationException. result() reads the stored map, so it works only
 * after handleStdOut has run.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * ScmCmd wrapping a p4 counter command.
 */
public class P4CounterCmd extends ConfigableCmd implements IScmStreamCmd<String> {
    private String name;
    /**
     * Status map picked from the parsed output by handleStdOut; it stays null until that method
     * runs.
     */
    private Map<String, String> map;

    public P4CounterCmd(String name) {
        this.name = name;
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
        // The counter name goes in as one argument after "counter", exactly as the constructor
        // received it.
        return Arrays.asList(p4exe, "-G", "counter", name);
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        this.map = P4CmdUtil.getStatusInformation(new P4DashGParser().parse(stdout));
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
    public String result() throws ScmCommunicationException {
        // A "stat" record carries the counter in "value" and an "info" record carries it in
        // "data". Any other code, including a missing one, reaches the exception, which prints the
        // whole map.
        if("stat".equals(map.get("code"))) {
            return map.get("value");
        }
        else if("info".equals(map.get("code"))) {
            return map.get("data");
        }
        throw new ScmCommunicationException("Unexpected value returned from `p4 counter`" + map);
    }
}
