package com.welvitro.ccollab.client;

import com.welvitro.ccollab.datamodel.Product;

public class CollabClientServerUrlConnectionException extends CollabClientServerConnectivityException {
	public CollabClientServerUrlConnectionException( ConnectionErrorType errorType, String url, String summary ) {
		this( errorType, url, summary, null );
	}

	public CollabClientServerUrlConnectionException( ConnectionErrorType errorType, String url, String summary, Throwable t ) {
		// The message reads "Could not connect to a <product> Server at <url>: <summary>". The
		// cause may be null, as the three-argument constructor passes.
		super( errorType, "Could not connect to a " + Product.current.getProductName() + " Server at " + url + ": " + summary, t );
	}
}
