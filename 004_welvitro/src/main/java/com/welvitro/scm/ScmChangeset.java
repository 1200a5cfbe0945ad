/*
 * Collects the file changes of changelists, local checkouts or named versions into two pairs of
 * index-aligned lists: committed versions with their predecessors, and local checkouts with their
 * base versions. The add methods resolve each change through the SCM client (history, checkout
 * base, named version lookup) and end in addChange or the two-argument addLocalCheckout, the only
 * methods that write those lists. The query methods summarise authors, comments and dates from the
 * newer committed versions only. An optional FilePatternList, set before adding, makes the
 * changelist and checkout paths skip matching depot paths.
 */
package com.welvitro.scm;

import com.welvitro.CollabClientUnexpectedException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.impl.clearcase.ClearCaseClientConfiguration;
import com.welvitro.scm.impl.clearcase.ClearCaseScmVersion;
import com.welvitro.scm.impl.clearcase.ClearCaseUtils;
import com.welvitro.util.FilePatternList;
import com.welvitro.util.UtcDateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A set of scm versions produced by extracting version and checkout data from
 * one or more atomic transactions
 */
public class ScmChangeset {
    /**
     * Version name that addVersionsByName and its ClearCase variant match case-insensitively to
     * mean the working file at the given path rather than a stored version; ScmMultiVersionChange
     * reads it the same way.
     */
    public static final String LOCAL_REVISION_SPECIFIER = "local";

    /**
     * Counts the newer side of each committed pair plus each local checkout; the older and base
     * lists match these in length, so they are not counted again.
     */
    public int getNumVersions() {
        return versionsNewer.size() + checkouts.size();
    }

    /**
     * Index-aligned with getNewerVersions; an entry is null when the newer version had no
     * predecessor. The view is read-only but reflects later additions.
     */
    public List<IScmVersion> getOlderVersions() {
        return Collections.unmodifiableList(versionsOlder);
    }

    public List<IScmVersion> getNewerVersions() {
        return Collections.unmodifiableList(versionsNewer);
    }

    public List<IScmLocalCheckout> getLocalCheckouts() {
        return Collections.unmodifiableList(checkouts);
    }

    /**
     * Index-aligned with getLocalCheckouts, giving each checkout's base, which may be null.
     */
    public List<IScmVersion> getLocalCheckoutBases() {
        return Collections.unmodifiableList(checkoutBases);
    }

    /**
     * Gathers distinct non-blank authors from the newer committed versions only, so local
     * checkouts contribute nothing; each commit info is fetched without progress reporting.
     */
    public Set<String> getAuthors() throws ScmCommunicationException {
        HashSet<String> result = new HashSet<String>();
        for (IScmVersion version : versionsNewer) {
            if (version == null) continue;
            String author = version.getCommitInfo(new NullProgressMonitor()).getAuthor();
            if (StringUtils.isNotBlank(author)) {
                result.add(author);
            }
        }
        return result;
    }

    /**
     * Example: an author set {x} gives x, an empty set gives "(none)", and a set of two or more
     * gives "(multiple)".
     */
    public String describeAuthors() throws ScmCommunicationException {
        String author;
        Set<String> authors = getAuthors();
        if (authors.size() == 0) {
            author = "(none)";
        } else if (authors.size() == 1) {
            author = authors.iterator().next();
        } else {
            author = "(multiple)";
        }
        return author;
    }

    /**
     * Same walk as getAuthors; identical comments on several versions count once.
     */
    public Set<String> getComments() throws ScmCommunicationException {
        HashSet<String> result = new HashSet<String>();
        for (IScmVersion version : versionsNewer) {
            if (version == null) continue;
            String comment = version.getCommitInfo(new NullProgressMonitor()).getComment();
            if (StringUtils.isNotBlank(comment)) {
                result.add(comment);
            }
        }
        return result;
    }

