package com.welvitro.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A trivial wrapper around Log that allows to intercept all messages and log them using different Log.
 * This class is intended to be used by descendants to either redirect logging to a different Log instance or
 * to throttle the log messages.
 */
public class LogWrapper implements Log {
   /**
    * A manual check on a plain Log from LogFactory. It logs with and without a null Throwable and
    * does not go through LogWrapper.
    */
   public static void main(String[] args) {
      Log log = LogFactory.getLog(LogWrapper.class);
      log.error("test");
      log.error("test", null);
   }

   /**
    * Set only in the constructor. Null is not rejected there, so a null Log fails at the first
    * delegated call.
    */
   private Log wrappedLog;

   /**
    * Constructs a new LogWrapper
    *
    * @param log The Log that will receive all messages wrapped
    */
   public LogWrapper(Log log) {
      this.wrappedLog = log;
   }

   /**
    * @return The Log instance that this Log was constructed with.
    */
   protected Log getWrappedLog() {
      return wrappedLog;
   }

   /**
    * Override this method in derived classes in order to control whether the message will be logged.
    *
    * @param logLevel The logLevel that is passed from the respective Log method.
    * @param message
    * @param t
    * @return true if the message is to be logged.
    */
   protected boolean handleLogMessage(LogLevel logLevel, Object message, Throwable t) {
      // The default lets every message through, so the base class only forwards.
      return true;
   }

   /**
    * Calls handleLogMessage with LogLevel.DEBUG then logs the message if handleLogMessage returns true.
    *
    * @param message
    * @param t
    */
   @Override
   public void debug(Object message, Throwable t) {
      // The filter runs before delegating. A subclass that does its own output must write to
      // getWrappedLog(), because calling debug() on itself would enter handleLogMessage again.
      if( handleLogMessage(LogLevel.DEBUG, message, t) ) {
         wrappedLog.debug(message, t);
      }
   }

   /**
    * Calls handleLogMessage with LogLevel.ERROR then logs the message if handleLogMessage returns true.
    *
    * @param message
    * @param t
    */
   @Override
   public void error(Object message, Throwable t) {
      if( handleLogMessage(LogLevel.ERROR, message, t) ) {
         wrappedLog.error(message, t);
      }
   }

   /**
    * Calls handleLogMessage with LogLevel.FATAL then logs the message if handleLogMessage returns true.
    *
    * @param message
    * @param t
    */
   @Override
   public void fatal(Object message, Throwable t) {
      if( handleLogMessage(LogLevel.FATAL, message, t) ) {
         wrappedLog.fatal(message, t);
      }
   }

   /**
    * Calls handleLogMessage with LogLevel.INFO then logs the message if handleLogMessage returns true.
    *
    * @param message
    * @param t
    */
   @Override
   public void info(Object message, Throwable t) {
      if( handleLogMessage(LogLevel.INFO, message, t) ) {
         wrappedLog.info(message, t);
      }
   }

   /**
    * Calls handleLogMessage with LogLevel.TRACE then logs the message if handleLogMessage returns true.
    *
    * @param message
    * @param t
    */
   @Override
   public void trace(Object message, Throwable t) {
      if( handleLogMessage(LogLevel.TRACE, message, t) ) {
         wrappedLog.trace(message, t);
      }
   }

   /**
    * Calls handleLogMessage with LogLevel.WARN then logs the message if handleLogMessage returns true.
    *
    * @param message
    * @param t
    */
   @Override
   public void warn(Object message, Throwable t) {
      if( handleLogMessage(LogLevel.WARN, message, t) ) {
         wrappedLog.warn(message, t);
      }
   }

   /**
    * Convenience version of debug that passes null Throwable
    *
    * @param message
    */
   @Override
   public void debug(Object message) {
      // All one-argument forms route through the two-argument forms, so handleLogMessage sees each
      // message exactly once.
      debug(message, null);
   }

   /**
    * Convenience version of error that passes null Throwable
    *
    * @param message
    */
   @Override
   public void error(Object message) {
      error(message, null);
   }

   /**
    * Convenience version of fatal that passes null Throwable
    *
    * @param message
    */
   public void fatal(Object message) {
      fatal(message, null);
   }

   /**
    * Convenience version of info that passes null Throwable
    *
    * @param message
    */
   @Override
   public void info(Object message) {
      info(message, null);
   }

   /**
    * Convenience version of trace that passes null Throwable
    *
    * @param message
    */
   public void trace(Object message) {
      trace(message, null);
   }

   /**
    * Convenience version of warn that passes null Throwable
    *
    * @param message
    */
   @Override
   public void warn(Object message) {
      warn(message, null);
   }

   /**
    * @return delegates to the wrapped Log.
    */
   @Override
   public boolean isDebugEnabled() {
      // Level checks bypass handleLogMessage. This can report true while a subclass still
      // suppresses the message.
      return wrappedLog.isDebugEnabled();
   }

   /**
    * @return delegates to the wrapped Log.
    */
   @Override
   public boolean isErrorEnabled() {
      return wrappedLog.isErrorEnabled();
   }

   /**
    * @return delegates to the wrapped Log.
    */
   @Override
   public boolean isFatalEnabled() {
      return wrappedLog.isFatalEnabled();
   }

   /**
    * @return delegates to the wrapped Log.
    */
   @Override
   public boolean isInfoEnabled() {
      return wrappedLog.isInfoEnabled();
   }

   /**
    * @return delegates to the wrapped Log.
    */
   @Override
   public boolean isTraceEnabled() {
      return wrappedLog.isTraceEnabled();
   }

   /**
    * @return delegates to the wrapped Log.
    */
   @Override
   public boolean isWarnEnabled() {
      return wrappedLog.isWarnEnabled();
   }
}
