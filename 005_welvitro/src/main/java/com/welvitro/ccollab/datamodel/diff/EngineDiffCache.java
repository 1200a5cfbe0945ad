/*
 * Finds, loads and stores diffs between two versions, keyed by the content MD5s of both versions
 * and held by the current version's engine. The single load checks for identical versions first,
 * then asks the engine for a matching diff pair. The batch load groups the MD5 pairs, fetches
 * them, preloads their contents and maps them back to the version pairs.
 */
package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.ccollab.datamodel.DiffPair;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collections.Pair;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Diff object cache in engine.
 *
 */
public enum EngineDiffCache implements IDiffCache
{
	INSTANCE;

	@Override
	public Diff[] loadStoredDiffs( Version previous, Version current )
	{
		// Returns the shared empty result with no engine lookup, so null from this method means
		// only that no stored pair exists.
		if( VersionDiffUtils.hasNoDifferences( previous, current ) )
		{
			return DiffUtils.NO_DIFFS;
		}

		Engine engine = current.getEngine();
		String beforeMD5 = previous.getContentMD5();
		String afterMD5 = current.getContentMD5();

		DiffPair diffPair = engine.diffPairFind( beforeMD5, afterMD5 );
		if( diffPair != null )
		{
			return diffPair.getDiffs();
		}
		return null;
	}

	@Override
	public Map<Pair<Version, Version>, Diff[]> loadStoredDiffs( Collection<Pair<Version, Version>> versionsToLoad )
	{
		if( versionsToLoad.isEmpty() )
			return Collections.emptyMap();

		Engine engine = null;
		// Groups after-MD5s by before-MD5 so each distinct before-MD5 costs one engine query;
		// pairs (A,B), (A,C), (D,B) give two queries.
		HashMap<String, HashSet<String>> previousPartition = new HashMap<String, HashSet<String>>();
		for( Pair<Version, Version> versionPair : versionsToLoad )
		{
			Version previous = versionPair.getA();
			Version current = versionPair.getB();
			// Every lookup and the preload use the engine of the last pair's current version.
			engine = current.getEngine();
			String beforeMD5 = previous.getContentMD5();
			String afterMD5 = current.getContentMD5();

			HashSet<String> partition = previousPartition.get( beforeMD5 );
			if( partition == null )
			{
				partition = new HashSet<String>();
				previousPartition.put( beforeMD5, partition );
			}

			partition.add( afterMD5 );
		}

		// find the stored diff pairs for each previous MD5
		HashSet<DiffPair> allDiffPairs = new HashSet<DiffPair>();
		// Keyed by the MD5 pair, so version pairs with equal content share one DiffPair and its
		// diffs.
		HashMap<Pair<String, String>, DiffPair> pairsByMd5s = new HashMap<Pair<String, String>, DiffPair>();
		for( Map.Entry<String, HashSet<String>> partition : previousPartition.entrySet() )
		{
			List<DiffPair> diffPairs = engine.diffPairFind( partition.getKey(), new ArrayList<String>( partition.getValue() ) );
			allDiffPairs.addAll( diffPairs );

			for( DiffPair diffPair : diffPairs )
			{
				pairsByMd5s.put( Pair.of( diffPair.getPreviousMD5(), diffPair.getCurrentMD5() ), diffPair );
			}
		}

		// Load the diff contents
		DiffPair.preloadDiffs( engine, allDiffPairs );

		// Now map the found DiffPairs back onto the original versions
		HashMap<Pair<Version, Version>, Diff[]> result = new HashMap<Pair<Version, Version>, Diff[]>();
		for( Pair<Version, Version> versionPair : versionsToLoad )
		{
			DiffPair diffPair = pairsByMd5s.get( Pair.of( versionPair.getA().getContentMD5(), versionPair.getB().getContentMD5() ) );
			// Pairs with no stored diff are left out of the map. The identical-versions check is
			// not applied in the batch path.
			if( diffPair != null )
			{
				result.put( versionPair, diffPair.getDiffs() );
			}
		}

		return result;
	}

	@Override
	public Diff[] computeAndStoreDifferences( Version previous, Version current ) throws IOException
	{
		Diff[] diffs = VersionDiffUtils.computeDifferencesNoCache( previous, current, null, false, false );
		// Null or empty results are returned but never stored.
		if( diffs != null && diffs.length > 0 )
		{
			Engine engine = current.getEngine();
			String beforeMD5 = previous.getContentMD5();
			String afterMD5 = current.getContentMD5();
			engine.diffPairCreate( beforeMD5, afterMD5, diffs );
		}

		return diffs;
	}
}
