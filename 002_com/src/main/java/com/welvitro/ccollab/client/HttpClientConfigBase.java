/*
 * Holds HTTP request settings on top of BaseTransportConfig: a list of headers and an optional
 * function to apply to the executed HttpMethodBase. Each setter returns self(), typed by the
 * recursive parameter T, so that calls on a subclass can be chained.
 */
package com.welvitro.ccollab.client;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.beans.IGlobalOptions;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;

public abstract class HttpClientConfigBase<T extends HttpClientConfigBase<T>> extends BaseTransportConfig<T>
{
	private final Collection<Header> headers = new ArrayList<Header>();
	private Function<HttpMethodBase, Object> processHttpResponse;

	protected HttpClientConfigBase()
	{
	}

	protected HttpClientConfigBase( IGlobalOptions options )
	{
		super( options );
	}

	public T addHeader( String headerName, String headerValue )
	{
		headers.add( new Header( headerName, headerValue ) );
		return self();
	}

	public T removeAllHeaders( String headerName )
	{
		// Matches are collected first and removed in a second pass, because removing from the
		// ArrayList while the for-each walks it would throw ConcurrentModificationException. Name
		// matching is case-sensitive, and every duplicate entry is removed.
		ArrayList<Header> toRemove = Lists.newArrayList();
		for( Header h : headers )
		{
			if( h.getName().equals( headerName ) )
			{
				toRemove.add( h );
			}
		}

		for( Header h : toRemove )
		{
			headers.remove( h );
		}

		return self();
	}

	public Collection<Header> getAllHeaders()
	{
		return headers;
	}

	public T setProcessHttpResponse( Function<HttpMethodBase, Object> processHttpResponse )
	{
		this.processHttpResponse = processHttpResponse;
		return self();
	}

	public Function<HttpMethodBase, Object> getProcessHttpResponse()
	{
		return processHttpResponse;
	}

}
