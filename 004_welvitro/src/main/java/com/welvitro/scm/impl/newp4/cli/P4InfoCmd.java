/*
 * Runs plain p4 info and collects its "Key: value" lines into a P4ConnectionInfo. handleStdOut
 * reads text lines until the stream returns null, splitting each at the first ": " into infoMap
 * and noting a bare "Client unknown." line in clientUnknown. result() then copies the known keys
 * into the fields of P4ConnectionInfo, parsing the server version with PerforceExeVersionSpec.
 * result() relies on handleStdOut having set infoMap. Text on stderr or a non-zero exit code
 * raises ScmCommunicationException.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Maps;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4ConnectionInfo;
import com.welvitro.scm.impl.newp4.PerforceExeVersionSpec;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class P4InfoCmd extends ConfigableCmd implements IScmTextCmd<P4ConnectionInfo> {
    private static final Log LOG = LogFactory.getLog(P4InfoCmd.class);

    /**
     * Keys are the exact labels p4 prints before ": ", such as "Client root"; built fresh on each
     * handleStdOut call.
     */
    private Map<String, String> infoMap;
    /**
     * Set only when the output contains the exact line "Client unknown.", which has no ": "
     * separator.
     */
    private boolean clientUnknown = false;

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
        // Without -G the output is human-readable text, so this class is a text command and parses
        // the lines itself.
        return Arrays.asList(p4exe, "info");
    }

    @Override
    public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
        infoMap = Maps.newHashMap();
        for (String line = stdout.read(); line != null; line = stdout.read()) {
            // Splits at the first ": " only, so a value that itself contains ": " is kept whole.
            int colonPos = line.indexOf(": ");
            if (colonPos == -1) {
                // Other lines without the separator are ignored; only this exact text is
                // recognised.
                if ("Client unknown.".equals(line)) {
                    clientUnknown = true;
                }
            }
            else {
                final String key = line.substring(0, colonPos);
                // For "Client root: /work" the key is "Client root" and the value starts two
                // characters after the colon, giving "/work".
                final String value = line.substring(colonPos + 2);
                final String duplicate = infoMap.get(key);
                if (duplicate != null) {
                    // The first value seen for a key wins; later ones are only logged as a
                    // warning.
                    LOG.warn("Unexpected duplicate values for key '" + key + "':" + Arrays.asList(duplicate, value));
                } else {
                    infoMap.put(key, value);
                }
            }
        }
    }

    @Override
    public void handleStdErr(ITypedInputStream<String> stderr) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(stderr);
    }

    @Override
    public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {
        // NOP
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public P4ConnectionInfo result() throws ScmCommunicationException {
        final P4ConnectionInfo pci = new P4ConnectionInfo();
        pci.clientUnknown = clientUnknown;
        // Any label missing from the output leaves the matching field null.
        pci.userName = infoMap.get("User name");
        pci.clientName = infoMap.get("Client name");
        pci.clientHost = infoMap.get("Client host");
        pci.clientRoot = infoMap.get("Client root");
        pci.currentDirectory = infoMap.get("Current directory");
        pci.clientAddress = infoMap.get("Client address");
        pci.serverAddress = infoMap.get("Server address");
        pci.serverRoot = infoMap.get("Server root");
        pci.serverDate = infoMap.get("Server date");
        // The version string is passed to PerforceExeVersionSpec.parse as read, or null when no
        // "Server version" line was seen.
        pci.serverVersion = PerforceExeVersionSpec.parse(infoMap.get("Server version"));
        pci.serverLicense = infoMap.get("Server license");
        pci.caseHandling = infoMap.get("Case Handling");
        return pci;
    }
}
