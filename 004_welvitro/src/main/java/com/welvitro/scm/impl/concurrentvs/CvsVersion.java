/*
 * Represents one revision of a file in a CVS repository, keyed by a module path stored without a
 * leading slash and a revision string, and serves as its own commit info. History and content come
 * from building a CvsCommandRlog or CvsCommandCheckoutToStdout for this version and running it
 * through CommandLine.executeCommandLine under a sub-monitor that gets the whole task. Author,
 * date, comment and labels stay null or empty until the setters fill them in. The state depends
 * only on the revision string.
 */
package com.welvitro.scm.impl.concurrentvs;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CvsVersion implements IScmVersion, IScmCommitInfo {
	
	private final CvsClientConfiguration clientConfig;
	private final String depotPath;
	private final String revision;
	/**
	 * These commit fields are mutable and start null; only the setters below change them, and
	 * getCommitInfo hands out this same object.
	 */
	private String author;
	private Date date;
	private String comment;

	public CvsVersion(CvsClientConfiguration clientConfig, String depotPath, String revision) {
		this.clientConfig = clientConfig;
		this.depotPath = depotPath;
		this.revision = revision;
	}
	
	/**
	 * Strips a trailing ",v" so the stored path is the plain module path: "mod/Foo.java,v" becomes
	 * "mod/Foo.java", and getRcsPath adds the suffix back. A path without the suffix is kept as
	 * given.
	 */
	static CvsVersion createFromRcsPath(CvsClientConfiguration clientConfig, String rcsPath, String revision) {
		if (rcsPath.endsWith(",v")) {
			rcsPath = rcsPath.substring(0, rcsPath.length() - 2);
		}
		
		return new CvsVersion(clientConfig, rcsPath, revision);
	}
	
	@Override
	public String toString() {
		return depotPath + 'r' + revision;
	}

	@Override
	public boolean isLocalVersion() {
		return false;
	}

	/**
	 * Limits the CvsCommandRlog to numRevisionsWanted and returns the revisions that command
	 * collected once it has run.
	 */
	public List<IScmVersion> getHistory(int numRevisionsWanted, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Loading revision history", 100);
		
		CvsCommandRlog logCommand = new CvsCommandRlog(this, numRevisionsWanted);
		CommandLine.executeCommandLine(logCommand, new SubProgressMonitor(monitor, 100));
		
		monitor.done();
		
		return logCommand.getRevisions();
	}

	public IScmClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	/**
	 * Adds the leading slash that the stored path lacks; getRawDepotPath returns the path without
	 * it.
	 */
	public String getDepotPath() {
		return '/' + depotPath;
	}
	
	/**
	 * Derives the remote module path from depot path (does not contain starting slash).
	 */
	public String getRawDepotPath() {
		return depotPath;
	}
	
	public String getFileName() {
		return FilenameUtils.getName(depotPath);
	}

	public String getRcsPath() {
		return depotPath + ",v";
	}

	public File getLocalPath() {
		return null;
	}

	public String getFullyQualifiedVersion() {
		return revision;
	}

	public String getVersion() {
		return revision;
	}

	/**
	 * Returns this object, so the commit info is whatever the setters have stored so far; the
	 * monitor is not used.
	 */
	public IScmCommitInfo getCommitInfo(IProgressMonitor progress) {
		return this;
	}

	public State getState() {
		return getStateFromRevisionString(revision);
	}

	public Date getDate() {
		return date;
	}

	public String getAtomicTransactionId() {
		return null;
	}

	public String getComment() {
		return comment;
	}

	public String getAuthor() {
		return author;
	}

	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Getting content of CVS revision", 100);

		CvsCommandCheckoutToStdout command = new CvsCommandCheckoutToStdout(this, maxContentSize);
		CommandLine.executeCommandLine(command, new SubProgressMonitor(monitor, 100));
		byte[] result = command.getResult();
		monitor.done();
		
		return result;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * The first line becomes the comment and each later line is joined with a newline: adding "a"
	 * then "b" gives "a\nb".
	 */
	public void addDescriptionLine(String line) {
		if (comment == null) {
			comment = line;
		} else {
			comment = comment + '\n' + line;
		}
	}

	/**
	 * Null or empty collections are ignored; the first non-empty one is copied into a new list,
	 * and later ones are appended with duplicates kept.
	 */
	public void addLabels(Collection<String> list) {
		if (list != null && list.size() > 0) {
			if (labels == null) {
				labels = new ArrayList<String>(list);
			} else {
				labels.addAll(list);
			}
		}
	}
	
	/**
	 * Returns a fresh empty list when no labels were added, otherwise the internal list itself, so
	 * a caller's changes alter this version's labels.
	 */
	public Collection<String> getLabels() {
		if (labels == null) {
			return new ArrayList<String>();
		}
		
		return labels;
	}

	private ArrayList<String> labels = null;
	
	private static final String FIRST_CVS_REVISION = "1.1";

	public static State getStateFromRevisionString(String revision) {
		return FIRST_CVS_REVISION.equals(revision) ? State.ADDING : State.CONTROLLED;
	}
}
