/*
 * Fetches pages from the server over HTTP and logs in through the form-based j_security_check
 * endpoint when the server signals that no session exists. Each request rebuilds the HTTP client
 * for its target URL from one shared HttpClientConfig, so that config's URL changes with every
 * call. getPageAsStream drives the whole exchange through executeGet. isInvalidRequest exposes a
 * sticky flag, set when a response comes back as plain text, until resetInvalidRequest clears it.
 */
package com.welvitro.ccollab.client;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.collaborator.client.CollabHttpClient;
import com.welvitro.collaborator.client.HttpClientConfig;
import com.welvitro.collaborator.client.HttpClientFactory;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.URIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class CollabServerSession {
	private static final Log LOG = LogFactory.getLog( CollabServerSession.class );

	/**
	 * Matches a Set-Cookie value that opens a new session: a 32-character uppercase hex id, then
	 * '; Path=/' and anything after it, such as '; HttpOnly'.
	 */
	private static final Pattern START_SESSION_COOKIE= Pattern.compile( "JSESSIONID=[0-9A-F]{32}; Path=/.*" );

	private URL collabServer;
	private String user;
	private String password;
	private CollabHttpClient client;

	private boolean invalidRequest = false;

	private HttpClientConfig	config;

	/**
	 * Counts the login POSTs made by executeGet and only ever grows.
	 */
	int loginCount = 0;

	private CollabServerSession( HttpClientConfig config ) {
		this.collabServer = config.getUrl();
		this.user = config.getUsername();
		this.password = config.getPassword();

		// Runs before any client exists, so every client later built from this config sends the
		// ticket header.
		addLoginTicketHeader( config );

		this.config = config;
	}

	private void addLoginTicketHeader( HttpClientConfig config ) {
		String loginTicketId = ConfigUtils.getLoginTicketId();
		if( StringUtils.isNotBlank( loginTicketId ) )
			config.addHeader( "WWW-authenticate-CodeCollabTicket", loginTicketId );
	}

	/**
	 * Retries come from the system property com.welvitro.ccollab.http.retries, with -1 as the
	 * fallback given to the parser.
	 */
	public CollabServerSession( IGlobalOptions options, ICollabClientInterface clientInterface ) throws CollabClientException {
		this( new HttpClientConfig( options.getUrl(), options.getUser(), options.getPassword(), options.getServerProxyHost(), options.getServerProxyPort(), options.isOverwriteTrustStoreInSsl() )
				.setUserConfirmation( clientInterface )
				.setRetriesAmount( NumberUtils.parseInteger( System.getProperty( "com.welvitro.ccollab.http.retries" ), -1 ) )
				.setClientGuid( ConfigUtils.getClientGuid() )
				.setUserAgent( Product.current.getUserAgent() )
				.setProductBuild( Integer.toString( Product.current.getProductBuild() ) )
		);
	}
	
	/**
	 * Replaces the URL in the HTTP client configuration and re-creates the HTTP client
	 * @param pageURL
	 * @throws URISyntaxException
	 * @throws MalformedURLException
	 */
	private void initHttpClient( String pageURL ) throws URISyntaxException, MalformedURLException {
		// Changes the shared config, so any later client built from it uses the URL set here last.
		this.config.setUrl( new URL( pageURL ) );
		this.client = HttpClientFactory.getHttpClient( this.config );
	}

	private HttpResponse executeGet( String relPath ) throws HttpClientResponseException {
		try {
			String pageURL = URIUtils.appendUrl( collabServer, relPath ).toExternalForm();
			initHttpClient( pageURL );
			HttpGet get = new HttpGet( pageURL );

			CollabHttpClient.ResponseInfo responseInfo = client.execute( get );

			// A text/plain content type marks the request invalid, and the flag stays set across
			// later calls until resetInvalidRequest clears it.
			Header X_REQUEST_INVALID_header = responseInfo.getFirstHeader( "Content-Type" );
			if( ( null != X_REQUEST_INVALID_header ) && "text/plain".equalsIgnoreCase( X_REQUEST_INVALID_header.getValue() ) ) {
				invalidRequest = true;
			}

			boolean startSession = isStartSession( responseInfo );

			Header NOT_LOGGED_IN_header = responseInfo.getFirstHeader( "X-Smart-Bear-Not-Logged-In" );
			// Logs in when the server sends the not-logged-in header or starts a new session; a
			// fresh session cookie skips repeating the GET, while the header case fetches the page
			// once more first.
			if( null != NOT_LOGGED_IN_header || startSession ) {
				if( false == startSession ) {
					get = new HttpGet( pageURL );
					responseInfo = client.execute( get );
				}
				// log in
				String loginURL = URIUtils.appendUrl( collabServer, "/j_security_check" ).toExternalForm();
				HttpPost login = new HttpPost( loginURL );
				// The client is rebuilt for the login URL before the form fields and Referer are
				// set, so they go on the client that sends the POST.
				initHttpClient( loginURL );
				client.addParameter( "j_username", user );
				client.addParameter( "j_password", password );

				client.setHeader( "Referer", pageURL );
				responseInfo = client.execute( login );

				loginCount++;
				if( LOG.isDebugEnabled() ) {
					LOG.debug( "login response: " + responseInfo.getResponseBody() );

					for( Header h : responseInfo.getAllHeaders() ) {
						LOG.debug( "headers: " + h.getName() + " : " + h.getValue() );
					}
				}

				// reset URL after login and get real page
				initHttpClient( pageURL );
				get = new HttpGet( pageURL );
				responseInfo = client.execute( get );
			}

			// Any final status of 300 or above, redirects included, becomes an
			// HttpClientResponseException, and a 403 carries the server's forbidden reason.
			if( responseInfo.getStatus() >= 300 ) {
				throw HttpClientResponseException.create( responseInfo );
			}

			if( LOG.isDebugEnabled() )
				LOG.debug( "-- Requested page:\n" + responseInfo.getResponseBody() + "\n--\n" );

			return responseInfo.getResponse();

		} catch( URISyntaxException | IOException e ) {
			throw new HttpClientResponseException( e );
		}
	}

	private boolean isStartSession( CollabHttpClient.ResponseInfo responseInfo ) {
		for( Header setCookie : responseInfo.getHeaders( "Set-Cookie" ) ) {
			if( START_SESSION_COOKIE.matcher( StringUtils.defaultString( setCookie.getValue() ) ).matches() ) {
				return true;
			}
		}

		return false;
	}

	public InputStream getPageAsStream( String relPath ) throws IOException {
		HttpResponse response = executeGet( relPath );
		// The caller is responsible for closing the returned stream.
		return response.getEntity().getContent();
	}

	public boolean isInvalidRequest() {
		return invalidRequest;
	}

	public void resetInvalidRequest() {
		invalidRequest = false;
	}

}
