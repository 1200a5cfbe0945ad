package com.welvitro.ccollab.datamodel;

import com.welvitro.scm.IScmSystem;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Changelist extends EngineObjectBase<Changelist, ChangelistData>
{
	public static final Changelist[] EMPTY_ARRAY = new Changelist[0];
	public static final Comparator<Changelist> BY_DATE;
	static
	{
		// Orders by date, then by id, so changelists with equal dates still sort in a stable
		// order.
		BY_DATE = new Comparator<Changelist>()
		{
			public int compare( Changelist x, Changelist y )
			{
				int cmp = x.getDate().compareTo( y.getDate() );
				if( cmp == 0 )
				{
					cmp = x.getId().compareTo( y.getId() );
				}
				return cmp;
			}
		};
	}

	public static final String URL_CHANGELIST_SCM_IDENTIFIER = "URL";

	/**
	 * Also used as ChangelistData.MAX_LENGTH_COMMENT, so both limits change together.
	 */
	public static final int COMMENT_TRUNCATE_LENGTH = 16384;
	public static final int SCM_ID_TRUNCATE_LENGTH = 32;

	private boolean createdByPR;
	/**
	 * Starts as an immutable empty list, so the getter returns a non-null list until a setter
	 * replaces it; adding to it throws.
	 */
	private List<String> changelistLog = Collections.emptyList();

	public Changelist( Engine engine, ChangelistData data )
	{
		super( engine, data );
	}

	public static Comparator<Changelist> getComparatorByDate()
	{
		return BY_DATE;
	}

	/**
	 * Returns each version of the changelists plus each non-null previous version, de-duplicated
	 * and unordered. This also sorts the caller's list in place through getAllVersions.
	 */
	public static Set<Version> getAllVersionsWithPrevious( List<Changelist> changelists )
	{
		List<Version> curVersions = getAllVersions( changelists );
		// Doubled capacity leaves room for one previous version per current version.
		Set<Version> result = new HashSet<Version>( curVersions.size()*2 );

		for( Version v:curVersions )
		{
			Version prev = v.getPreviousVersion();
			if( prev!=null )
			{
				result.add( prev );
			}
		}
		result.addAll( curVersions );

		return result;
	}

	/**
	 *  Does prefetch on version because version.getPrevious required access to
	 *  the database
	 *
	 */
	public static void prefetchVersionsAndPrevious( List<Changelist> changelists )
	{
		// The engine is taken from the first element, so an empty list must return early; all
		// changelists are assumed to share that engine.
		if( changelists.size()==0 )
		{
			return;
		}
		Engine engine = changelists.get( 0 ).getEngine();

		Set<Integer> previousVersionIds = new HashSet<Integer>( 300 );  // in case large changelist
		Set<Integer> commitChangelistIds = new HashSet<Integer>( 300 );  // in case large changelist

		// Caps the prefetch at 1000000 versions.
		List<Version> versions = engine.versionsFind( 1000000, changelists );
		for( Version v:versions )
		{
			previousVersionIds.add( v.data.prevVersionId );
			Integer commitId = v.data.changelistCommitId;
			// A null or zero commit id means there is no commit changelist to load.
			if( commitId != null && commitId.intValue() != 0 )
			{
				commitChangelistIds.add( v.data.changelistCommitId );
			}
		}

		// The returned lists here and below are not used; the queries run only for their prefetch
		// effect.
		List<Version> prevVersions = engine.queryObjectsByIds( VersionData.class, previousVersionIds );
		for( Version prev:prevVersions )
		{
			commitChangelistIds.add( prev.data.changelistCommitId );
		}

		engine.queryObjectsByIds( ChangelistData.class, commitChangelistIds );
	}


	/**
	 * Sorts the caller's list in place by date, then sorts the collected versions by version date.
	 * Each changelist contributes at most 10000 versions.
	 */
	public static List<Version> getAllVersions( List<Changelist> changelists )
	{
		Collections.sort( changelists, getComparatorByDate() );
		List<Version> versionList = new ArrayList<Version>();
		for( Changelist changelist:changelists )
		{
			versionList.addAll( changelist.getVersions() );
		}
		Collections.sort( versionList, Version.getComparatorByDate() );
		return versionList;
	}

	public String[] getFilePaths()
	{
		return getFilePaths( Collections.singletonList( this ) );
	}

	/**
	 * Paths are de-duplicated and sorted; an empty list gives an empty array.
	 */
	public static String[] getFilePaths( List<Changelist> changelists )
	{
		HashSet<String> set = new HashSet<String>();
		for( Changelist changelist: changelists )
		{
			List<Version> versions = changelist.getVersions();
			for( Version version: versions )
			{
				set.add( version.getFilePath() );
			}
		}
		String[] paths = set.toArray( new String[set.size()] );
		Arrays.sort( paths );
		return paths;
	}

	public String getScmIdentifier()
	{
		return data.scmIdentifier;
	}

	/*
	 * return the scm id truncated to its first 29 characters
	 */
	public String getScmIdentifierClean()
	{
		// Ids of 29 or more characters are cut to 29, so a 32-character id loses its last 3; null
		// and shorter ids are returned unchanged.
		final String scmIdentifier = getScmIdentifier();

		if( StringUtils.isNotEmpty( scmIdentifier ) && scmIdentifier.length() >= 29 )
		{
			return scmIdentifier.substring( 0, 29 );
		}
		else
		{
			return scmIdentifier;
		}
	}

	void setScmIdentifier( String scmIdentifier )
	{
		data.scmIdentifier = scmIdentifier;
	}

	/**
	 * Checks scm admin to see if we can treat this changelist as an atomic
	 * changelist.
	 * @return true if our scm supports atomic changelists
	 */
	public boolean isAtomic()
	{
		Scm scm = getScm();
		if( scm == null )
			return false;

		IScmSystem system = scm.getScmSystem();
		if( system == null )
			return false;

		// Local-atomic systems need only a non-blank id; submitted-atomic systems also require
		// that the changelist is not local.
		if( system.supportsLocalAtomicChangelists() )
		{
			// if it has an scm identifer then it's a submitted changelist
			return StringUtils.isNotBlank( data.scmIdentifier );
		}
		else if( system.supportsSubmittedAtomicChangelists() )
		{
			// identifier is set and it's not a local change then it's no longer
			// a local change.
			return StringUtils.isNotBlank( data.scmIdentifier ) && !isLocal();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns a pretty version of the identifier (e.g. "Upload" for upload changelists)
	 *
	 * @return formatted identifier
	 */
	public String getFormattedIdentifier()
	{
		String scmId = getScmIdentifier();
		// Null or empty ids become "". SCM id 1, the ChangelistData default, is shown as "Upload".
		// With no Scm or no Scm system, the raw id is returned.
		if( scmId == null || scmId.length() == 0 )
		{
			scmId = "";
		}
		else
		{
			Scm scm = getScm();
			if( scm != null )
			{
				if( scm.getId().intValue() == 1 )
				{
					scmId = "Upload";
				}
				else
				{
					IScmSystem scmSystem = scm.getScmSystem();
					if( scmSystem != null )
						scmId = scmSystem.formatChangelist( scmId );
				}
			}
		}
		return scmId;
	}

	/**
	 * If set then this is a guid that represents a local, un-submitted
	 * changelist. If not set then this is submitted atomic changelist and
	 * {@link #getScmIdentifier} should have a value.
	 *
	 * @return GUID
	 */
	public String getLocalGuid()
	{
		return data.localGuid;
	}

	public boolean isLocal()
	{
		return StringUtils.isNotBlank( data.localGuid );
	}

	public Date getDate()
	{
		return data.date;
	}

	public Date getUploadedDate()
	{
		return data.uploadedDate;
	}

	void setDate( Date date )
	{
		// A null date is ignored and the previous date is kept.
		if( date!=null )
		{
			data.date = date;
		}
	}

	public String getAuthor()
	{
		return data.author;
	}

	public User getUser()
	{
		return getEngine().userByLogin( getAuthor() );
	}

	public String getComment()
	{
		return data.comment;
	}

	public List<Version> getVersions()
	{
		// Runs a new query on every call and returns at most 10000 versions.
		return getEngine().versionsFind( 10000, this, null, null );
	}

	public boolean isValid()
	{
		return data.valid.equals( Engine.CHAR_Y );
	}

	public void setValid( boolean isValid )
	{
		data.valid = isValid ? Engine.CHAR_Y : Engine.CHAR_N;
	}

	public boolean isUpstream()
	{
		return data.upstream.equals( Engine.CHAR_Y );
	}

	public void setUpstream( boolean isUpstream )
	{
		data.upstream = isUpstream ? Engine.CHAR_Y : Engine.CHAR_N;
	}

	public boolean isMerge()
	{
		// The stored merge flag applies only to PR-created changelists. For any other changelist,
		// setMerge has no effect here, and the result depends only on a case-insensitive "Merge"
		// prefix on the comment.
		if ( createdByPR )
		{
			return data.merge.equals( Engine.CHAR_Y );
		}
		else
		{
			// otherwise treat changelists whose comment starts with "Merge" as merges
			return Strings.startsWithIgnoreCase( data.comment, "Merge" );
		}
	}

	public void setMerge( boolean isMerge )
	{
		data.merge = isMerge ? Engine.CHAR_Y : Engine.CHAR_N;
	}

	/**
	 * Get a map of <filePath:Version> entries for this changelist.
	 * The map is NOT synchronized. Access to the map is not synchronized.
	 * @return Map
	 */
	public Map<String, Version> getPathToVersionMap()
	{
		// Built on first use and never rebuilt, so later version changes are not seen. Duplicate
		// paths keep the last version. A capacity of 1.5x (100 versions gives 150) keeps the load
		// below 0.75, so the map never rehashes.
		if( cachedPathToVersionMap == null )
		{
			List<Version> versions = getVersions();
			cachedPathToVersionMap = new HashMap<String, Version>( versions.size()*3/2 );
			for( Version version : versions )
			{
				cachedPathToVersionMap.put( version.getFilePath(), version );
			}
		}
		return cachedPathToVersionMap;
	}

	private HashMap<String, Version> cachedPathToVersionMap = null;

	/**
	 * Return a Version having a filePath exactly matching the given filePath string from the list of Versions for this changelist.
	 * @param filePath a String, the filePath we are looking for.
	 * @return Version matching the filePath of the parameter.
	 */
	public Version getVersionByFilePath( String filePath )
	{
		return getPathToVersionMap().get( filePath );
	}

	public Scm getScm()
	{
		return getEngine().loadEngineObjectById( Scm.class, data.scmId );
	}

	public boolean isNoneScm()
	{
		return data.scmId.equals( getEngine().scmNone().getId() );
	}

	public String getHostGuid()
	{
		return data.hostGuid;
	}

	/**
	 * Creates a map from Scm to List of Changelists that are related to the particular Scm. Map entries are sorted
	 * in order from the most recent Scm to the least recent one.
	 *
	 * @param changelists list of changelists to analyze
	 * @return sorted map with structure [scm] -> [changelist1, changelist2, ...]
	 */
	public static Map<Scm, List<Changelist>> getMappingScmToChangelists(List<Changelist> changelists)
	{
		// Null or empty input returns an immutable empty map.
		if (changelists == null || changelists.isEmpty())
		{
			return Collections.emptyMap();
		}

		// At least 16; for example, 40 changelists give 60.
		int capacity = changelists.size() < 16 ? 16 : changelists.size() * 3 / 2; // scms count. Let's take some big value

		// for auxiliary purposes we will reveal all scm-changelist entries
		Map<Scm, List<Changelist>> transitionMap = new HashMap<Scm, List<Changelist>>(capacity);

		// map scm to changelists. Each scm could have more than one changelist related to it
		for (Changelist changelist : changelists)
		{
			Scm scm = changelist.getScm();
			List<Changelist> list = transitionMap.get(scm);
			if (list == null)
			{
				list = new ArrayList<Changelist>();
				transitionMap.put(scm, list);
			}
			list.add(changelist);
		}

		// transform map to array to sort the order of entries.
		Scm[] scmsInOrder = new Scm[transitionMap.size()];
		transitionMap.keySet().toArray(scmsInOrder);

		Arrays.sort(scmsInOrder, new Comparator<Scm>()
		{
			public int compare(Scm x, Scm y)
			{
				// Reversed arguments sort by descending id, so the highest id comes first.
				return CompareUtils.compare(y.getId(), x.getId());
			}
		});

		// re-map scm:changelist entries on new map with well-ordered keys
		Map<Scm, List<Changelist>> result = new LinkedHashMap<Scm, List<Changelist>>(capacity);
		for (Scm scm : scmsInOrder)
		{
			result.put(scm, transitionMap.get(scm));
		}

		return result;
	}

	public String getStatus()
	{
		return isValid() ? "OK" : "Removed";
	}

	public boolean isCommonChangelist()
	{
		// Common means valid and not upstream.
		return isValid() && !isUpstream();
	}

	public boolean isCreatedByPR()
	{
		return createdByPR;
	}

	public void setCreatedByPR( boolean createdByPR )
	{
		this.createdByPR = createdByPR;
	}

	public List<String> getChangelistLog()
	{
		return changelistLog;
	}

	public void setChangelistLog( List<String> changelistLog )
	{
		this.changelistLog = changelistLog;
	}
}
