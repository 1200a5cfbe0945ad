// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.webservices;

public interface TeamFoundationIdentity {
	String getDisplayName();

	Object getProperty(String name);

	IdentityDescriptor[] getMembers();
}
