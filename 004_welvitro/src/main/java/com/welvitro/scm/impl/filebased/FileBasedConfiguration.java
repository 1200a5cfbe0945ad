/*
 * Client configuration that compares a before-folder and an after-folder as if the two trees were
 * an SCM system. Subclasses find the changed files (doGetModifiedFiles), fill in a file's state
 * (updateFileInfo) and locate the file holding its previous content (getSynchedVersion); this
 * class wraps each resulting FileSpec in a FileBasedLocalCheckout. The relative flag chosen at
 * construction tells checkouts and versions whether depot paths are absolute or relative to
 * whichever folder contains the file. There is no server, version lookup or changelist support.
 */
package com.welvitro.scm.impl.filebased;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Facilitate using a plain directory structure as SCM system
 */
abstract public class FileBasedConfiguration implements IScmClientConfiguration {
	private static final Log LOG = LogFactory.getLog(FileBasedConfiguration.class);

	/** before-folder */
	private final File before;
	
	/** after-folder */
	private final File after;

	/** if this is <code>true</code>, depot path will be relative to before/after */
	private final boolean relative;
	
	/**
	 * Constructor
	 * @param before before-folder
	 * @param after after-folder
	 * @param relative if this is <code>true</code>, depot path will be relative to before/after
	 */
	public FileBasedConfiguration(File before, File after, boolean relative) {
		this.before = before;
		this.after = after;
		this.relative = relative;
	}
	
	public void logStatus(IProgressMonitor monitor) {
		LOG.debug("File-based SCM system");
	}

	public String getDisplayableConfiguration() {
		return "(auto-detect)";
	}

	/**
	 * Returns a new empty parameter set on every call; none of the arguments are consulted.
	 */
	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkoutPath, IScmVersion version, IScmChangelist atomicChangelist) throws ScmConfigurationException {
		return new ScmConnectionParameters();
	}

	public String getUserName() {
		return SystemUtils.USER_NAME;
	}

	abstract public IScmSystem getScmSystem();
	
	/**
	 * The new FileSpec starts as UNKNOWN, so the checkout later asks updateFileInfo for the real
	 * state.
	 */
	public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor) throws ScmCommunicationException {
		return new FileBasedLocalCheckout(this, new FileSpec(file));
	}

	/**
	 * FileBasedLocalCheckout calls this only while the spec's state is UNKNOWN and then returns
	 * the state field, so an implementation that leaves the field untouched reports UNKNOWN.
	 */
	public abstract void updateFileInfo(FileSpec localCheckout, IProgressMonitor monitor) throws ScmCommunicationException;
	
	public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	/**
	 * Gives 95 of the 100 monitor units to the subclass search and the last 5 to wrapping, and
	 * each FileSpec keeps the state the subclass gave it. An empty array yields an empty list that
	 * can still be changed; a null array would fail at specs.length.
	 */
	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Determining which files are modified under " + directory, 100);
		
		FileSpec[] specs = doGetModifiedFiles(directory, new SubProgressMonitor(monitor, 95));
		List<IScmLocalCheckout> paths = new ArrayList<IScmLocalCheckout>(specs.length);
		for( FileSpec spec : specs ) {
			paths.add(new FileBasedLocalCheckout( this, spec));
		}
		monitor.worked(5);
		monitor.done();
		
		return paths;
	}

	public abstract FileSpec[] doGetModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * FileBasedVersionPrevious reads its content from the returned file and treats null as no
	 * content; an IOException thrown here reaches its caller as a ScmCommunicationException.
	 */
	public abstract File getSynchedVersion(File localPath, IProgressMonitor monitor) throws ScmCommunicationException, IOException;

	/**
	 * Returns null, not an empty array.
	 */
	public IScmChangelist[] getLocalChangelists(IProgressMonitor progress) throws ScmCommunicationException {
		return null;
	}

	public IScmChangelist getChangelist(String id, IProgressMonitor progress) throws ScmCommunicationException {
		return null;
	}

	/**
	 * Although these getters are protected, the checkout and version classes in this package call
	 * them to build relative depot paths.
	 */
	protected File getBefore() {
		return before;
	}

	protected File getAfter() {
		return after;
	}

	public boolean isRelative() {
		return relative;
	}

	/**
	 * Pairs a file with its state. The file is fixed, but the state is public and mutable so
	 * updateFileInfo can fill it in place, and the checkout and the previous version holding the
	 * same spec both see the change.
	 */
	public static class FileSpec {
		public final File file;
		public IScmCommitInfo.State state;

		public FileSpec(File file) {
			this(file, IScmCommitInfo.State.UNKNOWN);
		}

		public FileSpec(File file, IScmCommitInfo.State state) {
			this.file = file;
			this.state = state;
		}
	}
	
	/**
	 * Shared empty result for doGetModifiedFiles; a zero-length array cannot be changed, so one
	 * instance can be handed to every caller.
	 */
	public static final FileSpec[] NO_FILES = new FileSpec[0];
}
