/*
 * Adapts the generic remote-system client to Bitbucket Server. It sends credentials preemptively
 * and swaps DELETE for a method that can carry a body. It walks the paged list responses and turns
 * error replies into BitbucketApiException with a status-specific message.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemApiClient;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketApiException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerApiPage;
import com.welvitro.ccollab.datamodel.remotesystem.httpmethod.DeleteMethodWithBody;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BitbucketServerApiClient extends RemoteSystemApiClient<BitbucketServerApiClient> {

    @Override
    public BitbucketServerApiClient authenticate(String user, String token) {
        // The base class stores the credentials first; preemptive mode is switched on afterwards
        // for every later request.
        super.authenticate(user, token);
        setPreemptive(true);
        return this;
    }

    @Override
    public BitbucketServerApiClient method(Method method) {
        super.method(method);
        // The base method is set first, then replaced for DELETE by DeleteMethodWithBody so that
        // calls such as deleteBranch can attach a body.
        if (method.equals(Method.DELETE)) {
            this.method = new DeleteMethodWithBody();
        }
        return this;
    }

    @Override
    public <T> List<T> toList(String url, Class<T> type) throws IOException {
        List<T> result = new ArrayList<>();
        BitbucketServerApiPage<T> pagedObject = null;
        String urlClean = Strings.removeTrailingSlash(url);

        // A null pagedObject marks the first pass; the loop runs until a page reports isLastPage.
        while (pagedObject == null || !pagedObject.isLastPage()) {
            // The first request uses the cleaned URL; later ones add start, for example
            // "x/commits?since=a" becomes "x/commits?since=a&start=25" when the next page starts
            // at 25.
            String next = pagedObject == null ? urlClean :
                    urlClean + (urlClean.contains("?") ? "&" : "?") + "start=" + pagedObject.getNextPageStart();
            String json = makeCall(next);
            // Each page is read as BitbucketServerApiPage of the requested type, and its values
            // are appended in page order.
            pagedObject = MAPPER.readValue(json, MAPPER.getTypeFactory().constructParametricType(BitbucketServerApiPage.class, type));
            result.addAll(pagedObject.getValues());
        }

        return result;
    }

    @Override
    protected void processErrors(int status, String response) throws IOException {
        // A 401 status, or a body with this permission message, is reported as Unauthorized
        // whatever the status.
        if (status != 401 && !response.contains("<message>You are not permitted to access this resource</message>")) {
            if (status == 403) {
                throw new BitbucketApiException(getRequest() + " " + status + ": Forbidden", status);
            }
            // Other errors are parsed as JSON whose errors object holds one message, and that
            // message goes into the exception text.
            ErrorResponse error = MAPPER.readValue(response, ErrorResponse.class);
            throw new BitbucketApiException(method.getURI() + " " + status + ": " + error.getErrors().getMessage(), status);
        } else {
            throw new BitbucketApiException(getRequest() + " " + status + ": Unauthorized", status);
        }
    }

    public static class ErrorResponse {
        private Error errors;

        public Error getErrors() {
            return errors;
        }

        public void setErrors(Error errors) {
            this.errors = errors;
        }

        public static class Error {
            private String message;

            public String getMessage() {
                return message;
            }

            public void setMessage(String message) {
                this.message = message;
            }

        }
    }
}
