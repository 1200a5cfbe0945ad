/*
 * Runs a File -view command for one path in a release, adding -long when versions are wanted. The
 * command parses stdout into a CmvcFileInternal and turns its version records into CmvcScmVersion
 * objects. The static getHistory is the entry point: it builds the command, executes it and marks
 * the monitor done. Only after that does it read the parsed result, because the file field is set
 * only during execution.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CmvcCommandFileView extends CmvcCommandBase implements IScmCommandLineText {
    public CmvcCommandFileView(CmvcClientConfiguration clientConfig, String release,
                               String relativePath, boolean showVersions) {
        super(clientConfig, clientConfig.getFileExe());
        super.addArgs(Arrays.asList("-view", relativePath, "-release", release));
        if (showVersions)
            super.getArgs().add("-long");
        this.release = release;
        this.relativePath = relativePath;
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException {
        // This is the only place where file is assigned, so getHistory() before execution would
        // fail on a null file.
        file = CmvcOutput.parseFileCommand(stdout);
    }

    /**
     * Returns one CmvcScmVersion per version record, in record order, each sharing this command's
     * release and path; the list is empty when the output had no versions section.
     */
    private List<IScmVersion> getHistory() {
        CmvcOutput.VersionInfo[] info = file.getVersionInfo();
        List<IScmVersion> versions = new ArrayList<IScmVersion>(info.length);
        for (CmvcOutput.VersionInfo vi : info)
            versions.add(new CmvcScmVersion(getClientConfiguration(), release,
                    relativePath, vi.version, vi.date, vi.user));
        return versions;
    }

    public static List<IScmVersion> getHistory(CmvcClientConfiguration clientConfig,
                                               String release, String relativePath, IProgressMonitor monitor)
            throws ScmCommunicationException, CommandLineExeMissingException {
        // true requests -long, which the version history relies on.
        CmvcCommandFileView command = new CmvcCommandFileView(clientConfig, release, relativePath,
                true);
        CommandLine.executeCommandLine(command, monitor);
        monitor.done();
        return command.getHistory();
    }

    private final String release;
    private final String relativePath;
    private CmvcFileInternal file;
}
