package com.welvitro.ccollab.client;

import com.google.common.base.Function;
import com.welvitro.beans.IGlobalOptions;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;

/**
 * T is the concrete subclass, so chained setters return that type.
 */
public abstract class HttpClientConfigBase<T extends HttpClientConfigBase<T>> extends BaseTransportConfig<T>
{
    /**
     * Headers accumulate in the order they are added. Duplicate names are kept, and nothing
     * removes entries.
     */
    private final Collection<Header> headers = new ArrayList<Header>();
    /**
     * This stays null until setProcessHttpResponse is called.
     */
    private Function<HttpMethodBase, Object> processHttpResponse;

    protected HttpClientConfigBase() { }

    protected HttpClientConfigBase(IGlobalOptions globalOptions)
    {
        super(globalOptions);
    }

    /**
     * Add an http header to send to the server.  Note that this API may be used repeatedly to
     * add multiple headers.
     * @param headerName the header name, for example Host
     * @param headerValue the header value, for example default.host
     * @return self, for chaining
     */
    public T addHeader(String headerName, String headerValue)
    {
        headers.add(new Header(headerName, headerValue));
        // This unchecked cast holds only while T is the subclass that self() returns.
        return (T) self();
    }

    /**
     * Get all the headers that should be added to all outgoing requests.
     * @return the headers to add.
     */
    public Collection<Header> getAllHeaders()
    {
        // This returns the internal collection itself, so changes callers make to it affect later
        // requests.
        return headers;
    }

    /**
     * Specify a callback that processes the server's http response.
     * @param processHttpResponse the response callback
     * @return self, for chaining
     */
    public T setProcessHttpResponse(Function<HttpMethodBase, Object> processHttpResponse)
    {
        this.processHttpResponse = processHttpResponse;
        return (T) self();
    }

    public Function<HttpMethodBase, Object> getProcessHttpResponse()
    {
        return processHttpResponse;
    }

}
