/*
 * Writes remote API traffic at debug level to the "rsApiLog" logger. Each call produces one line
 * with the method, the URI, the body of plain POST requests and the response status; there is also
 * a URL-only form and a cache-statistics dump.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rsLog;

import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.httpmethod.DeleteMethodWithBody;
import com.welvitro.ccollab.datamodel.remotesystem.httpmethod.PatchMethod;
import com.welvitro.collaborator.client.CollabHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class RemoteSystemApiLog {
    public static final Log log = LogFactory.getLog("rsApiLog");

    public void logCacheStats() {
        RemoteSystemCache.INSTANCE.getStats().forEach(log::debug);
    }

    public void logApiCall(HttpRequestBase httpRequest, CollabHttpClient.ResponseInfo response) throws IOException {
        String msg = httpRequest.getMethod() + " " + httpRequest.getURI();
        // Bodies are read only for HttpPost requests that are neither DeleteMethodWithBody nor
        // PatchMethod; all other requests log no body.
        if (httpRequest instanceof HttpPost && !(httpRequest instanceof DeleteMethodWithBody)
                && !(httpRequest instanceof PatchMethod)) {
            HttpEntity entity = ((HttpPost) httpRequest).getEntity();
            if (entity != null) {
                // The entity stream is decoded as UTF-8, its lines are joined with newlines, and
                // try-with-resources closes it; a read failure propagates as IOException.
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                    msg += " " + reader.lines().collect(Collectors.joining("\n"));
                }
            }
        }

        // The status comes last, after the method, URI and any body.
        msg += " " + response.getStatus();
        log.debug(msg);
    }

    public void logApiCall(String url) {
        log.debug(url);
    }

}
