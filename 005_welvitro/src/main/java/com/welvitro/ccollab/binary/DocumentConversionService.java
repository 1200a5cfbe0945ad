/*
 * Runs document conversions on a fixed thread pool and shares them: conversionTasks maps a
 * (content MD5, scale) pair to its DocumentConversionFutureTask, so callers asking for the same
 * content and scale get one task. The factory for a version is the first in list order whose
 * predicate accepts it. A single-thread scheduler prunes the map daily starting at the next local
 * midnight; a key is removed on the first run after the one that snapshotted it, so an entry stays
 * between one and two days. convertDocument waits on the task and retries after cancellation;
 * shutdown stops both pools.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.collections.Pair;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PoolThreadFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DocumentConversionService
{
  private static final Log LOG = LogFactory.getLog( DocumentConversionService.class );

  private static final int NUM_TRIES = 3;

  private static final int DEFAULT_NUM_THREADS = 4;

  DocumentConversionService( Collection<IBinaryFileConverterFactory> factories )
  {
    converterFactories = new ArrayList<IBinaryFileConverterFactory>( factories );

    // Pool size comes from the system property, with 4 as parseInteger's default and again for any
    // value of zero or below, e.g. "0" or "-2" both give 4.
    int threads = NumberUtils.parseInteger( System.getProperty( "com.welvitro.ccollab.binary.converter.threads" ),
        DEFAULT_NUM_THREADS );
    if( threads <= 0 )
    {
      threads = DEFAULT_NUM_THREADS;
    }
    LOG.info( "Starting document conversion pool with " + threads + " threads." );
    executorService = Executors.newFixedThreadPool( threads, new PoolThreadFactory( "document-converter" ) );

    reaperService = initializeReaperService();
  }

  private ScheduledExecutorService initializeReaperService()
  {
    ScheduledExecutorService result = Executors.newScheduledThreadPool( 1, new PoolThreadFactory( "document-reaper" ) );

    long delay = getReaperDelayMillis();
    long period = getReaperPeriodMillis();
    result.scheduleAtFixedRate( new Runnable() // This should start between 0:00-0:01 (local time)
        {
          // Keys snapshotted by the previous run; only those still present now are removed, so
          // entries added since then survive one more period.
          private HashSet<Pair<String, ZoomScale>> staleKeys = new HashSet<Pair<String, ZoomScale>>();

          public synchronized void run()
          {
            for( Pair<String, ZoomScale> staleKey : staleKeys )
            {
              conversionTasks.remove( staleKey );
            }

            staleKeys.clear();
            staleKeys.addAll( conversionTasks.keySet() );
          }
        }, delay, period, TimeUnit.MILLISECONDS );

    return result;
  }

  private static long getReaperPeriodMillis()
  {
    // 86,400,000 ms, one day.
    return 24 * 60 * 60 * 1000;
  }

  private static long getReaperDelayMillis()
  {
    // Time until the next local midnight, e.g. at 22:30 the target is 00:00 tomorrow, giving 1.5
    // hours or 5,400,000 ms.
    long now = System.currentTimeMillis();
    Calendar targetRuntime = Calendar.getInstance();
    targetRuntime.setTimeInMillis( now );

    targetRuntime.add( Calendar.DAY_OF_MONTH, 1 );
    targetRuntime.set( Calendar.HOUR_OF_DAY, 0 );
    targetRuntime.set( Calendar.MINUTE, 0 );
    targetRuntime.set( Calendar.SECOND, 0 );
    targetRuntime.set( Calendar.MILLISECOND, 0 );

    return targetRuntime.getTimeInMillis() - now;
  }

  int getPageCount( com.welvitro.ccollab.datamodel.Version version ) throws BinaryFileConversionException
  {
    if( getFactory( version ) == null )
    {
      throw new BinaryFileConversionException( "No converter available for version #" + version.getId() );
    }
    // The count comes from the 100% task, which non-scalable documents also use; if no task exists
    // one is created and submitted.
    DocumentConversionFutureTask task = getConversionTask( version, ZoomScale.ONEHUNDRED_PERCENT );

    return task.getPageCount();
  }

  boolean isScalable( com.welvitro.ccollab.datamodel.Version version )
  {
    IBinaryFileConverterFactory factory = getFactory( version );
    if( factory != null )
    {
      return factory.isScalable();
    }
    else
    {
      return false;
    }
  }

  void convertDocument( com.welvitro.ccollab.datamodel.Version version, ZoomScale scale ) throws BinaryFileConversionException
  {
    if( getFactory( version ) == null )
    {
      throw new BinaryFileConversionException( "No converter available for version #" + version.getId() );
    }
    // Each attempt looks the task up again; after a cancellation its entry is removed so the next
    // attempt creates a fresh task. An execution failure or interrupt leaves the loop and falls
    // through to the final exception.
    for( int i = 0; i < NUM_TRIES; ++i )
    {
      DocumentConversionFutureTask task = getConversionTask( version, scale );
      try
      {
        task.get();
        return; // All is well.
      }
      catch( CancellationException ce )
      {
        conversionTasks.remove( Pair.of( version.getContentMD5(), scale ) );
        LOG.warn( "Conversion was canceled: " + version.getId() + " " + version.getContentMD5() + "; retrying." );
      }
      catch( ExecutionException ee )
      {
        LOG.warn( "Conversion failed: " + version.getId() + " " + version.getContentMD5() + "; retrying.", ee.getCause() );
        break;
      }
      catch( InterruptedException ie )
      {
        LOG.error( "Conversion interrupted: " + version.getId() + " " + version.getContentMD5() );
        // Restores the interrupt flag, which was cleared when InterruptedException was thrown, for
        // callers further up.
        Thread.currentThread().interrupt();
        break;
      }
    }

    LOG.error( "Conversion failed for " + version.getId() + " " + version.getContentMD5() + "; no more retries." );
    throw new BinaryFileConversionException( "Conversion failed." );
  }

  void shutdown()
  {
    reaperService.shutdownNow();
    executorService.shutdownNow();
  }

  private DocumentConversionFutureTask getConversionTask( com.welvitro.ccollab.datamodel.Version version, ZoomScale scale )
  {
    String contentMD5 = version.getContentMD5();
    Pair<String, ZoomScale> taskKey = Pair.of( contentMD5, scale );

    DocumentConversionFutureTask task = conversionTasks.get( taskKey );
    if( task != null )
    {
      return task;
    }

    IBinaryFileConverterFactory factory = getFactory( version );
    // Non-scalable documents are keyed at 100% so requests for any scale share one unscaled
    // conversion, e.g. a 200% request looks up (md5, 100%).
    if( !factory.isScalable() && scale != ZoomScale.ONEHUNDRED_PERCENT )
    {
      scale = ZoomScale.ONEHUNDRED_PERCENT;
      taskKey = Pair.of( contentMD5, scale );

      // A conversion at 100% may already be in progress; reuse it if so.
      task = conversionTasks.get( taskKey );
      if( task != null )
      {
        return task;
      }
    }

    ILargeObjectStore store = version.getEngine().getLargeObjectStore();
    String path = version.getFilePath();
    String contentMd5 = contentMD5;

    if( factory != null )
    {
      task = DocumentConversionFutureTask.create( factory, store, path, contentMd5, scale );
    }

    // putIfAbsent settles a race between two callers building the same task: only the stored task
    // is submitted and returned to both, and the other one never runs.
    DocumentConversionFutureTask result = conversionTasks.putIfAbsent( taskKey, task );
    if( result == null )
    {
      result = task;
      executorService.execute( task );
    }

    return result;
  }

  private IBinaryFileConverterFactory getFactory( com.welvitro.ccollab.datamodel.Version version )
  {
    for( IBinaryFileConverterFactory factory : converterFactories )
    {
      if( factory.apply( version ) )
      {
        return factory;
      }
    }
    return null;
  }

  private final Collection<IBinaryFileConverterFactory> converterFactories;
  private final ConcurrentHashMap<Pair<String, ZoomScale>, DocumentConversionFutureTask> conversionTasks =
      new ConcurrentHashMap<Pair<String, ZoomScale>, DocumentConversionFutureTask>( 30 );

  private final ExecutorService executorService;

  private final ScheduledExecutorService reaperService;
}
