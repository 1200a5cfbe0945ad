/*
 * Queries p4 fstat for the shelved versions of a batch of file specs in one changelist and returns
 * their parsed states. The specs are written to stdin one per line, the parsed output records are
 * kept in maps, and result() turns them into P4Fstat objects through P4CmdUtil.parseFstat. The
 * changelist id is fixed at construction and only used to build the command. Any stderr text or a
 * non-zero exit raises ScmCommunicationException.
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

public class P4FstatShelvedCmd extends ConfigableCmd implements IScmStreamCmd<List<P4Fstat>> {
    private final Collection<Pair<String, String>> specs;
    private List<Map<String, String>> maps;
    /**
     * Changelist whose shelved files are reported; passed to fstat with -e.
     */
    private String id;

    public P4FstatShelvedCmd(String id, Collection<Pair<String, String>> specs) {
        this.specs = specs;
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
        // -e limits output to files in changelist id and -Rs to shelved files; "-x -" reads the
        // file specs from stdin.
        return Arrays.asList(p4exe, "-G", "-x", "-", "fstat", "-e", id, "-Rs");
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
        // The specs are encoded as UTF-8 explicitly, not in the platform default charset.
        PrintStream wrap = new PrintStream(stdin, false, StandardCharsets.UTF_8.displayName());
        for (final Pair<String, String> spec : specs) {
            if (spec.getB() == null) {
                wrap.println(spec.getA());
            } else {
                // A non-null B is appended directly to A, e.g. "//depot/b.c" plus "#2" gives
                // "//depot/b.c#2".
                wrap.println(spec.getA() + spec.getB());
            }
        }
        // Flushed rather than closed, so the runner's stdin stream is not closed by the wrapper.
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
