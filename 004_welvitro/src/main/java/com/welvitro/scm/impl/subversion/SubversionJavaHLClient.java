/*
 * Implements the Subversion client on top of a JavaHL SVNClientInterface, translating between
 * plain strings and files and JavaHL types. Revision strings pass through toRevision, JavaHL
 * results through toInfo, toNodeKind and toStatusCode, and each caught ClientException through
 * toScmException, so callers see ScmCommunicationException types. Log and list calls are streamed:
 * JavaHL pushes each entry into a private callback that accumulates them, and the method returns
 * the collected result after the call finishes. The wrapped client is the only state held.
 */
package com.welvitro.scm.impl.subversion;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.ListCallback;
import org.tigris.subversion.javahl.Lock;
import org.tigris.subversion.javahl.LogMessageCallback;
import org.tigris.subversion.javahl.NodeKind;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.SVNClient;
import org.tigris.subversion.javahl.SVNClientInterface;
import org.tigris.subversion.javahl.ScheduleKind;
import org.tigris.subversion.javahl.Status;

public class SubversionJavaHLClient extends AbstractSubversionClient implements ISubversionClient {

  /**
   * The one JavaHL client through which every operation in this class is issued.
   */
  private final SVNClientInterface svnClient;

  public static SubversionJavaHLClient create() {
    return new SubversionJavaHLClient(new SVNClient());
  }

  public SubversionJavaHLClient(final SVNClientInterface svnClient) {
    this.svnClient = svnClient;
  }

  @Override
  public String getVersionInfo(IProgressMonitor monitor) throws ScmCommunicationException {
    // Combines the client object's toString with the version JavaHL reports.
    return "Subversion JavaHL Client using " + svnClient + " version " + svnClient.getVersion();
  }

  @Override
  public Info info(final File file, IProgressMonitor monitor) throws ScmCommunicationException, SubversionNotWorkingCopyException {
    Info2[] all;
    try {
      // Null revisions and recurse false ask about the working-copy item itself, not a server
      // revision or its children.
      all = svnClient.info2(file.getPath(), null, null, false);
    } catch (ClientException e) {
      throw toScmException(file, e);
    }
    // Since recursion is off, exactly one entry is expected; zero or several entries raise an
    // exception that lists them.
    if (all.length != 1) {
      throw new ScmCommunicationException("Expected 1 info but got " + Arrays.asList(all));
    }
    return toInfo(file, all[0]);
  }

  @Override
  public Info info(String url, String pegRevision, String opRevision, IProgressMonitor monitor) throws ScmCommunicationException {
    Info2[] all;
    try {
      // JavaHL takes the operative revision before the peg revision, the reverse of this method's
      // parameter order.
      all = svnClient.info2(url, toRevision(opRevision), toRevision(pegRevision), false);
    } catch (ClientException e) {
      throw toScmException(null, e);
    }
    if (all.length != 1) {
      throw new ScmCommunicationException("Expected 1 info but got " + Arrays.asList(all));
    }
    return toInfo(null, all[0]);
  }

  @Override
  public byte[] cat(String url, String pegRevision, String opRevision, IProgressMonitor monitor) throws ScmCommunicationException {
    try {
      // Returns the whole file content at once, read at opRevision from the path found at
      // pegRevision.
      return svnClient.fileContent(url, toRevision(opRevision), toRevision(pegRevision));
    } catch (ClientException e) {
      throw toScmException(null, e);
    }
  }

  // Maps Subversion APR error codes to specific exception types
  private static ScmCommunicationException toScmException(final File file, ClientException e) {
    // Known codes become specific exception types; only the working-copy and unversioned cases get
    // the file, since the URL variants pass null.
    switch (e.getAprError()) {
      case 155007:
        return new SubversionNotWorkingCopyException(file, e.getMessage(), e);
      case 160006:
        // The missing revision is parsed from the exception source, falling back to -1 when that
        // is not a number.
        return new SubversionNoSuchRevisionException((int) NumberUtils.parseLong(e.getSource(), -1));
      case 170001:
      case 175013:
        return new SubversionAccessForbiddenException(e.getMessage());
      case 200005:
        return new SubversionNotVersionedResourceException(file, e.getMessage(), e);
      default:
        // Any other code is wrapped unchanged in a generic ScmCommunicationException.
        return new ScmCommunicationException(e);
    }
  }

