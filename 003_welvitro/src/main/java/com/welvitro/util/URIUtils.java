package com.welvitro.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class URIUtils
{
	@SuppressWarnings( "unused" )
	private final static Log log = LogFactory.getLog( URIUtils.class );

	private URIUtils()
	{
	}

	/**
	 * Creates URI or <code>null</code> it it is not possible.
	 *
	 * @param uri string corresponding to URI.
	 * @return newly created URI or <code>null</code> if underlying URI does not corresponds to the rules defined in RFC
	 *         2396.
	 */
	private static URI toURI( String uri )
	{
		if( uri == null )
		{
			return null;
		}
		try
		{
			return new URI( uri );
		}
		catch( URISyntaxException e )
		{
			return null;
		}
	}

	/**
	 * Null or unparseable strings give null.
	 */
	public static String getUserName( String uri )
	{
		return getUserName( toURI( uri ) );
	}

	/**
	 * Returns the user info before the first ':', trimmed, e.g. "user:secret" gives "user".
	 * Missing or blank user info gives null.
	 */
	public static String getUserName( URI uri )
	{
		if( uri == null )
		{
			return null;
		}
		String userInfo = uri.getUserInfo();
		String userName = StringUtils.substringBefore( userInfo, ":" );

		return StringUtils.trimToNull( userName );
	}

	public static String getPassword( String uri )
	{
		return getPassword( toURI( uri ) );
	}

	/**
	 * Returns the user info after the first ':', trimmed, e.g. "user:a:b" gives "a:b". With no ':'
	 * the result is empty, so null is returned.
	 */
	public static String getPassword( URI uri )
	{
		if( uri == null )
		{
			return null;
		}
		String userInfo = uri.getUserInfo();
		String password = StringUtils.substringAfter( userInfo, ":" );

		return StringUtils.trimToNull( password );
	}

	/**
	 * Strips user info ( {@link URI#getUserInfo()} ) from <code>uri</code> string if possible.
	 * 
	 * @param uriStr
	 * @return striped <code>uri</code> or <code>uri</code> itself if URL does not corresponds to the rules defined in
	 *         RFC 2396 or no user info was found, or <code>null</code> null only if <code>uri</code> is <code>null</code>.
	 */ 
	public static String stripUserInfo( String uriStr )
	{
		if( uriStr == null )
			return null;

		URI uri = toURI( uriStr );

		if( uri == null )
			return uriStr;

		URI strippedUri = stripUserInfo( uri );

		if( strippedUri == null )
			return uriStr;

		return strippedUri.toString();
	}

	/**
	 * Strips user info ( {@link URI#getUserInfo()} ) from <code>uri</code> if possible. 
	 * 
	 * @param uri
	 * @return striped <code>uri</code> or <code>uri</code> itself if URI does not corresponds to the rules defined in RFC 2396 or no
	 * user info was found, or <code>null</code> null only if <code>uri</code> is <code>null</code>.
	 */
	public static URI stripUserInfo( URI uri )
	{
		if( uri == null )
			return null;

		String scheme = uri.getScheme();
		String userInfo = uri.getUserInfo();
		String host = uri.getHost( );
		int port = uri.getPort( );
		String path = uri.getPath( );
		String query = uri.getQuery( );
		String fragment = uri.getFragment( );

		try
		{
			URI newUri = new URI( scheme, userInfo, host, port, path, query, fragment );

			// The URI is first rebuilt from its parsed parts. If that does not reproduce the
			// original exactly, rebuilding without user info could also change other parts, so the
			// original is returned instead.
			if( !newUri.equals( uri ) )
				throw new URISyntaxException( uri.toString(), "Could not extract all infomation from URI" );

			// The same parts with user info null. A URI without user info gives an equal URI.
			return new URI( scheme, null, host, port, path, query, fragment );
		}
		catch( URISyntaxException e )
		{
			// the URI and the exception input may carry credentials, so only the host and reason are logged
			log.debug( "Could not strip UserInfo from URI with host: " + host + " (" + e.getReason() + ")" );
			return uri;
		}
	}

	/**
	 * Validates the URL in a way similar to {@link URL#URL(String)}, but stricter.
	 * This method will throw a {@link MalformedURLException} unless the URL is strictly
	 * valid as per the corresponding URI syntax ({@link URI#URI(String)})
	 * 
	 * @param url The URL to validate. Must be non-null.
	 * @throws MalformedURLException
	 */
	public static void validateUrl( URL url ) throws MalformedURLException
	{

		URI uri;
		try
		{
			// url must be non-null.
			uri = new URI( url.toString() );
		}
		catch( URISyntaxException e )
		{
			MalformedURLException mfe = new MalformedURLException();
			mfe.initCause( e );
			throw mfe;
		}
		// URI leaves the host null when it cannot parse it as a server name, for example one with
		// '_'. A mismatch therefore means that URL accepted a host that URI does not.
		if( !StringUtils.equals( url.getHost(), uri.getHost() ) )
		{
			if (StringUtils.contains( url.getHost(), '_'))
				throw new MalformedURLException( "Underscores are not allowed in host name (rfc 1035)" );
			throw new MalformedURLException( "Could not parse host name '" + url.getHost() + "' to a URI" );
		}
		// Both return -1 when no port is given, so only a port that URI failed to parse differs
		// here.
		if( url.getPort() != uri.getPort() )
		{
			throw new MalformedURLException( "Could not parse port '" + url.getPort() + "' to a URI" );
		}
	}

	/**
	 * Appends a path to a URL, using the system-independent "/" as separator.
	 * 
	 * You may freely pass in paths that start and/or end with the "/" separator; leading and
	 * trailing separators of the path and trailing separators of the URL are stripped before joining.
	 * 
	 * For example
	 * <code>URIUtils.appendUrl( "http://myhost:81/root", "/mypath/" ).equals( http://myhost:81/root/mypath" ) ) </code>
	 * and
	 * <code>URIUtils.appendUrl( "http://myhost:81/root", "mypath" ).equals( http://myhost:81/root/mypath ) </code>
	 * will both be true.
	 * 
	 * Note that this method <b>will not</b> do any normalisation of the underlying URI.
	 * 
	 * @param url URL to append a path to
	 * @param parentPath path to append to the base URL.
	 * 
	 * @return
	 * @throws MalformedURLException
	 */
	public static URL appendUrl( URL url, String parentPath ) throws MalformedURLException
	{
		return appendUrl( url == null ? null : url.toExternalForm(), parentPath );
	}

	/**
	 * Same as {@link #appendUrl(URL, String)} except it works on strings instead of {@link URL}.
	 * @param urlString
	 * @param parentPath
	 * @return
	 * @throws MalformedURLException
	 */
	public static URL appendUrl( String urlString, String parentPath ) throws MalformedURLException
	{
		return new URL( appendUrlString( urlString, parentPath ) );
	}

	static String appendUrlString( String urlString, String pathString )
	{
		urlString = StringUtils.defaultString( urlString );
		pathString = StringUtils.defaultString( pathString );

		return StringUtils.stripEnd( urlString, "/" ) + "/" + StringUtils.strip( pathString, "/" );
	}

	/**
	 * Given an entire URI, this methods calculates the parent URI of the object correspoding to the URI
	 * and omitting the last component. If the first string is <code>null</code>, this method returns 
	 * <code>null</code> as well. If the first string is relative and consists of a single component, 
	 * parent URI is an empty string (<code>""</code>). If the first string starts with '/', the returned
	 * URI will do so as well.
	 * Note that this method does <EM>not</EM> check the first string for correctness of the syntax. 
	 * 
	 * @param uri an entire URI
	 * @return a parent URI or null is the first string is <code>null</code>.
	 */
	public static String getParentUri( String uri )
	{
		if( uri == null )
		{
			return null;
		}

		// "a/b/c" gives "a/b", "/a" gives "/" and "a" gives "". A trailing slash is simply
		// dropped, so "a/b/" gives "a/b".
		int lastSeparator = uri.lastIndexOf( '/' );

		if( lastSeparator < 0 )
		{
			return "";
		}

		if( lastSeparator == 0 )
		{
			return "/";
		}

		return uri.substring( 0, lastSeparator );
	}
}
