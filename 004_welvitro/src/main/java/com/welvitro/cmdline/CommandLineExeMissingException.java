package com.welvitro.cmdline;

/**
 * Thrown when the executable of a command line cannot be found or started.
 */
public class CommandLineExeMissingException extends ScmCommunicationException {

  private final String exe;

  public CommandLineExeMissingException(String exe, Throwable cause) {
    super("Unable to run '" + exe + "': is it installed and on the PATH? (" + cause.getMessage() + ")", cause);
    this.exe = exe;
  }

  public String getExe() {
    return exe;
  }
}
