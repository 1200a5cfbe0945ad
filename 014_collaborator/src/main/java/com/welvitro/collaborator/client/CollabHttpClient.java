/*
 * Wraps an Apache HttpClient behind stored settings. Setters that shape the built client (proxy,
 * timeout, retry handler, SSL context) discard it, and the next execute rebuilds it lazily through
 * buildHttpClient. The cookie store and the credentials provider are the same objects across
 * rebuilds, so cookies and credentials survive, and credentials added later apply without a
 * rebuild. Headers go on every request and parameters only on the next one. The usual order is
 * setUrl, then setHttpRequestBase, then execute, which returns a ResponseInfo holding the whole
 * body.
 */
package com.welvitro.collaborator.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client of the client side: keeps the settings (proxy, credentials, headers, parameters,
 * timeout, SSL) and the cookies of a series of requests, and reads each response fully.
 */
public class CollabHttpClient {

    /**
     * Shared zero-length body for responses that have no entity.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    private final String userAgent;
    private final BasicCookieStore cookieStore = new BasicCookieStore();
    private final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    private String url;
    private HttpHost proxy;
    /**
     * -1 leaves HttpClient's default timeouts; 0 is passed through, and HttpClient treats it as no
     * timeout at all.
     */
    private int timeout = -1;
    private boolean preemptive;
    private HttpRequestRetryHandler httpRequestRetryHandler;
    private SSLContext sslContext;
    /**
     * The request that execute() sends; null until setHttpRequestBase is called.
     */
    private HttpRequestBase httpRequestBase;
    /**
     * Null until it is built and again after each closeHttpClient; execute builds it on demand.
     */
    private CloseableHttpClient httpClient;

    public CollabHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setProxy(String host, int port, String username, String password) {
        proxy = new HttpHost(host, port);
        // Proxy credentials are registered only for a non-empty user name, scoped to the proxy's
        // host and port; a null password becomes an empty one.
        if (StringUtils.isNotEmpty(username)) {
            credentialsProvider.setCredentials(new AuthScope(host, port),
                    new UsernamePasswordCredentials(username, StringUtils.defaultString(password)));
        }
        // The old client was built with the old proxy, so it is dropped and rebuilt later.
        closeHttpClient();
    }

    /**
     * @param timeout connect and socket timeout in milliseconds; a negative value keeps the default
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        closeHttpClient();
    }

    /**
     * With preemptive set, authenticate puts the credentials on the request itself, so they go
     * with the first request instead of after the server's challenge.
     */
    public void setPreemptive(boolean preemptive) {
        this.preemptive = preemptive;
    }

