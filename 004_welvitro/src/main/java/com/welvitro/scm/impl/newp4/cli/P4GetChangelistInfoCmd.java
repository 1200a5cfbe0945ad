/*
 * Reads the spec of one changelist with p4 change -o and turns it into a P4ChangeInfo. All the
 * work happens in handleStdOut: the marshaled output is parsed and reduced to one map by
 * P4CmdUtil.getStatusInformation, the fields are copied over and the "Date" text is parsed with
 * DATE_PATTERN. result() only returns what handleStdOut built, so it is null until stdout has been
 * handled. Stderr text, a non-zero exit or a date in another format all raise
 * ScmCommunicationException.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4ChangeDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class P4GetChangelistInfoCmd extends ConfigableCmd implements IScmStreamCmd<P4ChangeDescription.P4ChangeInfo> {
    /**
     * Layout of the "Date" field in p4 output; a mismatching date fails the whole command.
     */
    public static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";

    private final String changeId;
    private P4ChangeDescription.P4ChangeInfo info;

    public P4GetChangelistInfoCmd(String changeId) {
        this.changeId = changeId;
    }

    @Override
    public File getWorkingDirectory() {
        return null;
    }

    @Override
    public List<String> getCommand() {
        // -o prints the change spec instead of opening an editor, and -G makes it marshaled.
        return Arrays.asList(p4exe, "-G", "change", "-o", changeId);
    }

    @Override
    public Map<String, String> getEnvironment() {
        return p4env;
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        Map<String, String> map = P4CmdUtil.getStatusInformation(new P4DashGParser().parse(stdout));
        // A new formatter per call, so no SimpleDateFormat instance is shared between threads; it
        // parses in the JVM default time zone.
        SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN);
        info = new P4ChangeDescription.P4ChangeInfo();
        // The change number comes from the constructor argument, not from the p4 output.
        info.change = changeId;
        info.client = map.get("Client");
        info.desc = map.get("Description");
        info.status = map.get("Status");
        info.user = map.get("User");
        String time = map.get("Date");
        try {
            // DateFormat.parse accepts a matching prefix, so text after the seconds would be
            // ignored, but text not matching DATE_PATTERN throws ParseException here.
            info.time = df.parse(time);
        } catch (ParseException e) {
            throw new ScmCommunicationException("Unexpected date format", e);
        }
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public P4ChangeDescription.P4ChangeInfo result() {
        return info;
    }

    @Override
    public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(stderr);
    }

    @Override
    public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
        // NOP
    }
}
