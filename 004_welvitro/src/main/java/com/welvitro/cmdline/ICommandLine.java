package com.welvitro.cmdline;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * One external command: what to run, with which input and environment. Its output is handed to
 * the methods of {@link ICommandLineText} or {@link ICommandLineBinary}.
 */
public interface ICommandLine {

  /** The executable, a name looked up on the PATH or a path. */
  String getExe();

  /** The arguments, not including the executable. */
  List<String> getArgs();

  /** Text written to the command's standard input, or null for none. */
  String getStdin();

  /** Charset for standard input and text output, or null for the platform default. */
  Charset getIOCharset();

  /** Variables added to the inherited environment, or null for none. */
  Map<String, String> getAdditionalEnvironmentVariables();

  /** Directory the command runs in, or null for the current one. */
  File getWorkingDirectory() throws ScmCommunicationException;

  /** Receives standard error as lines; called only when the command wrote any. */
  void processStderr(String[] stderr) throws java.io.IOException, ScmCommunicationException;
}
