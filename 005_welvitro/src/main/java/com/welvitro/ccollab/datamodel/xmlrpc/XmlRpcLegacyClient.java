/*
 * Thin client that sends named calls over XML-RPC and turns every failure into DataModelException;
 * only session affirmation is exposed.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.welvitro.ccollab.datamodel.DataModelException;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.client.XmlRpcClient;

public class XmlRpcLegacyClient {
	
	private XmlRpcClient xmlrpc;
	
	public XmlRpcLegacyClient(URL url, String user, String password) {
		xmlrpc = XmlRpcClientFactory.getXmlRpcClient(url, user, password, null, null);
	}

	@SuppressWarnings("unchecked")
	private Object execute(String function, Vector args) throws DataModelException {
		try {
			Object result = xmlrpc.execute(function, args);
			// A server may return an exception object as the result instead of raising it. It is
			// rethrown here so the catch below wraps it like a transport error.
			if (result != null && result instanceof Exception) {
				throw (Exception)result;
			}
			return result;
		} catch (Exception e) {
			throw new DataModelException(e);
		}
	}

	public Map sessionAffirm(String username, String password, Hashtable activity) throws DataModelException {
		Vector args = new Vector();
		args.addElement(username);
		args.addElement(password);
		args.addElement(activity);
		return (Map) execute("ccollab.sessionAffirm", args);		
	}

}
