package com.welvitro.scm.cmd;

/**
 * The running process of a command, as far as the command may touch it.
 */
public interface ICmdProcess {
    void destroy();
}
