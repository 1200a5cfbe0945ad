package com.welvitro.scm.cmd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * A command for an {@link ICmdRunner}: the command line, where and how it runs, and the handlers
 * of its three streams and exit code. The runner calls the stream handlers concurrently, then
 * handleExit.
 */
public interface ICmd {

    File getWorkingDirectory();

    /** The class of the command, for decisions such as which output to mask in logs. */
    Class<?> getCommandClass();

    /** Variables added to the inherited environment. */
    Map<String, String> getEnvironment();

    /** The executable followed by its arguments. */
    List<String> getCommand();

    void setProcess(ICmdProcess process);

    void handleStdOut(InputStream stdout) throws IOException, CmdException;

    void handleStdErr(InputStream stderr) throws IOException, CmdException;

    void handleStdIn(OutputStream stdin) throws IOException, CmdException;

    void handleExit(int exitCode) throws CmdException;
}
