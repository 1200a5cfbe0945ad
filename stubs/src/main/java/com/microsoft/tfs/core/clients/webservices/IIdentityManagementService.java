// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.webservices.IIdentityManagementService); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.webservices;

public interface IIdentityManagementService {
	TeamFoundationIdentity[] listApplicationGroups(String projectURI, ReadIdentityOptions options);

	TeamFoundationIdentity[][] readIdentities(IdentitySearchFactor factor, String[] values, MembershipQuery query, ReadIdentityOptions options);

	TeamFoundationIdentity readIdentity(IdentitySearchFactor factor, String value, MembershipQuery query, ReadIdentityOptions options);
}
