/*
 * Wraps another diagnostic and counts its reported results by Result value. Each run resets the
 * counts, then passes a runner that increments a count before forwarding every completion.
 * getCount reads the totals afterwards. A convenience overload runs against an engine alone, with
 * a no-op progress monitor.
 */
package com.welvitro.ccollab.diagnostics;

import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.Engine;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Simple wrapper that counts how many diagnostics fall into each category.
 */
public class CountingDiagnostic extends DiagnosticWrapper implements IDiagnostic
{
    public CountingDiagnostic(IDiagnostic inner)
    {
        super(inner);
        // Setting every Result value to 0 up front means getCount and increment never meet a
        // missing key.
        resetCounts();
    }

    private void resetCounts()
    {
        for (IDiagnosticRunner.Result r : IDiagnosticRunner.Result.values())
        {
            counts.put(r, 0);
        }
    }

    /**
     * An enum-keyed map holds one slot per Result value, filled by resetCounts.
     */
    Map<IDiagnosticRunner.Result, Integer> counts = Maps.newEnumMap(IDiagnosticRunner.Result.class);

    public int getCount(IDiagnosticRunner.Result result)
    {
        return counts.get(result);
    }

    @Override
    public void run(IDiagnosticRunner runner, IProgressMonitor progress)
    {
        // Counts cover only the latest run, because they are cleared at its start.
        resetCounts();
        // Rebinding the parameter means the wrapped diagnostic receives the counting runner
        // instead of the caller's.
        runner = new CountingRunner(runner);
        super.run(runner, progress);
    }

    public void run(Engine engine)
    {
        // NullProgressMonitor discards progress, so this overload needs only an engine.
        run(new NullDiagnosticRunner(engine), new NullProgressMonitor());
    }

    void increment(IDiagnosticRunner.Result result)
    {
        // Not synchronized; it relies on completions arriving one at a time.
        counts.put(result, counts.get(result) + 1);
    }

    private class CountingRunner implements IDiagnosticRunner
    {
        private IDiagnosticRunner inner;

        public CountingRunner(IDiagnosticRunner inner)
        {
            this.inner = inner;
        }

        @Override
        public Engine getEngine()
        {
            return inner.getEngine();
        }

        @Override
        public void registerDiagnosticCompletion(String title, IDiagnosticRunner.Result result, String comment)
        {
            // The count is taken before forwarding, so it is kept even if the inner runner throws.
            increment(result);
            inner.registerDiagnosticCompletion(title, result, comment);
        }
    }
}
