/*
 * Captures, once per XML-RPC HTTP request, the servlet session together with the client build
 * number and client GUID sent as request headers.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.util.NumberUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;

public class XmlRpcHttpServletRequestConfigImpl extends XmlRpcHttpRequestConfigImpl
		implements XmlRpcHttpServletRequestConfig {

	HttpSession session;
  int clientBuild;
  String clientGuid;

	XmlRpcHttpServletRequestConfigImpl(HttpServletRequest request) {
		this.session = request.getSession();
    // The build header is parsed with -1 as the fallback value; an absent GUID header leaves
    // clientGuid null.
    this.clientBuild = NumberUtils.parseInteger(request.getHeader("X-Smart-Bear-Build"), -1);
    this.clientGuid = request.getHeader("X-Smart-Bear-Client-GUID");
  }

	@Override
	public HttpSession getSession() {
	return session;
	}

  public int getClientBuild() {
    return clientBuild;
  }

  public String getClientGuid() {
    return clientGuid;
  }
}
