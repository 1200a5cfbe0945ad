/*
 * Batches file specs into a single p4 fstat call with -Or and returns the parsed file states,
 * which then also carry pending integration records. Specs go to stdin one per line through "-x
 * -". The parsed records are kept in maps by handleStdOut and turned into P4Fstat objects by
 * P4CmdUtil.parseFstat in result(), so stdout must be handled before result() is called. Any
 * stderr output or non-zero exit code raises ScmCommunicationException.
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

public class P4FstatIntegCmd extends ConfigableCmd implements IScmStreamCmd<List<P4Fstat>> {
    private final Collection<Pair<String, String>> specs;
    private List<Map<String, String>> maps;

    public P4FstatIntegCmd(Collection<Pair<String, String>> specs) {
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
        // -Or asks fstat to add pending integration (resolve) details to each record; the other
        // flags are the same as for the plain batch fstat.
        return Arrays.asList(p4exe, "-G", "-x", "-", "fstat", "-Or");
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
        // UTF-8 is set explicitly so paths are encoded the same way on every platform.
        PrintStream wrap = new PrintStream(stdin, false, StandardCharsets.UTF_8.displayName());
        for (final Pair<String, String> spec : specs) {
            if (spec.getB() == null) {
                wrap.println(spec.getA());
            } else {
                // A null B writes the path alone; otherwise A and B are joined with nothing
                // between them, e.g. "//depot/x" and "#head" give "//depot/x#head".
                wrap.println(spec.getA() + spec.getB());
            }
        }
        // Only flushed: closing the wrapper would close the underlying stdin, which the runner
        // owns.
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
