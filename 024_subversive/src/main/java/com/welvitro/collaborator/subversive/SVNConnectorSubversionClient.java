/*
 * Adapts the Subversion client interface to an Eclipse SVN connector obtained from a repository
 * location. Each public operation wraps its work in an ISVNConnectorOperation and hands it to run,
 * which acquires a connector proxy, executes the body, releases the proxy and turns connector
 * errors into SCM exceptions. Results come back through connector callbacks and are converted into
 * the client's own Info, LogEntry, StatusEntry and ListEntry types by private converters. Caller
 * progress monitors are driven by hand around each call, while the connector itself always
 * receives a null progress monitor.
 */
package com.welvitro.collaborator.subversive;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.progress.OutputStreamWithProgress;
import com.welvitro.scm.impl.subversion.AbstractSubversionClient;
import com.welvitro.scm.impl.subversion.IPathState;
import com.welvitro.scm.impl.subversion.IPathState.NodeKind;
import com.welvitro.scm.impl.subversion.ISubversionClient;
import com.welvitro.scm.impl.subversion.Info;
import com.welvitro.scm.impl.subversion.ListEntry;
import com.welvitro.scm.impl.subversion.LogEntry;
import com.welvitro.scm.impl.subversion.LogPath;
import com.welvitro.scm.impl.subversion.StatusEntry;
import com.welvitro.scm.impl.subversion.StatusEntry.StatusCode;
import com.welvitro.scm.impl.subversion.SubversionAccessForbiddenException;
import com.welvitro.scm.impl.subversion.SubversionNoSuchRevisionException;
import com.welvitro.scm.impl.subversion.SubversionNotVersionedResourceException;
import com.welvitro.scm.impl.subversion.SubversionNotWorkingCopyException;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.svn.core.connector.ISVNConnector;
import org.eclipse.team.svn.core.connector.ISVNEntryCallback;
import org.eclipse.team.svn.core.connector.ISVNEntryInfoCallback;
import org.eclipse.team.svn.core.connector.ISVNEntryStatusCallback;
import org.eclipse.team.svn.core.connector.ISVNLogEntryCallback;
import org.eclipse.team.svn.core.connector.ISVNProgressMonitor;
import org.eclipse.team.svn.core.connector.SVNChangeStatus;
import org.eclipse.team.svn.core.connector.SVNConnectorException;
import org.eclipse.team.svn.core.connector.SVNDepth;
import org.eclipse.team.svn.core.connector.SVNEntry;
import org.eclipse.team.svn.core.connector.SVNEntry.Kind;
import org.eclipse.team.svn.core.connector.SVNEntryInfo;
import org.eclipse.team.svn.core.connector.SVNEntryInfo.ScheduledOperation;
import org.eclipse.team.svn.core.connector.SVNEntryReference;
import org.eclipse.team.svn.core.connector.SVNEntryRevisionReference;
import org.eclipse.team.svn.core.connector.SVNEntryStatus;
import org.eclipse.team.svn.core.connector.SVNLogEntry;
import org.eclipse.team.svn.core.connector.SVNLogPath;
import org.eclipse.team.svn.core.connector.SVNRevision;
import org.eclipse.team.svn.core.connector.SVNRevisionRange;
import org.eclipse.team.svn.core.operation.SVNNullProgressMonitor;
import org.eclipse.team.svn.core.resource.IRepositoryLocation;

/**
 * Access to Subversion commands, using SVN Connector library.
 */
public class SVNConnectorSubversionClient extends AbstractSubversionClient implements ISubversionClient {
  /**
   * Used twice by cat: as the initial capacity of the in-memory stream and as the buffer size
   * passed to streamFileContent.
   */
  private static final int CAT_BUFFER_SIZE = 2048;
  /**
   * Revision properties requested with every log entry; toLogEntry reads the author, date and
   * message fields that these populate.
   */
  private final static String[] LOG_REVPROPS = new String[] {
          "svn:author",
          "svn:date",
          "svn:log" };
  /**
   * Source of connector proxies; run acquires one per operation and releases it in its finally
   * block, so no proxy is held between calls.
   */
  private final IRepositoryLocation location; // for obtaining session proxy