    public void authenticate(String username, String password, URI uri, HttpRequestBase httpRequest)
            throws IOException {
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
        // uri.getPort() is -1 for a URI with no explicit port, and AuthScope takes -1 as any port
        // on that host.
        credentialsProvider.setCredentials(new AuthScope(uri.getHost(), uri.getPort()), credentials);
        if (preemptive) {
            try {
                // Builds a Basic Authorization header from the credentials, with no context, and
                // sets it on the request in place of any earlier one.
                httpRequest.setHeader(new BasicScheme().authenticate(credentials, httpRequest, null));
            } catch (AuthenticationException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    public void setHttpRequestRetryHandler(HttpRequestRetryHandler httpRequestRetryHandler) {
        this.httpRequestRetryHandler = httpRequestRetryHandler;
        closeHttpClient();
    }

    void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        closeHttpClient();
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Parameters go with the next request only: as its form body when it is a request with no
     * body of its own, else in its query string.
     */
    public void addParameter(String name, String value) {
        parameters.add(new BasicNameValuePair(name, value));
    }

    /**
     * Makes the request the one that execute() sends, aimed at the given path below its URL (or
     * below this client's URL when the request has none).
     */
    public void setHttpRequestBase(HttpRequestBase httpRequest, String path) throws URISyntaxException {
        String base = httpRequest.getURI() != null ? httpRequest.getURI().toString() : url;
        httpRequest.setURI(new URI(StringUtils.removeEnd(base, "/") + path));
        httpRequestBase = httpRequest;
    }

    public void buildHttpClient() {
        // The builder takes the shared cookie store and credentials provider, and
        // useSystemProperties lets the standard JVM networking properties apply.
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setDefaultCookieStore(cookieStore)
                .setDefaultCredentialsProvider(credentialsProvider)
                .useSystemProperties();
        if (StringUtils.isNotEmpty(userAgent)) {
            builder.setUserAgent(userAgent);
        }
        RequestConfig.Builder requestConfig = RequestConfig.custom();
        // E.g. 30000 sets both the connect and the socket timeout to 30 seconds; a negative value
        // leaves the request config empty.
        if (timeout >= 0) {
            requestConfig.setConnectTimeout(timeout).setSocketTimeout(timeout);
        }
        builder.setDefaultRequestConfig(requestConfig.build());
        if (proxy != null) {
            builder.setProxy(proxy);
        }
        if (httpRequestRetryHandler != null) {
            builder.setRetryHandler(httpRequestRetryHandler);
        }
        if (sslContext != null) {
            builder.setSSLContext(sslContext);
        }
        // Any previous client is closed before it is replaced, so its connections are released.
        closeHttpClient();
        httpClient = builder.build();
    }

    private void closeHttpClient() {
        // Null-safe and ignores close errors, so it can be called when no client was ever built.
        IOUtils.closeQuietly(httpClient);
        httpClient = null;
    }

    public ResponseInfo execute() throws IOException {
        if (httpRequestBase == null) {
            throw new IllegalStateException("No request set; call setHttpRequestBase first.");
        }
        return execute(httpRequestBase);
    }

    public ResponseInfo execute(HttpRequestBase httpRequest) throws IOException {
        if (httpClient == null) {
            buildHttpClient();
        }
        // Stored headers replace headers of the same name already on the request, including an
        // Authorization header set by authenticate.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpRequest.setHeader(header.getKey(), header.getValue());
        }
        if (!parameters.isEmpty()) {
            addParameters(httpRequest);
        }
        CloseableHttpResponse response = httpClient.execute(httpRequest);
        try {
            // The entity is read to its end before the response is closed, so the bytes remain
            // after the connection is released.
            byte[] body = response.getEntity() == null ? EMPTY_BYTES : EntityUtils.toByteArray(response.getEntity());
            return new ResponseInfo(response, body);
        } finally {
            response.close();
        }
    }

    private void addParameters(HttpRequestBase httpRequest) throws IOException {
        try {
            // A request that can carry a body but has none gets the parameters as a UTF-8 form
            // body, e.g. name=a&id=2; any other request, such as a GET or a POST that already has
            // a body, gets them appended to its query string.
            if (httpRequest instanceof HttpEntityEnclosingRequest
                    && ((HttpEntityEnclosingRequest) httpRequest).getEntity() == null) {
                ((HttpEntityEnclosingRequest) httpRequest).setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            } else {
                httpRequest.setURI(new URIBuilder(httpRequest.getURI()).addParameters(parameters).build());
            }
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            // Cleared in finally, even when building the URI fails, so parameters never reach a
            // later request.
            parameters.clear();
        }
    }

    /**
     * A response whose body has been read fully, so it stays usable after the connection is
     * released.
     */
    public static class ResponseInfo {
        private final HttpResponse response;
        private final byte[] responseBytes;

        /**
         * Swaps the consumed entity for a byte array entity with the same content type, so
         * getResponse().getEntity() can still be read.
         */
        ResponseInfo(HttpResponse response, byte[] responseBytes) {
            this.response = response;
            this.responseBytes = responseBytes;
            if (response.getEntity() != null) {
                response.setEntity(new ByteArrayEntity(responseBytes,
                        ContentType.get(response.getEntity())));
            }
        }

        public int getStatus() {
            return response.getStatusLine().getStatusCode();
        }

        public HttpResponse getResponse() {
            return response;
        }

        public byte[] getResponseBytes() {
            return responseBytes;
        }

        public String getResponseBody() {
            // Decodes with the charset of the content type, else UTF-8; e.g. "text/plain;
            // charset=ISO-8859-1" decodes as Latin-1 and "application/json" decodes as UTF-8.
            ContentType contentType = response.getEntity() == null ? null
                    : ContentType.get(response.getEntity());
            Charset charset = contentType == null || contentType.getCharset() == null
                    ? StandardCharsets.UTF_8 : contentType.getCharset();
            return new String(responseBytes, charset);
        }

        public Header getFirstHeader(String name) {
            return response.getFirstHeader(name);
        }

        public Header[] getHeaders(String name) {
            return response.getHeaders(name);
        }

        public Header[] getAllHeaders() {
            return response.getAllHeaders();
        }
    }
}
