/*
 * Runs `p4 -G counters` and turns its output into a map from counter name to value. handleStdOut
 * keeps every parsed record. The stderr and exit handlers reject any error text or a nonzero exit.
 * result() later folds the records into a new map, so it needs handleStdOut to have run first.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Maps;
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
 * ScmCmd wrapping a p4 counters command.
 */
public class P4CountersCmd extends ConfigableCmd implements IScmStreamCmd<Map<String, String>> {
    /**
     * Package-private list with one map per parsed record, in output order; handleStdOut sets it
     * and result() reads it.
     */
    List<Map<String, String>> maps;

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
        return Arrays.asList(p4exe, "-G", "counters");
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        maps = new P4DashGParser().parse(stdout);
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
    public Map<String, String> result() throws ScmCommunicationException {
        // Each call builds a fresh HashMap, so a later duplicate counter name overwrites the
        // earlier value.
        Map<String, String> counters = Maps.newHashMap();

        for(Map<String, String> counter : maps) {
            // Every record must have code "stat", and the first one that does not aborts the whole
            // result. For example, {code=stat, counter=change, value=42} becomes the entry
            // change=42.
            if("stat".equals(counter.get("code"))) {
                counters.put(counter.get("counter"), counter.get("value"));
            }
            else {
                throw new ScmCommunicationException("Unexpected output from `p4 counters`:" + counter + " from " + maps);
            }
        }

        return counters;
    }
}
