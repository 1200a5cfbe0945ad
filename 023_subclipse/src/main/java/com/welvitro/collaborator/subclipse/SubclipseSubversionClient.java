/*
 * Adapts the Subclipse client adapter API to this program's Subversion client interface. Each
 * public operation turns string URLs and revisions into SVNUrl and SVNRevision through the static
 * helpers, calls the one adapter held in svnClient, and maps what comes back (info, status, log
 * messages, directory entries) into the package's own Info, StatusEntry, LogEntry and ListEntry
 * types. Adapter failures are rethrown as ScmCommunicationException or one of its subtypes; the
 * file-based calls pick the subtype from the error text in toScmException. Node and status kinds
 * outside the known sets throw rather than being guessed, and cat and the bulk add report progress
 * through Eclipse monitors.
 */
package com.welvitro.collaborator.subclipse;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.impl.subversion.AbstractSubversionClient;
import com.welvitro.scm.impl.subversion.IPathState;
import com.welvitro.scm.impl.subversion.ISubversionClient;
import com.welvitro.scm.impl.subversion.Info;
import com.welvitro.scm.impl.subversion.ListEntry;
import com.welvitro.scm.impl.subversion.LogEntry;
import com.welvitro.scm.impl.subversion.LogPath;
import com.welvitro.scm.impl.subversion.StatusEntry;
import com.welvitro.scm.impl.subversion.SubversionAccessForbiddenException;
import com.welvitro.scm.impl.subversion.SubversionNotVersionedResourceException;
import com.welvitro.scm.impl.subversion.SubversionNotWorkingCopyException;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.ISVNLogMessage;
import org.tigris.subversion.svnclientadapter.ISVNLogMessageChangePath;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNInfoUnversioned;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;
import org.tigris.subversion.svnclientadapter.SVNUrl;

public class SubclipseSubversionClient extends AbstractSubversionClient implements ISubversionClient {
	/**
	 * Set once in the constructor; every Subversion operation in this class goes through this
	 * adapter, so the class has no other state.
	 */
	protected final ISVNClientAdapter svnClient;

    public static final String ID = "com.welvitro.collaborator.subclipse";

    /**
     * Writes to the Eclipse platform log of the bundle whose symbolic name is ID; used for
     * warnings that should not abort an operation. It shares its name with the instance log method
     * that fetches revision history.
     */
    public static void log(IStatus status) {
        Platform.getLog(Platform.getBundle(ID)).log(status);
    }

	public SubclipseSubversionClient(ISVNClientAdapter svnClient) {
		this.svnClient = svnClient;
	}

