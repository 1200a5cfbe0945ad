/*
 * Declares the Subversion calls the adapter makes, whether by the command line or a library.
 * Revisions pass as strings: callers in this package use decimal numbers and "HEAD".
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The Subversion operations the adapter needs, by the svn command line or a library.
 */
public interface ISubversionClient {

	String getVersionInfo(IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * The peg revision picks which object the URL names, and the operative revision picks which
	 * version of that object is read.
	 */
	byte[] cat(String url, String pegRevision, String opRevision, IProgressMonitor monitor) throws ScmCommunicationException;

	/** The infos of the files, in their order. */
	List<Info> info(List<File> files, IProgressMonitor monitor) throws ScmCommunicationException,
			SubversionNotWorkingCopyException, SubversionNotVersionedResourceException;

	Info info(File file, IProgressMonitor monitor) throws ScmCommunicationException, SubversionNotWorkingCopyException;

	/**
	 * Callers pass "HEAD" twice for a repository URL, or the same revision number twice for a path
	 * of a log entry.
	 */
	Info info(String url, String pegRevision, String opRevision, IProgressMonitor monitor) throws ScmCommunicationException;

	/** Newest first, from the latest revision back to the earliest. */
	LogEntry[] log(String url, String pegRevision, String earliestRevision, String latestRevision, boolean includeFileList,
			int limit, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * The working-copy configuration passes the negation of its external-recursion switch as
	 * ignoreExternals. A single-file lookup asks with recursive false and getAll true, so
	 * unchanged files are listed too.
	 */
	List<StatusEntry> status(File file, boolean recursive, boolean getAll, boolean ignoreExternals, IProgressMonitor monitor)
			throws ScmCommunicationException, SubversionNotWorkingCopyException;

	/**
	 * The working-copy configuration passes recursive false, with parent folders scheduled for
	 * addition included among the targets.
	 */
	void commit(Iterable<File> files, boolean recursive, String comment, IProgressMonitor monitor) throws ScmCommunicationException;

	void add(File file, boolean recurse, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * The working-copy configuration adds only unversioned files, with recurse false.
	 */
	void add(Collection<File> files, boolean recurse, IProgressMonitor monitor) throws ScmCommunicationException;

	List<ListEntry> list(String directoryUrl, String revision, IProgressMonitor monitor) throws ScmCommunicationException;
}
