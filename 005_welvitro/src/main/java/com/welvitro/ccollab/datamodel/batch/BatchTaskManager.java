/*
 * Runs queued tasks one at a time on a single daemon background thread whose context class loader
 * is the one supplied. Each task borrows an Engine from the manager, runs against it, then returns
 * it, flagged with whether the task completed. Failures are logged, not propagated.
 */
package com.welvitro.ccollab.datamodel.batch;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used for running tasks in the background.
 * 
 *
 */
public class BatchTaskManager {
  private static final Log log = LogFactory.getLog(BatchTaskManager.class);
  
  private final IEngineManager manager;
  private final ExecutorService executor;

  public BatchTaskManager(IEngineManager manager, ClassLoader loader) {
    this.manager = manager;
    ThreadFactory threadFactory = new WithLoaderThreadFactory( loader );
    // One worker thread means tasks run in submission order, never concurrently.
    this.executor = Executors.newSingleThreadExecutor( threadFactory );
  }

  private static class WithLoaderThreadFactory implements ThreadFactory {
    final ClassLoader loader;
    public WithLoaderThreadFactory(ClassLoader loader) {
      this.loader = loader;
    }
    public Thread newThread(Runnable r) {
      Thread result = new Thread( r );
      result.setContextClassLoader( loader );
      // Daemon, so the worker never keeps the JVM alive.
      result.setDaemon( true );
      return result;
    }    
  }
  
  public static interface BatchTask {
    void run(Engine engine) throws Throwable;
  }
  
  public void queue(BatchTask task) {
     this.executor.execute( new BatchRunnable(task, manager) );
  }
  
  public void shutdown() {
    // Queued tasks not yet started are discarded, and the running one is interrupted.
    this.executor.shutdownNow();
  }

  private final class BatchRunnable implements Runnable {
    private final BatchTask task;
    private final IEngineManager manager;
    
    BatchRunnable( BatchTask task, IEngineManager engineManager ) {
      this.task = task;
      this.manager = engineManager;
    }
    
    public void run() {
      Engine engine = null;
      boolean successful = false;
      try {
        engine = manager.acquire();
        task.run( engine );
        // Reached only if acquire and the task both return normally, so putBack otherwise gets
        // false.
        successful = true;
      }
      catch (Throwable t) {
        // Can't propagate this, so sink it. :(
        log.warn( "Problem running Batch Task", t );
      }
      finally {
        // Null when acquire threw, leaving nothing to return.
        if ( engine != null ) {
          manager.putBack( engine, successful );
        }
      }

    }
  }  
}
