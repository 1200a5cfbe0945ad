/*
 * Lists at most 100 changes with "p4 -G changes -l", optionally filtered by client, user and
 * status. handleStdOut parses the -G output into one key/value map per record and stores the maps
 * in a field, and result then converts each map into a P4ChangeDescription. result therefore needs
 * handleStdOut to have run first. Standard error and the exit code go to the ScmCmds checks.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4ChangeDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class P4ChangesCmd extends ConfigableCmd implements IScmStreamCmd<List<P4ChangeDescription>> {
    private String clientName;
    private String userName;
    private String  status;

    /**
     * Set by handleStdOut and read by result, with one map for each change record in output order.
     */
    private List<Map<String, String>> maps;

    public P4ChangesCmd(String clientName, String userName, String status) {
        this.clientName = clientName;
        this.userName = userName;
        this.status = status;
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
        // -G asks p4 for marshalled output that P4DashGParser reads, -l keeps full descriptions,
        // and -m 100 caps the number of changes.
        List<String> cmd = Lists.newArrayList(p4exe, "-G", "changes", "-l", "-m", "100");
        // Null or blank filters are left out. For example, client "ws1", user null and status
        // "pending" give "p4 -G changes -l -m 100 -c ws1 -s pending".
        if (StringUtils.isNotBlank(clientName)) {
            cmd.addAll(Arrays.asList("-c", clientName));
        }
        if (StringUtils.isNotBlank(userName)) {
            cmd.addAll(Arrays.asList("-u", userName));
        }

        if (StringUtils.isNotBlank(status)) {
            cmd.addAll(Arrays.asList("-s", status));
        }
        return cmd;
    }

    @Override
    public void handleStdOut(InputStream inputStream) throws IOException, ScmCommunicationException {
        maps = new P4DashGParser().parse(inputStream);
    }

    @Override
    public void handleStdErr(InputStream inputStream) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(inputStream);
    }

    @Override
    public void handleStdIn(OutputStream outputStream) throws IOException, ScmCommunicationException {
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public List<P4ChangeDescription> result() throws ScmCommunicationException {
        // The list is presized to the number of maps and keeps the parser's order.
        List<P4ChangeDescription> results = Lists.newArrayListWithCapacity(maps.size());
        for (Map<String, String> change : maps) {
            results.add(P4ChangeDescription.fromMap(change));
        }
        return results;
    }
}
