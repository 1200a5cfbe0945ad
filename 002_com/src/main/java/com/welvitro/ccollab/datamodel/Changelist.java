package com.welvitro.ccollab.datamodel;

import com.welvitro.scm.IScmSystem;
import com.welvitro.util.CompareUtils;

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

public final class Changelist extends EngineObjectBase<Changelist, ChangelistData>
{
	public static final Changelist[] EMPTY_ARRAY = new Changelist[] {};

	/**
	 * Comparator to sort the changelists by date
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

	public Changelist(Engine engine, ChangelistData data)
	{
		super(engine, data);
	}

	/**
	 * @return a comparator to sort changelists by date.
	 * @see #BY_DATE
	 */
	public static Comparator<Changelist> getComparatorByDate()
	{
		return BY_DATE;
	}

	/**
	 * @param changelists The Changelists to consider
	 * @return The set of all Versions of the given Changelists including all the latest versions and their previous
	 *         version (if any).
	 */
	public static Set<Version> getAllVersionsWithPrevious(List<Changelist> changelists)
	{
		List<Version> curVersions = getAllVersions(changelists);

		Set<Version> result = new HashSet<Version>(curVersions.size() * 2);
		for (final Version v : curVersions)
		{
			Version prev = v.getPreviousVersion();
			if (prev != null)
				result.add(prev);
		}

		result.addAll(curVersions);
		return result;
	}

	/**
	* Ensures that all of the Previous Versions and the Changelist that they were commit in are pre-fetched (if using
	* a caching engine data proxy).
	*
	* @param changelists The Changelists for which we will prefetch version information.
	*/
	public static void prefetchVersionsAndPrevious(List<Changelist> changelists)
	{
		if (changelists.size() == 0)
			return;
		final Engine engine = changelists.get(0).getEngine();
		Set<Integer> previousVersionIds = new HashSet<Integer>(300);
		Set<Integer> commitChangelistIds = new HashSet<Integer>(300);
		final List<Version> versions = engine.versionsFind(1000000, changelists);
		for (final Version v : versions)
		{
			previousVersionIds.add(v.data.prevVersionId);
			final Integer commitId = v.data.changelistCommitId;
			// A commit id of 0 means none and is skipped.
			if (commitId != null && commitId != 0)
				commitChangelistIds.add(commitId);
		}
		final List<Version> prevVersions = engine.queryObjectsByIds(VersionData.class, previousVersionIds);
		for (final Version prev : prevVersions)
		{
			commitChangelistIds.add(prev.data.changelistCommitId);
		}
		engine.queryObjectsByIds(ChangelistData.class, commitChangelistIds);
	}

	/**
	 * @param changelists the Changelists whose versions should be returned
	 * @return the Versions for all the given Changelists. Sorted by date from oldest to newest.
	 * @see #getComparatorByDate()
	 */
	public static List<Version> getAllVersions(List<Changelist> changelists)
	{
		Collections.sort(changelists, getComparatorByDate());

		List<Version> versionList = new ArrayList<Version>();

		for (Changelist changelist : changelists)
		{
			versionList.addAll(changelist.getVersions());
		}
		Collections.sort(versionList, Version.getComparatorByDate());
		return versionList;
	}

	/**
	 * @return the alphabetically sorted list of paths involved in this Changelist
	 */
	public String[] getFilePaths()
	{
		return getFilePaths(Collections.singletonList(this));
	}

	/**
	 * @param changelists the changelists whose paths should be returned
	 * @return the alphabetically sorted list of all paths for the given Changelists
	 */
	public static String[] getFilePaths(List<Changelist> changelists)
	{
		// The set drops paths that appear in more than one changelist.
		HashSet<String> set = new HashSet<String>();
		for (Changelist changelist : changelists)
		{
			List<Version> versions = changelist.getVersions();
			for (Version version : versions)
			{
				set.add(version.getFilePath());
			}
		}
		String[] paths = set.toArray(new String[set.size()]);
		Arrays.sort(paths);
		return paths;
	}

	public String getScmIdentifier()
	{
		return data.scmIdentifier;
	}

	void setScmIdentifier(String scmIdentifier)
	{
		data.scmIdentifier = scmIdentifier;
	}

