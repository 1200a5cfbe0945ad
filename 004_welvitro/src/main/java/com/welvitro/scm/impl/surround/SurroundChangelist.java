/*
 * Holds one parsed changelist: its id, description, date, optional author and file paths, and it
 * acts as its own commit info. Paths added through addPath are split by two predicates. Paths in
 * UNKNOWN state are dropped by both. Local paths, and controlled paths with no version, become
 * SurroundCheckout objects through getLocalCheckouts. The remaining paths become SurroundVersion
 * objects through getVersions. Both methods map server paths to disk through the working directory
 * that they fetch from the client configuration on each call.
 */
package com.welvitro.scm.impl.surround;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.CompareUtils;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class SurroundChangelist implements IScmChangelist, IScmCommitInfo {
    /**
     * Selects paths for getLocalCheckouts. A path whose action is empty or unrecognised has
     * UNKNOWN state, so it is logged and never becomes a checkout.
     */
    private static final Predicate<SurroundChangelistPath> PREDICATE_IS_CHECKOUT =  new Predicate<SurroundChangelistPath>() {
        public boolean apply(@Nonnull SurroundChangelistPath path) {
            if (path.getState() == IScmCommitInfo.State.UNKNOWN) {
                LOG.debug("Ignoring changelist path: " + path);
                return false;
            }

            return isCheckout(path);
        }
    };

    /**
     * Selects the complement of PREDICATE_IS_CHECKOUT, except that UNKNOWN paths are excluded from
     * both. For example, a "Check In" path with version "5" becomes a version, while the same path
     * with no version becomes a checkout.
     */
    private static final Predicate<SurroundChangelistPath> PREDICATE_IS_VERSION =  new Predicate<SurroundChangelistPath>() {
        public boolean apply(@Nonnull SurroundChangelistPath path) {
            if (path.getState() == IScmCommitInfo.State.UNKNOWN) {
                return false;
            }

            return !isCheckout(path);
        }
    };

	private static final Log LOG = LogFactory.getLog(SurroundChangelist.class);
	private final SurroundClientConfiguration clientConfig;
	private final String id;
	private final String description;
	private final Date date;
	/**
	 * Stays false until setPending is called; nothing in this class derives it from the paths.
	 */
	private boolean pending = false;
	/**
	 * Stays null unless the parser found a user name in the description.
	 */
	private String author;
	/**
	 * Keeps insertion order. getPaths wraps this live list, so paths added later also show through
	 * a view that was returned earlier.
	 */
	private final List<SurroundChangelistPath> paths = Lists.newArrayList();

	public SurroundChangelist(SurroundClientConfiguration clientConfig, String id,
			String description, Date date) {
		this.clientConfig = clientConfig;
		this.id = id;
		this.description = description;
		this.date = date;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

    public SurroundClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	public String getId() {
		return id;
	}

	public boolean isAtomic() {
		return false;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isPending() {
		return pending;
	}

	public void checkAccessPermission(String user, IProgressMonitor monitor)
			throws ScmAccessControlException {
		// Passes this changelist and the user to ScmUtils.verifyChangelistAuthor, which decides
		// whether access is refused.
		ScmUtils.verifyChangelistAuthor(this, user);
	}

	@Override
	public int compareTo(Object o) {
		// Casts without checking, so comparing against any other type throws ClassCastException.
		// The ordering is whatever CompareUtils gives for the two id strings.
		return CompareUtils.compareObjects(getId(), ((SurroundChangelist) o).getId());
	}

	public String getAtomicTransactionId() {
		// isAtomic is false, so there is no transaction id to report.
		return null; // changelist is not atomic
	}

	public IScmCommitInfo getCommitInfo() {
		return this;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getComment() {
		return description;
	}

	public Date getDate() {
		return date;
	}

	public State getState() {
		// Always CONTROLLED for the changelist itself, whatever states its individual paths have.
		return IScmCommitInfo.State.CONTROLLED;
	}

	public void addPath(SurroundChangelistPath path) {
		paths.add(path);
	}

	public List<SurroundChangelistPath> getPaths() {
		return Collections.unmodifiableList(paths);
	}

	/**
	 * Returns all items in this changelist as local checkouts.
	 *
	 * @param monitor the progress monitor
	 * @return the list of local checkouts
	 *
	 * @throws ScmCommunicationException if the method could not be performed successfully
	 */
	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor)
			throws ScmCommunicationException {
		// Looked up once per call and shared by every path in the loop.
		SurroundWorkDirInfo wdi = clientConfig.getWorkingDir(monitor);
		List<IScmLocalCheckout> checkouts = Lists.newArrayListWithCapacity(paths.size());
		// Materialises the lazy filtered view so that the predicate runs once per path. The
		// capacity uses the full path count as an upper bound.
		for (SurroundChangelistPath path : Lists.newArrayList(Iterables.filter(paths, PREDICATE_IS_CHECKOUT))) {
			File localPath;
			// Paths for which PathUtils.isRoot holds are already disk paths. All other paths are
			// server paths mapped through the working directory.
			if (path.isLocal()) {
				localPath = new File(path.getPath());
			} else {
				localPath = wdi.getLocalPath(path.getPath());
			}

			// Passes the path's state through, so an ADDING checkout can answer without a property
			// lookup.
			SurroundCheckout checkout = new SurroundCheckout(clientConfig, localPath, path.getState());
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Added Surround checkout to changelist: " + checkout);
			}

			checkouts.add(checkout);
		}
		return checkouts;
	}

	/**
	 * Returns all items in this changelist as SCM versions.
	 *
	 * @param monitor the progress monitor
	 * @return the list of versions
	 *
	 * @throws ScmCommunicationException if the method could not be performed successfully
	 */
	public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
		SurroundWorkDirInfo wdi = clientConfig.getWorkingDir(monitor);
		List<IScmVersion> versions = Lists.newArrayListWithCapacity(paths.size());
        for (SurroundChangelistPath path : Lists.newArrayList(Iterables.filter(paths, PREDICATE_IS_VERSION))) {
            File localPath = wdi.getLocalPath(path.getPath());
            // Server paths are stored without a leading slash, so "Proj/a.txt" becomes
            // "/Proj/a.txt".
            String serverPath = "/" + path.getPath();
            SurroundVersion version = new SurroundVersion(clientConfig, serverPath, localPath, path.getVersion());

			// Only versions being deleted get commit info copied from this changelist's date,
			// author and comment; other versions get none set here.
			if (path.getState() == IScmCommitInfo.State.DELETING) {
                ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple();
                commitInfo.setDate(getDate());
                commitInfo.setAuthor(getAuthor());
                commitInfo.setComment(getComment());

                version.setCommitInfo(commitInfo);
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Added Surround version to changelist: " + version);
			}

			versions.add(version);
		}						 
        
        return versions;
	}

	public List<String> getChangelistLog() {
		return Collections.emptyList();
	}

	private static boolean isCheckout(SurroundChangelistPath path) {
		// A local path is always a checkout, whatever its state or version.
		if (path.isLocal()) {
			return true;
		}

		// A checked-in path that has no version number also counts as a checkout; any other
		// combination counts as a version.
		if (StringUtils.isEmpty(path.getVersion())
				&& (path.getState() == IScmCommitInfo.State.CONTROLLED)) {
			return true;
		}

		return false;
	}
}