    /**
     * Any non-null override is returned without reading the versions; otherwise getComments is
     * reduced by the same none, single or multiple rule as describeAuthors.
     */
    public String describeComents(String commentOverride) throws ScmCommunicationException {
        String comment;
        if (commentOverride != null) {
            comment = commentOverride;
        } else {
            Set<String> comments = getComments();
            if (comments.size() == 0) {
                comment = "(none)";
            } else if (comments.size() == 1) {
                comment = comments.iterator().next();
            } else {
                comment = "(multiple)";
            }
        }
        return comment;
    }

    /**
     * Versions without commit info or a date are skipped, duplicates are dropped by Date equality,
     * and the result is sorted newest first.
     */
    public List<Date> getDates() throws ScmCommunicationException {
        ArrayList<Date> result = new ArrayList<Date>();
        for (IScmVersion version : versionsNewer) {
            if (version == null) continue;
            IScmCommitInfo commitInfo = version.getCommitInfo(new NullProgressMonitor());
            if (commitInfo != null) {
                Date date = commitInfo.getDate();
                if (date != null && !result.contains(date)) {
                    result.add(date);
                }
            }
        }
        Comparator<Date> reverse = Collections.reverseOrder();
        Collections.sort(result, reverse);
        return result;
    }

    /**
     * With no dated versions, for example a changeset holding only local checkouts, this falls
     * back to UtcDateUtils.UTC(); otherwise it takes the head of the descending list.
     */
    public Date getMostRecentDate() throws ScmCommunicationException {
        Date date;
        List<Date> changesetDates = getDates();
        if (changesetDates.isEmpty()) {
            date = UtcDateUtils.UTC();
        } else {
            date = changesetDates.get(0);
        }
        return date;
    }

    /**
     * Returns the internal list itself rather than a read-only view, so callers see, and can
     * change, the lines that addAtomicChange appends.
     */
    public List<String> getChangelistLog() {
        return changelistLog;
    }

    /**
     * True only while all four change lists are empty; the changelist log is not considered.
     */
    public boolean isEmpty() {
        return versionsOlder.isEmpty() && versionsNewer.isEmpty() && checkoutBases.isEmpty() && checkouts.isEmpty();
    }

    /**
     * A newer version that is a local checkout is filed under checkouts with versionOlder as its
     * base. Otherwise both committed lists grow together so their indices stay paired; a null
     * older value is stored as is.
     */
    public void addChange(IScmVersion versionOlder, IScmVersion versionNewer) {
        if (versionNewer instanceof IScmLocalCheckout) {
            addLocalCheckout((IScmLocalCheckout) versionNewer, versionOlder);
        } else {
            versionsOlder.add(versionOlder);
            versionsNewer.add(versionNewer);
        }
    }

    /**
     * Appends to both checkout lists at once to keep them aligned; no ignore patterns are applied
     * here.
     */
    public void addLocalCheckout(IScmLocalCheckout localCheckout, IScmVersion baseVersion) {
        checkouts.add(localCheckout);
        checkoutBases.add(baseVersion);
    }

    /**
     * Adds a local checkout.  If the checkout has already been comitted, then
     * we can avoid having a special case for it by artifically constructing
     * a two-element version history with it as the tail.
     *
     * @param checkout            the local checkout to add
     * @param doAlreadyCommitted true if this method should check whether this change has already been committed to the server
     * @param monitor             monitor for showing progress of fetching the Scm data for <code>checkout</code>.
     * @throws ScmCommunicationException
     */
    public void addLocalCheckout(IScmLocalCheckout checkout, boolean doAlreadyCommitted, IProgressMonitor monitor) throws ScmCommunicationException {
        // A checkout whose depot path matches the ignore patterns returns here, before its base is
        // looked up, so nothing is recorded.
        if (checkout == null) throw new CollabClientUnexpectedException("Internal Error: No local checkout.");
        if (ignoreFilePatterns != null) {
            if (ignoreFilePatterns.matches(checkout.getDepotPath(new SubProgressMonitor(monitor, 1)))) {
                return;
            }
        }

        monitor.beginTask("Adding local checkout", 4);

        IScmVersion base = checkout.getBaseVersion(new SubProgressMonitor(monitor, 1));

        // When asked, a checkout with a base, not reverted and without local edits counts as
        // already committed: its base is added as an ordinary version paired with its own
        // predecessor. The conditions short-circuit, so state and modification are queried only
        // when a base exists.
        if (doAlreadyCommitted && base != null && checkout.getState(new SubProgressMonitor(monitor, 1)) != IScmCommitInfo.State.REVERTED && !checkout.isLocallyModified(new SubProgressMonitor(monitor, 1))) {
            addVersionWithPrevious(base, new SubProgressMonitor(monitor, 1));
        } else {
            // Otherwise the checkout is stored with its base, which may be null.
            addLocalCheckout(checkout, base);
        }
        monitor.done();
    }

