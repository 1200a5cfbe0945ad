/*
 * Fetches one job's spec with p4 job -o and returns it as a P4Job. handleStdOut stores the
 * marshaled records in maps, and result() copies the date, description, user, status and job name
 * from the first record only. result() needs stdout handled first. Stderr text, a non-zero exit
 * code or a date in another layout raise ScmCommunicationException.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4Job;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class P4JobDumpCmd extends ConfigableCmd implements IScmStreamCmd<P4Job> {
    private String jobName;
    private List<Map<String, String>> maps;

    public P4JobDumpCmd(String jobName) {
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
        // -o prints the job spec to stdout instead of opening an editor; -G makes the output
        // marshaled records.
        return Lists.newArrayList(p4exe, "-G", "job", "-o", jobName);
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
    public P4Job result() throws ScmCommunicationException {
        P4Job job = new P4Job();
        // Same date layout as the changelist command; built per call, so no formatter instance is
        // shared.
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // With no records the loop body never runs, and an empty P4Job with default fields is
        // returned.
        for (Map<String, String> map : maps) {
            try {
                // Parsed first, so a bad date throws before any other field is copied.
                job.date = f.parse(map.get("Date"));
            } catch (ParseException e) {
                throw new ScmCommunicationException(e);
            }
            job.description = map.get("Description");
            job.user = map.get("User");
            job.status = map.get("Status");
            job.job = map.get("Job");
            // Only the first record is used; any further ones are ignored.
            break;
        }
        return job;
    }
}
