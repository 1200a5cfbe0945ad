/*
 * Extends the generic remote-system client for Azure: requests always use preemptive
 * authentication, list responses are unwrapped from Azure's paged envelope, and error responses
 * become AzureGitApiException.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemApiClient;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.exception.AzureGitApiException;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AzureApiClient extends RemoteSystemApiClient<AzureApiClient> {
	
	static {
		// Configures the MAPPER inherited from the base client, not AzureAPI's own mapper.
		MAPPER.configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
	}

	public AzureApiClient() {
		super();
	}
	
	public AzureApiClient authenticate(final String token) {
		method.addHeader("Authorization", token);
		return this;
	}
	
	@Override
	public AzureApiClient method(Method method) {
		super.method(method);
		// Preemptive mode is set again on each new request, because method is the entry point for
		// every call chain.
		super.setPreemptive(true);
		return this;
	}
	
	@Override
	public <T> List<T> toList(String url, Class<T> type) throws IOException {
		url = Strings.removeTrailingSlash(url);
		String json = makeCall(url);

		// A zero count, written with or without a space, returns a new empty list without parsing
		// the body.
		if (json.contains("\"count\":0") || json.contains("\"count\": 0")) {
			return new ArrayList<T>();
		}

		// Parses the body as an AzureApiPage of the requested type and returns its value list.
		AzureApiPage<T> pagedObject = MAPPER.readValue(json,
				MAPPER.getTypeFactory().constructParametricType(AzureApiPage.class, new Class[] { type }));

		return pagedObject.getValue();
	}
	
	@Override
	protected void processErrors(int status, String responseMessage) throws IOException {
		// 401 and 203 both indicate the credentials were not accepted
		if (401 == status || 203 == status) {
			throw new AzureGitApiException("Bad credentials; please provide valid access token and user login", status);
		}
		try {
			AzureError error = MAPPER.readValue(responseMessage, AzureError.class);
			throw new AzureGitApiException(method.getURI() + " " + status + ": " + error.getMessage(), status, error);
		} catch (JsonParseException jpe) {
			// Bodies that are not JSON fall back to the base client's error handling.
			super.processErrors(status, responseMessage);
		}
	}
}