    /**
     * Expects getHistory to list the version first and its predecessor second, as
     * ScmVersionWithBase does. Example: history [v5, v4] records the pair (v4, v5), a one-entry
     * history [v1] records (null, v1), and an empty history fails Validate with
     * IllegalArgumentException.
     */
    public void addVersionWithPrevious(IScmVersion version, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("Adding version with previous", 1);
        monitor.subTask("Loading version info for " + version.getDepotPath());
        List<IScmVersion> versions = version.getHistory(2, new SubProgressMonitor(monitor, 1));
        Validate.isTrue(versions.size() > 0);
        if (versions.size() > 1) {
            addChange(versions.get(1), version);
        } else {
            addChange(null, version);
        }
        monitor.worked(1);
        monitor.done();
    }

    /**
     * Resolves one path and its version names into a single change. A blank previousVersionName
     * takes the predecessor from the SCM: the checkout's base for a local file, else the second
     * history entry. Example: versionName "5" with a blank previous name looks up version 5, reads
     * history [5, 4] and records (4, 5).
     */
    public void addVersionsByName(IScmClientConfiguration clientConfig, String serverPath, String versionName, String previousVersionName, IProgressMonitor monitor) throws ScmCommunicationException, ScmProcessingException {
        monitor.beginTask("Adding versions by name", 2);
        boolean usePredecessor = StringUtils.isBlank(previousVersionName);
        File localPath = new File(serverPath);

        // Here serverPath must be an existing, non-directory working file that the client reports
        // as under version control.
        if (LOCAL_REVISION_SPECIFIER.equalsIgnoreCase(versionName)) {
            if (!localPath.exists()) throw new ScmCommunicationException("File does not exist: " + localPath.getAbsolutePath());
            if (localPath.isDirectory()) throw new ScmCommunicationException(localPath.getAbsolutePath() + " is Directory.");

            IScmLocalCheckout checkout = clientConfig.getLocalCheckout(localPath, new SubProgressMonitor(monitor, 1));
            if (checkout == null) throw new ScmUncontrolledFileException(clientConfig.getScmSystem(), localPath);
            if (usePredecessor) {
                // doAlreadyCommitted is false, so the file is recorded as a checkout even without
                // local edits; ignore patterns still apply on this path.
                addLocalCheckout(checkout, false, new SubProgressMonitor(monitor, 1));
            } else {
                // An explicit previous name becomes the checkout's base directly, bypassing ignore
                // patterns.
                addLocalCheckout(checkout,
                        clientConfig.getVersion(new Tuple<String>(serverPath, previousVersionName),
                                new SubProgressMonitor(monitor, 1)));
            }
        } else {
            IScmVersion version = clientConfig.getVersion(new Tuple<String>(serverPath, versionName), new SubProgressMonitor(monitor, 1));
            // A null lookup is reported as the operation being unsupported by this SCM system.
            if (version == null) throw new ScmCommunicationException("Unsupported Operation (getVersion) requested for " + clientConfig.getScmSystem().getName());
            IScmVersion previousVersion;
            if (usePredecessor) {
                List<IScmVersion> history = version.getHistory(2, new SubProgressMonitor(monitor, 1));
                // A one-entry history leaves the predecessor null, so the change has no older
                // side.
                if (history.size() > 1) {
                    previousVersion = history.get(1);
                } else {
                    previousVersion = null;
                }
            } else {
                previousVersion = clientConfig.getVersion(new Tuple<String>(serverPath, previousVersionName), new SubProgressMonitor(monitor, 1));
            }
            addChange(previousVersion, version);
        }
        monitor.done();
    }

