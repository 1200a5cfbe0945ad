/*
 * Runs the Subversion command-line client and turns its output into results or typed exceptions
 * for the concrete svn commands that extend it. Subclasses build their argument lists with
 * appendLoginCredentials and read stdout, either as text or as XML through processAsXml with a
 * TextNodeBuildingDefaultHandler subclass. Stderr is matched against the svn error-message
 * patterns at the bottom of the class, and the first match is thrown as a specific exception. The
 * environment forces untranslated client messages so that those patterns can match, and
 * getDebugArgs gives a copy of the arguments with passwords masked for logging.
 */
package com.welvitro.scm.impl.subversion;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.CollabClientUnexpectedException;
import com.welvitro.cmdline.IDebugArgsProvider;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.CommandLineBase;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SubversionCommand extends CommandLineBase implements IDebugArgsProvider
{

	/**
	 * Each constant holds the lowercase word that svn accepts as a depth value, returned by
	 * getOptionValue.
	 */
	public static enum Depth
	{
		EMPTY( "empty" ), FILES( "files" ), IMMEDIATES( "immediates" ), INFINITY( "infinity" );

		private final String optionValue;

		private Depth( String commandLineOptionValue )
		{
			this.optionValue = commandLineOptionValue;
		}

		protected String getOptionValue()
		{
			return optionValue;
		}
	}

	/**
	 * The svn executable that is run, and whose path getExe returns. The three credential fields
	 * below may be null, and a null value leaves out the options it would add.
	 */
	protected final File svnExe;
	private String username;
	private String password;
	private String clientCertPass;

	public SubversionCommand( File svnExe, String username, String password, String clientCertPass )
	{
		super( null );
		this.svnExe = svnExe;
		this.username = username;
		this.password = password;
		this.clientCertPass = clientCertPass;
	}

	/**
	 * Setting LC_MESSAGES to C makes svn print its messages untranslated, which the English error
	 * patterns used by throwIfErrorFound depend on.
	 */
	@Override
	public final Map<String, String> getAdditionalEnvironmentVariables()
	{
		return Collections.singletonMap( "LC_MESSAGES", "C" );
	}

	public final String getExe()
	{
		return svnExe.getPath();
	}

	/**
	 * Adds the username and password only when a username is set; a null password then becomes an
	 * empty --password value. The client-certificate password is passed as a servers:global config
	 * option rather than as a separate flag.
	 */
	protected final void appendLoginCredentials( List<String> args )
	{
		if( username != null )
		{
			args.add( "--username" );
			args.add( username );
			args.add( "--password" );
			args.add( StringUtils.defaultString( password ) );
		}
		if( clientCertPass != null )
		{
			args.add( "--config-option" );
			args.add( "servers:global:ssl-client-cert-password=" + clientCertPass );
		}
	}

	public List<String> getDebugArgs()
	{
		// The mapping function keeps state: the argument after "--password" is replaced with
		// "HIDDEN". It relies on the transformed list being read in order.
		return Lists.transform( getArgs(), new Function<String, String>()
		{
			boolean maskNext = false;

			public String apply( String input )
			{
				if( maskNext )
				{
					maskNext = false;
					// The password is replaced entirely so nothing derived from it reaches the
					// logs.
					return "HIDDEN";
				}

				// the client certificate password is passed inline in a config option
				if( input.startsWith( "servers:global:ssl-client-cert-password=" ) )
					return "servers:global:ssl-client-cert-password=HIDDEN";

				if( "--password".equals( input ) )
					maskNext = true;

				return input;
			}
		} );
	}

	/**
	 * Returns the same variables as a real run, since they hold no secrets.
	 */
	public Map<String, String> getDebugEnvironmentVariables()
	{
		return getAdditionalEnvironmentVariables();
	}

	/**
	 * Only the first two stderr lines are checked for known svn errors; a match throws before the
	 * base class sees the output.
	 */
	@Override
	public void processStderr( String[] stderr ) throws IOException, ScmCommunicationException
	{
		// Try to detect SVN specific errors
		if( stderr.length >= 1 )
		{
			throwIfErrorFound( stderr[0] );

			if( stderr.length >= 2 )
				throwIfErrorFound( stderr[1] );
		}
		super.processStderr( stderr );
	}

	/**
	 * Builds the File for the path captured in group 1. It is resolved against the working
	 * directory when there is one; otherwise it is canonicalized after fixPath, so a bare Windows
	 * drive such as "C:" becomes "C:/".
	 */
	public File getPath( Matcher matcher ) throws ScmCommunicationException
	{
		File notWcFile;
		if( getWorkingDirectory() != null )
			notWcFile = new File( getWorkingDirectory(), matcher.group( 1 ) );
		else
			notWcFile = PathUtils.getCanonicalFile( new File( fixPath( matcher.group( 1 ) ) ), false );
		return notWcFile;
	}

	/**
	 * Checks the line against each pattern in turn, and the first match decides the exception, so
	 * the order of these checks matters when a line could fit more than one. A line that matches
	 * none returns normally.
	 */
	void throwIfErrorFound( String line ) throws SubversionNotWorkingCopyException, SubversionPathNotFoundException, SubversionNotVersionedResourceException, SubversionNoSuchRevisionException, ScmCommunicationException
	{
		Matcher matcher = PATTERN_FILE_NOT_FOUND_ERROR.matcher( line );
		if( matcher.find() )
			throw new SubversionPathNotFoundException( fixPath( matcher.group( 1 ) ) );

		matcher = PATTERN_REVISION_NOT_FOUND_ERROR.matcher( line );
		if( matcher.find() )
			throw new SubversionPathNotFoundException( fixPath( matcher.group( 1 ) ) );

		// Group 1 is a run of digits, so "svn: E160006: No such revision 99" gives revision 99.
		matcher = PATTERN_NO_SUCH_REVISION_ERROR.matcher( line );
		if( matcher.find() )
			throw new SubversionNoSuchRevisionException( NumberUtils.parseInteger( matcher.group( 1 ), -1 ) );

		matcher = PATTERN_NOT_WORKING_COPY_ERROR.matcher( line );
		if( matcher.find() )
			throw new SubversionNotWorkingCopyException( getPath( matcher ), line );

		matcher = PATTERN_NOT_WORKING_COPY_ERROR_17.matcher( line );
		if( matcher.find() )
			throw new SubversionNotWorkingCopyException( getPath( matcher ), line );

		matcher = PATTERN_NOT_VERSIONED_RESOURCE_ERROR.matcher( line );
		if( matcher.find() )
			throw new SubversionNotVersionedResourceException( getPath( matcher ), line );

		matcher = PATTERN_NOT_VERSIONED_RESOURCE_ERROR_17.matcher( line );
		if( matcher.find() )
			throw new SubversionNotVersionedResourceException( getPath( matcher ), line );

		matcher = PATTERN_NOT_UNDER_VERSION_CONTROL_ERROR.matcher( line );
		if( matcher.find() )
			throw new SubversionNotVersionedResourceException( getPath( matcher ), line );

		matcher = PATTERN_SERVER_CERT_NOT_TRUSTED.matcher( line );
		if( matcher.find() )
			throw new ScmCommunicationException( "Subversion server certificate is not issued by a trusted authority" );

		matcher = PATTERN_SERVER_CERT_NOT_TRUSTED_17.matcher( line );
		if( matcher.find() )
			throw new ScmCommunicationException( "Subversion server certificate is not issued by a trusted authority" );

		matcher = PATTERN_ACCESS_FORBIDDEN.matcher( line );
		if( matcher.find() )
			throw new SubversionAccessForbiddenException( line );

		// Unlike the other checks, this one uses matches(), so the whole line must fit the
		// pattern, not just part of it.
		matcher = PATTERN_ACCESS_FORBIDDEN_17.matcher( line );
		if( matcher.matches() )
			throw new SubversionAccessForbiddenException( line );

		matcher = PATTERN_DAV_FORBIDDEN.matcher( line );
		if( matcher.find() )
			throw new SubversionAccessForbiddenException( line );
	}

	/**
	 * On Windows, a bare drive letter such as "D:" means the current directory on that drive, so a
	 * slash is appended to point at the drive root ("D:/"). Any other path is returned unchanged.
	 */
	private String fixPath( String path )
	{
		if( SystemUtils.IS_OS_WINDOWS && path.length() == 2 && path.charAt( 1 ) == ':' && Character.isLetter( path.charAt( 0 ) ) )
			return path + "/";
		else
			return path;
	}

	/**
	 * Gathers element text for SAX handlers. The buffer is emptied after every start and end tag,
	 * so a subclass that calls getLastTextNode inside innerEndElement gets only the text since the
	 * previous tag: for <revision>42</revision> it gets "42". The subclass's own hook runs before
	 * the buffer is cleared.
	 */
	protected abstract static class TextNodeBuildingDefaultHandler extends DefaultHandler
	{
		private StringBuilder builder = new StringBuilder();
		
		protected final String getLastTextNode()
		{
			return builder.toString();
		}

		@Override
		public final void characters( char[] ch, int start, int len )
		{
			this.builder.append( ch, start, len );
		}
		
		@Override
		public final void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException
		{
			innerStartElement( uri, localName, qName, atts );
			this.builder.delete( 0, builder.length() );
		}

		@Override
		public final void endElement( String uri, String localName, String qName ) throws SAXException
		{
			innerEndElement( uri, localName, qName );
			this.builder.delete( 0, builder.length() );
		}
		
		/**
		 * Rejects non-numeric and negative text with a SAXException, which processAsXml reports as
		 * an ScmCommunicationException.
		 */
		protected int parseRevisionNumber( String text ) throws SAXException
		{
			try
			{
				int revno = Integer.parseInt( text );
				if( revno < 0 )
					throw new SAXException( "Negative revision number encountered: " + revno );
				return revno;
			}
			catch( NumberFormatException nfe )
			{
				throw new SAXException( "Could not parse revision number from text: " + text );
			}
		}

		protected abstract void innerStartElement( String uri, String localName, String qName, Attributes atts ) throws SAXException;

		protected abstract void innerEndElement( String uri, String localName, String qName ) throws SAXException;
		
	}

	/**
	 * Convenience function to convert and log stdout returned from the
	 * Subversion client into an InputStream for the SAX parser to read from.
	 */
	protected void processAsXml( byte[] stdout, DefaultHandler handler ) throws IOException, ScmCommunicationException
	{
		// Output is decoded as UTF-8 only for the debug log; the parser reads the raw bytes.
		if( ScmUtils.getLog().isDebugEnabled() )
		{
			ScmUtils.getLog().debug( "Subversion Command Output Follows" );
			ScmUtils.getLog().debug( new String( stdout, StandardCharsets.UTF_8 ) );
		}

		ByteArrayInputStream inputStream = new ByteArrayInputStream( stdout );

		SAXParser parser = newSAXParser();

		try
		{
			parser.parse( inputStream, handler );
		}
		catch( SAXException e )
		{
			throw new ScmCommunicationException( "Error while parsing XML", e );
		}
	}

	/**
	 * Maps svn's XML kind strings "file", "dir", "none" and "unknown" to node kinds; any other
	 * value, including null, is a parse error.
	 */
	protected static IPathState.NodeKind toNodeKind( String kind ) throws SAXException
	{
		if( "file".equals( kind ) )
			return IPathState.NodeKind.FILE;
		else if( "dir".equals( kind ) )
			return IPathState.NodeKind.DIRECTORY;
		else if( "none".equals( kind ) )
			return IPathState.NodeKind.NONE;
		else if( "unknown".equals( kind ) )
			return IPathState.NodeKind.UNKNOWN;

		throw new SAXException( "Unrecognized node kind: '" + kind + "'" );
	}

	/**
	 * Creates a new SAXParser from a fresh factory on every call.
	 *
	 * @return A new SAXParser each time. NOT THREAD-SAFE.
	 */
	private static SAXParser newSAXParser()
	{
		SmartBearUtils.setupXmlParser();
		SAXParserFactory factory;

		try
		{
			// With external general and parameter entities turned off, the parser does not load
			// outside content named in the svn output.
			factory = SAXParserFactory.newInstance();
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			return factory.newSAXParser();
		}
		catch( ParserConfigurationException e )
		{
			throw new CollabClientUnexpectedException( "Error acquiring SAX Parser", e );
		}
		catch( SAXException e )
		{
			throw new CollabClientUnexpectedException( "Error acquiring SAX Parser", e );
		}
	}

	/**
	 * Group 7 (the fractional seconds) is matched but not used, so readIso8601Date drops
	 * everything below one second.
	 */
	private final static Pattern ZULU_DATETIME_PATTERN = Pattern.compile( "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d+)Z" );

	/**
	 * Returns the java.util.Date corresponding to a string of the format
	 * 2006-03-23T17:56:23.573116Z, a UTC-Zulu UTC date string with microseconds.
	 *
	 * @param iso8601date String in format 2006-03-23T17:56:23.573116Z
	 * @return a java.util.Date corresponding the above date.
	 */
	@SuppressWarnings( "deprecation" )
	protected static Date readIso8601Date( String iso8601date )
	{
		// For "2006-03-23T17:56:23.573116Z", this gives year 2006, month 2 (March, because months
		// here start at zero), day 23 and 17:56:23 UTC. A string that does not match throws a
		// RuntimeException.
		Matcher matcher = ZULU_DATETIME_PATTERN.matcher( iso8601date );

		if( !matcher.matches() )
			throw new RuntimeException( "error processing date: " + iso8601date );

		int year = NumberUtils.parseInteger( matcher.group( 1 ), -1 );
		int month = NumberUtils.parseInteger( matcher.group( 2 ), -1 ) - 1;
		int day = NumberUtils.parseInteger( matcher.group( 3 ), -1 );
		int hour = NumberUtils.parseInteger( matcher.group( 4 ), -1 );
		int minute = NumberUtils.parseInteger( matcher.group( 5 ), -1 );
		int second = NumberUtils.parseInteger( matcher.group( 6 ), -1 );

		return UtcDateUtils.UTC( UtcDateUtils.createYear( year ), month, day, hour, minute, second );
	}

	/**
	 * Each pattern captures the path or revision in group 1 where the exception needs one.
	 * Patterns marked CASE_INSENSITIVE ignore case; the others need exact case.
	 */
	private static final Pattern PATTERN_FILE_NOT_FOUND_ERROR = Pattern.compile( "'([^']+)' path not found", Pattern.CASE_INSENSITIVE );

	private static final Pattern PATTERN_REVISION_NOT_FOUND_ERROR = Pattern.compile( "File not found[^']+'([^']+)'", Pattern.CASE_INSENSITIVE );

	static final Pattern PATTERN_NOT_WORKING_COPY_ERROR = Pattern.compile( "svn: (?:warning: )?'([^']+)' is not a working copy", Pattern.CASE_INSENSITIVE );

	static final Pattern PATTERN_NOT_VERSIONED_RESOURCE_ERROR = Pattern.compile( "(.+):\\s+\\(Not a versioned resource\\)", Pattern.CASE_INSENSITIVE );

	private static final Pattern PATTERN_NO_SUCH_REVISION_ERROR = Pattern.compile( "svn: (?:E160006: )?No such revision (\\d+)", Pattern.CASE_INSENSITIVE );

	private static final Pattern PATTERN_SERVER_CERT_NOT_TRUSTED = Pattern.compile( "svn: OPTIONS of '.*': Server certificate verification failed: issuer is not trusted \\(.*\\)" );

	private static final Pattern PATTERN_ACCESS_FORBIDDEN = Pattern.compile( "svn: access to '.*' forbidden" );

	private static final Pattern PATTERN_NOT_UNDER_VERSION_CONTROL_ERROR = Pattern.compile( "svn: '([^']+)' is not under version control", Pattern.CASE_INSENSITIVE );
	private static final Pattern PATTERN_DAV_FORBIDDEN = Pattern.compile( "svn: PROPFIND of '.*': 403 Forbidden (.*)" );
	
	/**
	 * These variants also accept the numbered error or warning code that svn can put before the
	 * message, such as E155007 or W155010.
	 */
	static final Pattern PATTERN_NOT_WORKING_COPY_ERROR_17 = Pattern.compile( "svn: (?:warning: W155007: |E155007: )?'([^']+)' is not a working copy", Pattern.CASE_INSENSITIVE );
	static final Pattern PATTERN_NOT_VERSIONED_RESOURCE_ERROR_17 = Pattern.compile( "svn: (?:warning: W155010: |E155010: )?The node '([^']+)' was not found.", Pattern.CASE_INSENSITIVE );
	static final Pattern PATTERN_SERVER_CERT_NOT_TRUSTED_17 = Pattern.compile( "svn: E175002: OPTIONS of '.*': Server certificate verification failed: certificate has expired, certificate issued for a different hostname, issuer is not trusted \\(.*\\)" );
	static final Pattern PATTERN_ACCESS_FORBIDDEN_17 = Pattern.compile( "svn: E175013: Access to '.*' forbidden" );
	
}
