/*
 * Compares files with `p4 -G -x - diff2 -t` and returns one P4Diff2 per output record. The file
 * arguments are not on the command line: "-x -" makes p4 read them from standard input, and
 * handleStdIn writes them there one per line. handleStdOut decodes each parsed record into a
 * P4Diff2. Text on stderr or a nonzero exit raises ScmCommunicationException. result() returns the
 * list that handleStdOut built, or null if it never ran.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4Diff2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * ScmCmd wrapping a p4 diff2 command.
 */
public class P4Diff2Cmd extends ConfigableCmd implements IScmStreamCmd<List<P4Diff2>> {
    /**
     * Lines written to p4's standard input, in the order the caller gave them.
     */
    private String[] args;
    private List<P4Diff2> diffs;

    public P4Diff2Cmd(String... args) {
        this.args = args;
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
        return Arrays.asList(p4exe, "-G", "-x", "-", "diff2", "-t");
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        List<Map<String, String>> output = new P4DashGParser().parse(stdout);

        diffs = Lists.newArrayList();
        // Each record becomes one P4Diff2. Plain keys fill the left side and keys ending in "2"
        // fill the right side. A key missing from a record leaves its field null.
        for (Map<String, String> entry : output) {
            P4Diff2 diff2 = new P4Diff2();
            diff2.status = entry.get("status");
            diff2.leftFile = entry.get("depotFile");
            diff2.leftRevision = entry.get("rev");
            diff2.leftType = entry.get("type");
            diff2.rightFile = entry.get("depotFile2");
            diff2.rightRevision = entry.get("rev2");
            diff2.rightType = entry.get("type2");
            diffs.add(diff2);
        }
    }

    @Override
    public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(stderr);
    }

    @Override
    public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
        // Autoflush is off, so the final flush() is what pushes the buffered UTF-8 lines into the
        // pipe; the stream is not closed here.
        PrintStream wrap = new PrintStream(stdin, false, StandardCharsets.UTF_8.displayName());
        for (String arg : args) {
            wrap.println(arg);
        }
        wrap.flush();
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public List<P4Diff2> result() throws ScmCommunicationException {
        return diffs;
    }
}
