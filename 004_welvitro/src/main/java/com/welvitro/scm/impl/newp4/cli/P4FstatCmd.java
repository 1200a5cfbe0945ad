/*
 * Runs p4 fstat over a batch of file specs fed on stdin and returns the parsed file states.
 * handleStdIn writes one spec per line, which p4 reads because of "-x -". handleStdOut keeps the
 * parsed records, and result() hands them to P4CmdUtil.parseFstat, so result() needs stdout
 * handled first. Text on stderr or a non-zero exit aborts with ScmCommunicationException.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4Fstat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class P4FstatCmd extends ConfigableCmd implements IScmStreamCmd<List<P4Fstat>> {
    /**
     * Each pair holds a path in A and an optional suffix in B that is appended to it when written.
     */
    private final Collection<Pair<String, String>> specs;
    private List<Map<String, String>> maps;

    public P4FstatCmd(Collection<Pair<String, String>> specs) {
        this.specs = specs;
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
        // "-x -" makes p4 read the file arguments from stdin, one per line, instead of from the
        // command line.
        return Arrays.asList(p4exe, "-G", "-x", "-", "fstat");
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
        // An explicit UTF-8 encoding is used, so non-ASCII paths are written the same whatever the
        // platform default charset is.
        PrintStream wrap = new PrintStream(stdin, false, StandardCharsets.UTF_8.displayName());
        for (final Pair<String, String> spec : specs) {
            if (spec.getB() == null) {
                wrap.println(spec.getA());
            } else {
                // For example, A "//depot/a.c" with B "#3" is written as the single line
                // "//depot/a.c#3".
                wrap.println(spec.getA() + spec.getB());
            }
        }
        // Flushed but not closed, because closing the PrintStream would also close the stdin
        // stream handed in by the runner.
        wrap.flush();
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public List<P4Fstat> result() throws ScmCommunicationException {
        return P4CmdUtil.parseFstat(maps);
    }

}
