package com.welvitro.progress;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A task that reports its progress; failures come wrapped in an InvocationTargetException.
 */
public interface ISBRunnableWithProgress {
	void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;
}
