package com.welvitro.scm.impl.rtc;

import com.welvitro.cmdline.ScmCommunicationException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Helpers shared by the RTC items: progress messages, wrapping of fetched items and conversion of
 * failures.
 */
public final class RtcCore
{
    private RtcCore()
    {
    }

    public static void putStatusMessage(IProgressMonitor monitor, String message)
    {
        if (monitor != null)
            monitor.subTask(message);
    }

    /**
     * Wraps each fetched item in the given RTC class, through its (item, configuration)
     * constructor.
     */
    public static <R extends AbstractRtcItem, I> List<R> toRtcList(Class<R> rtcClass, Class<I> itemClass, RtcClientConfiguration clientConfiguration, List<?> items)
    {
        try
        {
            Constructor<R> constructor = rtcClass.getConstructor(itemClass, RtcClientConfiguration.class);
            List<R> result = new ArrayList<R>(items.size());
            for (Object item : items)
                result.add(constructor.newInstance(itemClass.cast(item), clientConfiguration));
            return result;
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException("Cannot wrap " + itemClass.getName() + " in " + rtcClass.getName(), ex);
        }
    }

    public static ScmCommunicationException processException(String message)
    {
        return new ScmCommunicationException(message);
    }

    /**
     * A ScmCommunicationException passes through unchanged; anything else is wrapped.
     */
    public static ScmCommunicationException processException(Exception ex)
    {
        if (ex instanceof ScmCommunicationException)
            return (ScmCommunicationException)ex;
        return new ScmCommunicationException(ex.getMessage(), ex);
    }

    public static ScmCommunicationException processException(String message, Exception ex)
    {
        return new ScmCommunicationException(message + ": " + ex.getMessage(), ex);
    }
}
