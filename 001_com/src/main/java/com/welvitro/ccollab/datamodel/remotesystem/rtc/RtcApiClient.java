/*
 * HTTP client for the RTC service that manages the server-side client configuration each RtcApi
 * operation runs under. getClientConfiguration POSTs the connection parameters as JSON and keeps
 * the returned identifier and the URL in fields. The caller then picks a method and sends requests
 * through the RemoteSystemApiClient base. closeClientConfiguration DELETEs the configuration using
 * those fields, so it must follow a successful getClientConfiguration on the same instance. Error
 * statuses become RtcApiException carrying the code.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rtc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemApiClient;
import com.welvitro.ccollab.datamodel.remotesystem.rtc.domain.TeamRepositoryConnectionParameters;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class RtcApiClient extends RemoteSystemApiClient<RtcApiClient> {

    public static final String CLIENT_CONFIGURATIONS = "/RtcService/RtcClientConfigurations/";
    private String configurationTicket;

    public String getConfigurationTicket() {
        return configurationTicket;
    }

    /**
     * One Apache HttpClient per instance, used here for the open and close requests.
     */
    private HttpClient currentClient = HttpClientBuilder.create().build();
    private String urlClientConfiguration;

    static {
        // Runs once when the class loads and changes the inherited MAPPER. The serialized
        // connection parameters then omit null fields and null map values, and an object with no
        // properties serializes instead of throwing.
        MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        MAPPER.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    }

    public RtcApiClient getClientConfiguration(String host, TeamRepositoryConnectionParameters connectionParameters) throws IOException {
        try {
            // Kept for closeClientConfiguration, which deletes at this same URL.
            urlClientConfiguration = host + CLIENT_CONFIGURATIONS;
            HttpRequestBase createClientConfigMethod = new HttpPost();

            HttpEntity stringEntity = new StringEntity(MAPPER.writeValueAsString(connectionParameters), ContentType.APPLICATION_JSON);
            ((HttpEntityEnclosingRequestBase) createClientConfigMethod).setEntity(stringEntity);
            createClientConfigMethod.setURI(new URI(urlClientConfiguration));

            HttpResponse response = currentClient.execute(createClientConfigMethod);
            final int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read as UTF-8 before the status check, so the response is fully consumed
            // on success and on error.
            String responseString = EntityUtils.toString(entity, "UTF-8");

            if (status != HttpStatus.SC_OK) {
                // Any status other than 200, including 201, counts as failure here.
                throw new RtcApiException(status + ": " + response, status);
            }
            // the response body is the ticket identifying this client configuration
            configurationTicket = responseString;
            return this;
        } catch (URISyntaxException e) {
            // A host that forms an invalid URI surfaces as a plain IOException wrapping the syntax
            // error.
            throw new IOException(e);
        }
    }

    public void closeClientConfiguration() throws IOException {
        try {
            HttpRequestBase closeClientConfigMethod = new HttpDelete();
            URIBuilder uriBuilder = new URIBuilder(urlClientConfiguration);
            // URIBuilder encodes the stored identifier as the query parameter, for example
            // ".../RtcClientConfigurations/?ticket=abc".
            uriBuilder.addParameter("ticket", configurationTicket);
            URI uri = uriBuilder.build();
            closeClientConfigMethod.setURI(uri);

            HttpResponse response = currentClient.execute(closeClientConfigMethod);
            final int status = response.getStatusLine().getStatusCode();
            // Consuming the entity releases the connection back to currentClient before the status
            // check can throw.
            EntityUtils.consume(response.getEntity());
            if (status != HttpStatus.SC_OK) {
                throw new RtcApiException(status + ": " + response, status);
            }

        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }


    /**
     * Each method selection also turns off the preemptive setting. It installs a
     * DefaultHttpRequestRetryHandler with zero retries and no resending of requests already sent,
     * so a failed request is not repeated. It returns this so RtcApi can keep chaining header and
     * query calls.
     */
    @Override
    public RtcApiClient method(RemoteSystemApiClient.Method method) {
        super.method(method);
        super.setPreemptive(false);
        super.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        return this;
    }


    /**
     * 401 and 403 get fixed texts. Any other status besides 200 and 201 includes the response
     * body: a 404 with body "none" becomes the request, a newline, then "404: none".
     */
    @Override
    protected void processErrors(int status, String response) throws IOException {
        if (status == HttpStatus.SC_UNAUTHORIZED) {
            throw new RtcApiException(getRequest() + "\n" + status + ": Unauthorized", status);
        } else if (status == HttpStatus.SC_FORBIDDEN) {
            throw new RtcApiException(getRequest() + "\n" + status + ": Forbidden", status);
        } else if ((status != HttpStatus.SC_OK) & (status != HttpStatus.SC_CREATED)) {
            throw new RtcApiException(getRequest() + "\n" + status + ": " + response, status);
        }
    }
}
