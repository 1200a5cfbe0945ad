/*
 * Runs p4 fixes for one job and turns its marshaled output into the set of changelist numbers
 * recorded as fixing it. The runner builds the command, feeds the stream handlers, then checks the
 * exit code. handleStdOut stores the parsed records in maps, and result() reads them, so result()
 * only works after stdout was handled. Any text on stderr or a non-zero exit code becomes a
 * ScmCommunicationException.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class P4FixesCmd extends ConfigableCmd implements IScmStreamCmd<Set<Integer>> {
    private String jobName;
    private List<Map<String, String>> maps;

    public P4FixesCmd(String jobName) {
        this.jobName = jobName;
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
        // -G makes p4 emit marshaled records that P4DashGParser reads; -j limits the listing to
        // fixes of jobName.
        return Lists.newArrayList(p4exe, "-G", "fixes", "-j", jobName);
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
    public Set<Integer> result() throws ScmCommunicationException {
        // A set, so a changelist listed twice is kept once; a record with no "Change" entry makes
        // Integer.valueOf throw NumberFormatException.
        Set<Integer> changes = Sets.newHashSet();
        for (Map<String, String> map : maps) {
            changes.add(Integer.valueOf(map.get("Change")));
        }
        return changes;
    }
}