    /**
     * ClearCase variant of addVersionsByName: view-extended paths may be directories and are
     * canonicalized before the checkout lookup, isDeleted names are resolved through
     * ClearCaseScmVersion, which needs clientConfig to be a ClearCaseClientConfiguration, and
     * uploadSameVersionFiles decides whether identical versions are kept.
     */
    public void addVersionsByNameInClearCase(IScmClientConfiguration clientConfig, String serverPath, String versionName, String previousVersionName, boolean isDeleted, boolean uploadSameVersionFiles, IProgressMonitor monitor) throws ScmCommunicationException, ScmProcessingException {
        monitor.beginTask("Adding versions by name", 2);
        boolean usePredecessor = StringUtils.isBlank(previousVersionName);
        File localPath = new File(serverPath);

        if (LOCAL_REVISION_SPECIFIER.equalsIgnoreCase(versionName)) {
            if (!localPath.exists()) throw new ScmCommunicationException("File does not exist: " + localPath.getAbsolutePath());
            // The directory check is skipped for view-extended paths, so such a path may name a
            // directory.
            if (!ClearCaseUtils.isViewExtendedPath(serverPath) && localPath.isDirectory()) throw new ScmCommunicationException(localPath.getAbsolutePath() + " is Directory.");
            if (ClearCaseUtils.isViewExtendedPath(localPath.getPath())) {
                localPath = ClearCaseUtils.canonicalize(localPath);
            }
            IScmLocalCheckout checkout = clientConfig.getLocalCheckout(localPath, new SubProgressMonitor(monitor, 1));
            if (checkout == null) throw new ScmUncontrolledFileException(clientConfig.getScmSystem(), localPath);
            if (usePredecessor) {
                addLocalCheckout(checkout, false, new SubProgressMonitor(monitor, 1));
            } else {
                // For a deleted file the previous version comes from the deleted-file lookup
                // rather than a normal version lookup.
                if (isDeleted) {
                    File file = new File(serverPath);
                    IScmVersion deletedVersion = ClearCaseScmVersion.getScmVersionFromDeletedFile((ClearCaseClientConfiguration) clientConfig, file, previousVersionName, new SubProgressMonitor(monitor, 1));
                    addLocalCheckout(checkout, deletedVersion);
                } else {
                    addLocalCheckout(checkout,
                            clientConfig.getVersion(new Tuple<String>(serverPath, previousVersionName),
                                    new SubProgressMonitor(monitor, 1)));
                }
            }
        } else {
            IScmVersion version;
            if (isDeleted) {
                File file = new File(serverPath);
                version = ClearCaseScmVersion.getScmVersionFromDeletedFile((ClearCaseClientConfiguration) clientConfig, file, versionName, new SubProgressMonitor(monitor, 1));
            } else {
                version = clientConfig.getVersion(new Tuple<String>(serverPath, versionName), new SubProgressMonitor(monitor, 1));
            }
            if (version == null) throw new ScmCommunicationException("Unsupported Operation (getVersion) requested for " + clientConfig.getScmSystem().getName());
            IScmVersion previousVersion;
            if (usePredecessor) {
                List<IScmVersion> history = version.getHistory(2, new SubProgressMonitor(monitor, 1));
                if (history.size() > 1) {
                    previousVersion = history.get(1);
                } else {
                    previousVersion = null;
                }
            } else {
                if (isDeleted) {
                    File file = new File(serverPath);
                    previousVersion = ClearCaseScmVersion.getScmVersionFromDeletedFile((ClearCaseClientConfiguration) clientConfig, file, previousVersionName, new SubProgressMonitor(monitor, 1));
                } else {
                    previousVersion = clientConfig.getVersion(new Tuple<String>(serverPath, previousVersionName), new SubProgressMonitor(monitor, 1));
                }
            }
            // With uploadSameVersionFiles false, a pair whose version strings match ignoring case
            // records nothing, and the monitor is closed before returning. The check covers only
            // this committed branch, and only when a predecessor exists.
            if (!uploadSameVersionFiles) {
                if (previousVersion != null && version.getVersion().equalsIgnoreCase(previousVersion.getVersion())) {
                    monitor.done();
                    return;
                }
            }
            addChange(previousVersion, version);
        }
        monitor.done();
    }

