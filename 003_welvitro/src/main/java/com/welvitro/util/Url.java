/*
 * Splits a URL string, in the constructor, into protocol, host, Windows drive and path, keeping
 * the original text and the offset where the path begins. File URLs are checked for localhost or a
 * drive letter; other protocols take the host up to the next slash.
 */
package com.welvitro.util;

import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Url
{
	private static final String USER_READABLE_SPACE_CHAR = " ";
	private static final String BROWSER_VALID_SPACE_CHAR = "%20";
	public static final int SMALLEST_URL_LENGTH = 5;
	private String originalUrl;
	private String protocol;
	private String host;
	private String windowsDrive;
	private String path;

	public Url(String url) throws MalformedURLException
	{
		// Group 1 keeps the "://", so parsed starts just past it.
		Matcher matcher = PROTOCOL_URL_PATTERN.matcher( url );

		if( !matcher.matches() )
			throw new MalformedURLException( "invalid URL - no protocol" );

		originalUrl = url;
		protocol = matcher.group( 1 );
		int parsed = matcher.end( 1 );

		if( "file://".equals( protocol ) )
		{
			String remnant = url.substring( parsed );

			if( remnant.startsWith( "localhost" ) )
			{
				host = "localhost";
				windowsDrive = "";
				// Nine is the length of "localhost".
				parsed += 9;
			}
			else
			{
				host = "";
				matcher = WINDOWS_DRIVE_PATTERN.matcher( remnant );

				// Remnant "/C|/dir" yields drive "C:" and moves parsed 3, leaving path "/dir".
				if( matcher.matches() )
				{
					windowsDrive = matcher.group( 1 ).charAt( 0 ) + ":";
					parsed += matcher.end( 1 );
				}
				else
				{
					windowsDrive = "";
					matcher = PATH_START_PATTERN.matcher( remnant );
					if( matcher.matches() )
					{
						// Keeps one leading slash: remnant "//tmp/x" moves parsed 1, giving path
						// "/tmp/x".
						parsed += matcher.end( 1 ) - 1;
					}
				}
			}
		}
		else
		{
			windowsDrive = "";
			int slashIndex = url.indexOf( '/', parsed );
			if( slashIndex > parsed )
			{
				host = url.substring( parsed, slashIndex );
				parsed = slashIndex;
			}
			else
			{
				host = "";
			}
		}

		path = url.substring( parsed );
		pathOffset = parsed;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getPathPrefix()
	{
		return originalUrl.substring( 0, pathOffset );
	}

	public String getPath()
	{
		return path;
	}

	public String getHost()
	{
		return host;
	}

	public String getWindowsDrive()
	{
		return windowsDrive;
	}

	@Override
	public String toString()
	{
		return originalUrl;
	}

	private int pathOffset = 0;
	private static final Pattern PROTOCOL_URL_PATTERN = Pattern.compile( "([^:/]+://).*" );
	private static final Pattern WINDOWS_DRIVE_PATTERN = Pattern.compile( "/+([A-Za-z][|:]).*" );
	private static final Pattern PATH_START_PATTERN = Pattern.compile( "([\\/]+).*" );

	/**
	 * Swaps each space for %20, and doUserReadable reverses it; input for which
	 * Strings.isNullOrEmpty is true is returned as is.
	 */
	public static String normilize( String url )
	{
		if( Strings.isNullOrEmpty( url ) )
			return url;

		return url.replace( USER_READABLE_SPACE_CHAR, BROWSER_VALID_SPACE_CHAR );
	}

	public static String doUserReadable( String url )
	{
		if( Strings.isNullOrEmpty( url ) )
			return url;

		return url.replace( BROWSER_VALID_SPACE_CHAR, USER_READABLE_SPACE_CHAR );
	}
}
