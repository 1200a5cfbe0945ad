package com.welvitro.ccollab.datamodel;

import com.welvitro.scm.IScmSystem;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.commons.ArrayUtils;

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

/**
 * Represents changelist in source control system.
 * 
 */
public final class Changelist extends EngineObjectBase<Changelist, ChangelistData>
{
	public static final Changelist[] EMPTY_ARRAY = new Changelist[0];

	/**
	 * Ties on date fall back to the id, so distinct changelists never compare equal. A null date
	 * would throw.
	 */
	public static final Comparator<Changelist> BY_DATE = new Comparator<Changelist>()
	{
		public int compare(Changelist x, Changelist y)
		{
			int cmp = x.getDate().compareTo(y.getDate());
			if (cmp == 0)
				cmp = x.getId().compareTo(y.getId());
			return cmp;
		}
	};

	/**
	 * Special value for changelist scm identifier field, if it is based on external url (like svn).
	 */
	public static final String URL_CHANGELIST_SCM_IDENTIFIER = "URL";

	public static final int COMMENT_TRUNCATE_LENGTH = 16384;

	public static Comparator<Changelist> getComparatorByDate()
	{
		return BY_DATE;
	}

	public static Set<Version> getAllVersionsWithPrevious(Changelist[] changelists)
	{
		final List<Version> curVersions = getAllVersions(changelists);
		// Sized for each current version plus at most one previous version.
		final Set<Version> result = new HashSet<Version>(curVersions.size() * 2);
		for (Version v : curVersions)
		{
			final Version prev = v.getPreviousVersion();
			if (prev != null)
				result.add(prev);
		}
		// Being a set, a version that is both current and another's previous appears once. The
		// date order from getAllVersions() is lost.
		result.addAll(curVersions);
		return result;
	}

	// Prefetches the changelists' versions, their previous versions, and the commit
	// changelists of both.
	public static void prefetchVersionsAndPrevious(Changelist[] changelists)
	{
		// An empty array returns at once; a null array throws.
		if (changelists.length == 0)
			return;
		final Engine engine = changelists[0].getEngine();
		final Set<Integer> versionIds = new HashSet<Integer>(300);
		final Set<Integer> changelistIds = new HashSet<Integer>(300);

		// fetch versionIds and changelistIds
		final Version[] versions = engine.versionsFind(1000000, changelists);
		for (Version v : versions)
		{
			// Each previous-version id is collected; a zero or null commit id is skipped.
			versionIds.add(v.data.prevVersionId);

			Integer cid = v.data.changelistCommitId;
			if (cid != null && cid != 0)
				changelistIds.add(cid);
		}

		// now fetch previous versions, & their changelist's commit ids.
		Version[] prevVersions = (Version[]) engine.queryObjectsByIds(VersionData.class, versionIds);
		for (Version prev : prevVersions)
			changelistIds.add(prev.data.changelistCommitId);

		// finally, fetch all changelists
		engine.queryObjectsByIds(ChangelistData.class, changelistIds);
	}

	public static List<Version> getAllVersions(Changelist[] changelists)
	{
		// The caller's array is reordered in place. Collections.sort below is stable, so versions
		// with equal dates keep changelist date order.
		Arrays.sort(changelists, Changelist.getComparatorByDate()); // sort by date
		List<Version> versionList = new ArrayList<Version>();
		for (int k = 0; k < changelists.length; k++)
		{
			Changelist changelist = changelists[k];
			versionList.addAll(Arrays.asList(changelist.getVersions())); // get versions of changelist
		}
		Collections.sort(versionList, Version.getComparatorByDate()); // sort
		return versionList;
	}
	
	/**
	 * Returns a sorted list of unique file paths of all Versions referenced by this Changelist.
	 *
	 * @return a Possibly empty array of file paths
	 */
	public String[] getFilePaths()
	{
		return getFilePaths(new Changelist[]{this});
	}

	/**
	 * Returns a sorted list of unique file paths of all Versions referenced by the provided List
	 * of Changelist objects.
	 *
	 * @param changelists The List of changelists whose Versions should contribute the unique file
	 *        paths
	 * @return Possibly empty array of file paths
	 */
	public static String[] getFilePaths(Changelist[] changelists)
	{
		// The set drops duplicate paths across changelists. Arrays.sort then gives plain string
		// order.
		HashSet<String> set = new HashSet<String>();
		for (Changelist changelist : changelists)
		{
			Version[] versions = changelist.getVersions();
			for (Version version : versions)
				set.add(version.getFilePath());
		}
		String[] paths = set.toArray(new String[set.size()]);
		Arrays.sort(paths);

		return paths;
	}

	public Changelist(Engine engine, ChangelistData data)
	{
		super(engine, data);
	}

	public String getScmIdentifier()
	{
		return data.scmIdentifier;
	}

