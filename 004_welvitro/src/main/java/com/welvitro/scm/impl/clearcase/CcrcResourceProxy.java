/*
 * Base for remote ClearCase resources. It reads the properties named by the subclass's
 * getPropertyRequest in a single request on first use and keeps the returned proxy for every later
 * getter. The comment, creation date and creator getters read from that proxy and turn a
 * WvcmException into a ScmCommunicationException.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.Date;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A remote ClearCase resource whose properties are read once, on first use, in one request.
 */
public abstract class CcrcResourceProxy<T extends Resource> implements ICcrcProxy<T>
{
	private final T resource;
	private T proxy;

	protected CcrcResourceProxy(T resource)
	{
		this.resource = resource;
	}

	/** The properties to read. */
	public abstract PropertyRequestItem.PropertyRequest getPropertyRequest();

	@SuppressWarnings("unchecked")
	public T getProxy(IProgressMonitor monitor) throws WvcmException
	{
		// The proxy is stored only after a successful read. A failed read throws and leaves the
		// field null, so the next call tries the request again.
		if (proxy == null) {
			proxy = (T) resource.doReadProperties(getPropertyRequest());
		}
		return proxy;
	}

	public String getComment(IProgressMonitor monitor) throws ScmCommunicationException
	{
		try {
			return getProxy(monitor).getComment();
		} catch (WvcmException e) {
			throw new ScmCommunicationException(e);
		}
	}

	public Date getCreationDate(IProgressMonitor monitor) throws ScmCommunicationException
	{
		try {
			return getProxy(monitor).getCreationDate();
		} catch (WvcmException e) {
			throw new ScmCommunicationException(e);
		}
	}

	public String getCreatorLoginName(IProgressMonitor monitor) throws ScmCommunicationException
	{
		try {
			return getProxy(monitor).getCreatorLoginName();
		} catch (WvcmException e) {
			throw new ScmCommunicationException(e);
		}
	}
}
