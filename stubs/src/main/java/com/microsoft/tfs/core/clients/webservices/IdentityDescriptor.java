// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.webservices.IdentityDescriptor); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.webservices;

public interface IdentityDescriptor {
	String getIdentifier();
}
