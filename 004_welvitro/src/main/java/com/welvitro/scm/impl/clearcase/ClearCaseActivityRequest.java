package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.UtcDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Lookups over a fixed activity list, keeping the list's order.
 */
public class ClearCaseActivityRequest
{
	private final OrderedActivityCache cache;

	public ClearCaseActivityRequest( List<ClearCaseActivity> activities )
	{
		// A repeated name replaces the earlier activity but keeps the first one's position.
		this.cache = new OrderedActivityCache( activities );
	}

	/**
	 * Get the rebase activities following the named activity
	 * @param activityName the activity to find rebases for
	 * @return the list of rebases that occured after this activity
	 */
	public List<ClearCaseActivity> getRebaseActivities( String activityName )
	{
		return cache.getRebaseActivities( activityName );
	}

	/**
	 * Check if a file with the given name was changed in any of a set of rebase activities
	 * 
	 * @param activityName
	 * @param filename
	 * @return true if the given file is present in any of the rebase activities after the named
	 *         activity
	 */
	public boolean hasRebaseVersion( String activityName, String filename )
	{
		for( ClearCaseActivity rebase : getRebaseActivities( activityName ) )
		{
			if( rebase.getVersions( filename ) != null )
				return true;
		}
		return false;
	}

	/**
	 * Get a subset of activities
	 * @param activityNames the activity names
	 * @return the requested activities
	 */
	public List<ClearCaseActivity> getNamedActivities( List<String> activityNames )
	{
		List<ClearCaseActivity> subset = new ArrayList<ClearCaseActivity>( activityNames.size() );
		for( String activityName : activityNames )
		{
			// Unknown names are skipped silently. The result follows the order of the arguments.
			ClearCaseActivity activity = cache.map.get( activityName );
			if( activity != null )
				subset.add( activity );
		}
		return subset;
	}

	/**
	 * Create a pseudo activity item that contains the latest version of all
	 * items in all activities in the map, in the proper order
	 * 
	 * @return the "all changes" activity
	 */
	public ClearCaseActivity getAllActivitesAsOne()
	{
		StringBuilder title = new StringBuilder( 30 * cache.map.size() );
		String owner = null;
		String stream = null;

		Map<String, LinkedHashSet<String>> versionMap = new TreeMap<String, LinkedHashSet<String>>();
		for( ClearCaseActivity activity : cache.map.values() )
		{
			// Owner and stream come from the first activity whose value is non-empty.
			if( StringUtils.isEmpty( owner ) )
				owner = activity.getOwner();

			if( StringUtils.isEmpty( stream ) )
				stream = activity.getStream();

			title.append( title.length() == 0 ? "Review of " : ", " ).append( activity.getName() );
			for( String path : activity.getPaths() )
			{
				LinkedHashSet<String> versions = versionMap.get( path );
				if( versions == null )
					versionMap.put( path, versions = new LinkedHashSet<String>() );

				// The set drops versions repeated across activities and keeps first-seen order.
				for( String version : activity.getVersions( path ) )
					versions.add( version );
			}
		}

		// sort the version lists IF possible
		Map<String, List<String>> sortedVersionMap = new LinkedHashMap<String, List<String>>();
		for( Map.Entry<String, LinkedHashSet<String>> entry : versionMap.entrySet() )
		{
			boolean canSort = true;

			String path = entry.getKey();
			Set<String> set = entry.getValue();
			List<ClearCaseVersion> list = new ArrayList<ClearCaseVersion>( set.size() );
			// Sorting happens only when every version parses and all share one branch. Otherwise
			// first-seen order is kept.
			if( set.size() < 2 )
			{
				canSort = false; // if only one, we might as well leave it
			}
			else
			{
				try
				{
					String branch = null;
					for( String v : set )
					{
						ClearCaseVersion version = new ClearCaseVersion( v );
						if( branch == null )
							branch = version.getBranch();
						else if( !StringUtils.equals( branch, version.getBranch() ) )
						{
							canSort = false;
							break;
						}

						list.add( version );
					}
				}
				catch( ScmCommunicationException ce )
				{
					canSort = false;
				}

				if( !canSort )
					ScmUtils.getLog().debug( "Cannot sort versions for file " + path );
			}

			List<String> sortedList;
			if( canSort )
			{
				Collections.sort( list );

				sortedList = new ArrayList<String>( list.size() );
				// sorted oldest-to-newest, but we want newest-to-oldest in this list
				for( ClearCaseVersion version : list )
					sortedList.add( 0, version.getVersionString() );
			}
			else
				sortedList = new ArrayList<String>( set );

			sortedVersionMap.put( path, sortedList );
		}

		// The date is the current time, not any activity's date.
		return new ClearCaseActivity( title.toString(), owner, UtcDateUtils.UTC(), stream, "Review of all activities",
				sortedVersionMap );
	}

	private static class OrderedActivityCache
	{
		protected final LinkedHashMap<String, ClearCaseActivity> map;

		public OrderedActivityCache( List<ClearCaseActivity> activities )
		{
			map = new LinkedHashMap<String, ClearCaseActivity>();
			for( ClearCaseActivity act : activities )
				map.put( act.getName(), act );
		}

		/**
		 * Collects rebases from the named activity onward, including the named one itself if it is
		 * a rebase. An empty name matches from the first activity; an unknown name gives an empty
		 * list.
		 */
		public List<ClearCaseActivity> getRebaseActivities( String activityName )
		{
			List<ClearCaseActivity> rebases = new ArrayList<ClearCaseActivity>();
			boolean found = false;
			for( ClearCaseActivity act : map.values() )
			{
				if( !found )
				{
					if( StringUtils.isEmpty( activityName ) || StringUtils.equals( activityName, act.getName() ) )
						found = true;

					if( !found )
						continue;
				}

				if( act.isRebase() )
					rebases.add( act );
			}

			return rebases;
		}

	}
}
