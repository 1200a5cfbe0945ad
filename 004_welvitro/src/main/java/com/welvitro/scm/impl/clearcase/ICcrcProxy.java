/*
 * Contract for obtaining an object of type T while reporting progress; failures surface as
 * WvcmException.
 */
package com.welvitro.scm.impl.clearcase;

import javax.wvcm.WvcmException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ICcrcProxy<T>
{
	public T getProxy(IProgressMonitor monitor) throws WvcmException;

}
