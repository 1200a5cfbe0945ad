package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.streams.ArrayTypedInputStream;
import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Wrapper for ClearCase activities
 */
public class ClearCaseActivity
{
	private final String name;
	private final String title;
	private final String owner;
	private final Date date;
	private final String stream;
	private final String extendedActivityName;
	private final boolean localContent;
	private final Map<String, List<String>> versionMap;
	/**
	 * Set only by the pseudo-activity constructor.
	 */
	private boolean all = false;

	public ClearCaseActivity( String name, String title, String owner, Date date, String stream, String extendedActivityName, boolean localContent, Map<String, List<String>> versionMap )
	{
		this.name = name;
		this.title = title;
		this.owner = owner;
		this.date = date;
		this.stream = stream;
		this.extendedActivityName = extendedActivityName;
		this.localContent = localContent;
		this.versionMap = versionMap;
	}

	/**
	 * Special case for the All Activities pseudo activity
	 * 
	 * @param title
	 * @param owner
	 * @param date
	 * @param stream
	 * @param extendedActivityName
	 * @param versionMap
	 */
	ClearCaseActivity( String title, String owner, Date date, String stream, String extendedActivityName, Map<String, List<String>> versionMap )
	{
		// The pseudo activity is always named "all" and never reports local content.
		this( "all", title, owner, date, stream, extendedActivityName, false, versionMap );
		all = true;
	}

	/**
	 * Parse a list of activities into a List of ClearCaseActivity instances
	 * @param array output of lsactivity command
	 * @return the list of ClearCaseActivity instances
	 * @throws ScmCommunicationException
	 */
	public static List<ClearCaseActivity> parseOutput( String[] array ) throws ScmCommunicationException
	{
		List<ClearCaseActivity> list = new ArrayList<ClearCaseActivity>();
		BufferedTypedInputStream<String> reader = BufferedTypedInputStream.createBuffered( (ITypedInputStream) new ArrayTypedInputStream(
				array ) );

		ClearCaseActivity activity;
		try
		{
			// readOne returns null once the array is exhausted. An IOException also ends the loop,
			// and activities read so far are kept.
			while( ( activity = readOne( reader ) ) != null )
				list.add( activity );
		}
		catch( IOException e )
		{
			// OK, end of stream
		}

		try
		{
			// Sorted with CompareUtils.compareDates. If sorting fails, the error is logged and the
			// unsorted list is returned.
			if( list.size() > 1 )
			{
				ClearCaseActivity[] activities = list.toArray( new ClearCaseActivity[list.size()] );
				Arrays.sort( activities, new Comparator<ClearCaseActivity>()
				{
					@Override
					public int compare( ClearCaseActivity x, ClearCaseActivity y )
					{
						Date d1 = x.getDate();
						Date d2 = y.getDate();
						return CompareUtils.compareDates( d1, d2 );
					}
				} );

				// Arrays.asList gives a fixed-size list, so callers cannot add to or remove from a
				// sorted result.
				list = Arrays.asList( activities );
			}
		}
		catch( Exception e )
		{
			ScmUtils.getLog().debug( "Error sorting activities", e );
		}
		return list;
	}

	/**
	 * read items from the line buffer until the next line containing "activity ".
	 * 
	 * @param reader the buffered input stream
	 * @return new or null
	 */
	private static ClearCaseActivity readOne( BufferedTypedInputStream<String> reader ) throws IOException,
			ScmCommunicationException
	{
		List<String> lines = null;
		String line;

		// Lines before the first activity header are dropped. The next header is only peeked, so
		// it begins the following activity.
		while( ( line = reader.peek() ) != null )
		{
			if( parseActivity( line ) != null )
			{
				if( lines != null )
					break;

				lines = new ArrayList<String>();
			}

			line = reader.read();
			if( lines != null )
				lines.add( line );
		}

		return lines != null ? parseOne( lines ) : null;
	}