  private static IPathState.NodeKind toNodeKind(final int kind) {
    switch (kind) {
      case NodeKind.none:
        return IPathState.NodeKind.NONE;
      case NodeKind.file:
        return IPathState.NodeKind.FILE;
      case NodeKind.dir:
        return IPathState.NodeKind.DIRECTORY;
      case NodeKind.unknown:
        return IPathState.NodeKind.UNKNOWN;
      default:
        // A kind outside the four mapped ones is an unchecked error, not a communication failure.
        throw new RuntimeException("Unrecognized NodeKind: " + kind + " (" + NodeKind.getNodeKindName(kind) + ")");
    }
  }

  private static Info toInfo(final File file, final Info2 info2) {
    final IPathState.NodeKind nodeKind = toNodeKind(info2.getKind());
    final String schedule;
    // Each schedule constant becomes a lowercase word; an unrecognised value throws a
    // RuntimeException rather than guessing.
    switch (info2.getSchedule()) {
      case ScheduleKind.normal:
        schedule = "normal";
        break;
      case ScheduleKind.add:
        schedule = "add";
        break;
      case ScheduleKind.delete:
        schedule = "delete";
        break;
      case ScheduleKind.replace:
        schedule = "replace";
        break;
      default:
        throw new RuntimeException("Unrecognized ScheduleKind: " + info2.getSchedule());
    }

    String fileName = FilenameUtils.getName(info2.getPath());
    // getName returns an empty string for a path ending in a separator, so "/wc/src/" keeps the
    // whole path as its name.
    fileName = StringUtils.isBlank(fileName) ? info2.getPath() : fileName;

    // The copy-from revision is forced to 0 when there is no copy URL, and a non-positive
    // last-changed revision is clamped to 0.
    return new Info(file,
                    fileName,
                    info2.getUrl(),
                    info2.getReposRootUrl(),
                    info2.getReposUUID(),
                    nodeKind,
                    schedule,
                    info2.getCopyFromUrl(),
                    info2.getCopyFromUrl() == null ? 0 : info2.getCopyFromRev(),
                    info2.getRev(),
                    info2.getLastChangedRev() > 0 ? info2.getLastChangedRev() : 0,
                    null);
  }

  /**
   * Tries the keyword constants case-insensitively first, then a whole number, so "1234" becomes
   * Revision.getInstance(1234), then a date; "abc" fails all three and throws a RuntimeException.
   */
  private static Revision toRevision(final String revision) {
    if (Revision.BASE.toString().equalsIgnoreCase(revision)) {
      return Revision.BASE;
    }
    if (Revision.COMMITTED.toString().equalsIgnoreCase(revision)) {
      return Revision.COMMITTED;
    }
    if (Revision.HEAD.toString().equalsIgnoreCase(revision)) {
      return Revision.HEAD;
    }
    if (Revision.PREVIOUS.toString().equalsIgnoreCase(revision)) {
      return Revision.PREVIOUS;
    }
    if (Revision.WORKING.toString().equalsIgnoreCase(revision)) {
      return Revision.WORKING;
    }
    try {
      return Revision.getInstance(Long.parseLong(revision));
    } catch (NumberFormatException e) {
      // ignore and continue parsing attempts
    }
    try {
      // DateFormat.getInstance uses the default locale's short date and time style, so the
      // accepted date text depends on that locale.
      return Revision.getInstance(DateFormat.getInstance().parse(revision));
    } catch (ParseException e) {
      // ignore and continue
    }
    throw new RuntimeException("Could not parse revision: " + revision);
  }

  /**
   * Only these three revision properties are fetched, and singleMessage reads exactly these keys.
   */
  private static final String[] LOG_REVPROPS = new String[]{
    "svn:author",
    "svn:date",
    "svn:log"
  };

