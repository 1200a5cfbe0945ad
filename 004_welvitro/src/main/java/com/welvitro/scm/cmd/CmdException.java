package com.welvitro.scm.cmd;

/**
 * Thrown when a command run by an {@link ICmdRunner} fails.
 */
public class CmdException extends Exception {

    public CmdException(String message) {
        super(message);
    }

    public CmdException(String message, Throwable cause) {
        super(message, cause);
    }
}
