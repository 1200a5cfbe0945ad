/*
 * Groups a review's changelists into LogicalChangelist objects and builds each one's per-file
 * histories. The review path keeps only changelists on one SCM when a filter is given, then passes
 * the array to the grouping method. That method asks the given ScmConsolidationMethod whether each
 * changelist matches an existing group, and passes every finished group to
 * createLogicalChangelist. That last step sorts the group by date, merges authors, descriptions,
 * change ids and the latest date, and collects versions by file path. It also spots files dropped
 * from a re-uploaded local atomic changelist, then turns each path's versions into a
 * LogicalFileHistory.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.api.IChangelist;
import com.welvitro.ccollab.datamodel.api.IReview;
import com.welvitro.ccollab.datamodel.api.IScm;
import com.welvitro.ccollab.datamodel.api.IVersion;
import com.welvitro.util.commons.ArrayUtils;
import com.welvitro.util.commons.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Takes a set of Changelists and groups them into LogicalChangelists.
 */
public class LogicalChangelistFactory {

	/**
	 * Rolls every changelist of the review that shares the base version's SCM into logical
	 * changelists under CONSOLIDATE_ALL. It returns the first group made, or null when the review
	 * has no changelist on that SCM.
	 */
	public LogicalChangelist createCanonicalChangelist(IReview review, IVersion baseVersion) {
		Collection<LogicalChangelist> changelists =
				createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_ALL, review, baseVersion.getChangelist().getScm());
		if (changelists.isEmpty()) {
			return null;
		}

