/*
 * Logs in to p4 with the configured password and returns the line of output that looks like a
 * login ticket. handleStdIn writes the password, handleStdOut scans the reply for the first
 * matching line, and result() returns it, or null when no line matched. Stderr text or a non-zero
 * exit raises ScmCommunicationException.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class P4LoginCmd extends ConfigableCmd implements IScmTextCmd<String> {
    /**
     * First stdout line fully matching the pattern in handleStdOut; null when none matched.
     */
    private String ticket;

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
        // -p asks p4 to print the ticket instead of storing it locally.
        return Arrays.asList(p4exe, "login", "-p");
    }

    @Override
    public void handleStdErr(ITypedInputStream<String> stderr) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(stderr);
    }

    @Override
    public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {
        // defaultString turns a missing P4PASSWD into an empty string, so an empty line is written
        // instead of a NullPointerException.
        stdin.write(StringUtils.defaultString(p4env.get("P4PASSWD")));
    }

    @Override
    public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
        for(String line = stdout.read(); line != null; line = stdout.read()) {
            // The whole line must be 16 to 40 uppercase letters or digits; prompts, messages and
            // lowercase text do not match.
            if (line.matches("[0-9A-Z]{16,40}")) {
                ticket = line;
                // Stops at the first match; any remaining lines are left unread.
                break;
            }
        }
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public String result() throws ScmCommunicationException {
        return ticket;
    }
}
