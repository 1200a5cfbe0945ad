package com.welvitro.ccollab.datamodel.xmlrpc;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.client.HttpClientConfigBase;
import com.welvitro.util.URIUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reuses the base HTTP client settings but reports its URL as the base URL with "/xmlrpc/secure"
 * appended. The XML-RPC client is pointed at that URL.
 */
public class XmlRpcClientConfig extends HttpClientConfigBase<XmlRpcClientConfig>
{
	public XmlRpcClientConfig()
	{
		super();
	}
	
	public XmlRpcClientConfig(IGlobalOptions globalOptions)
	{
		super(globalOptions);
	}
	
	@Override
	public URL getUrl()
	{
		return getXmlRpcUrl(super.getUrl());
	}
	
	private static URL getXmlRpcUrl(URL url)
	{
		try
		{
			return URIUtils.appendUrl(url, "/xmlrpc/secure");
		}
		catch (MalformedURLException mue)
		{
			// A failure to build the URL is rethrown unchecked, so getUrl declares no exception.
			throw new RuntimeException("Internal error - could not build URL", mue);
		}
	}
}
