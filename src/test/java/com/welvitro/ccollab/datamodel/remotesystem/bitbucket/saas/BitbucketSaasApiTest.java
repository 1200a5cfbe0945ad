/*
 * Swaps the API client of a BitbucketSaasApi for an anonymous subclass whose makeCall returns a
 * fixed one-repository page for any URL. The test checks that getRepositories parses that page
 * into a BitbucketSaasApiPage with one value and the next-page URL.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

import static org.junit.Assert.assertEquals;

import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasApiPage;

import org.junit.Test;

/**
 * The hosted API's calls, answered by a client that returns a fixed response instead of reaching
 * the host.
 */
public class BitbucketSaasApiTest {

	@Test
	public void theRepositoryListingIsReadAsAPage() throws Exception {
		BitbucketSaasApi api = BitbucketSaasApi.build("user", "token");
		// The client is replaced after build, so every call then goes through the overridden
		// makeCall.
		api.setApiClient(new BitbucketSaasApiClient() {
			@Override
			protected String makeCall(String url, Boolean urlFormatted) {
				return "{\"pagelen\":1,\"values\":[{\"full_name\":\"team/repo\",\"scm\":\"git\"}],"
						+ "\"next\":\"https://api.bitbucket.org/2.0/repositories?after=1\"}";
			}
		});

		Object listing = api.getRepositories();
		// If the listing is not a page, this cast throws ClassCastException.
		BitbucketSaasApiPage<?> page = (BitbucketSaasApiPage<?>) listing;
		assertEquals(1, page.getValues().size());
		assertEquals("https://api.bitbucket.org/2.0/repositories?after=1", page.getNext());
	}
}
