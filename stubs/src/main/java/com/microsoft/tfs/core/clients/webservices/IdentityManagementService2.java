// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.webservices.IdentityManagementService2); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.webservices;

import com.microsoft.tfs.core.TFSTeamProjectCollection;

public class IdentityManagementService2 implements IIdentityManagementService {
	private final TFSTeamProjectCollection collection;

	public IdentityManagementService2(TFSTeamProjectCollection collection) {
		this.collection = collection;
	}

	public TeamFoundationIdentity[] listApplicationGroups(String projectURI, ReadIdentityOptions options) {
		throw collection.unreachable();
	}

	public TeamFoundationIdentity[][] readIdentities(IdentitySearchFactor factor, String[] values, MembershipQuery query, ReadIdentityOptions options) {
		throw collection.unreachable();
	}

	public TeamFoundationIdentity readIdentity(IdentitySearchFactor factor, String value, MembershipQuery query, ReadIdentityOptions options) {
		throw collection.unreachable();
	}
}
