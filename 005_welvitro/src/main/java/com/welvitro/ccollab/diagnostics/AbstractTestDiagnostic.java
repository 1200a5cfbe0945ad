/*
 * Runs a list of diagnostic tests in order, between the beforeAllTests and afterAllTests hooks,
 * and gives each test 100 units of one progress monitor. Each test reports through its own
 * counting TestRunner wrapper, so run can see whether the test reported anything. A test that
 * neither reports nor throws is recorded as a success under its own title. Subclasses add their
 * tests through getTests before run is called.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner.Result;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class AbstractTestDiagnostic implements IDiagnostic
{
	public AbstractTestDiagnostic()	{}
	
	public abstract String	getTitle();
	public abstract String	getDescription();
	
	protected void	beforeAllTests()	{}
	protected void	afterAllTests()		{}

	protected final List<IDiagnosticTest>	getTests()	{ return m_tests; }
	
	public void	run(IDiagnosticRunner	i_runner, IProgressMonitor i_monitor)
	{
		// With three tests the task has 300 units, each sub-monitor covering 100.
		i_monitor.beginTask(getTitle(), m_tests.size() * 100);
		
		beforeAllTests();
		
		for (IDiagnosticTest test : m_tests)
		{
			try
			{
				IProgressMonitor	subMonitor	= new SubProgressMonitor(i_monitor, 100);
				
				// A fresh wrapper per test keeps the success and failure counts per test.
				TestRunner			runner	= new TestRunner(i_runner);
				test.run(runner, subMonitor);
				
				if (runner.numFailures == 0
					&& runner.numSuccesses == 0)
				{
					i_runner.registerDiagnosticCompletion(test.getTitle(), Result.SUCCESS, null);
				}
				
				subMonitor.done();
			}
			catch(Throwable t)
			{
				StringWriter	errorMessage	= new StringWriter();
				PrintWriter		errorWriter		= new PrintWriter(errorMessage);
				
				errorWriter.print("Unexpected exception: ");
				errorWriter.print(t.getMessage());
				errorWriter.print("\n\n");
				t.printStackTrace(errorWriter);
				
				errorWriter.flush();
				
				i_runner.registerDiagnosticCompletion(test.getTitle(),
													 Result.FAILURE,
													 errorMessage.toString());
			}
		}
		
		afterAllTests();
		
		i_monitor.done();
	}
	
	/**
	 * Initialised before any subclass constructor body runs, so subclasses can add tests in their
	 * constructors.
	 */
	private final ArrayList<IDiagnosticTest>	m_tests	= new ArrayList<IDiagnosticTest>();
	
	private static final class TestRunner implements IDiagnosticRunner
	{
		final IDiagnosticRunner	inner;
		int						numFailures;
		int						numSuccesses;
		
		public TestRunner(IDiagnosticRunner i_inner)
		{
			inner	= i_inner;
		}
		
		@Override
		public Engine getEngine()
		{
			return inner.getEngine();
		}
		
		@Override
		public void	registerDiagnosticCompletion(String	i_title,
												 Result	i_result,
												 String  i_comments)
		{
			inner.registerDiagnosticCompletion(i_title, i_result, i_comments);
			
			// Any result other than SUCCESS counts as a failure.
			if (i_result == Result.SUCCESS)	++numSuccesses;
			else		++numFailures;
		}
	}
}
