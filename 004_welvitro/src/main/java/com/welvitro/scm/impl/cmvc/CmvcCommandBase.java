/*
 * Shared base for CMVC command lines. It holds the configuration, the executable and a growing
 * argument list, and answers the stdin, charset, working-directory and environment queries with
 * null. Subclasses add their arguments in their constructors, and any stderr output counts as a
 * failure.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class CmvcCommandBase implements IScmCommandLine {
    public CmvcCommandBase(CmvcClientConfiguration config, String exe) {
        clientConfig = config;
        this.exe = exe;
        this.args = new ArrayList<String>();
    }

    public CmvcClientConfiguration getClientConfiguration() {
        return clientConfig;
    }

    public String getStdin() {
        return null;
    }

    public Charset getIOCharset() {
        return null;
    }

    public File getWorkingDirectory() {
        return null;
    }

    public String getExe() {
        return exe;
    }

    public Map<String, String> getAdditionalEnvironmentVariables() {
        return null;
    }

    /**
     * The live list is returned, so subclasses can append to it directly, as the -long flag in
     * CmvcCommandFileView does.
     */
    public List<String> getArgs() {
        return args;
    }

    public void addArgs(List<String> args) {
        this.args.addAll(args);
    }

    public void processStderr(String[] stderr) throws IOException, ScmCommunicationException {
        // Example: stderr lines "a" and "b" throw with the message "a\r\nb"; an empty array passes
        // silently.
        if (stderr.length > 0)
            throw new ScmCommunicationException(StringUtils.join(stderr, "\r\n"));
    }

    private CmvcClientConfiguration clientConfig;
    private String exe;
    private ArrayList<String> args;
}
