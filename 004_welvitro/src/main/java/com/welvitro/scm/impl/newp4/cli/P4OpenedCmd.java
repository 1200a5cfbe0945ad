/*
 * Lists the files opened in a client workspace, optionally only those in one changelist, and maps
 * each record to a P4OpenedFile. getCommand chooses the form from whether the changelist id is
 * blank. handleStdOut keeps the marshaled records and result() copies eight lowercase-keyed fields
 * from each, in output order, so result() needs stdout handled first. Stderr text or a non-zero
 * exit raises ScmCommunicationException.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4OpenedFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class P4OpenedCmd extends ConfigableCmd implements IScmStreamCmd<List<P4OpenedFile>> {
    private final String client;
    /**
     * Optional changelist; null, empty or whitespace means every changelist in the client.
     */
    private final String id;
    private List<Map<String, String>> maps;

    public P4OpenedCmd(String client, String id) {
        this.client = client;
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
        // For id "42", -c 42 restricts the list to that changelist; with a blank id it is left out
        // and all opened files in the client are listed.
        if (StringUtils.isNotBlank(id)) {
            // -C names the client workspace to query.
            return Arrays.asList(p4exe, "-G", "opened", "-c", id, "-C", client);
        } else {
            return Arrays.asList(p4exe, "-G", "opened", "-C", client);
        }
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
        //nop
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public List<P4OpenedFile> result() throws ScmCommunicationException {
        // Sized to the record count, since exactly one P4OpenedFile is produced per record.
        final List<P4OpenedFile> results = Lists.newArrayListWithCapacity(maps.size());
        for (Map<String, String> file : maps) {
            P4OpenedFile o = new P4OpenedFile();
            // Keys not present in a record leave the matching field null.
            o.action = file.get("action");
            o.change = file.get("change");
            o.client = file.get("client");
            o.clientFile = file.get("clientFile");
            o.depotFile = file.get("depotFile");
            o.rev = file.get("rev");
            o.type = file.get("type");
            o.user = file.get("user");
            results.add(o);
        }
        return results;
    }
}
