/*
 * Presents one Subversion log entry, a committed revision, as an atomic and non-pending changelist
 * whose id is the revision number. getVersions walks the entry's changed paths with progress
 * reporting and turns each file path into a SubversionRevision. Added and deleted directories are
 * expanded into their files through an svn list at the matching revision, while directories in the
 * controlled state add nothing. Changelists compare by numeric id.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class SubversionAtomicChange implements IScmChangelist {

    private final LogEntry entry;
    private final SubversionClientConfiguration clientConfig;

    public SubversionAtomicChange( SubversionClientConfiguration clientConfig, LogEntry entry )
    {
        this.clientConfig = clientConfig;
        this.entry = entry;
    }

    public IScmClientConfiguration getClientConfiguration() {
        return clientConfig;
    }

    public String getId() {
        // The decimal revision is the id; compareTo parses it back to a number.
        return Long.toString(entry.revision);
    }

    public IScmCommitInfo getCommitInfo() {
        return new LogEntryCommitInfo(entry, IScmCommitInfo.State.UNKNOWN);
    }

    public boolean isAtomic() {
        return true;
    }

    public boolean isPending() {
        return false;
    }

    public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmAccessControlException {

    }

    @SuppressWarnings("deprecation")
    public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
        // Sized by path count only; the list can grow because a directory expands into several
        // files, or stay smaller because controlled directories are skipped.
        List<IScmVersion> versions = new ArrayList<IScmVersion>(entry.paths.length);

        IteratorWithProgress itr = IteratorWithProgress.getIterator(
                Arrays.asList(entry.paths),
                "Loading files from revision " + getId(),
                monitor);
        while (itr.hasNext()) {
            LogPath path = (LogPath) itr.next();
            SubversionRevision version = new SubversionRevision(this.clientConfig, path.getRelativeUrl(), this.entry);
            IProgressMonitor subMonitor = itr.getIterationProgressMonitor();
            // Two units of work: one for the directory check, and one for either the svn list or
            // the worked(1) call in the file branch.
            subMonitor.beginTask("Checking if entry is a directory and requires subdirectory entrys to be added", 2);

            // If it's a directory, we need to perform an "svn list" query on the SVN url which corresponds to this revision.
            if (version.isDirectory(new SubProgressMonitor(subMonitor, 1))) {
                IScmCommitInfo.State directoryState = version.getState();
                String relativeUrl;
                String revision;
                // For directories in a deleted state, the relativeUrl will go wrong, because the path name was already deleted in the current revision.
                if (directoryState == IScmCommitInfo.State.DELETING) {
                    // A deleted directory is listed under its previous URL one revision back; for
                    // example, revision 120 is listed at 119, where the directory still existed.
                    relativeUrl = version.getPreviousRelativeUrl();
                    revision = Long.toString(this.entry.revision - 1);
                } else if (directoryState == IScmCommitInfo.State.ADDING) {
                    // added folder, just need this revision and relative url
                    relativeUrl = version.getRelativeUrl();
                    revision = Long.toString(this.entry.revision);
                } else if (directoryState == IScmCommitInfo.State.CONTROLLED) {
                    // Apparently, there is no additional information to be found here
                    continue;
                } else {
                    // Any other directory state aborts the whole walk, and the versions gathered
                    // so far are not returned.
                    throw new ScmCommunicationException("Unknown directory state encountered: " + directoryState.toString());
                }
                List<ListEntry> files = this.clientConfig.getSvnClient().list(clientConfig.getAbsoluteUrl(relativeUrl), revision, new SubProgressMonitor(subMonitor, 1));
                // Add each directory entry to the list
                for (ListEntry listEntry : files) {
                    // Only FILE entries are kept; subdirectories returned by the listing are not
                    // descended into.
                    if (listEntry.kind.equals(IPathState.NodeKind.FILE)) {
                        String url = listEntry.url;
                        // The listing's url is joined with '/' onto the changed path from the log
                        // entry, including for deleted directories, whose listing came from the
                        // previous URL.
                        url = PathUtils.joinPaths(path.getRelativeUrl(), url, '/');
                        // Every expanded file shares this log entry and therefore this revision.
                        version = new SubversionRevision(this.clientConfig, url, this.entry);
                        versions.add(version);
                    }
                }
            } else {
                subMonitor.worked(1);
                versions.add(version);
            }
            subMonitor.done();
        }
        monitor.done();
        return versions;
    }

    public List<String> getChangelistLog() {
        return Collections.emptyList();
    }

    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) {
        // No local checkouts are reported; callers get null rather than an empty list.
        return null;
    }

    public int compareTo(Object x) {
        SubversionAtomicChange c = (SubversionAtomicChange) x;
        // Numeric rather than string order, so id "9" sorts before "10"; 0 is passed as the
        // fallback to parseInteger, and a non-SubversionAtomicChange argument throws
        // ClassCastException at the cast.
        return CompareUtils.compare(NumberUtils.parseInteger(getId(), 0), NumberUtils.parseInteger(c.getId(), 0));
    }

    public boolean equals(Object x) {
        // Equality is object identity, so two instances for the same revision are unequal even
        // though compareTo returns 0 for them.
        return super.equals(x);
    }

    public int hashCode() {
        return super.hashCode();
    }
}
