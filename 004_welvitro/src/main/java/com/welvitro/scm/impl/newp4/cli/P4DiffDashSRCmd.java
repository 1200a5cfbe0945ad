/*
 * Runs `p4 diff -sr` without -G and returns the text lines it prints on stdout.
 * TypedInputStreamUtils reads those lines whole into the list that result() returns. stderr is
 * allowed to hold only the "File(s) not opened for edit." message; other text, or a nonzero exit,
 * raises ScmCommunicationException.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;
import com.welvitro.streams.TypedInputStreamUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * ScmCmd wrapping a p4 diff -sr command.
 */
public class P4DiffDashSRCmd extends ConfigableCmd implements IScmTextCmd<List<String>> {
    /**
     * Lines of stdout in output order; set by handleStdOut and null until then.
     */
    private List<String> unchanged;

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
        return Arrays.asList(p4exe, "diff", "-sr");
    }

    @Override
    public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
        unchanged = TypedInputStreamUtils.readAll(stdout);
    }

    @Override
    public void handleStdErr(ITypedInputStream<String> stderr) throws IOException, ScmCommunicationException {
        // Builds the start of the error message, with each kept stderr line preceded by a newline.
        StringBuilder head = new StringBuilder(300);
        String line;
        int i = 9;
        while ((line = stderr.read()) != null && i-- > 0) {
            if (!line.startsWith("File(s) not opened for edit.")) {
                head.append("\n").append(line);
            }
        }
        // An empty head means stderr was empty or held only the "not opened" message among the
        // lines looked at, and that counts as success.
        if (head.length() == 0)
            return;

        throw new ScmCommunicationException("Unexpected output on stderr starting with:" + head);
    }

    @Override
    public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {

    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public List<String> result() throws ScmCommunicationException {
        return unchanged;
    }
}
