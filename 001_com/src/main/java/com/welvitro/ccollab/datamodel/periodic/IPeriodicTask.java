/*
 * Contract for scheduled jobs: a title, the work in run, and the initial delay and repeat interval
 * in milliseconds.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;

public interface IPeriodicTask {
    final static String MAX_NUM_EMAILS_PER_EXECUTION = "com.welvitro.server.email.max.num.per.execution";
    String getTitle();
    void run(Engine engine);
    long getTimeBetweenRuns(Engine engine);
	long getInitialDelay(Engine engine);
}
