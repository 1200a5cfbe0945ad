package com.welvitro.logging;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

/**
 * LogWrapper that throttles repeated log messages.
 * Cache entries expire 4 times later than the throttling delta, so they do not accumulate
 * and their expiration does not break throttling.
 */
public class ThrottledLogger extends LogWrapper {

   private long delta_ms;
   private Cache<Integer, LogRecord> logRecords;

   /**
    * Constructs a new LogWrapper-derived that will throttle logging, not allowing the same message to be logged more often
    * than once at a delta_ms. Records are kept in a Cache with expiration set to 4 times the delta.
    *
    * @param logger   - The underlying Log instance that will receive throttled messages.
    * @param delta_ms
    */
   public ThrottledLogger(Log logger, long delta_ms) {
      super(logger);
      this.delta_ms = delta_ms;
      // For example, a delta of 1000 ms keeps records for 4000 ms after their last write. A
      // negative delta makes the builder throw IllegalArgumentException.
      logRecords = CacheBuilder.newBuilder().expireAfterWrite(delta_ms * 4, TimeUnit.MILLISECONDS).build();
   }

   /**
    * Logs the message through its throttling record instead of letting the base class log it.
    * <p/>
    * Calls are synchronized because getLogRecord() is followed by an update of the returned record.
    *
    * @param logLevel
    * @param message
    * @param t
    * @return true if the message should be logged by the backing Log
    */
   @Override
   protected boolean handleLogMessage(LogLevel logLevel, Object message, Throwable t) {
      // Null has no hashCode to key on, so it skips throttling and the base class logs it.
      if( message == null ) {
         return true;
      }

      synchronized( this ) {
         LogRecord record = getLogRecord(message);
         record.log(logLevel, message, t);
      }

      // Returning false stops the base class from logging a second time. The record has already
      // written to the wrapped Log when the message was due.
      return false;
   }

   private LogRecord getLogRecord(Object message) {
      // Records are keyed by hashCode alone. Level and throwable are not part of the key, and
      // messages with equal hash codes share one record.
      final int key = message.hashCode();

      // this invalidation approach is not thread-safe, so the caller has to synchronize
      LogRecord record = logRecords.getIfPresent(key);
      logRecords.invalidate(key);

      if( record == null ) {
         record = new LogRecord();
      }
      // Putting the record back restarts its write-based expiry, so a message repeated within 4 ×
      // delta keeps its count.
      logRecords.put(key, record);
      return record;
   }

   private class LogRecord {
      private long last_logged;
      private int count;

      public LogRecord() {
         last_logged = 0;
         count = 0;
      }

      public void log(LogLevel logLevel, Object message, Throwable t) {
         // The count includes the current call and is reset to 0 only when a message is actually
         // logged.
         count++;

         long now = System.currentTimeMillis();
         // With last_logged starting at 0, the first message always passes.
         if( last_logged + delta_ms > now ) {
            // logged too recently - skip it
            return;
         }

         // For example, a count of 5 means four suppressed calls plus this one since the last
         // output.
         if( count > 1 ) {
            // we have skipped several messages, add information about them to this one
            message = message.toString() + " (repeated " + count + " times since " + new Date(last_logged).toString() + ")";
         }

         // log directly to the wrapped Log
         logLevel.log(getWrappedLog(), message, t);

         count = 0;
         last_logged = now;
      }
   }
}
