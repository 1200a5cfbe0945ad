// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.soapextensions.WorkingFolder); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

public interface WorkingFolder {
	WebServiceWorkingFolder getWebServiceObject();

	/** The mapping as the web service describes it: a server item and its local folder. */
	interface WebServiceWorkingFolder {
		String getItem();

		String getLocal();
	}
}
