/*
 * Builds relative browser URIs under the base "ui", with the screen and its parameters in the
 * fragment, and falls back to the bare base when a built string fails to parse.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.impl.LocatorParamCodec;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory class for creating Browser URLs into the web-ui portion
 * of Code Collaborator.
 */
public enum WebUi
{
	/**
	 * The enum has no constants, so it serves only as a holder for static methods and can't be
	 * instantiated.
	 */
	;

	private static final Log LOG = LogFactory.getLog(WebUi.class);

	private static final String URI_BASE = "ui";

	/**
	 * A parse failure is logged and the dashboard URI is returned instead.
	 */
	private static final URI toURI(String uri)
	{
		try
		{
			return new URI(uri);
		}
		catch (URISyntaxException e)
		{
			LOG.error("Invalid URI: " + uri, e);
			try
			{
				return new URI(URI_BASE);
			}
			catch (URISyntaxException e1)
			{
				// This is reached only if the base string itself fails to parse.
				throw new RuntimeException(e1);
			}
		}
	}

	public static URI getDashboard()
	{
		return toURI(URI_BASE);
	}

	public static URI getLogout()
	{
		return toURI(URI_BASE + "#logout:");
	}

	public static URI getReviewSummary(int review)
	{
		return toURI(URI_BASE + "#review:id=" + review);
	}

	/**
	 * For example, review 5, version 12 and promotion true give
	 * "ui#file:review=5/promote=true/version=12".
	 */
	public static URI getReviewFile(int review, int version, ILocator locator, boolean isPromotionUrl)
	{
		StringBuilder builder = new StringBuilder();

		builder.append(URI_BASE);
		builder.append("#file:review=").append(review);
		if (isPromotionUrl)
		{
			builder.append("/promote=true");
		}
		builder.append("/version=").append(version);
		// A null or overall locator leaves out the location segment.
		if (locator != null && !OverallLocator.INSTANCE.equals(locator))
		{
			builder.append("/location=").append(LocatorParamCodec.encodeParam(locator));
		}

		return toURI(builder.toString());
	}

}
