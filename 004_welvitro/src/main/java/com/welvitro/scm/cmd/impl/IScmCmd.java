package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.ICmdProcess;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * An SCM command run through {@link ScmCmdRunner}; R is the type of its result.
 */
public interface IScmCmd<R> {

    List<String> getCommand();

    File getWorkingDirectory();

    Map<String, String> getEnvironment();

    void setProcess(ICmdProcess process);

    void handleExit(int exitCode) throws ScmCommunicationException;

    R result() throws ScmCommunicationException;
}
