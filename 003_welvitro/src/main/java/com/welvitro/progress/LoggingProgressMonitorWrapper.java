/*
 * Forwards every progress-monitor call to the wrapped monitor and writes task starts, subtasks,
 * cancellation and completion as info messages to the given Log.
 */
package com.welvitro.progress;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

/**
 * Progress monitor wrapper that logs task starts, sub tasks, cancellation and completion.
 */
public class LoggingProgressMonitorWrapper extends ProgressMonitorWrapper {
   private final Log logger;
   private String task, subTaskName;

   public LoggingProgressMonitorWrapper(IProgressMonitor monitor, Log logger) {
      super(monitor);
      this.logger = logger;
   }

   private void log(String message) {
      logger.info(message);
   }

   @Override
   public void beginTask(String name, int totalWork) {
      super.beginTask(name, totalWork);

      // The name is remembered so later cancel and done messages can name the task; it stays null
      // until beginTask is called.
      this.task = name;
      log(task + "...");
   }

   @Override
   public void subTask(String name) {
      super.subTask(name);

      this.subTaskName = name;
      // Subtasks are logged indented by a tab under their task.
      log("\t" + subTaskName);
   }

   @Override
   public boolean isCanceled() {
      return super.isCanceled();
   }

   @Override
   public void setCanceled(boolean canceled) {
      super.setCanceled(canceled);

      // Only setting canceled to true logs; clearing it is silent. Example: after
      // beginTask("Import", n), setCanceled(true) logs "Import canceled".
      if( canceled ) {
         log((task != null ? (task + " ") : "") + "canceled");
      }
   }

   @Override
   public void done() {
      super.done();

      // Logged on every done call, whether or not the task was canceled.
      log((task != null ? (task + " ") : "") + "completed");
   }

   @Override
   public void internalWorked(double work) {
      super.internalWorked(work);
   }

   @Override
   public void setTaskName(String name) {
      super.setTaskName(name);
   }

   @Override
   public void worked(int work) {
      super.worked(work);
   }
}