  public SVNConnectorSubversionClient(IRepositoryLocation location) {
    this.location = location;
  }

  /**
   * Needs no repository data; the text is built from the proxy's toString and its runtime class,
   * and errors are mapped with no local file.
   */
  @Override
  public String getVersionInfo(IProgressMonitor progressMonitor) throws ScmCommunicationException {
    return run(new ISVNConnectorOperation<String>(){
      public String run(ISVNConnector connector) throws SVNConnectorException {
        return "SVN Connector " + connector + " (" + connector.getClass() + ")";
      }
    }, null);
  }


  /**
   * Thin wrappers that fix the extra connector arguments, so the operation bodies below only
   * choose reference, depth and callback.
   */
  private static void info(ISVNConnector connector, SVNEntryRevisionReference revisionRef, SVNDepth depth, ISVNEntryInfoCallback callback, ISVNProgressMonitor monitor) throws SVNConnectorException {
    connector.getInfo(revisionRef, depth, 0, null, callback, monitor);
  }
  private static void logEntries(ISVNConnector connector, SVNEntryReference ref, SVNRevisionRange[] range, long limit, long options, ISVNLogEntryCallback callback, ISVNProgressMonitor monitor) throws SVNConnectorException {
    connector.listHistoryLog(ref, range, LOG_REVPROPS, limit, options, callback, monitor);
  }

  private static void list(ISVNConnector connector, SVNEntryRevisionReference ref, SVNDepth depth, int kind, ISVNEntryCallback callback, ISVNProgressMonitor monitor) throws SVNConnectorException {
    connector.listEntries(ref, depth, kind, 0, callback, monitor);
  }

