package com.welvitro.progress;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.util.IntervalTimer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/*
 * The progress monitor for command line client.
 * <p>
 * It is a singleton, being accessed statically.
 */
public class CommandLineProgressMonitor implements IProgressMonitor {
  private final static Log LOG = LogFactory.getLog(CommandLineProgressMonitor.class);

  /**
   * Interval for the IntervalTimer that limits progress dots, so a busy task does not flood the
   * console.
   */
  private static final int PROGRESS_DELAY = 500;

  private static volatile CommandLineProgressMonitor instance;

  private IGlobalOptions options;

  /**
   * Only the first call's options are kept; later calls return the existing instance and ignore
   * their argument.
   */
  public static CommandLineProgressMonitor getInstance(IGlobalOptions options) {
    if (CommandLineProgressMonitor.instance == null)
      CommandLineProgressMonitor.instance = new CommandLineProgressMonitor(options);
    return CommandLineProgressMonitor.instance;
  }

  // Limits how often a progress dot is printed
  private IntervalTimer waiter = new IntervalTimer(PROGRESS_DELAY);

  /**
   * True while console output ends mid-line, so the next message or done() has to start a new line
   * first.
   */
  private boolean needsLF = false; // typically means: since the last progress display

  private CommandLineProgressMonitor(IGlobalOptions options) {
    this.options = options;
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.IProgressMonitor#beginTask(java.lang.String, int)
   */
  public void beginTask(String name, int totalWork) {
    // Restarts the dot throttle for each new task; name and totalWork are not used.
    waiter.reset();
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.IProgressMonitor#subTask(java.lang.String)
   */
  public void subTask(String name) {
    setTaskName(name);
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.IProgressMonitor#isCanceled()
   */
  public boolean isCanceled() {
    // Cancellation is not supported: setCanceled does nothing and this always returns false.
    return false;
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.IProgressMonitor#setCanceled(boolean)
   */
  public void setCanceled(boolean cancelled) {
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.IProgressMonitor#done()
   */
  public void done() {
    if (needsLF)
      System.out.println();
    needsLF = false;
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.IProgressMonitor#internalWorked(double)
   */
  public void internalWorked(double work) {
    // Calls that arrive before the interval elapses print nothing, and the amount of work is never
    // used.
    if (waiter.elapsed()) {
      printProgress();
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.IProgressMonitor#setTaskName(java.lang.String)
   */
  public void setTaskName(String name) {
    // Null or empty names are neither printed nor logged.
    if (StringUtils.isEmpty(name))
      return;

    internalPrintToConsole(name);

    // log debugging info as well
    if (LOG.isDebugEnabled())
      LOG.debug(name);
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.IProgressMonitor#worked(int)
   */
  public void worked(int work) {
    // The unit count is dropped; only how often this is called decides when dots appear.
    internalWorked(work);
  }

  //
  // Helpers.
  //

  private synchronized void printProgress() {
    // In quiet mode no dot is printed and needsLF stays as it was.
    if (!options.isQuiet()) {
      System.out.print(".");
      needsLF = true;
    }
  }

  /**
   * Shares a lock with printProgress, so a message and a dot cannot interleave while needsLF is
   * being updated.
   */
  private synchronized void internalPrintToConsole(String message) {
    if (!options.isQuiet()) {
      if (needsLF)
        System.out.println();
      // No newline here, so later dots continue on the message's line.
      System.out.print(message);
      needsLF = true;
    }
  }

  /**
   * Before getInstance has run, quiet mode is unknown, so the message is printed with its own
   * newline.
   */
  public static void printToConsole(String message) {
    if (instance != null)
      instance.internalPrintToConsole(message);
    else
      System.out.println(message);
  }
}