  @Override
  public LogEntry[] log(final String url, final String pegRevision, final String earliestRevision, final String latestRevision, boolean includeFileList, int limit, final IProgressMonitor monitor) throws ScmCommunicationException {
    // -1 is the unknown-amount value, because the number of log entries is not known in advance.
    monitor.beginTask("Loading Subversion log", -1);
    final CollabLogMessageCallback callback = new CollabLogMessageCallback(monitor);
    try {
      // The range runs from latestRevision down to earliestRevision. Copies are followed because
      // stopOnCopy is false, changed paths are included only when includeFileList is set, and
      // merged revisions are requested.
      svnClient.logMessages(url, toRevision(pegRevision), toRevision(latestRevision), toRevision(earliestRevision),
                            false, includeFileList, true, LOG_REVPROPS, limit, callback);
    } catch (ClientException e) {
      throw toScmException(null, e);
    }
    // Reached only when logMessages returns normally.
    monitor.done();
    return callback.getLogEntries();
  }

  @Override
  public List<StatusEntry> status(final File file, final boolean recursive, final boolean getAll, final boolean ignoreExternals, IProgressMonitor monitor) throws ScmCommunicationException, SubversionNotWorkingCopyException {
    Status[] statuses;
    try {
      // Status is read locally (onServer false) with noIgnore false; recursion, listing all
      // entries and skipping externals follow the arguments.
      statuses = svnClient.status(file.getPath(), recursive, false, getAll, false, ignoreExternals);
    } catch (ClientException e) {
      throw toScmException(file, e);
    }
    List<StatusEntry> statusEntries = Lists.newArrayListWithExpectedSize(statuses.length);
    for (Status status : statuses) {

      String revision = null;
      // A revision number of zero or less, as for unversioned items, leaves the revision null.
      if (status.getRevisionNumber() > 0) {
        revision = status.getRevision().toString();
      }

      // Copied and switched flags become the '+' and 'S' columns, or a space when unset.
      final StatusEntry statusEntry = new StatusEntry(toStatusCode(status.getTextStatus()), status.isCopied() ? '+' : ' ', status.isSwitched() ? 'S' : ' ', new File(status.getPath()), revision);
      statusEntries.add(statusEntry);
    }
    return statusEntries;
  }

  @Override
  public void commit(Iterable<File> files, boolean recursive, String comment, IProgressMonitor monitor) throws ScmCommunicationException {
    // Splitting and rejoining with '\n' turns any CR or CRLF line endings in the message into
    // plain LF.
    comment = Joiner.on('\n').join(Strings.breakIntoLines(comment));
    final List<String> paths = Lists.newArrayList(Iterables.transform(files, new Function<File, String>() {
      @Override
      public String apply(final File file) {
        return file.getPath();
      }
    }));
    long revision;
    try {
      revision = svnClient.commit(paths.toArray(ArrayUtils.EMPTY_STRING_ARRAY), comment, recursive);
    } catch (ClientException e) {
      throw toScmException(null, e);
    }
    // A revision of -1 from commit is treated as failure even though no ClientException was
    // thrown.
    if (revision == -1) {
      throw new ScmCommunicationException("Error committing files");
    }
  }

  @Override
  public void add(final File file, final boolean recurse, final IProgressMonitor monitor) throws ScmCommunicationException, SubversionNotWorkingCopyException {
    try {
      svnClient.add(file.getPath(), recurse);
    } catch (ClientException e) {
      throw toScmException(file, e);
    }
  }

  @Override
  public void add(final Collection<File> files, final boolean recurse, final IProgressMonitor monitor) throws ScmCommunicationException, SubversionNotWorkingCopyException {
    // Files are added one by one, each with its own sub-monitor; the first failure propagates, and
    // files already added stay added.
    final IteratorWithProgress<File> itr = IteratorWithProgress.getIterator(files, "Adding files", monitor);
    while (itr.hasNext()) {
      add(itr.next(), recurse, itr.getIterationProgressMonitor());
    }
  }

  /**
   * A {@link LogMessageCallback} which builds a list of {@link LogEntry}s.
   */
  private static class CollabLogMessageCallback implements LogMessageCallback {

    private final IProgressMonitor monitor;
    /**
     * Filled in callback order and read once by getLogEntries after logMessages returns.
     */
    private final List<LogEntry> logEntries = Lists.newArrayList();

    public CollabLogMessageCallback(IProgressMonitor monitor) {
      this.monitor = monitor;
    }

