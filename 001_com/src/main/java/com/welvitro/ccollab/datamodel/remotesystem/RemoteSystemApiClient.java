/*
 * Base client for a remote system's REST API, where C is the concrete subclass type that each
 * builder method returns for chaining. A caller picks a verb with method(), which resets the
 * per-request state. The caller then adds headers, query and body parameters or a raw JSON body,
 * and calls to(). Sending escapes the URL, appends the query parameters, attaches a JSON body for
 * body-carrying verbs and runs the request through the static execute with the stored credentials.
 * Status 200 and 201 return the body, 502, 503 and 504 are retried, and other statuses except 204
 * go to processErrors. The request object, maps and body are shared instance state, so one request
 * must be sent before method() starts the next.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.UrlEscapers;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.remotesystem.httpmethod.PatchMethod;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RemoteSystemApiLog;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUtil;
import com.welvitro.collaborator.client.CollabHttpClient;
import com.welvitro.collaborator.client.CollabHttpClient.ResponseInfo;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public abstract class RemoteSystemApiClient<C> {

    /**
     * Passed as the default to parseLongSpecial in getRemoteSystemSocketTimeout.
     */
    private static int DEFAULT_CONNECTION_TIMEOUT = 5000;
    protected String user;
    protected String token;
    private RemoteSystemToken remoteSystemToken;

    /**
     * Wait step per retry in seconds, read from a system property with 1 as the default argument
     * and capped at 30 by Math.min; retryApiCall waits the attempt number times this value.
     */
    static final int RETRY_SECONDS = Math.min(NumberUtils.parseInteger(System.getProperty("com.welvitro.collab.datamodel.remotesystem.api.client.retry.seconds"), 1), 30);
    /**
     * Retry limit, read from a system property with 3 as the default argument and capped at 5;
     * retryApiCall gives up once the attempt counter exceeds it.
     */
    static final int RETRY_ATTEMPTS = Math.min(NumberUtils.parseInteger(System.getProperty("com.welvitro.collab.datamodel.remotesystem.api.client.retry.attempts"), 3), 5);

    /**
     * Current request object, replaced on each method() call; header() and setEntity write into
     * it, so method() must be called before either.
     */
    protected HttpRequestBase method;
    protected Method methodType;
    protected HttpRequestRetryHandler httpRequestRetryHandler;

    /**
     * Query and body parameters for the current request, cleared by method(); entries with an
     * empty key or a null value are never stored, so setQueryParams can call toString on every
     * value.
     */
    protected Map<String, Object> queryParams = new HashMap<>();
    protected Map<String, Object> bodyParams = new HashMap<>();

    /**
     * Raw JSON body; when non-empty it takes precedence over bodyParams in both addMethodBody and
     * getRequest.
     */
    protected String customBody;
    /**
     * Handed to CollabHttpClient.setPreemptive on each execute.
     */
    protected boolean preemptive;

    protected static final int RESULTS_PER_PAGE = 30;


    public enum Method {
        GET,
        PUT,
        POST,
        DELETE,
        PATCH
    }

    /**
     * Verbs whose requests receive a body; setEntity casts the request to
     * HttpEntityEnclosingRequestBase, so a verb whose request object does not extend it, such as
     * GET's HttpGet, must stay out of this list.
     */
    private static List<Method> acceptedTypes = Arrays.asList(Method.POST, Method.DELETE, Method.PATCH, Method.PUT);
    // Initialize static object fields
    protected static final ObjectMapper MAPPER = RemoteSystemUtil.MAPPER;

    /**
     * Only stores the credentials; execute applies them later, and only when both are non-empty.
     */
    public C authenticate(final String user, final String token) {
        this.user = user;
        this.token = token;

        // Unchecked cast to the subclass type; it holds only if the subclass declares itself as C.
        return (C) this;
    }

    public void setRemoteSystemToken(final RemoteSystemToken token) {
        this.remoteSystemToken = token;
    }

    protected void setPreemptive(final boolean preemptive) {
        this.preemptive = preemptive;
    }

    protected void setHttpRequestRetryHandler(HttpRequestRetryHandler httpRequestRetryHandler) {
        this.httpRequestRetryHandler = httpRequestRetryHandler;
    }

    /**
     * Clearing the maps and body here keeps parameters from the previous request out of this one.
     */
    public C method(Method method) {
        queryParams.clear();
        bodyParams.clear();
        customBody = "";

        switch (method) {
            case GET:     this.method = new HttpGet();    break;
            case POST:    this.method = new HttpPost();   break;
            case PUT:     this.method = new HttpPut();    break;
            // DELETE is built as an entity-enclosing request that reports the DELETE name instead
            // of an HttpDelete, so addMethodBody can attach a JSON body to it.
            case DELETE:  this.method = new HttpEntityEnclosingRequestBase() {
                              @Override
                              public String getMethod() { return HttpDelete.METHOD_NAME; }
                          }; break;
            case PATCH:   this.method = new PatchMethod(); break;
        }

        this.methodType = method;

        return (C) this;
    }

    /**
     * String returns the data unchanged; Byte[] returns its UTF-8 bytes boxed; any other type,
     * including primitive byte[], is read as JSON by Jackson.
     */
    protected <T> T parse(String data, Class<T> type) throws IOException {
        // Handle strings
        if (type == String.class) {
            return (T) data;
        }

        // Handle byte arrays
        if (type == Byte[].class) {
            byte[] bytes = data.getBytes(Consts.UTF_8);
            return (T) ArrayUtils.toObject(bytes);
        }

        // Otherwise, deserialize json into object
        return MAPPER.readValue(data, type);
    }

    public C withQueryParam(String key, Object value) {
        addParamToMap(queryParams, key, value);
        return (C) this;
    }

    public C withBodyParam(String key, Object value) {
        addParamToMap(bodyParams, key, value);
        return (C) this;
    }

    /**
     * Silently drops an entry whose key is null or empty or whose value is null; a repeated key
     * overwrites the earlier value.
     */
    private void addParamToMap(Map<String, Object> map, String key, Object value) {
        if(StringUtils.isNotEmpty(key) && value != null) {
            map.put(key, value);
        }
    }

    /**
     * The call is made even when type is null; in that case the response is discarded and null is
     * returned.
     */
    public <T> T to(String url, Class<T> type) throws IOException {
        url = cleanUpUrl(url);
        String response = makeCall(url);

        if(type == null) return null;

        return parse(response, type);
    }

    public byte[] to(String url) throws IOException {
        url = cleanUpUrl(url);

        return getResponseBytes(url, false);
    }

    private String cleanUpUrl(String url) {
        url = Strings.removeTrailingSlash(url);
        url = url.substring(0, url.indexOf("://") + 3) + url.substring(url.indexOf("://") + 3).replace("//", "/");

        return url;
    }

    /**
     * Applied directly to the current request object, so a header set before the first method()
     * call throws NullPointerException, and one set before a later call lands on the old request.
     */
    public C header(String key, String value) {
        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
            method.setHeader(key, value);
        }
        return (C) this;
    }

    /**
     * Describes the request for error messages. GET gives the URI, and POST and PUT give the URI,
     * a newline and the body. Other verbs or a serialization failure give an empty string.
     */
    protected String getRequest() {
        try {
            if(Method.GET.equals(methodType)) {
                return method.getURI().toString();
            }
            else if (Method.POST.equals(methodType) || Method.PUT.equals(methodType)) {
                return method.getURI() + "\n" + (StringUtils.isNotEmpty(customBody) ? customBody : MAPPER.writeValueAsString(bodyParams));
            }
            else
                return "";
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /**
     * Builds a List collection type from MAPPER's type factory so that each JSON array element is
     * read as type.
     */
    protected <T> List<T> parseList(String data, Class<T> type) throws IOException {
        return MAPPER.readValue(data, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
    }

    protected <T> List<T> toList(String url, Class<T> type) throws IOException  {
        return new ArrayList<T>();
    }

    public C withJsonBody(String body) {
        this.customBody = body;
        return (C) this;
    }

    /**
     * Serializes the object right away, so later changes to it do not reach the request.
     */
    public C withBody(Object object) throws JsonProcessingException {
        this.customBody = MAPPER.writeValueAsString(object);
        return (C) this;
    }

    /**
     * Decodes the response bytes as UTF-8; an empty response gives an empty string.
     */
    protected String makeCall(String url, Boolean urlFormatted) throws IOException {
        byte[] responseBytes = getResponseBytes(url, urlFormatted);
        return new String(responseBytes, Consts.UTF_8);
    }

    protected String makeCall(String url) throws IOException {
        return makeCall(url, false);
    }

    protected byte[] getResponseBytes(String url, boolean urlFormatted) throws IOException {
        return getResponseBytes(url, urlFormatted, 0);

    }

    /**
     * attempt counts retries made so far, starting at 0 from the two-argument overload.
     */
    protected byte[] getResponseBytes(String url, boolean urlFormatted, int attempt) throws IOException {
        byte[] bytes = CollabHttpClient.EMPTY_BYTES;
        try {
            ResponseInfo responseInfo = prepareUriAndExecute(url, urlFormatted);
            int status = responseInfo.getStatus();
            switch (status) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    bytes = responseInfo.getResponseBytes();
                    break;
                // Gateway and availability errors are treated as temporary and go to the retry
                // path.
                case HttpStatus.SC_GATEWAY_TIMEOUT:
                case HttpStatus.SC_SERVICE_UNAVAILABLE:
                case HttpStatus.SC_BAD_GATEWAY:
                    return retryApiCall(url, urlFormatted, attempt, responseInfo, status);
                default:
                    // 204 returns the empty byte array. Any other status goes to processErrors,
                    // and if an override returns instead of throwing, the empty array is returned
                    // as well.
                    if (status != HttpStatus.SC_NO_CONTENT)
                        processErrors(status, responseInfo.getResponseBody());
                    break;
            }
        } catch (URISyntaxException e) {
            // A malformed URL surfaces as an unchecked IllegalArgumentException that names the
            // URL.
            throw new IllegalArgumentException("Invalid uri '" + url + "': " + e.getMessage());
        }
        return bytes;
    }

    /**
     * With 3 attempts and 1 second, attempts 0 to 3 wait 0, 1, 2 and 3 seconds before retrying, so
     * up to 5 requests and 6 seconds in all. Retrying stops if processErrors throws or the thread
     * is interrupted.
     */
    private byte[] retryApiCall(String url, boolean urlFormatted, int attempt, ResponseInfo responseInfo, int status) throws IOException {
        // Past the limit, processErrors is called with the last status; the base version throws,
        // so no further wait or request follows.
        if(attempt > RETRY_ATTEMPTS) {
            processErrors(status, responseInfo.getResponseBody());
        }
        waitSeconds(attempt * RETRY_SECONDS);
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Interrupted while waiting to retry");
        }
        attempt++;
        // Each retry rebuilds the URI and body from the stored state through prepareUriAndExecute,
        // so query parameters are not appended twice.
        return getResponseBytes(url, urlFormatted, attempt);
    }

    private void waitSeconds(int seconds) {
        try {
            // An interrupt ends the wait early and keeps the interrupt flag set.
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The URI and body are set on the request object before it is handed to execute, which reads
     * the URI back from it.
     */
    private ResponseInfo prepareUriAndExecute(String url, Boolean urlFormatted) throws IOException, URISyntaxException {

        URI uri = setQueryParams(url, urlFormatted);
        addMethodBody();
        method.setURI(uri);
        return RemoteSystemApiClient.execute(user, token, method, preemptive, httpRequestRetryHandler);
    }

    /**
     * Throws an exception describing the failed request.
     * @param status the HTTP status received from the API call.
     * @param responseMessage The response message.
     * @exception java.io.IOException
     */
    protected void processErrors(int status, String responseMessage) throws IOException {
        // The message is the request description from getRequest, and the status is kept as the
        // exception's responseCode.
        throw  new RemoteSystemIntegrationException(getRequest(), status);
    }


    /**
     * With neither customBody nor bodyParams set, no entity is attached even for a body-carrying
     * verb.
     */
    protected void addMethodBody() throws JsonProcessingException {
        if(!acceptedTypes.contains(methodType)) return;

        if(StringUtils.isNotEmpty(customBody)) {
            setEntity(customBody);
        }
        else if(!bodyParams.isEmpty()) {
            setEntity(MAPPER.writeValueAsString(bodyParams));
        }
    }

    protected URI setQueryParams(String url, Boolean urlFormatted) throws URISyntaxException {
        String urlEscaped = formatUrl(url, urlFormatted);
        URIBuilder uriBuilder = new URIBuilder(urlEscaped);
        for(Entry<String, Object> dataEntry : queryParams.entrySet()) {
            uriBuilder.addParameter(dataEntry.getKey(), dataEntry.getValue().toString());
        }
        return uriBuilder.build();
    }

    /**
     * URL Escape url, unless it is already formatted
     */
    private String formatUrl(String url, Boolean urlFormatted) {
        // The fragment escaper leaves characters such as '/', '?', '&' and '=' alone, so an
        // existing query string survives while spaces become %20. It also turns '%' into %25, so
        // an already-escaped URL must pass urlFormatted as true.
        if(!urlFormatted) return UrlEscapers.urlFragmentEscaper().escape(url);
        return url;
    }

    private void setEntity(String content) {
        setEntity(content, ContentType.APPLICATION_JSON);
    }

    private void setEntity(String content, ContentType contentType) {
        StringEntity entity = new StringEntity(content, contentType);
        ((HttpEntityEnclosingRequestBase)method).setEntity(entity);
    }

    /**
     * Static and self-contained: each call builds a new CollabHttpClient, so no connection
     * settings persist between calls.
     */
    public static ResponseInfo execute(
            String username,
            String password,
            HttpRequestBase httpRequest,
            boolean preemptive,
            HttpRequestRetryHandler httpRequestRetryHandler) throws IOException, URISyntaxException {

        final URI uri = httpRequest.getURI();

        if (uri == null)
            throw new IOException("Invalid or null URL !");

        final CollabHttpClient collabHttpClient = new CollabHttpClient(Product.current.getUserAgent());

        collabHttpClient.setUrl(uri.toString());

        // Proxy settings come from the standard http.proxySet, http.proxyHost and http.proxyPort
        // system properties; an unparsable port becomes -1.
        boolean useProxy = BooleanUtils.toBoolean(System.getProperty("http.proxySet", "false"));

        if (useProxy) {
            int proxyPort = 0;
            String proxyHost = System.getProperty("http.proxyHost", "");
            try {
                proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "0"));
            } catch (NumberFormatException ex) {
                proxyPort = -1;
            }

            collabHttpClient.setProxy(proxyHost, proxyPort, null, null);
        }

        int timeout = (int)getRemoteSystemSocketTimeout();

        collabHttpClient.setTimeout(timeout);

        collabHttpClient.setPreemptive(preemptive);

        // Authentication is configured here only when both username and password are non-empty.
        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password))
            collabHttpClient.authenticate(username, password, uri, httpRequest);

        if(httpRequestRetryHandler != null)
            collabHttpClient.setHttpRequestRetryHandler(httpRequestRetryHandler);

        // The client is built only after every setting above is applied, and each executed request
        // is then logged together with its response.
        collabHttpClient.buildHttpClient();
        ResponseInfo response = collabHttpClient.execute(httpRequest);

        RemoteSystemApiLog log = new RemoteSystemApiLog();
        log.logApiCall(httpRequest, response);

        return response;
    }

    /**
     * Reads the timeout from a system property, with DEFAULT_CONNECTION_TIMEOUT passed as the
     * default; execute narrows the result to int.
     */
    private static long getRemoteSystemSocketTimeout() {
        String socketTimeoutString = System.getProperty("com.welvitro.collab.datamodel.remotesystem.socket.timeout");
        return NumberUtils.parseLongSpecial(socketTimeoutString, DEFAULT_CONNECTION_TIMEOUT);
    }

}
