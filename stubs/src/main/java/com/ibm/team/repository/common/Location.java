// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.Location); only the members the project calls.
package com.ibm.team.repository.common;

import java.net.URI;

public final class Location {
	private final URI uri;

	private Location(URI uri) {
		this.uri = uri;
	}

	/** The location of an item under the public URL of its repository. */
	public static Location namedLocation(IItemHandle item, String publicRepositoryUrl) {
		String base = publicRepositoryUrl.endsWith("/") ? publicRepositoryUrl : publicRepositoryUrl + "/";
		return new Location(URI.create(base + "resource/itemOid/" + item.getItemType().getName() + "/"
				+ item.getItemId().getUuidValue()));
	}

	public URI toAbsoluteUri() {
		return uri;
	}
}
