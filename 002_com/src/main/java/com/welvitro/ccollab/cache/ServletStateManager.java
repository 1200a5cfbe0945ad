/*
 * Holds process-wide servlet counters in a single enum instance: the hit count with execution-time
 * statistics, authenticated logins, logins rejected over the license limit, and the times of
 * servlet initialization and of the last reset. Each counter is an AtomicLong, so register calls
 * from concurrent requests need no locking. resetServletStatistics clears the counters and the
 * accumulator and restarts the reset clock, but leaves the initialization time alone.
 */
package com.welvitro.ccollab.cache;

import com.welvitro.annotations.Mutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.collections.StatisticsAccumulator;

import java.util.concurrent.atomic.AtomicLong;

@Mutable
@ThreadSafe
public enum ServletStateManager
{
   INSTANCE;

   private ServletStateManager()
   {
      // Instance field initializers run before the constructor body, so the atomics and the
      // accumulator already exist when this reset starts the statistics clock.
      resetServletStatistics();
   }

   public long getServletUptimeMillis()
   {
      // Until registerServletInitialization is called, initTimeMillis stays 0, so this returns the
      // milliseconds since the epoch rather than an uptime.
      return System.currentTimeMillis() - initTimeMillis.longValue();
   }

   public void registerServletInitialization()
   {
      initTimeMillis.set( System.currentTimeMillis() );
   }

   public long getWebAppServletHitCount()
   {
      return webAppServletHitCount.longValue();
   }

   /**
    * Each hit bumps the counter and feeds its duration into the accumulator, so the hit count and
    * the accumulator's samples advance together.
    */
   public void registerWebAppServletHit( long millisToComplete )
   {
      webAppServletHitCount.incrementAndGet();
      servletExecutionTime.accumulate( millisToComplete );
   }

   public StatisticsAccumulator getServletExecutionMillis()
   {
      return servletExecutionTime;
   }

   public long getLoginAuthenticatedCount()
   {
      return loginAuthenticatedCount.longValue();
   }

   public void registerLoginAuthenticated()
   {
      loginAuthenticatedCount.incrementAndGet();
   }

   public long getFailureOverLicenseCount()
   {
      return loginFailureOverLicenseCount.longValue();
   }

   public void registerLoginLicenseViolation()
   {
      loginFailureOverLicenseCount.incrementAndGet();
   }

   public long getMillisSinceStatReset()
   {
      return System.currentTimeMillis() - lastResetTimeMillis.longValue();
   }

   public void resetServletStatistics()
   {
      servletExecutionTime.reset();
      webAppServletHitCount.set( 0L );
      loginAuthenticatedCount.set( 0L );
      loginFailureOverLicenseCount.set( 0L );
      lastResetTimeMillis.set( System.currentTimeMillis() );
   }

   private final AtomicLong initTimeMillis = new AtomicLong();
   private final AtomicLong lastResetTimeMillis = new AtomicLong();
   private final AtomicLong webAppServletHitCount = new AtomicLong();
   private final AtomicLong loginAuthenticatedCount = new AtomicLong();
   private final AtomicLong loginFailureOverLicenseCount = new AtomicLong();
   private final StatisticsAccumulator servletExecutionTime = new StatisticsAccumulator();
}
