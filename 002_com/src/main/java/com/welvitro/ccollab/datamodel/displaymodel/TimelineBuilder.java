/*
 * Assigns a stable integer index to each distinct file version in a timeline, keyed on the triple
 * of content MD5, version spec and file path. Versions must be fed through add in timeline order,
 * because the last base, last after MD5 and rework counter carry over between calls. Each new
 * index gets a Status recording whether it is a rebase, whether it is a revert, and how many
 * reworks came before it. The query methods read that Status and throw IllegalArgumentException
 * for an index that was never issued.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collections.Triplet;

import java.util.Map;
import java.util.Set;

class TimelineBuilder
{
	Map<Integer, TimelineBuilder.Status> indexToStatus = Maps.newHashMap();
	Set<Triplet<String, String, String>> seenBases = Sets.newHashSet();
	/**
	 * Holds both base and after specs, so a base that was already seen as an after version reuses
	 * that after version's index.
	 */
	Set<Triplet<String, String, String>> seenVersions = Sets.newHashSet();
	Map<Triplet<String, String, String>, Integer> specToId = Maps.newHashMap();
    Triplet<String, String, String> initialBase = null;
	Triplet<String, String, String> lastBase = null;
	String lastAfterMD5 = null;
	int lastAfterIndex = -1;
	int nextIndex = 0;
	/**
	 * Starts at -1 so the first after version, whose MD5 always differs from the null
	 * lastAfterMD5, gets a rework count of 0.
	 */
	int nextReworkCounter = -1;
	boolean differentBaseFromLast = false;
    boolean contentHasChanged = false;
	
	public int add(Version v, boolean isBase)
	{
		return add(v.getContentMD5(), v.getScmVersion(), isBase, v.getFilePath());
	}

    /**
     *
     * If a new version is encountered, a new index is returned, otherwise the index
     * recorded for this version is returned.
     *
     * @param md5 of the file, must be set
     * @param versionSpec can be {@code null}
     * @param isBase boolean to say if this is a base or after version
     * @param filePath the path of the file
     * @return an integer to index an entry in the timeline.
     */
	int add(String md5, String versionSpec, boolean isBase, String filePath)
	{
		final Triplet<String, String, String> spec = Triplet.of(md5, versionSpec, filePath);
		if (isBase)
		{
			return addBaseVersion(spec);
		}
		else
		{
			return addAfterVersion(spec);
		}
	}

	private int addBaseVersion(Triplet<String, String, String> spec)
	{
		// Only a base on the very first call fixes initialBase. A later base that differs from the
		// previous base and was never seen as any version sets differentBaseFromLast, and the next
		// after version consumes that flag as a rebase.
		if (nextIndex == 0)
		{
			initialBase = spec;
		}
		else if (!spec.equals(lastBase) && !seenVersions.contains(spec))
		{
			differentBaseFromLast = true;
		}
		lastBase = spec;
		final boolean seenAsAfterVersion = !seenVersions.add(spec);
		// A new index is issued only when the spec is new as a base and unseen as an after
		// version; for example, the same base added twice gets 0 both times.
		if (seenBases.add(spec) && !seenAsAfterVersion)
		{
			specToId.put(spec, nextIndex);
			indexToStatus.put(nextIndex, new Status(false, false, -1));
			return nextIndex++;
		}
		else
		{
			return specToId.get(spec);
		}
	}

    private int addAfterVersion(Triplet<String, String, String> spec)
	{
        boolean isRevert = false;
        boolean isRebase = false;
		final String md5 = spec.getA();
        if (differentBaseFromLast)
		{
			isRebase = true;
            differentBaseFromLast = false;
        }
        // Example: with initial base MD5 m1, an after version with m2 sets contentHasChanged and
        // gets rework 0 at index 1. A later after version with m1 is then flagged as a revert with
        // rework 1 at index 2.
        if (!contentHasChanged && initialBase != null && !md5.equals(initialBase.getA()))
        {
            contentHasChanged = true;
        }
        if(initialBase != null && md5.equals(initialBase.getA()) && contentHasChanged)
        {
            isRevert = true;
        }
        final boolean newAfterVersion = seenVersions.add(spec);
        final boolean newAfterMD5 = !md5.equals(lastAfterMD5);
        lastAfterMD5 = md5;
        if (newAfterMD5)
        {
            nextReworkCounter++;
        }
        // A rebase forces a fresh index even when both the MD5 and the spec repeat, so the rebase
        // flag gets a Status of its own.
        if (newAfterMD5 || newAfterVersion || isRebase)
        {
            specToId.put(spec, nextIndex);
            indexToStatus.put(nextIndex, new Status(isRebase, isRevert, nextReworkCounter));
            lastAfterIndex = nextIndex;
            nextIndex++;
        }
        if (!newAfterVersion)
        {
            return specToId.get(spec);
        }
        else
        {
            return lastAfterIndex;
        }
	}

    public boolean isRebase(int index)
    {
        final Status status = indexToStatus.get(index);
        if (status == null)
        {
            throw new IllegalArgumentException();
        }
        return status.isRebase();
    }

    public boolean isRevert(int index)
    {
        final Status status = indexToStatus.get(index);
        if (status == null)
        {
            throw new IllegalArgumentException();
        }
        return status.isRevert();
    }

    public int getTotalReworks()
    {
        // Returns zero when no after version has been added; otherwise it returns the rework count
        // of the most recently indexed after version.
        if (lastAfterIndex < 0)
        {
            return 0;
        }
        return getReworksByIndex(lastAfterIndex);
    }

    public boolean latestWasRebase()
    {
        // Reads the highest index issued so far; before any add this is index -1, which has no
        // Status and throws.
        return isRebase(nextIndex - 1);
    }

    public boolean latestWasRevert()
    {
        return isRevert(nextIndex - 1);
    }

    public int getReworksByIndex(int index)
    {
        final Status status = indexToStatus.get(index);
        if (status == null)
        {
            throw new IllegalArgumentException();
        }
        return status.getNumReworks();
    }

    /**
     * Base entries are stored with both flags false and numReworks -1.
     */
    class Status
    {
        boolean rebase = false;
        boolean revert = false;
        int numReworks = 0;

        public Status(boolean rebase, boolean revert, int numReworks)
        {
            this.rebase = rebase;
            this.revert = revert;
            this.numReworks = numReworks;
        }

        public int getNumReworks()
        {
            return numReworks;
        }

        public boolean isRebase()
        {
            return rebase;
        }

        public boolean isRevert()
        {
            return revert;
        }
    }
}
