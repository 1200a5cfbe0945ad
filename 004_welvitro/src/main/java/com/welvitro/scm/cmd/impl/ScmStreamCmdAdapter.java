/*
 * Lets the generic command runner drive a command that handles its streams as bytes. Each stream
 * handler forwards to the wrapped command and rewraps a ScmCommunicationException in
 * ScmCmdException, which ScmCmdRunner later unwraps back to the original exception.
 */
package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.CmdException;
import com.welvitro.scm.cmd.ICmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adapter used to expose commands that read and write their streams as bytes.
 */
public class ScmStreamCmdAdapter extends AbstractScmCmdAdapter<IScmStreamCmd<?>> implements ICmd {

    public ScmStreamCmdAdapter(IScmStreamCmd<?> cmd) {
        super(cmd);
    }

    public void handleStdOut(InputStream stdout) throws IOException, CmdException {
        try {
            cmd.handleStdOut(stdout);
        } catch (ScmCommunicationException e) {
            // The original exception is kept as the cause because ScmCmdRunner checks the cause's
            // type to rethrow it unchanged. Without it the error would come out as a generic one.
            throw new ScmCmdException(e.getMessage(), e);
        }
    }

    public void handleStdErr(InputStream stderr) throws IOException, CmdException {
        try {
            cmd.handleStdErr(stderr);
        } catch (ScmCommunicationException e) {
            throw new ScmCmdException(e.getMessage(), e);
        }
    }

    public void handleStdIn(OutputStream stdin) throws IOException, CmdException {
        try {
            cmd.handleStdIn(stdin);
        } catch (ScmCommunicationException e) {
            throw new ScmCmdException(e.getMessage(), e);
        }
    }
}
