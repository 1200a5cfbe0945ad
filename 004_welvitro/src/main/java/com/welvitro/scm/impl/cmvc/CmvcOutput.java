/*
 * Parses the text lines of track and file view output into a keyword-to-value map plus named
 * column sections. All lines come from one forward-only reader, so each parseLine call resumes
 * where the previous one stopped, and keywords must be requested in their printed order. A keyword
 * that is never found uses up the remaining lines and makes the factory methods return null.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.scm.ScmUtils;
import com.welvitro.streams.ArrayTypedInputStream;
import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.util.ColumnedFields;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

class CmvcOutput
{
	/**
	 * A value starts this many characters after the start of its keyword: in "abstract      Add
	 * logging" the 8-letter keyword plus 6 spaces reach index 14, so the value is "Add logging".
	 */
	private static final int CMVC_KEYWORD_COLUMN_WIDTH = 14;

	protected static class VersionInfo
	{
		protected String version;
		protected String user;
		protected Date date;

		protected VersionInfo( HashMap<String, String> map )
		{
			version = map.get( "SID" );
			user = map.get( "user" );
			date = parseDateTime( map.get( "date" ) );
		}
	}

	/**
	 * One changes-section row: SID gives the version and pathName gives the server path.
	 */
	protected static class ChangeInfo
	{
		protected String version;
		protected String serverPath;

		protected ChangeInfo( HashMap<String, String> map )
		{
			version = map.get( "SID" );
			serverPath = map.get( "pathName" );
		}
	}

	private HashMap<String, ColumnedFields> sections;

	private BufferedTypedInputStream<String> reader;

	/**
	 * Keyword values collected by parseLine; CmvcTrackInternal keeps this same map object rather
	 * than a copy.
	 */
	protected HashMap<String, String> keywordValues;

	protected CmvcOutput(String[] output )
	{
		reader = BufferedTypedInputStream.createBuffered( new ArrayTypedInputStream( output ) );
		keywordValues = new HashMap<String, String>();
		sections = new HashMap<String, ColumnedFields>();
	}

	protected ColumnedFields getNamedSection( String name )
	{
		return sections.get( name );
	}

	protected void addSection( String sectionName, ColumnedFields section )
	{
		sections.put( sectionName, section );
	}

	/**
	 * Reads forward until a line contains keyword and stores its value. Returns false when input
	 * ends first or reading fails, and the failure is only logged at debug level.
	 */
	private boolean parseLine( String keyword )
	{
		try
		{
			String line;
			while( (line = reader.read()) != null )
			{
				if( parseKeyword( keyword, line ) )
					return true;
			}
		}
		catch( IOException e )
		{
			ScmUtils.getLog().debug( "error reading CMVC output line", e );
		}

		return false;
	}

	private boolean parseLine( String[] keywords )
	{
		try
		{
			String line;
			while( (line = reader.read()) != null )
			{
				if( parseKeywords( keywords, line ) )
					return true;
			}
		}
		catch( IOException e )
		{
			ScmUtils.getLog().debug( "error reading CMVC output line", e );
		}

		return false;
	}

	private boolean parseNamedSection( String sectionName )
	{
		try
		{
			String line;
			while( (line = reader.read()) != null )
			{
				if( line.startsWith( sectionName + ":" ) )
					break;
			}

			// section header not found
			if( line == null )
				return false;

			// ColumnedFields continues from the line after the header because it shares this
			// reader; a null result counts as no section.
			ColumnedFields cf = ColumnedFields.parseColumnedFields( reader );
			if( cf == null )
				return false;

			addSection( sectionName, cf );
			return true;
		}
		catch( IOException e )
		{
			ScmUtils.getLog().debug( "error reading CMVC output line", e );
		}

		return false;
	}

	private boolean parseKeyword( String keyword, String line )
	{
		int i = line.indexOf( keyword );
		if( i < 0 )
			return false;

		parseKeywordValue( keywordValues, keyword, line.substring( i ) );
		return true;
	}

	private boolean parseKeywords( String[] keywords, String line )
	{
		String input = line;
		// Works right to left: the last keyword's value runs to the end of the line, then the line
		// is cut at that keyword so the earlier keyword's value stops before it. For "releaseName
		// r1  compName      c1", compName yields "c1" and then releaseName yields "r1".
		for( int i = keywords.length - 1; i >= 0; i-- )
		{
			int j = input.lastIndexOf( keywords[i] );
			if( j < 0 )
				return false;

			parseKeywordValue( keywordValues, keywords[i], input.substring( j ) );
			input = input.substring( 0, j );
		}

		return true;
	}

	private static void parseKeywordValue( HashMap<String, String> map, String keyword, String input )
	{
		// A keyword with no text past the value column is stored as an empty string, so lookups
		// see "" rather than null.
		if( input.length() > CMVC_KEYWORD_COLUMN_WIDTH )
			map.put( keyword, input.substring( CMVC_KEYWORD_COLUMN_WIDTH ).trim() );
		else
			map.put( keyword, "" );
	}

	/**
	 * Dates are read as yyyy/MM/dd HH:mm:ss in UTC; text that fails to parse yields
	 * UtcDateUtils.UTC() instead of an exception.
	 */
	protected static Date parseDateTime( String s )
	{
		try
		{
			return getFormatter().parse( s );
		}
		catch( ParseException pe )
		{
			return UtcDateUtils.UTC();
		}
	}

	private static DateFormat createDateFormat( String stringFormat )
	{
		DateFormat format = new SimpleDateFormat( stringFormat );
		format.setTimeZone( UtcDateUtils.UTC_TIMEZONE );
		return format;
	}
	/**
	 * A new formatter per call means no SimpleDateFormat, which keeps parse state, is shared
	 * across threads.
	 */
	private static DateFormat getFormatter()
	{
		return createDateFormat( "yyyy/MM/dd HH:mm:ss" );
	}

	/**
	 * Returns null for empty input or when any of the sixteen header keywords is not found in
	 * order; the changes section is optional, so its result is ignored.
	 */
	protected static CmvcTrackInternal parseTrackCommand( String[] lines )
	{
		if( lines == null || lines.length <= 0 )
			return null;

		CmvcOutput output = new CmvcOutput( lines );
		if( !output.parseLine( "releaseName" ) )
			return null;
		if( !output.parseLine( "prefix" ) )
			return null;
		if( !output.parseLine( "name" ) )
			return null;
		if( !output.parseLine( "type" ) )
			return null;
		if( !output.parseLine( "reference" ) )
			return null;
		if( !output.parseLine( "abstract" ) )
			return null;
		if( !output.parseLine( "state" ) )
			return null;
		if( !output.parseLine( "target" ) )
			return null;
		if( !output.parseLine( "actual" ) )
			return null;
		if( !output.parseLine( "addDate" ) )
			return null;
		if( !output.parseLine( "lastUpdate" ) )
			return null;
		if( !output.parseLine( "userLogin" ) )
			return null;
		if( !output.parseLine( "userName" ) )
			return null;
		if( !output.parseLine( "userArea" ) )
			return null;
		if( !output.parseLine( "baseLevel" ) )
			return null;
		if( !output.parseLine( "aparMode" ) )
			return null;

		output.parseNamedSection( "changes" );

		return new CmvcTrackInternal( output );
	}

	/**
	 * Same scheme for file output: each paired keyword list is read from a single line, and the
	 * versions section is optional.
	 */
	protected static CmvcFileInternal parseFileCommand( String[] lines )
	{
		if( lines == null || lines.length <= 0 )
			return null;

		CmvcOutput output = new CmvcOutput( lines );
		if( !output.parseLine( "nuPathName" ) )
			return null;
		if( !output.parseLine( "pathName" ) )
			return null;
		if( !output.parseLine( "baseName" ) )
			return null;
		if( !output.parseLine( new String[] { "releaseName", "compName" } ) )
			return null;
		if( !output.parseLine( new String[] { "nuVersionSID", "versionSID" } ) )
			return null;
		if( !output.parseLine( new String[] { "userLogin", "lastUpdate" } ) )
			return null;
		if( !output.parseLine( new String[] { "nuAddDate", "addDate" } ) )
			return null;
		if( !output.parseLine( new String[] { "nuDropDate", "dropDate" } ) )
			return null;
		if( !output.parseLine( "translation" ) )
			return null;
		if( !output.parseLine( new String[] { "file mode", "file type" } ) )
			return null;
		if( !output.parseLine( new String[] { "codepage", "ownerLogin" } ) )
			return null;

		output.parseNamedSection( "versions" );

		return new CmvcFileInternal( output );
	}
}