	/**
	 * @return Whether this changelist is an Atomic changelist or was created by an SCM system that self-reports
	 *         atomic changelists
	 */
	public boolean isAtomic()
	{
		final Scm scm = getScm();
		if (scm == null)
			return false;
		final IScmSystem system = scm.getScmSystem();
		if (system == null)
			return false;
		if (system.supportsLocalAtomicChangelists())
		{
			final String scmId = data.scmIdentifier;
			return StringUtils.isNotBlank(scmId);
		}
		if (system.supportsSubmittedAtomicChangelists())
		{
			final String scmId = data.scmIdentifier;
			return StringUtils.isNotBlank(scmId) && !isLocal();
		}
		return false;
	}

	public String getFormattedIdentifier()
	{
		String scmId = getScmIdentifier();
		// A null or empty identifier gives "" without looking up the SCM.
		if (scmId == null || scmId.length() == 0)
			return "";

		final Scm scm = getScm();
		if (scm != null)
		{
			// SCM id 1 is the upload SCM
			if (scm.getId().intValue() == 1)
			{
				return "Upload";
			}
			final IScmSystem scmSystem = scm.getScmSystem();
			if (scmSystem != null)
			{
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

	public Date getUploadedDate()
	{
		return data.uploadedDate;
	}

	/**
	 * Fails silently if date is null
	 * @param date the new date to set
	 */
	void setDate(Date date)
	{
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

	public List<Version> getVersions()
	{
		// Returns at most 10000 versions.
		return getEngine().versionsFind(10000, this, null, null);
	}

	/**
	 * Built once and kept, so later version changes are not reflected. If two versions share a
	 * path, the last one wins.
	 */
	public Map<String, Version> getPathToVersionMap()
	{
		if (cachedPathToVersionMap == null)
		{
			final List<Version> versions = getVersions();
			// Capacity is 1.5 times the count to stay under HashMap's default 0.75 load factor,
			// e.g. 100 versions gives 150.
			cachedPathToVersionMap = new HashMap<String, Version>(versions.size() * 3 / 2);
			for (Version version : versions)
			{
				cachedPathToVersionMap.put(version.getFilePath(), version);
			}
		}
		return cachedPathToVersionMap;
	}

	private HashMap<String, Version> cachedPathToVersionMap = null;

	public Scm getScm()
	{
		return getEngine().loadEngineObjectById(Scm.class, data.scmId);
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
	 * Groups the given changelists by SCM. The returned map iterates over the SCMs in descending order of SCM id.
	 * 
	 * @param changelists the changelists to group; null or empty gives an empty map
	 * @return a mapping from each SCM to its changelists, in descending SCM id order.
	 */
	public static Map<Scm, List<Changelist>> getMappingScmToChangelists(final List<Changelist> changelists)
	{
		if (changelists == null || changelists.isEmpty())
			return Collections.emptyMap();

		// Capacity is at least 16, otherwise 1.5 times the count, e.g. 40 changelists gives 60.
		final int capacity = changelists.size() < 16 ? 16 : changelists.size() * 3 / 2;
		final HashMap<Scm, List<Changelist>> map = new HashMap<Scm, List<Changelist>>(capacity);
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
		final Scm[] scmsInOrder = new Scm[map.size()];
		map.keySet().toArray(scmsInOrder);
		Arrays.sort(scmsInOrder, new Comparator<Scm>()
		{
			public int compare(Scm x, Scm y)
			{
				// The arguments are swapped to give descending SCM id order.
				return CompareUtils.compare(y.getId(), x.getId());
			}
		});

		// LinkedHashMap keeps the sorted insertion order for callers.
		final LinkedHashMap<Scm, List<Changelist>> result = new LinkedHashMap<Scm, List<Changelist>>(capacity);
		for (Scm scm : scmsInOrder)
		{
			result.put(scm, map.get(scm));
		}
		return result;
	}

	public static final String URL_CHANGELIST_SCM_IDENTIFIER = "URL";

	public static final int COMMENT_TRUNCATE_LENGTH = 16384;
	public static final int SCM_ID_TRUNCATE_LENGTH = 32;
}
