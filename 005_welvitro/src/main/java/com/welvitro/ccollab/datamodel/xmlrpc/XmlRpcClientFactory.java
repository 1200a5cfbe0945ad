package com.welvitro.ccollab.datamodel.xmlrpc;

import com.google.common.base.Function;
import com.welvitro.ccollab.client.HttpClientFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransport;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.util.ClientFactory;

/**
 * Builds Apache XML-RPC clients that send requests through a commons HttpClient made from the
 * given config. getInstance wraps such a client in a dynamic proxy for a service interface under a
 * handler name, such as "ccollab4".
 */
public class XmlRpcClientFactory
{
	public static XmlRpcClient getXmlRpcClient(final XmlRpcClientConfig config) {
		XmlRpcClient xmlRpcClient = new XmlRpcClient();
		XmlRpcCommonsTransportFactory transportFactory;
		// Without a response hook, the stock transport is used. Otherwise, each transport is an
		// XmlRpcCommonsTransport2 that passes the finished HTTP method to the hook.
		if (null == config.getProcessHttpResponse())
		{
			transportFactory = new XmlRpcCommonsTransportFactory(xmlRpcClient);
		}
		else
		{
			transportFactory = new XmlRpcCommonsTransportFactory(xmlRpcClient)
			{

				@Override
				public XmlRpcTransport getTransport()
				{
					return new XmlRpcCommonsTransport2(this, config.getProcessHttpResponse());
				}
			};
		}
		
		HttpClient httpClient = HttpClientFactory.getHttpClient(config);
		transportFactory.setHttpClient(httpClient);
		xmlRpcClient.setTransportFactory(transportFactory);
		
		XmlRpcClientConfigImpl internalClientConfig = new XmlRpcClientConfigImpl();
		// Extensions allow Apache-specific value types, and exceptions lets server-side exceptions
		// come back to the caller as Throwables.
		internalClientConfig.setEnabledForExtensions(true);
		internalClientConfig.setEnabledForExceptions(true);
		internalClientConfig.setServerURL(config.getUrl());
		xmlRpcClient.setConfig(internalClientConfig);
		
		return xmlRpcClient;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> iface, XmlRpcClient client, String obName)
	{
		ClientFactory cf = new ClientFactory(client);
		// ClientFactory returns Object, so the proxy is cast to the interface type.
		return (T)cf.newInstance(iface.getClassLoader(), iface, obName);
	}
	
	private static class XmlRpcCommonsTransport2 extends XmlRpcCommonsTransport
	{
		private Function<HttpMethodBase, Object> processHttpResponse;

		public XmlRpcCommonsTransport2(XmlRpcCommonsTransportFactory pFactory, Function<HttpMethodBase, Object> processHttpResponse) 
		{
			super(pFactory);
			this.processHttpResponse = processHttpResponse;
		}
		
		@Override
		public Object sendRequest(XmlRpcRequest pRequest) throws XmlRpcException
		{
			// Headers for this request are set up before the base class sends it.
			initHttpHeaders(pRequest);
			Object response = super.sendRequest(pRequest);
			// The hook runs only after a successful send, using the protected method field that
			// the base class filled in. Its return value is ignored, and the parsed response is
			// passed on unchanged.
			processHttpResponse.apply(method);
			return response;
		}
	}
}
