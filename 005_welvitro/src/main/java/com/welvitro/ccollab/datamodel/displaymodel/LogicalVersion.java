package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Date;

/**
 * An equivalence class of versions in a <code>LogicalFileHistory</code>
 */
public class LogicalVersion
{
	/**
	 * Null only in NULL_BASE_VERSION, whose delegating getters then throw NullPointerException.
	 * There is no equals or hashCode override, so the lists and sets in LogicalFileHistory compare
	 * LogicalVersions by identity.
	 */
	private Version version;
	/**
	 * Null in NULL_BASE_VERSION, so getPrevious() and isBaseVersion() on it throw
	 * NullPointerException.
	 */
	private LogicalFileHistory history;

	// A logical version representing some unspecified base version, but
	// that was not in the actual review.
	static final LogicalVersion NULL_BASE_VERSION =
			new LogicalVersion(null, null);

	/**
	 * @param history the history this logical version belongs to
	 * @param version a Version that represents this logical version. This version is used
	 * for metrics, id, scm version lookup etc.
	 */
	private LogicalVersion(LogicalFileHistory history, Version version)
	{
		this.version = version;
		this.history = history;
	}

	/**
	 * @return The id of the underlying version. Must not be called on
	 *         the NULL_BASE_VERSION.
	 */
	public Integer getId()
	{
		return version.getId();
	}

	/**
	 * @return the history that this LogicalVersion is a part of.
	 */
	public LogicalFileHistory getHistory()
	{
		return history;
	}

	/**
	 * Gets the previous version, or null, if this version has no previous.
	 */
	public LogicalVersion getPrevious()
	{
		// Null for the oldest real version and for one whose previous is NULL_BASE_VERSION.
		return history.getPrevious(this);
	}

	/**
	 * Gets the md5 of the file for this version. Must not be called on the
	 * NULL_BASE_VERSION.
	 */
	public String getContentMD5()
	{
		return version.getContentMD5();
	}

	public InputStream getContentStream() throws IOException
	{
		return version.getContentStream();
	}

	/**
	 * Query wrapper method.
	 *
	 * @return true iff the version content should be treated as binary
	 */
	public boolean isBinary()
	{
		return version.isBinary();
	}

	/**
	 * Query wrapper method.
	 *
	 * @return true iff the version has settings to dictate always treating the file as an
	 * image (ignoring extension)
	 */
	public boolean isImage()
	{
		return version.isImage();
	}

	/**
	 * Query wrapper method
	 * 
	 * @return true iff the version content is available
	 */
	public boolean isContentAvailable()
	{
		return version.isContentAvailable();
	}

	/**
	 * Query wrapper method
	 * @return the internal version file path, for sorting/printing in logical history.
	 */
	protected String getFilePath()
	{
		return version.getFilePath();
	}

	/**
	 * Query wrapper method
	 * @return the pretty SCM version
	 */
	protected String getFormattedScmVersion()
	{
		return version.getFormattedScmVersion();
	}

	/**
	 * Query wrapper method
	 *
	 * @return the SCM repository version of this logical version's backing Version.
	 */
	protected String getScmVersion()
	{
		return version.getScmVersion();
	}

	/**
	 * @return the Version that backs up <code>this</code> If it is the
	 *         NULL_BASE_VERSION, this will return null.
	 */
	public Version getRealVersion()
	{
		return version;
	}

	/**
	 * @return the raw change type of this LogicalVersion, as returned by
	 *         Version#getChangeType
	 */
	ChangeType getRealChangeType()
	{
		return version.getChangeType();
	}

	@Override
	public String toString()
	{
		// Also works for NULL_BASE_VERSION, printing "Logical: null".
		return "Logical: " + version;
	}

	/**
	 * Creates a LogicalVersion backed by a Version
	 * 
	 * @param history
	 *            the history for which this LogicalVersion will be created
	 * @param version
	 *            the backing version
	 * @return a newly constructed logical version
	 */
	static LogicalVersion fromVersion(LogicalFileHistory history, Version version)
	{
		// Each call makes a new object and equality is identity, so two results for the same
		// Version are not equal.
		return new LogicalVersion(history, version);
	}

	/**
	 * Gets a comparator for LogicalVersion objects that compares their backing
	 * versions with Version#getComparatorByDate().
	 * 
	 * @return a comparable by date
	 */
	public static Comparator<LogicalVersion> getComparatorByDate()
	{
		return new Comparator<LogicalVersion>()
		{
			public int compare(LogicalVersion lv1, LogicalVersion lv2)
			{
				Comparator<Version> versionComparator =
						Version.getComparatorByDate();
				return versionComparator.compare(lv1.getRealVersion(),
						lv2.getRealVersion());
			}

		};
	}

	/**
	 * Query wrapper method for the underlying version.
	 *
	 * @return <code>true</code> iff this version is a remote URL as opposed to a regular file.
	 */
	public boolean isRemoteUrl()
	{
		return version.isRemoteUrl();
	}
	
	/**
	 * @return <code>true</code> if this LogicalVersion represents
	 * a "base version", that is, a version that was not actually included
	 * in the review, but only in a diff.
	 */
	public boolean isBaseVersion()
	{
		// An identity lookup in the history's reviewed set; true for previous versions pulled in
		// only for diffing.
		return ! getHistory().isReviewedVersion(this);
	}
	
	/**
	 * @return the date of the underlying Changelist.
	 */
	public Date getDate()
	{
		// This is the changelist's date, not the version's own.
		return version.getChangelist().getDate();
	}
}
