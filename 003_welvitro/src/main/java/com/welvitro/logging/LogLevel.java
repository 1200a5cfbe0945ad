package com.welvitro.logging;

import org.apache.commons.logging.Log;

/**
 * Enumerates the log levels of a commons-logging {@link Log}.
 */
public enum LogLevel {
   /**
    * Each constant forwards to the Log method of the same name, so a level chosen at runtime can
    * be logged without a switch.
    */
   DEBUG() {
      @Override
      public void log(Log log, Object message, Throwable t) {
         log.debug(message, t);
      }
   }, ERROR() {
      @Override
      public void log(Log log, Object message, Throwable t) {
         log.error(message, t);
      }
   }, FATAL() {
      @Override
      public void log(Log log, Object message, Throwable t) {
         log.fatal(message, t);
      }
   }, INFO() {
      @Override
      public void log(Log log, Object message, Throwable t) {
         log.info(message, t);
      }
   }, TRACE() {
      @Override
      public void log(Log log, Object message, Throwable t) {
         log.trace(message, t);
      }
   }, WARN() {
      @Override
      public void log(Log log, Object message, Throwable t) {
         log.warn(message, t);
      }
   };

   /**
    * Logs the message with passed Throwable.
    *
    * @param log
    * @param message
    * @param t
    */
   public abstract void log(Log log, Object message, Throwable t);

   /**
    * Logs the message without throwable
    *
    * @param log
    * @param message
    */
   public final void log(Log log, Object message) {
      // Same as the three-argument form with a null Throwable.
      log(log, message, null);
   }
}
