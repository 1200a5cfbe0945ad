/*
 * Concrete HTTP client settings whose fluent setters return HttpClientConfig itself through the
 * self type parameter.
 */
package com.welvitro.ccollab.client;

import com.google.common.base.Function;
import com.welvitro.beans.IGlobalOptions;

import org.apache.commons.httpclient.HttpMethodBase;

public final class HttpClientConfig extends HttpClientConfigBase<HttpClientConfig>
{
    public HttpClientConfig()
    {
        super();
    }

    public HttpClientConfig(IGlobalOptions options)
    {
        super(options);
    }

    /**
     * Applying the returned function always throws UnsupportedOperationException, so this config
     * cannot serve callers that inspect response headers.
     */
    @Override
    public Function<HttpMethodBase, Object> getProcessHttpResponse()
    {
        return new Function<HttpMethodBase, Object>()
        {
            @Override
            public Object apply(HttpMethodBase from)
            {
                throw new UnsupportedOperationException("Support for inspecting response headers from generic http clients does not exist");
            }
        };
    }

}
