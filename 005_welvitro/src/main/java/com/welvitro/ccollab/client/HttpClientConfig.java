/*
 * A final, concrete HTTP transport config that takes everything from HttpClientConfigBase except
 * the response handler, which here throws UnsupportedOperationException whenever it is applied.
 */
package com.welvitro.ccollab.client;

import com.google.common.base.Function;
import com.welvitro.beans.IGlobalOptions;

import org.apache.commons.httpclient.HttpMethodBase;

public final class HttpClientConfig extends HttpClientConfigBase<HttpClientConfig>
{
    public HttpClientConfig() {}

    public HttpClientConfig(IGlobalOptions globalOptions)
    {
        super(globalOptions);
    }

    /**
     * Returns a new throwing function on each call, ignoring any callback stored through
     * setProcessHttpResponse.
     */
    @Override
    public Function<HttpMethodBase, Object> getProcessHttpResponse()
    {
        return new Function<HttpMethodBase, Object>() {
            public Object apply(HttpMethodBase from) {
                throw new UnsupportedOperationException("Support for inspecting response headers from generic http clients does not exist");
            }
        };
    }
}
