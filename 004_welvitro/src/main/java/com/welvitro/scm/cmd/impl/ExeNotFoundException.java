package com.welvitro.scm.cmd.impl;

import java.io.IOException;

/**
 * Thrown by {@link CommandRunner} when the executable of a command does not exist.
 */
public class ExeNotFoundException extends IOException {

    private final String exe;

    public ExeNotFoundException(String exe, String message, Throwable cause) {
        super(message, cause);
        this.exe = exe;
    }

    public String getExe() {
        return exe;
    }
}
