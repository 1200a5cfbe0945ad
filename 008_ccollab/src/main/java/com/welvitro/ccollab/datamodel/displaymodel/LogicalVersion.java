/*
 * Wraps one IVersion for use inside a single LogicalFileHistory. It forwards content, path and
 * type queries to that version and asks the history for navigation and reviewed status.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.api.IVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Date;

/**
 * No equals or hashCode is declared, so lists and sets of these compare by identity; the history's
 * getEquivalentLogicalVersion matches by id instead.
 */
public class LogicalVersion {
	private IVersion version;
	private LogicalFileHistory history;

	/**
	 * Sentinel for a file with no earlier version. Its history and version are null, so any
	 * forwarding method called on it throws NullPointerException.
	 */
	static final LogicalVersion NULL_BASE_VERSION = new LogicalVersion(null, null);

	private LogicalVersion(LogicalFileHistory history, IVersion version) {
		this.version = version;
		this.history = history;
	}

	public Integer getId() {
		return version.getId();
	}

	public LogicalFileHistory getHistory() {
		return history;
	}

	public LogicalVersion getPrevious() {
		return history.getPrevious(this);
	}

	public String getContentMD5() {
		return version.getContentMD5();
	}

	public InputStream getContentStream() throws IOException {
		return version.getContentStream();
	}

	public boolean isBinary() {
		return version.isBinary();
	}

	public boolean isImage() {
		return version.isImage();
	}

	public boolean isContentAvailable() {
		return version.isContentAvailable();
	}

	protected String getFilePath() {
		return version.getFilePath();
	}

	protected String getFormattedScmVersion() {
		return version.getFormattedScmVersion();
	}

	protected String getScmVersion() {
		return version.getScmVersion();
	}

	public IVersion getRealVersion() {
		return version;
	}

	/**
	 * The change type stored on the wrapped version, before LogicalFileHistory.getChangeType
	 * reinterprets it.
	 */
	Character getRealChangeType() {
		return version.getChangeType();
	}

	@Override
	public String toString() {
		return "Logical: " + version;
	}

	static LogicalVersion fromVersion(LogicalFileHistory history, IVersion version) {
		return new LogicalVersion(history, version);
	}

	public static Comparator<LogicalVersion> getComparatorByDate() {
		return new Comparator<LogicalVersion>() {
			@Override
			public int compare(LogicalVersion lv1, LogicalVersion lv2) {
				Comparator<IVersion> versionComparator = Version.getComparatorByDate();
				return versionComparator.compare(lv1.getRealVersion(), lv2.getRealVersion());
			}
		};
	}

	public boolean isRemoteUrl() {
		return version.isRemoteUrl();
	}

	/**
	 * True for predecessors that were added only to give the history a base.
	 */
	public boolean isBaseVersion() {
		return !getHistory().isReviewedVersion(this);
	}

	/**
	 * Taken from the changelist that holds the wrapped version.
	 */
	public Date getDate() {
		return version.getChangelist().getDate();
	}
}
