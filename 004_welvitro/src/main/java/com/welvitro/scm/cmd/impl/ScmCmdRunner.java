/*
 * Wraps an SCM command in the text adapter or the byte-stream adapter, runs it through the generic
 * runner, and then asks the command for its result. Failures are mapped on the way out: a missing
 * executable becomes CommandLineExeMissingException and any other I/O error becomes
 * ScmCommunicationException. A CmdException whose cause is a ScmCommunicationException is
 * unwrapped, so the command's own exception reaches the caller. ExeNotFoundException extends
 * IOException, so it must stay caught before IOException.
 */
package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.CmdException;
import com.welvitro.scm.cmd.ICmd;
import com.welvitro.scm.cmd.ICmdRunner;

import java.io.IOException;

/**
 * Runs SCM commands through an {@link ICmdRunner} and returns their results. Every failure comes
 * out as a ScmCommunicationException; a missing executable as CommandLineExeMissingException.
 */
public class ScmCmdRunner {

    private final ICmdRunner runner;

    public ScmCmdRunner(ICmdRunner runner) {
        this.runner = runner;
    }

    public <R> R run(IScmCmd<R> cmd) throws ScmCommunicationException {
        ICmd adapter;
        // The text check comes first, so a command that implements both interfaces is run as text.
        if (cmd instanceof IScmTextCmd) {
            adapter = new ScmTextCmdAdapter((IScmTextCmd<?>) cmd);
        } else if (cmd instanceof IScmStreamCmd) {
            adapter = new ScmStreamCmdAdapter((IScmStreamCmd<?>) cmd);
        } else {
            throw new IllegalArgumentException("Neither a text nor a stream command: " + cmd.getClass().getName());
        }
        try {
            runner.run(adapter);
        } catch (ExeNotFoundException e) {
            throw new CommandLineExeMissingException(e.getExe(), e);
        } catch (IOException e) {
            throw new ScmCommunicationException(e.getMessage(), e);
        } catch (CmdException e) {
            if (e.getCause() instanceof ScmCommunicationException) {
                throw (ScmCommunicationException) e.getCause();
            }
            throw new ScmCommunicationException(e.getMessage(), e);
        }
        // The result is read only after the run returned normally.
        return cmd.result();
    }
}