	void setScmIdentifier(String scmIdentifier)
	{
		data.scmIdentifier = scmIdentifier;
	}

	public boolean isAtomic()
	{
		final Scm scm = getScm();
		if (scm == null)
			return false;
		final IScmSystem scmSystem = scm.getScmSystem();
		if (scmSystem == null)
			return false;
		// With local atomic changelists any non-blank identifier counts. With submitted atomic
		// changelists the changelist must also not be local.
		if (scmSystem.supportsLocalAtomicChangelists())
			return StringUtils.isNotBlank(data.scmIdentifier);
		else if (scmSystem.supportsSubmittedAtomicChangelists())
			return StringUtils.isNotBlank(data.scmIdentifier) && !isLocal();
		else
			return false;
	}

	public String getFormattedIdentifier()
	{
		String scmId = getScmIdentifier();
		// A blank identifier returns "" before any Scm lookup.
		if (scmId == null || scmId.length() == 0)
			return "";
		final Scm scm = getScm();
		if (scm != null)
		{
			if (scm.getId() == 1)
				scmId = "Upload";
			else
			{
				final IScmSystem scmSystem = scm.getScmSystem();
				if (scmSystem != null)
					scmId = scmSystem.formatChangelist(scmId);
			}
		}
		return scmId;
	}

	public String getLocalGuid()
	{
		return data.localGuid;
	}
	
	public boolean isLocal()
	{
		return StringUtils.isNotBlank(data.localGuid);
	}

	public Date getDate()
	{
		return data.date;
	}

	void setDate(Date date)
	{
		// A null date is ignored and the previous date kept.
		if (date != null)
			data.date = date;
	}

	public String getAuthor()
	{
		return data.author;
	}

	public User getUser()
	{
		return getEngine().userByLogin(getAuthor());
	}

	public String getComment()
	{
		return data.comment;
	}

	public Version[] getVersions()
	{
		return getEngine().versionsFind(10000, this, null, null);
	}

	/**
	 * Returns a map of file paths to Version objects for this Changelist.
	 *
	 *
	 * @return Mapping of file paths (strings) to Version objects.
	 */
	public Map<String, Version> getPathToVersionMap()
	{
		// Built once and never refreshed while this object lives. If two versions share a path,
		// the later one in the array wins.
		if (cachedPathToVersionMap == null)
		{
			Version[] versions = getVersions();
			cachedPathToVersionMap =
				new HashMap<String, Version>((versions.length * 3) / 2);
			for (Version version : versions)
				cachedPathToVersionMap.put(version.getFilePath(), version);
		}
		return cachedPathToVersionMap;
	}

	public Scm getScm()
	{
		return getEngine().scmById(data.scmId);
	}

	public boolean isNoneScm()
	{
		return data.scmId.equals(getEngine().scmNone().getId());
	}

	public String getHostGuid()
	{
		return data.hostGuid;
	}

	/**
	 * Group changelists by their source control system.
	 * @param changelists	changelists to group.
	 * @return	map from source control system (Scm object), to list of changelists from
	 * that system. Guaranteed that scms are listed in descending order, by Scm Id.
	 */
	public static Map<Scm, List<Changelist>> getMappingScmToChangelists(Changelist[] changelists)
	{
		if (ArrayUtils.isEmpty(changelists))
			return Collections.emptyMap();

		// At least 16 buckets, otherwise 1.5 times the input. For example, 40 changelists give 60.
		final int capacity = (changelists.length < 16) ? 16 : 3 * changelists.length / 2;
		final HashMap<Scm, List<Changelist>> map = new HashMap<Scm, List<Changelist>>(capacity);

		// 1. Create map from Scm to all changelists with that Scm.
		for (Changelist changelist : changelists)
		{
			final Scm scm = changelist.getScm();
			List<Changelist> list = map.get(scm);
			if (list == null)
			{
				list = new ArrayList<Changelist>();
				map.put(scm, list);
			}
			list.add(changelist);
		}

		// 2. Sort scms - descending order
		Scm[] scmsInOrder = new Scm[map.size()];
		map.keySet().toArray(scmsInOrder);
		Arrays.sort(scmsInOrder, new Comparator<Scm>() {
			public int compare(Scm x, Scm y)
			{
				// Arguments are swapped to sort by Scm id descending.
				return CompareUtils.compare(y.getId(), x.getId());
			}
		});

		// 3. Place lists of changelists into a LinkedHashMap, where changelists
		// are ordered by Scm.id value (descending)
		LinkedHashMap<Scm, List<Changelist>> result = new LinkedHashMap<Scm, List<Changelist>>(capacity);
		// LinkedHashMap keeps insertion order, which gives callers the descending Scm order.
		for (Scm scm : scmsInOrder)
			result.put(scm, map.get(scm));

		return result;
	}
	
	private HashMap<String, Version> cachedPathToVersionMap = null;
}
