// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.webservices.IdentitySearchFactor); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.webservices;

public enum IdentitySearchFactor {
	ACCOUNT_NAME, IDENTIFIER
}
