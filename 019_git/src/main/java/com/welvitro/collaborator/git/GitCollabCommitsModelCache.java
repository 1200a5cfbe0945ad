/*
 * Walks the commits between two points of a repository. Each commit's tree is diffed against its
 * first parent's tree, or against an empty tree for a root commit, and every changed file is
 * recorded with the blob ids of both sides. Each change's kind follows from which sides of the
 * diff exist. Every call builds new lists and maps, and nothing is kept between calls.
 */
package com.welvitro.collaborator.git;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * The commits between two points of a repository, each with the files it changed against its first
 * parent.
 */
public class GitCollabCommitsModelCache
{
	/**
	 * A file absent in the parent counts as an addition, one absent in the commit as a deletion,
	 * and one present on both sides as a change.
	 */
	public static final int ADDITION = 1;
	public static final int DELETION = 2;
	public static final int CHANGE = 3;

	/** One commit and its changed files, by path. */
	public static class Commit
	{
		AbbreviatedObjectId commitId;
		/**
		 * Keyed by full path, in the order the tree walk reports the paths.
		 */
		final Map<String, Change> children = new LinkedHashMap<String, Change>();

		public Map<String, Change> getChildren()
		{
			return children;
		}
	}

	/** One changed file: its side in the commit (objectId) and in the parent (remoteObjectId). */
	public static class Change
	{
		public int kind;
		public String name;
		public AbbreviatedObjectId objectId;
		public AbbreviatedObjectId commitId;
		public AbbreviatedObjectId remoteObjectId;
		public AbbreviatedObjectId remoteCommitId;

		public int getKind()
		{
			return kind;
		}

		public AbbreviatedObjectId getObjectId()
		{
			return objectId;
		}

		public AbbreviatedObjectId getRemoteObjectId()
		{
			return remoteObjectId;
		}
	}

	/**
	 * The commits reachable from srcId and not from dstId (all reachable ones when dstId is null),
	 * newest first. A pathFilter, when given, limits the files.
	 */
	public static List<Commit> build(Repository repo, ObjectId srcId, ObjectId dstId, TreeFilter pathFilter) throws IOException
	{
		List<Commit> result = new ArrayList<Commit>();
		RevWalk rw = new RevWalk(repo);
		try
		{
			rw.markStart(rw.parseCommit(srcId));
			if (dstId != null)
				rw.markUninteresting(rw.parseCommit(dstId));
			for (RevCommit revCommit : rw)
			{
				Commit commit = new Commit();
				commit.commitId = AbbreviatedObjectId.fromObjectId(revCommit);
				// Merge commits are compared only with their first parent, so changes brought in
				// from the other parents appear among their changed files.
				RevCommit parent = revCommit.getParentCount() > 0 ? rw.parseCommit(revCommit.getParent(0)) : null;
				TreeWalk tw = new TreeWalk(repo);
				try
				{
					tw.setRecursive(true);
					// ANY_DIFF keeps only the paths whose entries differ between the two trees.
					// With a path filter, a path must pass both filters.
					tw.setFilter(pathFilter == null ? TreeFilter.ANY_DIFF : AndTreeFilter.create(TreeFilter.ANY_DIFF, pathFilter));
					// Tree 0 is the parent side and tree 1 the commit side, and the raw-mode
					// checks below depend on this order.
					if (parent == null)
						tw.addTree(new EmptyTreeIterator());
					else
						tw.addTree(parent.getTree());
					tw.addTree(revCommit.getTree());
					while (tw.next())
					{
						Change change = new Change();
						change.name = tw.getNameString();
						change.commitId = commit.commitId;
						change.remoteCommitId = parent == null ? null : AbbreviatedObjectId.fromObjectId(parent);
						// A raw mode of 0 means the path is missing from that tree, so its id
						// stays null. For example, a new file has mode 0 in tree 0, which gives a
						// null remoteObjectId and the kind ADDITION.
						if (tw.getRawMode(0) != 0)
							change.remoteObjectId = AbbreviatedObjectId.fromObjectId(tw.getObjectId(0));
						if (tw.getRawMode(1) != 0)
							change.objectId = AbbreviatedObjectId.fromObjectId(tw.getObjectId(1));
						if (change.remoteObjectId == null)
							change.kind = ADDITION;
						else if (change.objectId == null)
							change.kind = DELETION;
						else
							change.kind = CHANGE;
						commit.children.put(tw.getPathString(), change);
					}
				}
				finally
				{
					// Released in finally, so the tree walk's resources are freed even when
					// reading a tree fails.
					tw.release();
				}
				result.add(commit);
			}
		}
		finally
		{
			rw.release();
		}
		return result;
	}
}
