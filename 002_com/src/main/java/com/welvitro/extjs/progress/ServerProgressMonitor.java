package com.welvitro.extjs.progress;

import com.welvitro.annotations.Mutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.util.Hashing;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

@ThreadSafe
@Mutable
//Access is safe, since we synchronize all reads and writes when reading and writing mutable fields.
public final class ServerProgressMonitor implements IProgressMonitor
{
    public synchronized String getId()
    {
        return _guid;
    }


    public synchronized boolean isDone() {
        return _doneCalled;
    }

    /**
     * Returns 0 when no task has begun. Otherwise returns 100 only after done(), and 1..99 before
     * that, so a running task never shows as finished or as not started.
     */
    public synchronized int getPercentDone() {
        if (_totalWork == 0) {
            return 0;
        }
        if (_doneCalled) {
            return 100;
        }

        // Note: we fake out the progress if based on an unknown amount of work
        double amountWorked;
        if (_totalWork == IProgressMonitor.UNKNOWN) {
            amountWorked = getProgressOfUnknown(_doneWork);
        } else {
            // The work is a double, so this is not integer division. For example, 25 of 200 gives
            // 0.125, which rounds to 13%.
            amountWorked = _doneWork/_totalWork;
        }

        // 100% is only reported once done() has been called.
        //Cast from long to int is safe since the value gets limited to a value >= 1 and <= 99 by Math.min/Math.max 
        long percentageWorked = Math.round(100 * amountWorked);
        percentageWorked = Math.max(percentageWorked, 1);
        percentageWorked = Math.min(percentageWorked, 99);
        return (int) percentageWorked;
    }

    public synchronized String getTaskName(){
        return _taskName;
    }

    public synchronized String getSubTaskName(){
        return _subTaskName;
    }

    public synchronized void beginTask(String name, int totalWork) {
        _taskName = name;
        _totalWork = totalWork;
        _doneWork = 0;
    }

    public synchronized void done() {
        _doneCalled = true;
    }

    public synchronized void internalWorked (double work)
    {
        // An unknown total has no ceiling to clamp to. The atan curve keeps the reported fraction
        // below 1.
        if (_totalWork == IProgressMonitor.UNKNOWN) {
            _doneWork += work;
        } else {
            _doneWork = Math.min(work + _doneWork, _totalWork);
        }
    }

    public synchronized boolean isCanceled() {
        return _canceled;
    }

    public synchronized void setCanceled(boolean value) {
        // Cancellation is sticky. Once true, passing false does not clear it.
        _canceled = _canceled || value;
    }

    public synchronized void setTaskName(String name) {
        _taskName = name;
    }

    public synchronized void subTask(String name) {
        // A blank name keeps the previous subtask name.
        if (StringUtils.isNotBlank(name)) {
            _subTaskName = name;
        }
    }

    public synchronized void worked(int work) {
        internalWorked(work);
    }

    ServerProgressMonitor() {
        this(null);
    }

    ServerProgressMonitor(String monitorGuid) {
        if(StringUtils.isEmpty(monitorGuid)) {
            _guid = Hashing.getGuid();
        } else {
            _guid = monitorGuid;
        }
    }


    /**
     * Used to provide an appearance of work being done
     * @param x The amount worked so far
     * @return [0-1]
     */
    private static double getProgressOfUnknown(double x){
        // The result approaches 1 but never reaches it. For example, 1000 units gives
        // atan(1)/(π/2) = 0.5, which is 50%, and 3000 units gives about 0.80.
        x = x/1000; // scaled for effect...
        double y = Math.atan(x);
        y = y / (Math.PI/2);
        return y;
    }


    private final String _guid;
    private String _taskName;
    private String _subTaskName;
    private int _totalWork;
    private double _doneWork;
    private boolean _doneCalled;
    private boolean _canceled;
}
