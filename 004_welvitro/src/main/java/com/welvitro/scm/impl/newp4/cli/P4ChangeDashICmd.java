/*
 * Runs "p4 change -i" and writes a change specification form to the process's standard input.
 * getCommand picks the client option and the -f or -u flag from the status and the super-access
 * switch, and handleStdIn writes the form's fields line by line. Standard output is ignored,
 * standard error and the exit code go to the ScmCmds checks, and result always yields null.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4ChangeDescription;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class P4ChangeDashICmd extends ConfigableCmd implements IScmTextCmd<Void> {
    private String changeId;
    private String client;
    private String description;
    private String status;
    private List<P4ChangeDescription.P4DescribeFile> files;
    private List<String> jobs;
    /**
     * Defaults to true, so -f is used unless setUpdateWithSuperAccess(false) switches the command
     * to -u.
     */
    private Boolean updateWithSuperAccess = true;

    public P4ChangeDashICmd(String changeId, String client, String description,
                            List<P4ChangeDescription.P4DescribeFile> files, List<String> jobs, String status) {
        this.changeId = changeId;
        this.client = client;
        this.description = description;
        this.files = files;
        this.jobs = jobs;
        this.status = status;
    }

    @Override
    public File getWorkingDirectory() {
        return null;
    }

    @Override
    public List<String> getCommand() {
        // A submitted change gets no -c global option because handleStdIn puts its Client and
        // Status into the form instead. Any other status, including null, passes the client as -c
        // before the change subcommand.
        if ("submitted".equals(status)) {
            return isUpdateWithSuperAccess() ?
                Arrays.asList(p4exe, "change", "-i", "-f") :
                Arrays.asList(p4exe, "change", "-i", "-u");
        } else {
            return isUpdateWithSuperAccess() ?
                Arrays.asList(p4exe, "-c", client, "change", "-i", "-f") :
                Arrays.asList(p4exe, "-c", client, "change", "-i", "-u");
        }

    }

    @Override
    public Map<String, String> getEnvironment() {
        return p4env;
    }

    @Override
    public void handleStdOut(ITypedInputStream<String> inputStream) throws IOException, ScmCommunicationException {

    }

    @Override
    public void handleStdErr(ITypedInputStream<String> inputStream) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(inputStream);
    }

    @Override
    public void handleStdIn(ITypedOutputStream<String> outputStream) throws IOException, ScmCommunicationException {
        // Each write emits one form line made of a key, a tab and a value. For example, changeId
        // "123" gives "Change:\t123".
        outputStream.write("Change:\t" + changeId);
        if ("submitted".equals(status)) {
            outputStream.write("Client:\t" + client);
            outputStream.write("Status:\t" + status);
        }
        outputStream.write("Description:");
        // Every description line is indented with a tab, so "fix\nbug" is written as "\tfix" and
        // "\tbug" under the Description header.
        String[] lines = Strings.breakIntoLines(description);
        for (String line : lines) {
            outputStream.write("\t" + line);
        }
        // Jobs and Files are written only when the status is "pending". A null list skips its
        // whole section, while an empty list still writes the header line.
        if ("pending".equals(status)) {
            if (jobs != null) {
                outputStream.write("Jobs:");
                for (String job : jobs) {
                    outputStream.write("\t" + job);
                }
            }
            if (files != null) {
                outputStream.write("Files:");
                for (P4ChangeDescription.P4DescribeFile file : files) {
                    // For example, depotFile "//depot/a.c" with action "edit" gives
                    // "\t//depot/a.c\t# edit".
                    outputStream.write("\t" + file.depotFile
                            + "\t# " + file.action);
                }
            }
        }
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public Void result() {
        return null;
    }

    public boolean isUpdateWithSuperAccess() {
        // Unboxing here cannot meet null, because the field is set only by its default and by the
        // primitive setter.
        return updateWithSuperAccess;
    }

    public void setUpdateWithSuperAccess(boolean superAccess) {
        this.updateWithSuperAccess = superAccess;
    }
}