  /**
   * Looks up a static field named by depth on SVNDepth through reflection and reads it as an int;
   * a missing class or field, or any failed access, is rethrown as a RuntimeException.
   */
  private static int getDepth(String depth) {
    Class<?> depthClass;
    try {
      depthClass = Class.forName("org.eclipse.team.svn.core.connector.SVNDepth");
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    try {
      Field f = depthClass.getDeclaredField(depth);
      return f.getInt(depthClass);
    } catch (SecurityException e) {
      throw new RuntimeException(e);
    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    } catch (IllegalArgumentException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The working-copy path becomes the reference, and the file is passed on so toInfo records it
   * and errors are mapped against it.
   */
  @Override
  public Info info(final File file, IProgressMonitor monitor) throws ScmCommunicationException, SubversionNotWorkingCopyException {
    return info(new SVNEntryRevisionReference(file.getPath()), file, monitor);
  }

  /**
   * Both revision strings are parsed with SVNRevision.fromString, the peg one locating the URL and
   * the operative one choosing the revision reported; no local file is involved.
   */
  @Override
  public Info info(final String url, final String pegRevision, final String opRevision, final IProgressMonitor monitor) throws ScmCommunicationException {
    return info(new SVNEntryRevisionReference(url, SVNRevision.fromString(pegRevision), SVNRevision.fromString(opRevision)), null, monitor);
  }

  /**
   * Depth EMPTY limits the query to the target itself; the converted Info is stored in a
   * ClosureReturn from inside the callback and read once getInfo has returned.
   */
  private Info info(final SVNEntryRevisionReference revisionRef, final File file, IProgressMonitor monitor) throws ScmCommunicationException {
    return run(new ISVNConnectorOperation<Info>(){
      public Info run(ISVNConnector connector) throws SVNConnectorException {
        final ClosureReturn<Info> info = new ClosureReturn<Info>();
        info(connector, revisionRef, SVNDepth.EMPTY, new ISVNEntryInfoCallback() {
          public void next(SVNEntryInfo subversiveInfo) {
            info.set(toInfo(subversiveInfo, file));
          }
        }, new SVNNullProgressMonitor());
        return info.get();
      }}, file);
  }
  /**
   * Maps a numeric kind id through Kind.fromId onto the four NodeKind values; any other kind
   * throws, and run then reports it as a ScmCommunicationException.
   */
  protected static NodeKind toNodeKind(int nodeKind) {
    SVNEntry.Kind kind = SVNEntry.Kind.fromId(nodeKind);
    if (kind == Kind.DIR) return IPathState.NodeKind.DIRECTORY;
    if (kind == Kind.FILE) return IPathState.NodeKind.FILE;
    if (kind == Kind.NONE) return IPathState.NodeKind.NONE;
    if (kind == Kind.UNKNOWN) return IPathState.NodeKind.UNKNOWN;
    throw new RuntimeException("Unrecognized node kind: " + nodeKind);
  }
  /**
   * Same mapping as toNodeKind but on a Kind value; any other value, null included, throws with a
   * message that does not name the value.
   */
  protected static NodeKind toNodeKind2(Kind kind) {
    if (kind == Kind.DIR) return IPathState.NodeKind.DIRECTORY;
    if (kind == Kind.FILE) return IPathState.NodeKind.FILE;
    if (kind == Kind.NONE) return IPathState.NodeKind.NONE;
    if (kind == Kind.UNKNOWN) return IPathState.NodeKind.UNKNOWN;
    throw new RuntimeException("Unrecognized node kind: ");
  }
  /**
   * The display name is the last path segment, e.g. "/repo/trunk/a.txt" gives "a.txt"; if that
   * segment is blank, as for a path ending in a separator, the full path is used instead.
   */
  private Info toInfo(SVNEntryInfo info, File file) {
    String fileName = FilenameUtils.getName(info.path);
    fileName = StringUtils.isBlank(fileName) ? info.path : fileName;
    NodeKind nodeKind = toNodeKind2(info.kind);
    String schedule = "";
    // Schedule becomes one of four lowercase words; any other value leaves it as the empty string.
    if (info.schedule == ScheduledOperation.ADD) schedule = "add";
    else if (info.schedule == ScheduledOperation.DELETE) schedule = "delete";
    else if (info.schedule == ScheduledOperation.NORMAL) schedule = "normal";
    else if (info.schedule == ScheduledOperation.REPLACE) schedule = "replace";
    // The copy-source revision is forced to 0 when there is no copy-from URL, and a non-positive
    // last-changed revision is reported as 0.
    return new Info(file, fileName, info.url, info.reposRootUrl,
            info.reposUUID, nodeKind, schedule,
            info.copyFromUrl, (info.copyFromUrl == null) ? 0 : info.copyFromRevision,
                    info.revision, (info.lastChangedRevision > 0) ? info.lastChangedRevision : 0, null);
  }

  /**
   * Buffers the whole file in memory; progress reaches the caller's monitor through
   * OutputStreamWithProgress as bytes are written, since the connector gets a null monitor.
   */
  @Override
  public byte[] cat(final String url, final String pegRevision, final String opRevision, final IProgressMonitor monitor) throws ScmCommunicationException {
    return run(new ISVNConnectorOperation<byte[]>(){
      public byte[] run(ISVNConnector connector) throws SVNConnectorException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(CAT_BUFFER_SIZE);
        connector.streamFileContent(new SVNEntryRevisionReference(url, SVNRevision.fromString(pegRevision), SVNRevision.fromString(opRevision)),
                CAT_BUFFER_SIZE, new OutputStreamWithProgress(stream, monitor), new SVNNullProgressMonitor());
        return stream.toByteArray();
      }}, null);
  }

  /**
   * The total work is unknown (-1), so the caller's monitor advances by one unit per received
   * entry; limit is passed to the connector unchanged.
   */
  @Override
  public LogEntry[] log(final String url, final String pegRevision, final String earliestRevision, final String latestRevision, final boolean includeFileList, final int limit, final IProgressMonitor monitor) throws ScmCommunicationException {
    return run(new ISVNConnectorOperation<LogEntry[]>(){
      public LogEntry[] run(ISVNConnector connector) throws SVNConnectorException {
        monitor.beginTask("Loading log", -1);
        long options = 0;
        // includeFileList only adds one option bit; without it options stays 0 and each entry's
        // changed-path list may be null, which toLogEntry handles.
        if (includeFileList) options |= 0x40000L;
        final List<LogEntry> logEntries = new ArrayList<LogEntry>();
          // The range runs from latestRevision down to earliestRevision, and entries are collected
          // in the order the callback delivers them.
          logEntries(connector, new SVNEntryReference(url, SVNRevision.fromString(pegRevision)),
                new SVNRevisionRange[] { new SVNRevisionRange(SVNRevision.fromString(latestRevision), SVNRevision.fromString(earliestRevision)) }, limit, options, new ISVNLogEntryCallback() {
            public void next(SVNLogEntry log) {
              logEntries.add(toLogEntry(log));
              monitor.worked(1);
            }
          }, new SVNNullProgressMonitor());
        monitor.done();
        return logEntries.toArray(LogEntry.EMPTY_ARRAY);
      }}, null);
  }

  /**
   * Encodes a change type as a single letter (A, D, R or M); any other type throws.
   */
  private char convertChangeTypeToChar(SVNLogPath.ChangeType type) {
    if (type == SVNLogPath.ChangeType.ADDED) return 'A';
    if (type == SVNLogPath.ChangeType.DELETED) return 'D';
    if (type == SVNLogPath.ChangeType.REPLACED) return 'R';
    if (type == SVNLogPath.ChangeType.MODIFIED) return 'M';
    throw new RuntimeException("Unrecognized ChangeType: ");
  }
  /**
   * A null changedPaths array yields an empty LogPath array; every path carries the revision of
   * its log entry, and the copy-source revision is 0 when there is no copy-from path.
   */
  private LogEntry toLogEntry(SVNLogEntry logEntry) {
    int numChangedPaths = (logEntry.changedPaths == null) ? 0 : logEntry.changedPaths.length;
    LogPath[] paths = new LogPath[numChangedPaths];
    for (int i = 0; i < paths.length; i++) {
      SVNLogPath changedPath = logEntry.changedPaths[i];
      paths[i] = new LogPath(changedPath.path, logEntry.revision,
              convertChangeTypeToChar(changedPath.action),
              changedPath.copiedFromPath,
              (changedPath.copiedFromPath == null) ? 0 : changedPath.copiedFromRevision, null);
    }
    // The date is converted with UtcDateUtils.UTC, and a null message becomes the empty string
    // through defaultString.
    return new LogEntry(logEntry.revision, logEntry.author, UtcDateUtils.UTC(logEntry.date),
            StringUtils.defaultString(logEntry.message), paths);
  }
  /**
   * getAll and ignoreExternals each set one option bit; recursive picks INFINITY over EMPTY depth,
   * and the file is passed to run so errors are mapped against it.
   */
  @Override
  public List<StatusEntry> status(final File file, final boolean recursive, final boolean getAll, final boolean ignoreExternals, final IProgressMonitor monitor) throws ScmCommunicationException, SubversionNotWorkingCopyException {
    return run(new ISVNConnectorOperation<List<StatusEntry>>(){
      public List<StatusEntry> run(ISVNConnector connector) throws SVNConnectorException {
        monitor.beginTask("Loading status", -1);
        long options = 0;
        if (getAll) options |= 0x80L;
        if (ignoreExternals) options |= 1L;
        final List<StatusEntry> statusEntries = new ArrayList<StatusEntry>();
        final SVNDepth depth = recursive ? SVNDepth.INFINITY : SVNDepth.EMPTY;
        connector.status(file.getPath(), depth, options, null, new ISVNEntryStatusCallback() {
          public void next(SVNChangeStatus status) {
            statusEntries.add(toStatusEntry(status));
            monitor.worked(1);
          }}, new SVNNullProgressMonitor());
        monitor.done();
        return statusEntries;
      }}, file);
  }
  /**
   * Revision stays null unless positive, e.g. 42 becomes "42" while 0 gives null; only the text
   * status is converted, and the copied and switched flags become '+' and 'S' or a space.
   */
  private StatusEntry toStatusEntry(SVNChangeStatus status) {
    String revision = null;
    if (status.revision > 0) {
      revision = String.valueOf(status.revision);
    }
    return new StatusEntry(toStatusCode(status.textStatus), status.isCopied ? '+' : ' ', status.isSwitched ? 'S' : ' ', new File(status.path), revision);
  }
  /**
   * One-to-one translation of every listed status kind; an unlisted kind throws, which run reports
   * through an error dialog and a ScmCommunicationException.
   */
  private StatusCode toStatusCode(SVNEntryStatus.Kind kind) {
    if (kind == SVNEntryStatus.Kind.ADDED) return StatusCode.ADDED;
    if (kind == SVNEntryStatus.Kind.CONFLICTED) return StatusCode.CONFLICTED;
    if (kind == SVNEntryStatus.Kind.DELETED) return StatusCode.DELETED;
    if (kind == SVNEntryStatus.Kind.EXTERNAL) return StatusCode.EXTERNAL;
    if (kind == SVNEntryStatus.Kind.IGNORED) return StatusCode.IGNORED;
    if (kind == SVNEntryStatus.Kind.INCOMPLETE) return StatusCode.INCOMPLETE;
    if (kind == SVNEntryStatus.Kind.MERGED) return StatusCode.MERGED;
    if (kind == SVNEntryStatus.Kind.MISSING) return StatusCode.MISSING;
    if (kind == SVNEntryStatus.Kind.MODIFIED) return StatusCode.MODIFIED;
    if (kind == SVNEntryStatus.Kind.NONE) return StatusCode.NONE;
    if (kind == SVNEntryStatus.Kind.NORMAL) return StatusCode.NORMAL;
    if (kind == SVNEntryStatus.Kind.OBSTRUCTED) return StatusCode.OBSTRUCTED;
    if (kind == SVNEntryStatus.Kind.REPLACED) return StatusCode.REPLACED;
    if (kind == SVNEntryStatus.Kind.UNVERSIONED) return StatusCode.UNVERSIONED;
    throw new RuntimeException("Unrecognized status kind: " + kind);
  }
  /**
   * The comment is split with breakIntoLines and rejoined with '\n' before any proxy is acquired,
   * so the message has uniform line endings.
   */
  @Override
  public void commit(final Iterable<File> files, final boolean recursive, final String comment, final IProgressMonitor monitor) throws ScmCommunicationException {
    final String message = Joiner.on('\n').join(Strings.breakIntoLines(comment));
    run(new ISVNConnectorOperation<Void>(){
      public Void run(ISVNConnector connector) throws SVNConnectorException {
        // Files are turned into path strings and copied into a list, because the connector takes a
        // String array.
        List<String> paths = Lists.newArrayList(Iterables.transform(files, new Function<File, String>() {
          public String apply(File file) {
            return file.getPath();
          }
        }));
        // Every path is committed in one connector call with a single message; recursive chooses
        // INFINITY or EMPTY depth.
        connector.commit(paths.toArray(ArrayUtils.EMPTY_STRING_ARRAY), message, null, recursive ? SVNDepth.INFINITY : SVNDepth.EMPTY, 0, null, new SVNNullProgressMonitor());
        return null;
      }}, null);
  }

  /**
   * Errors are mapped against this file, so a path outside a working copy surfaces as
   * SubversionNotWorkingCopyException.
   */
  @Override
  public void add(final File file, final boolean recurse, final IProgressMonitor monitor) throws ScmCommunicationException, SubversionNotWorkingCopyException {
    run(new ISVNConnectorOperation<Void>(){
      public Void run(ISVNConnector connector) throws SVNConnectorException {
        connector.add(file.getPath(), recurse ? SVNDepth.INFINITY : SVNDepth.EMPTY, 0, new SVNNullProgressMonitor());
        return null;
      }}, file);
  }

  /**
   * Each file goes through its own add call and so its own proxy acquire and release; the first
   * failure stops the loop, leaving files already added in place.
   */
  @Override
  public void add(Collection<File> files, boolean recurse, IProgressMonitor monitor) throws ScmCommunicationException, SubversionNotWorkingCopyException {
    IteratorWithProgress<File> itr = IteratorWithProgress.getIterator(files, "Adding files", monitor);
    while (itr.hasNext()) {
      add(itr.next(), recurse, itr.getIterationProgressMonitor());
    }
  }
  /**
   * Translates connector error ids into specific exceptions; ids not listed fall back to a plain
   * ScmCommunicationException wrapping the cause.
   */
  private ScmCommunicationException toScmException(final File file, final SVNConnectorException e) {
    switch(e.getErrorId()) {
      case 155007:
        return new SubversionNotWorkingCopyException(file, e.getMessage(), e);
      case 155010:
      case 200005:
        return new SubversionNotVersionedResourceException(file, e.getMessage(), e);
      case 160006:
        // The message text is parsed as a number, -1 when it is not one, and narrowed to int for
        // the exception.
        return new SubversionNoSuchRevisionException((int) NumberUtils.parseLong(e.getMessage(), -1));
      case 170001:
      case 175013:
        return new SubversionAccessForbiddenException(e.getMessage());
      default:
        return new ScmCommunicationException(e);
    }
  }
  /**
   * Body of one connector interaction; run supplies the proxy and owns its lifetime, so
   * implementations must not release it.
   */
  private interface ISVNConnectorOperation<R> {
    R run(ISVNConnector connector) throws SVNConnectorException;
  }
  /**
   * Every connector call goes through here, and the proxy is released in the finally block
   * whenever one was acquired. A SVNConnectorException is mapped with localFile, which is null for
   * URL-based calls. Any other exception, including a RuntimeException thrown by the converters
   * below, opens an error dialog and is then thrown wrapped in a ScmCommunicationException.
   */
  private <R> R run(ISVNConnectorOperation<R> operation, File localFile) throws ScmCommunicationException {
    // Starts as null so the finally block releases a proxy only if acquireSVNProxy succeeded.
    ISVNConnector connector = null;
    try {
      connector = location.acquireSVNProxy();
      return operation.run(connector);
    } catch (SVNConnectorException e) {
      throw toScmException(localFile, e);
    }
    catch (Exception e)
    {
    	CollaboratorUI.openError(CollaboratorUI.getShell(), "Error occurr  " + e.getMessage(), e, true, true);
    	throw new ScmCommunicationException(e);
    }
    finally {
      if (connector != null) location.releaseSVNProxy(connector);
    }
  }

  /**
   * The same revision string serves as both peg and operative revision, and INFINITY depth lists
   * the whole subtree below the directory.
   */
  @Override
  public List<ListEntry> list(final String directoryUrl, final String revision, final IProgressMonitor monitor) throws ScmCommunicationException {
    return run(new ISVNConnectorOperation<List<ListEntry>>(){
      public List<ListEntry> run(ISVNConnector connector) throws SVNConnectorException {
        final List<ListEntry> results = new ArrayList<ListEntry>();
        list(connector, new SVNEntryRevisionReference(directoryUrl, SVNRevision.fromString(revision), SVNRevision.fromString(revision)), SVNDepth.INFINITY, 1, new ISVNEntryCallback() {
          public void next(SVNEntry entry) {
            // Each entry keeps the path as the connector reports it, with its kind mapped through
            // toNodeKind2.
            results.add(new ListEntry(entry.path, toNodeKind2(entry.nodeKind)));
          }
        }, new SVNNullProgressMonitor());
        return results;
      }}, null);
  }
}
