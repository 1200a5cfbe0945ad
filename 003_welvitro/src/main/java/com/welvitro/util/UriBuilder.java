/*
 * Rebuilds a URI from another, keeping scheme, user info, host, port, query and fragment while
 * withPath may swap the path; build rethrows any URISyntaxException as IllegalArgumentException.
 */
package com.welvitro.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Makes a URI from another with some parts replaced.
 */
public class UriBuilder {
	private final URI uri;
	private String path;

	public UriBuilder(URI uri) {
		this.uri = uri;
		this.path = uri.getPath();
	}

	public UriBuilder withPath(String path) {
		this.path = path;
		return this;
	}

	public URI build() {
		try {
			return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, uri.getQuery(),
					uri.getFragment());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
