package com.welvitro.scm.cmd;

import java.io.IOException;

/**
 * Runs a command to its end.
 */
public interface ICmdRunner {
    void run(ICmd cmd) throws IOException, CmdException;
}
