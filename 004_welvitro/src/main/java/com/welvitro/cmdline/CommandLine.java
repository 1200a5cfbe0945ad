package com.welvitro.cmdline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs an {@link ICommandLine}: starts the process, writes its standard input, collects standard
 * output and error, and hands them to the command. An instance streams the standard output of one
 * command to the caller instead (see {@link #start(long)}).
 */
public class CommandLine {

  private static final Log LOG = LogFactory.getLog(CommandLine.class);

  private final ICommandLine cmd;
  private Process process;
  private Thread stderrReader;
  private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();

  public CommandLine(ICommandLine cmd) {
    this.cmd = cmd;
  }

  /**
   * The executable followed by the arguments.
   */
  public static List<String> getCommandLine(ICommandLine cmd) {
    List<String> result = new ArrayList<String>();
    result.add(cmd.getExe());
    if (cmd.getArgs() != null)
      result.addAll(cmd.getArgs());
    return result;
  }

  private static Charset charsetOf(ICommandLine cmd) {
    return cmd.getIOCharset() == null ? Charset.defaultCharset() : cmd.getIOCharset();
  }

  private static Process startProcess(ICommandLine cmd) throws ScmCommunicationException {
    List<String> commandLine = getCommandLine(cmd);
    if (LOG.isDebugEnabled()) {
      List<String> shown = commandLine;
      Map<String, String> env = cmd.getAdditionalEnvironmentVariables();
      if (cmd instanceof IDebugArgsProvider) {
        shown = new ArrayList<String>();
        shown.add(cmd.getExe());
        shown.addAll(((IDebugArgsProvider) cmd).getDebugArgs());
        env = ((IDebugArgsProvider) cmd).getDebugEnvironmentVariables();
      }
      LOG.debug("Running " + shown + (env == null ? "" : " with environment " + env));
    }
    ProcessBuilder builder = new ProcessBuilder(commandLine);
    builder.directory(cmd.getWorkingDirectory());
    if (cmd.getAdditionalEnvironmentVariables() != null)
      builder.environment().putAll(cmd.getAdditionalEnvironmentVariables());
    try {
      return builder.start();
    } catch (IOException e) {
      throw new CommandLineExeMissingException(cmd.getExe(), e);
    }
  }

  private static Thread copyInBackground(final InputStream in, final OutputStream out) {
    Thread t = new Thread("CommandLine output reader") {
      @Override
      public void run() {
        try {
          IOUtils.copy(in, out);
        } catch (IOException e) {
          LOG.debug("error reading command output", e);
        } finally {
          IOUtils.closeQuietly(in);
        }
      }
    };
    t.setDaemon(true);
    t.start();
    return t;
  }

  private static void writeStdin(ICommandLine cmd, Process p) throws IOException {
    OutputStream stdin = p.getOutputStream();
    try {
      if (cmd.getStdin() != null) {
        Writer w = new OutputStreamWriter(stdin, charsetOf(cmd));
        w.write(cmd.getStdin());
        w.flush();
      }
    } finally {
      IOUtils.closeQuietly(stdin);
    }
  }

  /**
   * Waits for the process; a timeout of 0 or less waits without limit. Returns the exit code.
   */
  private static int waitFor(ICommandLine cmd, Process p, long timeoutMs) throws ScmCommunicationException {
    try {
      if (timeoutMs <= 0)
        return p.waitFor();
      if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
        killProcess(p);
        throw new ScmCommunicationException("Timed out after " + timeoutMs + " ms running " + getCommandLine(cmd));
      }
      return p.exitValue();
    } catch (InterruptedException e) {
      killProcess(p);
      Thread.currentThread().interrupt();
      throw new ScmCommunicationException("Interrupted while running " + cmd.getExe(), e);
    }
  }

  static String[] toLines(byte[] bytes, Charset charset) {
    if (bytes.length == 0)
      return new String[0];
    String text = new String(bytes, charset);
    List<String> lines = new ArrayList<String>(Arrays.asList(text.split("\r?\n", -1)));
    // The text normally ends with a line break, which leaves one empty string at the end.
    if (lines.get(lines.size() - 1).isEmpty())
      lines.remove(lines.size() - 1);
    return lines.toArray(new String[lines.size()]);
  }

  public static int executeCommandLine(ICommandLine cmd, IProgressMonitor monitor) throws ScmCommunicationException {
    return executeCommandLine(cmd, monitor, 0L);
  }

  /**
   * Runs the command to its end and hands the output to it: standard output first, then standard
   * error if there was any. Returns the exit code, which is not checked here.
   */
  public static int executeCommandLine(ICommandLine cmd, IProgressMonitor monitor, long timeoutMs)
      throws ScmCommunicationException {
    Process p = startProcess(cmd);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    Thread outReader = copyInBackground(p.getInputStream(), out);
    Thread errReader = copyInBackground(p.getErrorStream(), err);
    try {
      writeStdin(cmd, p);
      int exitCode = waitFor(cmd, p, timeoutMs);
      outReader.join();
      errReader.join();
      LOG.debug(cmd.getExe() + " exited with " + exitCode);
      Charset charset = charsetOf(cmd);
      // stderr first: a command's error message explains an output that cannot be read
      String[] errLines = toLines(err.toByteArray(), charset);
      if (errLines.length > 0)
        cmd.processStderr(errLines);
      if (cmd instanceof ICommandLineBinary)
        ((ICommandLineBinary) cmd).processStdout(out.toByteArray(), monitor);
      else if (cmd instanceof ICommandLineText)
        ((ICommandLineText) cmd).processStdout(toLines(out.toByteArray(), charset), monitor);
      return exitCode;
    } catch (IOException e) {
      throw new ScmCommunicationException("Error running " + cmd.getExe() + ": " + e.getMessage(), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ScmCommunicationException("Interrupted while running " + cmd.getExe(), e);
    } finally {
      if (monitor != null)
        monitor.done();
    }
  }

  /**
   * Starts the command and returns its standard output for the caller to read. Standard error is
   * collected in the background and logged by {@link #close()}. The timeout is
   * accepted for the callers' sake; reading the stream is what waits for the command.
   */
  public InputStream start(long timeoutMs) throws ScmCommunicationException {
    process = startProcess(cmd);
    stderrReader = copyInBackground(process.getErrorStream(), stderr);
    try {
      writeStdin(cmd, process);
    } catch (IOException e) {
      throw new ScmCommunicationException("Error writing input of " + cmd.getExe() + ": " + e.getMessage(), e);
    }
    return process.getInputStream();
  }

  /**
   * Ends the command started by {@link #start(long)}: closes its output, waits for it and logs
   * what it wrote to standard error.
   */
  public void close() {
    if (process == null)
      return;
    IOUtils.closeQuietly(process.getInputStream());
    try {
      int exitCode = process.waitFor();
      stderrReader.join();
      String[] errLines = toLines(stderr.toByteArray(), charsetOf(cmd));
      if (errLines.length > 0 || exitCode != 0)
        LOG.warn(cmd.getExe() + " exited with " + exitCode + (errLines.length > 0 ? ": " + Arrays.asList(errLines) : ""));
    } catch (InterruptedException e) {
      killProcess(process);
      Thread.currentThread().interrupt();
    } finally {
      process = null;
    }
  }

  /**
   * Starts a program and does not wait for it. A relative executable is looked up in the given
   * directory first, then on the PATH.
   */
  public static void fireAndForgetCommandLine(File directory, String exe, String[] args) throws IOException {
    List<String> commandLine = new ArrayList<String>();
    File inDir = directory == null ? null : new File(directory, exe);
    commandLine.add(inDir != null && !new File(exe).isAbsolute() && inDir.exists() ? inDir.getPath() : exe);
    if (args != null)
      commandLine.addAll(Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(commandLine);
    builder.directory(directory);
    builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    builder.redirectError(ProcessBuilder.Redirect.DISCARD);
    builder.start().getOutputStream().close();
  }

  /**
   * Destroys the process and closes its streams.
   */
  public static void killProcess(Process process) {
    if (process == null)
      return;
    process.destroy();
    IOUtils.closeQuietly(process.getInputStream());
    IOUtils.closeQuietly(process.getErrorStream());
    IOUtils.closeQuietly(process.getOutputStream());
  }
}