	public String getVersionInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	public byte[] cat(String url, String pegRevision, String opRevision, IProgressMonitor monitor)
			throws ScmCommunicationException {
		// Progress is split 20 units for opening the content stream and 80 for reading it, which
		// the sub-monitor below consumes.
		monitor.beginTask("Running 'svn cat'", 100);
		InputStream contentStream = null;
		byte[] bytes;
		try	{
			// The adapter takes the operative revision before the peg revision, the reverse of
			// this method's parameter order.
			contentStream = svnClient.getContent(toSubclipseUrl(url), toSubclipseRevision(opRevision),
					toSubclipseRevision(pegRevision));
			monitor.worked(20);
			bytes = com.welvitro.progress.IOUtilsWithProgress.toByteArray(contentStream, new SubProgressMonitor(monitor, 80));
		} catch (SVNClientException e) {
			throw new ScmCommunicationException("Could not run 'cat': " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ScmCommunicationException("Could not run 'cat': " + e.getMessage(), e);
		} finally {
			// Runs on success and on failure alike; closeQuietly tolerates the null left in
			// contentStream when getContent itself threw.
			IOUtils.closeQuietly(contentStream);
		}
		monitor.done();
		return bytes;
	}

	public void commit(Iterable<File> files, boolean recursive, String comment, IProgressMonitor monitor)
			throws ScmCommunicationException {
		try	{
			// The Iterable is copied into a list and then an array because the adapter only
			// accepts File[]; the recursive flag is passed through unchanged.
			svnClient.commit(Lists.newArrayList(files).toArray(new File[0]), comment, recursive);
		} catch (SVNClientException e) {
			throw new ScmCommunicationException("Could not run 'commit': " + e.getMessage(), e);
		}
	}

	/**
	 * Convenience method to adapt an ISVNInfo to an Info.
	 */
	protected Info toInfo(String fileName, ISVNInfo subclipseInfo, File workingCopy) throws ScmCommunicationException {
		// Optional adapter fields are mapped to defaults below: a missing repository root or copy
		// source URL stays null, and missing copy and last-changed revisions become 0.
		String returnedInfoUrl = subclipseInfo.getUrlString();
		String rootRepositoryUrl = null;
		SVNUrl subclipseRepository = subclipseInfo.getRepository();
		if (subclipseRepository != null)
			rootRepositoryUrl = subclipseRepository.toString();
		String repositoryUUID = subclipseInfo.getUuid();
		IPathState.NodeKind nodeKind = toNodeKind(subclipseInfo.getNodeKind());
		String schedule;
		try {
			// If getSchedule throws a NullPointerException, the schedule is recorded as null and a
			// warning is logged instead of failing the whole info call.
			schedule = subclipseInfo.getSchedule().toString();
		} catch (NullPointerException e) {
			log(new Status(IStatus.WARNING, ID, 0,
					"Caught semi-expected NPE while attempting to get Subclipse revision schedule", e));
			schedule = null;
		}

		SVNUrl subclipseCopiedFromUrl = subclipseInfo.getCopyUrl();
		String copiedFromUrl = null;
		if (subclipseCopiedFromUrl != null)
			copiedFromUrl = subclipseCopiedFromUrl.toString();
		SVNRevision.Number subclipseCopiedFromRev = subclipseInfo.getCopyRev();
		int copiedFromRev = 0;
		if (subclipseCopiedFromRev != null)
			copiedFromRev = (int) subclipseCopiedFromRev.getNumber();
		SVNRevision.Number subclipseLastChangedRevision = subclipseInfo.getLastChangedRevision();
		int lastChangedRevision = 0;
		if (subclipseLastChangedRevision != null)
			lastChangedRevision = (int) subclipseLastChangedRevision.getNumber();
		SVNRevision.Number subclipseRevision = subclipseInfo.getRevision();
		int revision;
		// When the adapter reports no revision, the last changed revision stands in; for example,
		// with no revision and last changed 42, both fields of the Info become 42, and with
		// neither present both are 0.
		if (subclipseRevision != null)
			revision = (int) subclipseRevision.getNumber();
		else
			revision = lastChangedRevision;

		try	{
			// workingCopy is the local file for working-copy lookups and null for URL lookups; the
			// Info constructor's IllegalArgumentException is rewrapped so callers only deal with
			// ScmCommunicationException.
			return new Info(workingCopy, fileName, returnedInfoUrl, rootRepositoryUrl, repositoryUUID, nodeKind,
					schedule, copiedFromUrl, copiedFromRev, revision, lastChangedRevision, null);
		} catch (IllegalArgumentException e) {
			throw new ScmCommunicationException("Could not get info from Subclipse Info: " + subclipseInfo, e);
		}
	}

	public Info info(File file, IProgressMonitor monitor) throws ScmCommunicationException {
		ISVNInfo subclipseInfo;
		try	{
			// Reads local working-copy metadata rather than contacting the repository, so no
			// revision arguments are involved.
			subclipseInfo = svnClient.getInfoFromWorkingCopy(file);
		} catch (SVNClientException e) {
			throw toScmException(file, e);
		}
		// An unversioned path does not always raise an exception; the adapter can instead return
		// this marker type, which is turned into the same not-versioned exception that
		// toScmException produces from error text.
		if (subclipseInfo instanceof SVNInfoUnversioned)
			throw new SubversionNotVersionedResourceException(file, "'" + file + "' is not a versioned resource");
		return toInfo(file.getName(), subclipseInfo, file);
	}

	public Info info(String url, String pegRevision, String opRevision, IProgressMonitor monitor)
			throws ScmCommunicationException {
		SVNUrl subclipseUrl = toSubclipseUrl(url);
		SVNRevision subclipsePegRevision = toSubclipseRevision(pegRevision);
		SVNRevision subclipseOpRevision = toSubclipseRevision(opRevision);
		ISVNInfo subclipseInfo;
		try {
			subclipseInfo = svnClient.getInfo(subclipseUrl, subclipseOpRevision, subclipsePegRevision);
		} catch (SVNClientException e) {
			throw new ScmCommunicationException("Could not get info for url: " + url + "@" + pegRevision +
					", operative revision: " + opRevision, e);
		}

		String fileName = subclipseUrl.getLastPathSegment();

		// Fall back to the host name when the URL has no last path segment.
		fileName = StringUtils.defaultIfEmpty(fileName, subclipseUrl.getHost());

		return toInfo(fileName, subclipseInfo, null);
	}

	public LogEntry[] log(String url, String pegRevision, String earliestRevision, String latestRevision,
			boolean includeFileList, int limit, IProgressMonitor monitor) throws ScmCommunicationException {
		ISVNLogMessage[] subclipseLogEntries;
		try {
			// latestRevision goes in the start slot and earliestRevision in the end slot, so the
			// range is walked from the newer end back to the older; limit and includeFileList are
			// passed straight through.
			subclipseLogEntries = svnClient.getLogMessages(
					toSubclipseUrl(url), toSubclipseRevision(pegRevision),
					toSubclipseRevision(latestRevision), toSubclipseRevision(earliestRevision),
					false, // stopOnCopy never true
					includeFileList, limit);
		} catch (SVNClientException e) {
			// An error whose message contains "forbidden", in any letter case, becomes the
			// dedicated access exception so callers can tell a permission problem from other
			// failures.
			if (StringUtils.containsIgnoreCase(e.getMessage(), "forbidden"))
				throw new SubversionAccessForbiddenException(e.getMessage());
			throw new ScmCommunicationException("Could not run 'log': " + e.getMessage(), e);
		}
		return toLogEntries(subclipseLogEntries);
	}

	public List<StatusEntry> status(File file, boolean recursive, boolean getAll, boolean ignoreExternals,
			IProgressMonitor monitor) throws ScmCommunicationException, SubversionNotWorkingCopyException {
		ISVNStatus[] subclipseStatusEntries;
		try {
			// The fourth argument, contacting the server for remote status, is fixed to false, so
			// only local working-copy state is reported.
			subclipseStatusEntries = svnClient.getStatus(file, recursive, getAll, false, ignoreExternals);
		} catch (SVNClientException e) {
			throw toScmException(file, e);
		}
		List<StatusEntry> statusEntries = Lists.newArrayListWithExpectedSize(subclipseStatusEntries.length);
		for (ISVNStatus subclipseStatusEntry : subclipseStatusEntries) {
			StatusEntry.StatusCode statusCode = toStatusCode(subclipseStatusEntry.getTextStatus());
			// These single characters follow the svn status columns: '+' for an addition with
			// history, 'S' for a switched path, and a space otherwise.
			char additionWithHistory = subclipseStatusEntry.isCopied() ? '+' : ' ';
			char switchedCode = subclipseStatusEntry.isSwitched() ? 'S' : ' ';
			File statusEntryFile = subclipseStatusEntry.getFile();
			// ObjectUtils.toString turns a missing revision into an empty string rather than null.
			String revision = ObjectUtils.toString(subclipseStatusEntry.getRevision());
			try {
				statusEntries.add(new StatusEntry(statusCode, additionWithHistory, switchedCode, statusEntryFile,
						revision));
			} catch (IllegalArgumentException e) {
				throw new ScmCommunicationException("Could not get status for file " + file + " from Subclipse", e);
			}
		}
		return statusEntries;
	}

	public void add(File file, boolean recurse, IProgressMonitor monitor) throws ScmCommunicationException,
	SubversionNotWorkingCopyException {
		try {
			// isFile is false for directories and also for paths that do not exist on disk, so any
			// path that is not a regular file goes to addDirectory, where recurse applies.
			if (file.isFile()) {
				svnClient.addFile(file);
			} else {
				svnClient.addDirectory(file, recurse);
			}
		} catch (SVNClientException e) {
			throw toScmException(file, e);
		}
	}

	public void add(Collection<File> files, boolean recurse, IProgressMonitor monitor) throws ScmCommunicationException,
	SubversionNotWorkingCopyException {
		// Each file gets its own share of the monitor from the iterator; the first failure stops
		// the loop, leaving files already added in place.
		IteratorWithProgress<File> itr = IteratorWithProgress.getIterator(files, "Adding files", monitor);
		while (itr.hasNext())
			add(itr.next(), recurse, itr.getIterationProgressMonitor());
	}

	/**
	 * A convenience method to convert an SVNClientException to an ScmCommunicationException, based on
	 * the text of the Subversion error message.
	 *
	 * @param file The file the operation was run on.
	 * @param e The Subclipse exception.
	 * @return An ScmCommunicationException
	 */
	private static ScmCommunicationException toScmException(File file, SVNClientException e) {
		// The checks run in order and the first match wins; a message naming both conditions is
		// therefore treated as not versioned.
		if (StringUtils.contains(e.getMessage(), " was not found.") ||
				StringUtils.contains(e.getMessage(), "is not under version control")) {
			return new SubversionNotVersionedResourceException(file, "'" + file + "' is not a versioned resource");
		} else if (StringUtils.contains(e.getMessage(), " is not a working copy") ||
				StringUtils.contains(e.getMessage(), "Can't find a working copy path")) {
			return new SubversionNotWorkingCopyException(file, file + " is not a working copy", e);
		} else if (! Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			Collaborator.log("Not sure how to parse non-English localized Subversion message.  Assuming '" + e.getMessage() +
					"' means 'file is not a working copy");
			return new SubversionNotWorkingCopyException(file, e.getMessage(), e);
		} else {
			// Only on an English locale does an unrecognised message fall through to the generic
			// exception.
			return new ScmCommunicationException("Subversion error for file: " + file, e);
		}
	}

	/**
	 * Convert a URL to a Subclipse URL.
	 * @param url The URL.
	 * @return Subclipse URL.
	 * @throws ScmCommunicationException if the URL is malformed
	 */
	protected static SVNUrl toSubclipseUrl(String url) throws ScmCommunicationException {
		try {
			// A malformed URL is wrapped so callers see a single exception type for all
			// communication failures.
			return new SVNUrl(url);
		} catch (MalformedURLException e) {
			throw new ScmCommunicationException(e);
		}
	}
	
	protected static SVNRevision toSubclipseRevision(String revision) throws ScmCommunicationException {
		try {
			// The text is parsed by the library, which accepts revision numbers and keywords; a
			// parse failure is rethrown with the offending input in the message.
			return SVNRevision.getRevision(revision);
		} catch (ParseException e) {
			throw new ScmCommunicationException("Could not convert " + revision + " to a Subclipse revision", e);
		}
	}
	
	protected static LogEntry toLogEntry(ISVNLogMessage subclipseLogEntry) throws ScmCommunicationException {
		long revision = subclipseLogEntry.getRevision().getNumber();
		// A missing author or log message becomes an empty string, so LogEntry never receives null
		// for these two fields.
		String author = StringUtils.defaultString(subclipseLogEntry.getAuthor());
		Date date = subclipseLogEntry.getDate();
		String comment = StringUtils.defaultString(subclipseLogEntry.getMessage());

		ISVNLogMessageChangePath[] subclipseLogPaths = subclipseLogEntry.getChangedPaths();
		LogPath[] paths = new LogPath[subclipseLogPaths.length];
		// Every changed path is stamped with the entry's own revision; a path with no copy source
		// revision gets 0, matching the convention in toInfo.
		for (int j = 0; j < subclipseLogPaths.length; j++) {
			ISVNLogMessageChangePath subclipseLogPath = subclipseLogPaths[j];
			String relativeUrl = subclipseLogPath.getPath();
			char svnStatus = subclipseLogPath.getAction();
			String copiedFromUrl = subclipseLogPath.getCopySrcPath();
			SVNRevision.Number subclipseCopiedFromRevision = subclipseLogPath.getCopySrcRevision();
			int copiedFromRevision = 0;
			if (subclipseCopiedFromRevision != null)
				copiedFromRevision = (int) subclipseCopiedFromRevision.getNumber();
			try {
				// The last constructor argument is always null here.
				paths[j] = new LogPath(relativeUrl, revision, svnStatus, copiedFromUrl, copiedFromRevision, null);
			} catch (IllegalArgumentException e) {
				throw new ScmCommunicationException("Could not get log path for changePath " + subclipseLogPath + " from Subclipse", e);
			}
		}

		try	{
			return new LogEntry(revision, author, date, comment, paths);
		} catch (IllegalArgumentException e) {
			throw new ScmCommunicationException("Could not get log entry: " + e.getMessage(), e);
		}
	}

	protected static LogEntry[] toLogEntries(ISVNLogMessage[] subclipseLogEntries) throws ScmCommunicationException {
		// The result has the same length and order as the adapter's array, one LogEntry per
		// message.
		LogEntry[] logEntries = new LogEntry[subclipseLogEntries.length];
		for (int i = 0; i < subclipseLogEntries.length; i++)
			logEntries[i] = toLogEntry(subclipseLogEntries[i]);
		return logEntries;
	}

	/**
	 * Convert a Subclipse node kind to the node kind of this package.
	 * @param subclipseNodeKind The SVNNodeKind object for stat of a file.
	 * @return A node kind object as defined by this package.
	 */
	protected static IPathState.NodeKind toNodeKind(SVNNodeKind subclipseNodeKind) throws ScmCommunicationException {
		// Comparison uses equals against the library constants; any kind other than these four
		// raises an exception instead of being mapped to UNKNOWN.
		if (subclipseNodeKind.equals(SVNNodeKind.DIR))
			return IPathState.NodeKind.DIRECTORY;
		if (subclipseNodeKind.equals(SVNNodeKind.FILE))
			return IPathState.NodeKind.FILE;
		if (subclipseNodeKind.equals(SVNNodeKind.NONE))
			return IPathState.NodeKind.NONE;
		if (subclipseNodeKind.equals(SVNNodeKind.UNKNOWN))
			return IPathState.NodeKind.UNKNOWN;
		throw new ScmCommunicationException("Unrecognized node kind: " + subclipseNodeKind);
	}

	/**
	 * Maps each known text status to the status code of the same name; an unlisted kind raises an
	 * exception, so a new library status shows up as a failure rather than a silent default.
	 */
	protected static StatusEntry.StatusCode toStatusCode(SVNStatusKind subclipseStatusKind) throws ScmCommunicationException {
		if (subclipseStatusKind.equals(SVNStatusKind.NORMAL))
			return StatusEntry.StatusCode.NORMAL;
		if (subclipseStatusKind.equals(SVNStatusKind.NONE))
			return StatusEntry.StatusCode.NONE;
		if (subclipseStatusKind.equals(SVNStatusKind.ADDED))
			return StatusEntry.StatusCode.ADDED;
		if (subclipseStatusKind.equals(SVNStatusKind.MISSING))
			return StatusEntry.StatusCode.MISSING;
		if (subclipseStatusKind.equals(SVNStatusKind.DELETED))
			return StatusEntry.StatusCode.DELETED;
		if (subclipseStatusKind.equals(SVNStatusKind.REPLACED))
			return StatusEntry.StatusCode.REPLACED;
		if (subclipseStatusKind.equals(SVNStatusKind.MODIFIED))
			return StatusEntry.StatusCode.MODIFIED;
		if (subclipseStatusKind.equals(SVNStatusKind.MERGED))
			return StatusEntry.StatusCode.MERGED;
		if (subclipseStatusKind.equals(SVNStatusKind.CONFLICTED))
			return StatusEntry.StatusCode.CONFLICTED;
		if (subclipseStatusKind.equals(SVNStatusKind.OBSTRUCTED))
			return StatusEntry.StatusCode.OBSTRUCTED;
		if (subclipseStatusKind.equals(SVNStatusKind.INCOMPLETE))
			return StatusEntry.StatusCode.INCOMPLETE;
		if (subclipseStatusKind.equals(SVNStatusKind.IGNORED))
			return StatusEntry.StatusCode.IGNORED;
		if (subclipseStatusKind.equals(SVNStatusKind.EXTERNAL))
			return StatusEntry.StatusCode.EXTERNAL;
		if (subclipseStatusKind.equals(SVNStatusKind.UNVERSIONED))
			return StatusEntry.StatusCode.UNVERSIONED;
		throw new ScmCommunicationException("Unrecognized status kind: " + subclipseStatusKind.toString());
	}

	public List<ListEntry> list(String directoryUrl, String revision, IProgressMonitor monitor)
			throws ScmCommunicationException {
		SVNRevision subclipseRevision = toSubclipseRevision(revision);
		SVNUrl subclipseUrl = toSubclipseUrl(directoryUrl);
        // Records the URL and revision in the platform log at warning level before the listing
        // call is made.
        log(new Status(IStatus.WARNING, ID, 0, subclipseUrl.toString() + " ... " + subclipseRevision.toString(), null));
        ISVNDirEntry[] dirEntrys;
        try {
            // The same revision serves as both operative and peg revision, and the final true
            // requests a recursive listing, so nested entries are returned as well as direct
            // children.
            dirEntrys = svnClient.getList(subclipseUrl, subclipseRevision, subclipseRevision, true);
        } catch (SVNClientException e) {
            throw new ScmCommunicationException(e);
        }
        List<ListEntry> results = new ArrayList<ListEntry>();
        for (ISVNDirEntry entry : dirEntrys) {
            // An unrecognised node kind in any entry aborts the whole listing with an exception
            // rather than skipping that entry.
            IPathState.NodeKind kind = toNodeKind(entry.getNodeKind());
            results.add(new ListEntry(entry.getPath(), kind));
        }
        return results;
	}

}
