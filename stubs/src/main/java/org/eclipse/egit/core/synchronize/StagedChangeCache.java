// Stand-in for EGit API (org.eclipse.egit.core.synchronize.StagedChangeCache); only the members the project calls.
package org.eclipse.egit.core.synchronize;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/** The changes staged in the index of a repository, against its HEAD commit. */
public class StagedChangeCache {
	public static Map<String, GitCommitsModelCache.Change> build(Repository repo) {
		Map<String, GitCommitsModelCache.Change> result = new HashMap<String, GitCommitsModelCache.Change>();
		TreeWalk tw = new TreeWalk(repo);
		RevWalk rw = new RevWalk(repo);
		try {
			tw.setRecursive(true);
			tw.setFilter(TreeFilter.ANY_DIFF);
			ObjectId headId = repo.resolve(Constants.HEAD);
			if (headId == null) {
				tw.addTree(new EmptyTreeIterator());
			} else {
				tw.addTree(rw.parseCommit(headId).getTree());
			}
			tw.addTree(new DirCacheIterator(repo.readDirCache()));
			AbbreviatedObjectId headCommit = headId == null ? null : AbbreviatedObjectId.fromObjectId(headId);
			while (tw.next()) {
				GitCommitsModelCache.Change change = new GitCommitsModelCache.Change();
				change.name = tw.getNameString();
				change.remoteCommitId = headCommit;
				if (tw.getRawMode(0) != 0) {
					change.remoteObjectId = AbbreviatedObjectId.fromObjectId(tw.getObjectId(0));
				}
				if (tw.getRawMode(1) != 0) {
					change.objectId = AbbreviatedObjectId.fromObjectId(tw.getObjectId(1));
				}
				if (change.remoteObjectId == null) {
					change.kind = GitCommitsModelCache.ADDITION;
				} else if (change.objectId == null) {
					change.kind = GitCommitsModelCache.DELETION;
				} else {
					change.kind = GitCommitsModelCache.CHANGE;
				}
				result.put(tw.getPathString(), change);
			}
		} catch (IOException e) {
			return null;
		} finally {
			tw.release();
			rw.release();
		}
		return result;
	}
}
