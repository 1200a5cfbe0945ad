/*
 * Adds access to the servlet HTTP session to the XML-RPC HTTP request configuration.
 */
package com.welvitro.ccollab.rpc;

import javax.servlet.http.HttpSession;

import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;

public interface XmlRpcHttpServletRequestConfig extends XmlRpcHttpRequestConfig {

	public HttpSession getSession();

}
