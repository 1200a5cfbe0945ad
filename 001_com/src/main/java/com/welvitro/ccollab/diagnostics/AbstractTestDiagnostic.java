/*
 * Runs the tests that subclasses add through getTests(), usually in their constructors, as one
 * diagnostic with a shared progress budget. The run method calls beforeAllTests, then each test in
 * list order, then afterAllTests. Each test gets its own sub-monitor and a counting wrapper around
 * the caller's runner. If a test reports nothing, a SUCCESS is recorded under its title. Any
 * Throwable becomes a FAILURE entry with message and stack trace, and the loop moves on to the
 * next test.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class AbstractTestDiagnostic implements IDiagnostic
{
	@Override
	public abstract String getTitle();

	@Override
	public abstract String getDescription();

	/**
	 * Hook run once before the first test; empty by default.
	 */
	protected void beforeAllTests()
	{

	}

	/**
	 * Hook run once after the last test, including when some tests failed.
	 */
	protected void afterAllTests()
	{

	}

	/**
	 * Returns the live list, so subclasses add tests to it directly; run walks it in insertion
	 * order.
	 */
	protected final List<IDiagnosticTest> getTests()
	{
		return tests;
	}

	@Override
	public void run(IDiagnosticRunner runner, IProgressMonitor progress)
	{
		// Each test is worth 100 units, so three tests give a 300-unit task.
		progress.beginTask(getTitle(), tests.size() * 100);

		beforeAllTests();

		for (IDiagnosticTest test : tests)
		{
			try
			{
				IProgressMonitor subProgress = new SubProgressMonitor(progress, 100);
				// A fresh wrapper per test makes numTestRuns count only that test's own reports.
				TestRunner testRunner = new TestRunner(runner);
				test.run(testRunner, subProgress);
				// Tests that report their own results, even just one, get no extra success entry
				// here.
				if (testRunner.numTestRuns == 0)
				{
					runner.registerDiagnosticCompletion(test.getTitle(), IDiagnosticRunner.Result.SUCCESS, null);
				}
				subProgress.done();
			}
			catch (Throwable t)
			{
				StringWriter errorMessage = new StringWriter();
				PrintWriter errorWriter = new PrintWriter(errorMessage);
				errorWriter.print("Unexpected exception: ");
				errorWriter.print(t.getMessage());
				errorWriter.print("\n\n");
				t.printStackTrace(errorWriter);
				errorWriter.flush();
				// Results the test reported before throwing stay recorded; this failure entry is
				// added after them.
				runner.registerDiagnosticCompletion(test.getTitle(), IDiagnosticRunner.Result.FAILURE, errorMessage.toString());
			}
		}

		afterAllTests();

		progress.done();
	}

	private final ArrayList<IDiagnosticTest> tests = new ArrayList<IDiagnosticTest>();

	/**
	 * Forwards everything to the outer runner and counts how many completions one test registered.
	 */
	private static final class TestRunner implements IDiagnosticRunner
	{
		final IDiagnosticRunner inner;
		int numTestRuns;

		public TestRunner(IDiagnosticRunner inner)
		{
			this.inner = inner;
		}

		@Override
		public Engine getEngine()
		{
			return inner.getEngine();
		}

		@Override
		public void registerDiagnosticCompletion(String title, Result result, String comment)
		{
			inner.registerDiagnosticCompletion(title, result, comment);
			++numTestRuns;
		}
	}

}