    @Override
    public void singleMessage(final ChangePath[] changedPaths, final long revision, final Map revprops, final boolean hasChildren) {
      // Progress ticks once before the paths, once per changed path and once after, so 3 changed
      // paths give 5 units.
      monitor.worked(1);

      // ArrayUtils.getLength returns 0 for a null array, so an entry without changed paths gets an
      // empty array and the loop is skipped.
      final LogPath[] logPaths = new LogPath[ArrayUtils.getLength(changedPaths)];
      for (int i = 0; i < ArrayUtils.getLength(changedPaths); i++) {
        ChangePath changePath = changedPaths[i];
        // The copy-source revision is recorded only when a copy-source path exists, otherwise 0.
        final LogPath logPath = new LogPath(changePath.getPath(), revision, changePath.getAction(), changePath.getCopySrcPath(), changePath.getCopySrcPath() == null ? 0 : changePath.getCopySrcRevision(), null);
        logPaths[i] = logPath;
        monitor.worked(1);
      }

      // svn:date is parsed as ISO 8601, and a missing svn:log becomes an empty comment.
      final LogEntry logEntry = new LogEntry(revision, (String) revprops.get("svn:author"), SubversionCommand.readIso8601Date((String) revprops.get("svn:date")), StringUtils.defaultString((String) revprops.get("svn:log")), logPaths);
      logEntries.add(logEntry);
      monitor.worked(1);
    }

    public LogEntry[] getLogEntries() {
      // Copies the collected entries into a new array, in the order JavaHL delivered them.
      return logEntries.toArray(LogEntry.EMPTY_ARRAY);
    }
  }


  @Override
  public List<ListEntry> list(String directoryUrl, String revision, IProgressMonitor monitor) throws ScmCommunicationException {
    ListCmdListCallback callback = new ListCmdListCallback();
    // Must run before the callback is used, because results starts out null.
    callback.init();

    // Only a decimal number is accepted here, unlike toRevision, so "HEAD" causes a
    // NumberFormatException; the same revision serves as both peg and operative revision.
    Revision rev = Revision.getInstance(Integer.parseInt(revision));
    try {
      svnClient.list(directoryUrl, rev, rev, 3, 1, false, callback);
    } catch (ClientException e) {
      throw toScmException(null, e);
    }
    return callback.getResults();
  }

  private static class ListCmdListCallback implements ListCallback {
    private List<ListEntry> results;

    public void init() {
      results = new ArrayList<>();
    }

    @Override
    public void doEntry(DirEntry dirent, Lock lock) {
      // Stores each entry's path together with its converted node kind.
      results.add(new ListEntry(dirent.getPath(), toNodeKind(dirent.getNodeKind())));
    }

    public List<ListEntry> getResults() {
      return results;
    }
  }

  /**
   * One-to-one mapping of JavaHL status kinds; an unmapped kind throws with its description.
   */
  private static StatusEntry.StatusCode toStatusCode(final int status) {
    switch (status) {
      case Status.Kind.none:
        return StatusEntry.StatusCode.NONE;
      case Status.Kind.normal:
        return StatusEntry.StatusCode.NORMAL;
      case Status.Kind.modified:
        return StatusEntry.StatusCode.MODIFIED;
      case Status.Kind.added:
        return StatusEntry.StatusCode.ADDED;
      case Status.Kind.deleted:
        return StatusEntry.StatusCode.DELETED;
      case Status.Kind.unversioned:
        return StatusEntry.StatusCode.UNVERSIONED;
      case Status.Kind.missing:
        return StatusEntry.StatusCode.MISSING;
      case Status.Kind.replaced:
        return StatusEntry.StatusCode.REPLACED;
      case Status.Kind.merged:
        return StatusEntry.StatusCode.MERGED;
      case Status.Kind.conflicted:
        return StatusEntry.StatusCode.CONFLICTED;
      case Status.Kind.obstructed:
        return StatusEntry.StatusCode.OBSTRUCTED;
      case Status.Kind.ignored:
        return StatusEntry.StatusCode.IGNORED;
      case Status.Kind.incomplete:
        return StatusEntry.StatusCode.INCOMPLETE;
      case Status.Kind.external:
        return StatusEntry.StatusCode.EXTERNAL;
      default:
        throw new RuntimeException("Unrecognized status kind: " + status + " (" + Status.Kind.getDescription(status) + ")");
    }
  }
}
