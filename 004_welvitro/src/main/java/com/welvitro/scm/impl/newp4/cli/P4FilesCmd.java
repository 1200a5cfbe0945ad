/*
 * Lists the depot files matching a spec with `p4 -G files <spec>` and returns their depot paths.
 * handleStdOut keeps every parsed record. Text on stderr or a nonzero exit raises
 * ScmCommunicationException. result() takes the "depotFile" value of each record in output order,
 * so it needs handleStdOut to have run first.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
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

public class P4FilesCmd extends ConfigableCmd implements IScmStreamCmd<List<String>> {
    /**
     * Passed unchanged as one argument after "files".
     */
    private String fileSpec;
    /**
     * One map per record, set by handleStdOut and read by result().
     */
    private List<Map<String, String>> maps;

    public P4FilesCmd(String fileSpec) {
        this.fileSpec = fileSpec;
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
        return Arrays.asList(p4exe, "-G", "files", fileSpec);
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
    public List<String> result() throws ScmCommunicationException {
        // The list is sized to the record count because each record adds exactly one entry.
        List<String> files = Lists.newArrayListWithCapacity(maps.size());
        for (Map<String, String> output : maps) {
            // A record without "depotFile" adds null instead of being skipped, so the list length
            // always equals the record count.
            files.add(output.get("depotFile"));
        }
        return files;
    }
}