    /**
     * Each changelist gets 100 units; cancellation is checked after each one, so the change in
     * progress is completed before the loop stops.
     */
    public void addAtomicChanges(Collection<IScmChangelist> changes, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("Adding changes", changes.size() * 100);
        for (IScmChangelist change : changes) {
            addAtomicChange(change, new SubProgressMonitor(monitor, 100));
            if (monitor.isCanceled()) break;
        }
        monitor.done();
    }

    /**
     * Splits 100 units into quarters: fetching checkouts, adding them, fetching versions and
     * adding them. A null list fills its adding quarter with worked(25) so the total still reaches
     * 100.
     */
    public void addAtomicChange(IScmChangelist change, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("Adding change " + change.getId(), 100);

        monitor.subTask("Loading version control data");
        // Log lines are appended first, so they are kept even if a later step is cancelled or
        // throws.
        changelistLog.addAll(change.getChangelistLog());

        List<IScmLocalCheckout> checkouts = change.getLocalCheckouts(new SubProgressMonitor(monitor, 25));

        if (checkouts != null) {
            IProgressMonitor checkoutsMonitor = new SubProgressMonitor(monitor, 25);
            checkoutsMonitor.beginTask("Adding local checkouts", checkouts.size());
            for (IScmLocalCheckout checkout : checkouts) {
                // Cancellation is read from the parent monitor; checkouts already added stay in
                // the changeset.
                if (monitor.isCanceled()) break;
                // Changelist checkouts are never converted into committed versions here, because
                // doAlreadyCommitted is false.
                addLocalCheckout(checkout, false, new SubProgressMonitor(checkoutsMonitor, 1));
            }
            checkoutsMonitor.done();
        } else {
            monitor.worked(25);
        }

        List<IScmVersion> versions = change.getVersions(new SubProgressMonitor(monitor, 25));
        if (versions != null) {
            IProgressMonitor revisionsMonitor = new SubProgressMonitor(monitor, 25);
            revisionsMonitor.beginTask("Adding revisions", versions.size() * 2);
            for (IScmVersion version : versions) {
                // Ignored paths are skipped before the cancel check and record nothing.
                if (ignoreFilePatterns != null) {
                    if (ignoreFilePatterns.matches(version.getDepotPath())) {
                        continue;
                    }
                }
                if (monitor.isCanceled()) break;
                // Each committed version is paired with the second entry of its own history.
                addVersionWithPrevious(version, new SubProgressMonitor(revisionsMonitor, 1));
            }
            revisionsMonitor.done();
        } else {
            monitor.worked(25);
        }

        monitor.done();
    }

    public FilePatternList getIgnoreFilePatterns() {
        return ignoreFilePatterns;
    }

    /**
     * The default, null, ignores nothing. Only the three-argument addLocalCheckout and the version
     * loop of addAtomicChange read these patterns, so they must be set before those calls.
     */
    public void setIgnoreFilePatterns(FilePatternList ignoreFilePatterns) {
        this.ignoreFilePatterns = ignoreFilePatterns;
    }

    /**
     * versionsOlder and versionsNewer are parallel: entry i of each forms one change, and the
     * older side may be null.
     */
    private final List<IScmVersion> versionsOlder = new ArrayList<IScmVersion>();
    private final List<IScmVersion> versionsNewer = new ArrayList<IScmVersion>();
    /**
     * checkouts and checkoutBases are parallel in the same way, and a base may be null.
     */
    private final List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>();
    private final List<IScmVersion> checkoutBases = new ArrayList<IScmVersion>();
    private final List<String> changelistLog = new ArrayList<String>();
    private FilePatternList ignoreFilePatterns;

}