	/**
	 * Create an activity from a list of output lines
	 * 
	 * @param lines
	 * @return
	 * @throws ScmCommunicationException
	 */
	public static ClearCaseActivity parseOne( List<String> lines ) throws ScmCommunicationException
	{
		List<ClearCaseDecoratedName> decoratedNames = null;
		String activityName = null;
		String activityOwner = null;
		String activityTitle = null;
		Date activityDate = null;
		String stream = null;

		for( String line : lines )
		{
			line = line.trim();

			String s = ClearCaseActivity.parseActivity( line );
			if( s != null )
				activityName = s;

			else if( decoratedNames == null )
			{
				// Header fields are read until this marker; after it every line is treated as a
				// versioned path.
				if( line.startsWith( "change set versions:" ) ) //$NON-NLS-1$
				{
					decoratedNames = new ArrayList<ClearCaseDecoratedName>();
				}
				else
				{
					Date date;

					if( ( date = parseCreationInfo( line ) ) != null )
						activityDate = date;
					else
					{
						// Splits at the first colon plus whitespace, so values containing ": "
						// stay whole, e.g. "title: fix: crash" gives "title" and "fix: crash".
						String[] parts = line.split( ":\\s+", 2 );
						if( parts.length > 1 )
						{
							if( "owner".equals( parts[0] ) ) //$NON-NLS-1$
								activityOwner = parts[1];
							else if( "title".equals( parts[0] ) )
								activityTitle = parts[1];
							else if( "stream".equals( parts[0] ) ) //$NON-NLS-1$
								stream = parts[1];
						}
					}
				}
			}
			else
			{
				try
				{
					ClearCaseDecoratedName name = new ClearCaseDecoratedName( line );
					// The change set ends at the first line that is neither a view extended path
					// nor versioned. Unparseable lines are logged and skipped.
					if( ClearCaseUtils.isViewExtendedPath( line ) || name.getVersion() != null )
						decoratedNames.add( name );
					else
						break;
				}
				catch( ScmCommunicationException e )
				{
					ScmUtils.getLog().debug( "Ignoring unparseable line in activity: " + line, e );
				}
			}
		}

		if( activityDate == null )
			throw new ScmCommunicationException( "No date found for activity " + activityName );

		boolean localContent = false;

		// build map items per filename, sorted by branch and ordinal within branch
		Map<String, List<ClearCaseVersion>> versionMap = new TreeMap<String, List<ClearCaseVersion>>();
		if( decoratedNames != null )
		{
			for( ClearCaseDecoratedName decoratedName : decoratedNames )
			{
				ClearCaseVersion version = decoratedName.getClearCaseVersion();
				if( version == null )
					continue;

				if( version.isCheckedOut() )
					localContent = true;

				List<ClearCaseVersion> versionsByFile = versionMap.get( decoratedName.getFilename() );
				if( versionsByFile == null )
				{
					versionsByFile = new ArrayList<ClearCaseVersion>();
					versionMap.put( decoratedName.getFilename(), versionsByFile );
				}

				// Inserts before the first entry on the same branch with a lower ordinal, so
				// ordinals within a branch run newest first. For example, adding 3, 5, 4 on one
				// branch gives 5, 4, 3.
				int i;
				for( i = 0; i < versionsByFile.size(); i++ )
				{
					ClearCaseVersion current = versionsByFile.get( i );
					if( StringUtils.equals( version.getBranch(), current.getBranch() ) && version.getOrdinal() > current.getOrdinal() )
						break;
				}

				versionsByFile.add( i, version );
			}
		}

		Map<String, List<String>> versionLists = new TreeMap<String, List<String>>();
		for( Map.Entry<String, List<ClearCaseVersion>> entry : versionMap.entrySet() )
		{
			List<String> versions = new ArrayList<String>( entry.getValue().size() );
			for( ClearCaseVersion v : entry.getValue() )
			{
				versions.add( v.getVersionString() );
			}
			versionLists.put( entry.getKey(), versions );
		}

		// A stream line is required. Its text from '@' onward is appended to the name, e.g. "act1"
		// with stream "s1@\vob" gives "act1@\vob".
		int i = stream.indexOf( '@' );
		String extendedActivityName = i >= 0 ? activityName + stream.substring( i ) : activityName;

		return new ClearCaseActivity( activityName, activityTitle, activityOwner, UtcDateUtils.UTC( activityDate.getTime() ),
				stream, extendedActivityName, localContent, versionLists );
	}

	/**
	 * the internal ClearCase activity name
	 * @return
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * the human readable title for the activity
	 * @return
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * The name of the user that created the activity
	 * @return
	 */
	public String getOwner()
	{
		// The stored owner keeps its domain; only the returned value is stripped.
		return ScmUtils.stripDomainFromUsername( owner );
	}

	public Date getDate()
	{
		return date;
	}

	/**
	 * check if the activity has any local content, i.e. items
	 * that are checked out
	 * 
	 * @return
	 */
	public boolean hasLocalContent()
	{
		return localContent;
	}


	/**
	 * the stream name for this activity
	 * @return
	 */
	public String getStream()
	{
		// Never null; an empty string when no stream was parsed.
		return StringUtils.defaultString( stream );
	}

	/**
	 * the extended name for the activity, including the stream
	 * @return
	 */
	public String getExtendedActivityName()
	{
		return extendedActivityName;
	}

	public boolean isRebase()
	{
		// Rebases are recognised only by a case-sensitive "rebase" title prefix.
		return title != null && title.startsWith( "rebase" );
	}

	/**
	 * Get a list of the names of the items changed in this activity
	 * @return
	 */
	public List<String> getPaths()
	{
		// Returns a copy, so callers may modify it.
		return new ArrayList<String>( versionMap.keySet() );
	}

	/**
	 * get a list of the versions for the changes of the given file for this acticity
	 * @param filename
	 * @return the versions or null
	 */
	public List<String> getVersions( String filename )
	{
		List<String> versions = versionMap.get( filename );
		if( versions == null )
			return null;

		// Stored lists are never empty, because a file's list is created only when a version is
		// added to it.
		Validate.isTrue( !versions.isEmpty() );

		return Collections.unmodifiableList( versions );
	}

	public boolean isAll()
	{
		return all;
	}

	/**
	 * utility method to determine if a lsactivity output line names an activity, and if so, return
	 * its name.
	 * @param line An activity output line. should always begin with "activity "
	 * @return the name if it is an activity line, otherwise null.
	 */
	static String parseActivity( String line )
	{
		Matcher matcher;

		// For a line like activity "act1" this yields act1.
		return line.startsWith( "activity" ) //$NON-NLS-1$
				&& ( matcher = PATTERN_ACTIVITY_NAME.matcher( line ) ).matches() ? matcher.group( 1 ) : null;
	}

	private final static Pattern PATTERN_ACTIVITY_NAME = Pattern.compile( "[^\"].*\"([^\"].*)\".*" ); //$NON-NLS-1$

	private static Date parseCreationInfo( String line )
	{
		Date date = null;
		Matcher matcher;
		// The text before the last " by " is handed to ClearCaseUtils.parseDate.
		if( !StringUtils.isEmpty( line ) && line.charAt( 0 ) != '"' && line.indexOf( " by " ) >= 0
				&& ( matcher = PATTERN_CREATION_LINE.matcher( line ) ).matches() )
		{
			date = ClearCaseUtils.parseDate( matcher.group( 1 ) );
		}

		return date;
	}

	private final static Pattern PATTERN_CREATION_LINE = Pattern.compile( "(.*) by (.*)" ); //$NON-NLS-1$
}