		// Groups keep insertion order, so index 0 is the group started by the earliest changelist
		// in the review's array order.
		return changelists.toArray(LogicalChangelist.EMPTY_ARRAY)[0];
	}

	public Collection<LogicalChangelist> createLogicalChangelists(ScmConsolidationMethod consolidationMethod, IReview review, IScm filterScm) {
		IChangelist[] allChangelists = review.getChangelists();
		if (ArrayUtils.isEmpty(allChangelists)) {
			return Collections.emptyList();
		}

		List<IChangelist> changelists;
		// A null filter keeps every changelist; otherwise only those whose SCM equals filterScm
		// are kept, and if none match the grouping method returns an empty collection.
		if (filterScm == null) {
			changelists = Arrays.asList(allChangelists);
		} else {
			changelists = new ArrayList<IChangelist>();
			for (IChangelist c : allChangelists) {
				if (filterScm.equals(c.getScm())) {
					changelists.add(c);
				}
			}
		}
		return createLogicalChangelists(consolidationMethod, changelists.toArray(IChangelist.EMPTY_ARRAY));
	}

	public Collection<LogicalChangelist> createLogicalChangelists(ScmConsolidationMethod consolidationMethod, IChangelist... changelists) {
		final LinkedHashSet<LogicalChangelist> result = new LinkedHashSet<LogicalChangelist>(30);
		LinkedHashSet<ArrayList<IChangelist>> changelistGroups = new LinkedHashSet<ArrayList<IChangelist>>(30);

		// each changelist joins the first group it belongs to, or starts a new group
		for (IChangelist c : changelists) {
			boolean addedToGroup = false;
			Iterator<ArrayList<IChangelist>> groupIterator = changelistGroups.iterator();
			while (groupIterator.hasNext()) {
				ArrayList<IChangelist> group = groupIterator.next();
				// Matching is tested only against a group's first member, so grouping follows
				// array order. Under CONSOLIDATE_NONATOMIC, non-atomic c1, atomic c2 and
				// non-atomic c3 on one SCM give the groups [c1, c3] and [c2].
				if (consolidationMethod.isSameLogicalChangelist(group.get(0), c)) {
					group.add(c);
					addedToGroup = true;
					break;
				}
			}
			if (addedToGroup == false) {
				ArrayList<IChangelist> group = new ArrayList<IChangelist>(30);
				group.add(c);
				changelistGroups.add(group);
			}
		}

		for (ArrayList<IChangelist> group : changelistGroups) {
			result.add(createLogicalChangelist(group));
		}

		return result;
	}

	/**
	 * Throws on a null or empty list. The list is sorted in place by date, so the caller's list is
	 * reordered and must allow sorting. The first element's SCM, read before sorting, formats
	 * every change id.
	 */
	public LogicalChangelist createLogicalChangelist(List<? extends IChangelist> changelists) {
		if (CollectionUtils.isEmpty(changelists)) {
			throw new IllegalArgumentException("Must have at least one changelist");
		}

		IScm scm = changelists.get(0).getScm();
		Collections.sort(changelists, IChangelist.BY_DATE);
		LogicalChangelist result = new LogicalChangelist(scm, changelists);

		// Maps a raw SCM identifier to the last atomic local changelist seen with it;
		// revertedVersions holds file paths that a later upload of the same changelist left out.
		Map<String, IChangelist> atomicLocalChangelists = new HashMap<String, IChangelist>(30);
		Set<String> revertedVersions = new HashSet<String>();

		// versions grouped by file path
		Map<String, ArrayList<IVersion>> versionsByFileIdentifier = new HashMap<String, ArrayList<IVersion>>(30);

		for (IChangelist changelist : changelists) {
			result.addAuthor(changelist.getAuthor());
			result.addDescription(changelist.getComment());

			// set the date of the changelist to the
			// 	latest date of any of its underlying changelists
			result.setDateIfLater(changelist.getDate());

			// Only non-empty identifiers are formatted and recorded as change ids; the revert
			// tracking below still keys on the unformatted identifier.
			String scmId = changelist.getScmIdentifier();
			if (StringUtils.isNotEmpty(scmId)) {
				scmId = scm.getScmSystem().formatChangelist(scmId);
				result.addChangeId(scmId);
			}

			Set<String> versionTokens = new HashSet<String>(30);
			for (IVersion version : changelist.getVersions()) {
				// A path that appears again in a later changelist clears any revert mark set
				// earlier, which works because changelists are handled oldest first.
				String token = getVersionEquivalenceToken(version);

				// if this is a later version, the previous versions are *not* reverted
				revertedVersions.remove(token);
				versionTokens.add(token);

				ArrayList<IVersion> versionsForFile = versionsByFileIdentifier.get(token);
				if (versionsForFile == null) {
					versionsForFile = new ArrayList<IVersion>();
					versionsByFileIdentifier.put(token, versionsForFile);
				}
				versionsForFile.add(version);
			}


			// artificial reverts
			if (changelist.isAtomic() && changelist.isLocal()) {
				// When an atomic local changelist is uploaded again under the same identifier,
				// each path from the earlier upload that is missing now is marked reverted. For
				// example, uploads {a.c, b.c} then {a.c} mark b.c.
				IChangelist previousChangelist = atomicLocalChangelists.get(changelist.getScmIdentifier());
				if (previousChangelist != null) {
					for (IVersion previousVersion : previousChangelist.getVersions()) {
						String versionEquivalenceToken = getVersionEquivalenceToken(previousVersion);
						if (versionTokens.contains(versionEquivalenceToken) == false) {
							revertedVersions.add(versionEquivalenceToken);
						}
					}
				}
				// The newest upload replaces the earlier one, so the next upload is compared with
				// this one only.
				atomicLocalChangelists.put(changelist.getScmIdentifier(), changelist);
			}
		}

		for (Map.Entry<String, ArrayList<IVersion>> entry : versionsByFileIdentifier.entrySet()) {
			// Each path's list is in changelist date order and is never empty, since a list is
			// created only when a version is added to it.
			LogicalFileHistory history = LogicalFileHistory.fromVersionList(result, entry.getValue(), revertedVersions.contains(entry.getKey()));
			result.addLogicalFileHistory(history);
		}

		return result;
	}

	/**
	 * Versions count as the same file when their file paths are equal; this token keys both the
	 * version groups and the revert marks.
	 */
	private String getVersionEquivalenceToken(IVersion version) {
		return version.getFilePath();
	}
}
