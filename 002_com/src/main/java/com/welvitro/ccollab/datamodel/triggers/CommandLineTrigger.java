/*
 * Runs a configured external command in response to data-model events. Each event fills the
 * argument templates through DataModelStringReplacements and queues a TriggerCommand on a
 * per-thread list instead of running it. The thread that raised the events must later call
 * executeAll, which hands its queued commands to a shared fixed-size pool, or clearAll, which
 * drops them. Pool size and per-process timeout come from system properties read once when the
 * class loads, and an empty executable means nothing is ever queued.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelStringReplacements;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.util.PoolThreadFactory;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CommandLineTrigger implements ITriggers {
  private static final Log LOG = LogFactory.getLog(CommandLineTrigger.class);
  /**
   * Timeout passed to CommandLine for each process, in milliseconds.
   */
  private static final long PROCESS_TIMEOUT_MS;
  /**
   * Per-thread queue; null means nothing has been queued on this thread since the last executeAll
   * or clearAll.
   */
  private static final ThreadLocal<List<TriggerCommand>> QUEUED_TRIGGERS = new ThreadLocal<List<TriggerCommand>>();
  private static final int DEFAULT_NUM_THREADS = 1;
  private static final ExecutorService EXECUTOR_SERVICE;
  static {
    long defaultTimeout = 30L;
    // Stays -1 if the property does not parse, which the next check turns into the default.
    long timeout = -1L;
    try {
      timeout = Long.parseLong(System.getProperty("smartbear.trigger.timeout.seconds", Long.toString(defaultTimeout)));
    } catch (NumberFormatException e) {
      LOG.debug("Invalid system property value: smartbear.trigger.timeout.seconds", e);
    }
    // Zero, negative or unparsable values fall back to 30 seconds; a value of 5 gives 5000 ms.
    timeout = timeout <= 0L ? defaultTimeout : timeout;
    PROCESS_TIMEOUT_MS = 1000L * timeout;

    // Integer.getInteger returns the default when the property is missing or not a number, and a
    // size of 0 or less is also replaced by 1.
    int size = Integer.getInteger("smartbear.trigger.threads", DEFAULT_NUM_THREADS);
    size = size <= 0 ? DEFAULT_NUM_THREADS : size;
    LOG.info("Starting trigger executor pool with " + size + " thread(s).");
    // The queue is unbounded, so commands wait instead of being rejected. Core threads may time
    // out, so idle workers end after 60 seconds.
    ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
        new PoolThreadFactory("trigger-executor", false, false));
    pool.allowCoreThreadTimeOut(true);
    EXECUTOR_SERVICE = pool;
  }

  private final String[] args;
  private final String executable;

    /**
     * The first element is the executable and the rest are argument templates: {"cmd", "a", "b"}
     * gives executable "cmd" and args ["a", "b"], while an empty array gives an empty executable,
     * which disables the trigger.
     */
    public CommandLineTrigger(String[] commandLine) {
      executable = commandLine.length >= 1 ? commandLine[0] : "";
      args = commandLine.length >= 2 ? ArrayUtils.subarray(commandLine, 1, commandLine.length) : ArrayUtils.EMPTY_STRING_ARRAY;
  }

    public void reviewCreated(Review review)  {
        scheduleExecute(review, review.getCreator(), null, null, null, null);
    }

    /**
     * Only the old phase is recorded, as the previous phase; newPhase is not passed to the
     * replacements.
     */
    public void reviewPhaseChanging(Review review, Phase oldPhase, Phase newPhase, User actorUser) {
      DataModelStringReplacements dmStringRepl = new DataModelStringReplacements(review, actorUser, null, null, null, null);
      dmStringRepl.setPreviousPhase(com.welvitro.ccollab.datamodel.Phase.fromDbCode(oldPhase.getDbCode()));
      scheduleExecute(dmStringRepl.getReplacementStrings(args));
    }

    public void reviewPhaseChanged(Review review, Phase oldPhase, Phase newPhase, User actorUser) {
      DataModelStringReplacements dmStringRepl = new DataModelStringReplacements(review, actorUser, null, null, null, null);
      dmStringRepl.setPreviousPhase(com.welvitro.ccollab.datamodel.Phase.fromDbCode(oldPhase.getDbCode()));
      scheduleExecute(dmStringRepl.getReplacementStrings(args));
    }

    /**
     * Deleting a review queues no command.
     */
    public void reviewDeleted(Review review) {
    }

    public void addedFiles(Review review, Changelist changelist) {
        scheduleExecute(review, null, changelist, null, null, null);
    }

    public void notificationSent(Notification notif) {
        scheduleExecute(notif.getReview(), notif.getUser(), null, null, null, null);
    }

    /**
     * The actor goes into the actor slot and the user slot is left null.
     */
    public void defectActivity(User actor, Defect defect) {
        scheduleExecute(null, null, null, defect, actor, null);
    }

    public void roleChanged(Review review, User user, Role role) {
        scheduleExecute(review, user, null, null, null, role);
    }

    public void userCreated(User u) {
        scheduleExecute(null, u, null, null, null, null);
    }
    
    /**
     * Parameters are reordered into the DataModelStringReplacements constructor order: review,
     * user, role, changelist, defect, actor.
     */
    private void scheduleExecute(Review r, User u, Changelist changelist, Defect defect, User actor, Role role) {
        DataModelStringReplacements dmStringReplacements = new DataModelStringReplacements(r, u, role, changelist, defect, actor);
        scheduleExecute(dmStringReplacements.getReplacementStrings(args));
    }
        
    /**
     * Only queues the command; nothing runs until executeAll is called on this same thread.
     */
    private void scheduleExecute(List<String> formattedArgs) {
      if (StringUtils.isEmpty(executable)) {
        return;
      }
      
      final String finalExecutable = executable;
      List<TriggerCommand> queue = QUEUED_TRIGGERS.get();
      if(queue == null) {
        queue = Lists.newArrayList();
        QUEUED_TRIGGERS.set(queue);
      }
    
      final TriggerCommand command = new TriggerCommand(finalExecutable, formattedArgs);
      LOG.debug("Enqueuing trigger \"" + command + "\"");
      queue.add(command);
    }

  /**
   * Submits every command queued on the calling thread to the pool and returns without waiting for
   * any of them to finish.
   */
  public static void executeAll() {
    List<TriggerCommand> queue = QUEUED_TRIGGERS.get();
    if (queue == null) {
      LOG.debug("No triggers queued");
      return;
    }

    try {
      LOG.debug("Running " + queue.size() + " triggers");
      for(final TriggerCommand command : queue) {
        LOG.debug("Scheduling trigger \"" + command + "\"");
        EXECUTOR_SERVICE.execute(new Runnable() {
          public void run() {
          LOG.debug("Running trigger \"" + command + "\"");
            int result;
            // Any Throwable from running the command is logged and ends this task without logging
            // the result.
            try {
              result = CommandLine.executeCommandLine(command, new NullProgressMonitor(), PROCESS_TIMEOUT_MS);
            } catch(Throwable e) {
              LOG.error("Error executing command-line trigger script " + command, e);
              return;
            }
            command.logResult(LOG, result);
          }
        });
      }
    } finally {
      // Resetting in finally means a queued list is handed to the pool at most once, even if
      // submitting throws partway through.
      QUEUED_TRIGGERS.set(null);
    }
  }

  /**
   * Drops the calling thread's queued commands without running them; the count is only computed
   * when debug logging is on.
   */
  public static void clearAll() {
    if (LOG.isDebugEnabled()) {
      List<TriggerCommand> queue = QUEUED_TRIGGERS.get();
      int size = queue == null ? 0 : queue.size();
      LOG.debug("Cleared " + size + " triggers from queue");
    }
    QUEUED_TRIGGERS.set(null);
  }

  /**
   * One queued invocation, passed to CommandLine.executeCommandLine; the stdout and stderr arrays
   * start empty and are filled by the process callbacks.
   */
  private static final class TriggerCommand implements ICommandLineText {
    private final String executable;
    private final List<String> formattedArgs;

    private String[] stdout = ArrayUtils.EMPTY_STRING_ARRAY;
    private String[] stderr = ArrayUtils.EMPTY_STRING_ARRAY;

    private TriggerCommand(String executable, List<String> formattedArgs) {
      super();
      this.executable = executable;
      this.formattedArgs = formattedArgs;
    }

    public void processStdout(String[] result, IProgressMonitor progressMonitor) {
      // A null result becomes an empty array, so logResult can read lengths without a null check.
      stdout = MoreObjects.firstNonNull(result, ArrayUtils.EMPTY_STRING_ARRAY);
    }

    public void processStderr(String[] result) {
      stderr = MoreObjects.firstNonNull(result, ArrayUtils.EMPTY_STRING_ARRAY);
    }

    public List<String> getArgs() {
      return formattedArgs;
    }

    public String getExe() {
      return executable;
    }

    public String getStdin() {
      return null;
    }

    public Charset getIOCharset() {
      return null;
    }

    public Map<String, String> getAdditionalEnvironmentVariables() {
      return null;
    }

    public File getWorkingDirectory() {
      return null;
    }

    @Override
    public String toString() {
      // Joins the full command line from CommandLine.getCommandLine with single spaces; used in
      // every log line about this command.
      return Joiner.on(' ').join(CommandLine.getCommandLine(this));
    }

    /**
     * Logs nothing for exit code 0 with no output; otherwise lists both streams, marking an empty
     * one as (none).
     */
    public void logResult(Log log, int result) {
      if (result == 0 && stdout.length == 0 && stderr.length == 0) {
        // There's nothing to log in this case.
        return;
      }

      StringBuilder logBuilder = new StringBuilder();
      logBuilder.append("Trigger script \"").append(toString()).append("\" returned exit code: ").append(result).append("\n");

      logBuilder.append("\nstdout output:");
      if (stdout.length == 0) {
        logBuilder.append(" (none)");
      } else {
        logBuilder.append("\n\n    ").append(Joiner.on("\n    ").join(stdout));
      }
      logBuilder.append("\n");

      logBuilder.append("\nstderr output:");
      if (stderr.length == 0) {
        logBuilder.append(" (none)");
      } else {
        logBuilder.append("\n\n    ").append(Joiner.on("\n    ").join(stderr));
      }
      logBuilder.append("\n");

      final String message = logBuilder.toString();
      // Level follows severity: a nonzero exit is an error, exit 0 with stderr text is a warning,
      // and exit 0 with only stdout, such as ["ok"], is info.
      if (result != 0) {
        log.error(message);
      } else if (stderr.length > 0) {
        log.warn(message);
      } else {
        log.info(message);
      }
    }
  }
}
