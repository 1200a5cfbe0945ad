package com.welvitro.scm.cmd.impl;

import com.welvitro.scm.cmd.CmdException;

/**
 * Carries a {@link com.welvitro.cmdline.ScmCommunicationException} of an SCM command through the
 * runner, which only passes CmdException on.
 */
public class ScmCmdException extends CmdException {

    public ScmCmdException(String message, Throwable cause) {
        super(message, cause);
    }
}
