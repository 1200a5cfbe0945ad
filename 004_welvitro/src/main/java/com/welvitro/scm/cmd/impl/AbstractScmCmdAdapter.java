/*
 * Passes the working directory, command line, environment, process handle and exit code straight
 * to the wrapped SCM command, so a subclass only has to supply the stream handlers. The wrapped
 * command is held for the adapter's lifetime, and each getter reads it afresh on every call.
 */
package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.CmdException;
import com.welvitro.scm.cmd.ICmdProcess;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The part of an {@link com.welvitro.scm.cmd.ICmd} that passes straight to the wrapped SCM
 * command; subclasses add the stream handlers.
 */
public abstract class AbstractScmCmdAdapter<C extends IScmCmd<?>> {

    protected final C cmd;

    protected AbstractScmCmdAdapter(C cmd) {
        this.cmd = cmd;
    }

    public File getWorkingDirectory() {
        return cmd.getWorkingDirectory();
    }

    public Class<?> getCommandClass() {
        // The wrapped command's runtime class is returned, not the adapter's, so class-based
        // masking rules match the SCM command type.
        return cmd.getClass();
    }

    public Map<String, String> getEnvironment() {
        Map<String, String> env = cmd.getEnvironment();
        // A null environment from the command becomes an empty map, so callers can iterate it
        // without a null check.
        return env == null ? Collections.<String, String>emptyMap() : env;
    }

    public List<String> getCommand() {
        return cmd.getCommand();
    }

    public void setProcess(ICmdProcess process) {
        cmd.setProcess(process);
    }

    public void handleExit(int exitCode) throws CmdException {
        try {
            cmd.handleExit(exitCode);
        } catch (ScmCommunicationException e) {
            // The exit-code failure is rethrown keeping its message and cause, so it leaves
            // through handleExit's declared CmdException contract.
            throw new ScmCmdException(e.getMessage(), e);
        }
    }
}
