/*
 * Adapts RemoteSystemApiClient to Bitbucket Cloud. Whenever the verb is set, it forces preemptive
 * authentication. It joins every page of a paged listing into one list. It turns error responses
 * into BitbucketSaasException.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemApiClient;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasApiPage;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BitbucketSaasApiClient extends RemoteSystemApiClient<BitbucketSaasApiClient> {

	@Override
	public BitbucketSaasApiClient method(Method method) {
		super.method(method);
		// Set again on every verb change so credentials accompany the first request instead of
		// waiting for an authentication challenge.
		super.setPreemptive(true);
		return this;
	}

	@Override
	public <T> List<T> toList(String url, Class<T> type) throws IOException {
		List<T> result = new ArrayList<>();
		BitbucketSaasApiPage<T> pagedObject = null;
		// The loop runs at least once and stops at the first page whose next link is empty or
		// missing; with three pages, it requests the given URL and then two next links, appending
		// values in page order.
		while(pagedObject == null || StringUtils.isNotEmpty(pagedObject.getNext())) {
			String next = pagedObject == null ? Strings.removeTrailingSlash(url) : pagedObject.getNext();
			String json = super.makeCall(next, true);
			// Building BitbucketSaasApiPage<type> lets values deserialize into the requested
			// element class.
			pagedObject = MAPPER.readValue(json, MAPPER.getTypeFactory().constructParametricType(BitbucketSaasApiPage.class, type));
			result.addAll(pagedObject.getValues());
		}
		return result;
	}

	@Override
	protected void processErrors(int status, String responseMessage) throws IOException {
		BitbucketSaasError error = null;
		try {
			error = MAPPER.readValue(responseMessage, BitbucketSaasError.class);
		} catch (IOException e) {
			// body is not JSON; the raw response text is used as the message below
		}
		// Uses the nested error message when the body parsed and carried one, otherwise the raw
		// body. The status and any parsed error go into the exception.
		String text = error != null && error.getError() != null ? error.getError().getMessage() : responseMessage;
		throw new BitbucketSaasException(method.getURI() + " " + status + ": " + text, status, error);
	}
}
