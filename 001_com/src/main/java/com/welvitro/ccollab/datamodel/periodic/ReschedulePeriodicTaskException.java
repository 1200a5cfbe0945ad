package com.welvitro.ccollab.datamodel.periodic;

/**
 * This exception is thrown to stop a periodic task so it can be rescheduled immediately.
 */
public class ReschedulePeriodicTaskException extends RuntimeException
{
    /**
     * Unchecked so it can leave Runnable.run; the executor then stops repeating that runnable.
     */
    private static final long serialVersionUID = 1L;
}
