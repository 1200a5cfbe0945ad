package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmEmptyChangelistException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.Hashing;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The object that stores information on the SCM. See {@link ScmData}.
 */
public class Scm extends EngineObjectBase<Scm, ScmData> {

	private static final Log log = LogFactory.getLog(Scm.class);


	/**
	 * 4 MB, i.e. 4194304 bytes: the lowest truncation size getMaxFileSizeForUpload returns.
	 */
	static final int BYTES_NEVER_TRUNCATE_UPLOAD_SMALLER_THAN = 1024*1024*4;

	/** Data validator for {@link ScmData#scmConfigId} */
	public static final DataValidator FIELD_VALIDATOR_SCM_CONFIG_ID = DataValidator.getIndexedId().setForeignKey(ScmConfigData.class, true).setSince(503);

	/**
	 * Writers and both wasFileTruncated checks match on this exact text, so changing it stops
	 * older truncated content from being recognised.
	 */
	private static final String FILE_TOO_BIG_MESSAGE_FIRST_LINE = "******* WARNING: FILE TOO BIG! *******";

	/** Constructor. */
	public Scm(Engine engine, ScmData data) {
		super(engine, data);
	}

	/**
	 * Purges the Engine's Scm cache.
	 */
	@Override
	public void deleteParts() {
		getEngine().purgeScmCache();
	}

	/** Gets title of this SCM. See {@link #setTitle(String)} */
	public String getTitle() {
		return data.title;
	}
	/** Sets title of this SCM; null or empty titles are ignored. */
	public void setTitle(String title) {
		if (title != null && title.length() > 0) {
			data.title = title;
		}
	}

	/** Gets provider token of this SCM. See {@link #setProvider(String)} */
	public String getProvider() {
		return data.provider;
	}
	/** Sets provider token of this SCM; null or empty tokens are ignored. */
	public void setProvider(String provider) {
		if (provider != null && provider.length() > 0) {
			data.provider = provider;
		}
	}

	/**
	 * Gets <code>IScmSystem</code> from provider token of this SCM. See {@link #getProvider()}
	 * @return The SCM Interface used by this SCM.
	 */
	public IScmSystem getScmSystem() {
		return ScmUtils.getScmSystemFromToken(getProvider());
	}

	/** Gets config of this SCM. See {@link #setScmConfig(ScmConfig)} */
	public ScmConfig getScmConfig() {
		return getEngine().loadEngineObjectById(ScmConfig.class, data.scmConfigId);
	}

	/** Sets config of this SCM. See {@link #getScmConfig()} */
	public void setScmConfig(ScmConfig config) {
		// A null config is stored as id 0.
		data.scmConfigId = (config == null) ? 0 : config.getId();
	}

	/** Returns <code>true</code> if this SCM is associated with the given config. */
	public boolean isAssociatedWith(ScmConfig config) {
		// config must not be null.
		return data.scmConfigId.equals(config.getId());
	}

	/**
	 * Gets {@link com.welvitro.ccollab.datamodel.Scm} command line.
	 * @return Commandline path
	 */
	public String getCmdlinePath() {
		return data.cmdlinePath;
	}

	/** Sets cmdline path of this SCM  */
	public void setCmdlinePath(String path) {
		data.cmdlinePath = path;
	}

	/**
	 * @return The connection parameters for this SCM.
	 */
	public IScmConnectionParameters getConnectionParams() {
		return new ScmConnectionParameters(data.configA, data.configB, data.configC, data.configD, data.configE);
	}

	/**
	 * Sets the connection parameters for this SCM.
	 * @param configParams new Configuration parameters
	 */
	public void setConnectionParams(IScmConnectionParameters configParams) {
		// Null parameters are stored as empty strings.
		data.configA = StringUtils.defaultString(configParams.getConfigA());
		data.configB = StringUtils.defaultString(configParams.getConfigB());
		data.configC = StringUtils.defaultString(configParams.getConfigC());
		data.configD = StringUtils.defaultString(configParams.getConfigD());
		data.configE = StringUtils.defaultString(configParams.getConfigE());

	}

	/** Gets summary of configuration data fields for display purposes */
	public String getConfigurationSummary() {
		// format as a single string
		// example: Git: "/myRepo" ""
		// example: P4: "myProfile" "//..."
		// example: P4: "C:\MyClient\.p4config" ""

		IScmSystem sys = getScmSystem();
		if( sys == null ) {
			return "<unknown configuration>";
		}

		String type = sys.getName();
		String config = getScmSystem().formatClientConfiguration(getConnectionParams());
		return type + ": " + config;
	}

	/**
	 * The description for this SCM Repository.
	 */
	public String getDescription() {
		// format as a single string
		// example: Uploaded Files
		// example: Changes from Mercurial (myProject:monitor-mercurial-multiconfig)

		Scm scmNone = getEngine().scmNone();
		// The engine's none SCM stands for files uploaded directly rather than from an SCM.
		if( equals(scmNone) ) {
			return "Uploaded Files";
		} else {
			String scmTitle = getTitle();
			String title = "Changes from " + scmTitle;

			ScmConfig config = getScmConfig();
			if( config != null ) {
				String configTitle = config.getTitle();
				// The config title is added only when not blank and not already part of the SCM
				// title, e.g. "Changes from Git (nightly)".
				if( StringUtils.isNotBlank(configTitle) && !StringUtils.contains(scmTitle, configTitle) ) {
					title = title + " (" + configTitle + ")";
				}
			}

			return title;
		}
	}

	/**
	 * Upload a changelist.
	 *
	 * @param change the changelist to upload
	 * @return Engine changelist data object
	 */
	public Changelist uploadChangelist(IScmChangelist change, IProgressMonitor monitor)
			throws ScmEmptyChangelistException, ScmCommunicationException,
		   DataModelException, IOException
	{
		monitor.beginTask(
				"Uploading changelist " + getScmSystem().formatChangelist(change.getId())
						+ " by " + change.getCommitInfo().getAuthor()
						+ " to " + Product.current.getProductName() + " server",
				100);

		// Construct a changeset for this individual change
		ScmChangeset changeset = new ScmChangeset();
		// A quarter of the progress goes to building the changeset, the rest to uploading it.
		changeset.addAtomicChange(change, new SubProgressMonitor(monitor, 25));

		// An empty changeset is rejected before any changelist is created on the server.
		if (changeset.getNumVersions() == 0)
			throw new ScmEmptyChangelistException(change);

		// Upload the changelist
		String guid = (change.isPending()) ? Hashing.getGuid() : null;
		Changelist changelist =  uploadChangeset(change.isAtomic(), changeset,
				guid, change.getId(), change.getCommitInfo().getDate(), change.getCommitInfo().getAuthor(),
				change.getCommitInfo().getComment(),
				new SubProgressMonitor(monitor, 75));

		monitor.done();

		return changelist;
	}


	public Changelist uploadChangeset(ScmChangeset changeset,
			String commentOverride, IProgressMonitor monitor)
					throws ScmCommunicationException, DataModelException, IOException {
		return uploadChangeset(false, changeset, null, commentOverride, monitor);
	}

	public Changelist uploadChangeset(boolean isAtomic, ScmChangeset changeset, String hostGuid,
			String commentOverride, IProgressMonitor monitor)
					throws ScmCommunicationException, DataModelException, IOException {
		monitor.beginTask("Uploading changes to " + changeset.getNumVersions() + " files", 100);

		String author;
		Set<String> authors = changeset.getAuthors();
		// Authors collapse to "(none)", the single name, or "(multiple)"; comments below follow
		// the same rule unless overridden.
		if (authors.size() == 0)
			author = "(none)";
		else if (authors.size() == 1)
			author = authors.iterator().next();
		else
			author = "(multiple)";

		// Changesets uploaded through this path are always dated at upload time, not by commit
		// dates.
		Date date = UtcDateUtils.UTC();

		String comment = commentOverride;
		if (commentOverride==null) {
			Set<String> comments = changeset.getComments();
			if (comments.size() == 0)
				comment = "(none)";
			else if (comments.size() == 1)
				comment = comments.iterator().next();
			else
				comment = "(multiple)";
		}

		monitor.worked(1);

		// Upload the changelist
		Changelist changelist = uploadChangeset(isAtomic, changeset,
				Hashing.getGuid(), null, date, author,
				comment, hostGuid, new SubProgressMonitor(monitor, 98));

		monitor.done();

		return changelist;
	}

	/**
	 * Upload the files from changeset to the server.  This will create a new changelist
	 * and from that creates a version for each file in the changeset.
	 *
	 * @param changeset Changes to be uploaded
	 * @param author username of the change author
	 * @param comment Change comment
	 * @param monitor Progress monitor
	 * @return Engine changelist data object
	 * @throws ScmCommunicationException if there were any SCM communications errors
	 * @throws DataModelException if there were any data model errors
	 * @throws IOException if there were general IO exceptions
	 */
	public Changelist uploadChangeset(ScmChangeset changeset, String guid,
			String changeId, Date date, String author, String comment, IProgressMonitor monitor)
					throws ScmCommunicationException, DataModelException, IOException {
		return uploadChangeset(false, changeset, guid, changeId, date, author, comment, monitor);
	}

	public Changelist uploadChangeset(boolean isAtomic, ScmChangeset changeset, String guid,
			String changeId, Date date, String author, String comment, IProgressMonitor monitor)
					throws ScmCommunicationException, DataModelException, IOException {
		return uploadChangeset(isAtomic, changeset, guid, changeId, date, author, comment, /*hostGuid*/null, monitor);
	}


	/**
	 * Upload the files from changeset to the server.  This will create a new changelist
	 * and from that creates a version for each file in the changeset.
	 *
	 * @param changeset Changes to be uploaded
	 * @param author username of the change author
	 * @param comment Change comment
	 * @param hostGuid host guid passed on when the changelist is created
	 * @param monitor Progress monitor
	 * @return Engine changelist data object
	 * @throws ScmCommunicationException if there were any SCM communications errors
	 * @throws DataModelException if there were any data model errors
	 * @throws IOException if there were general IO exceptions
	 */
	public Changelist uploadChangeset(boolean isAtomic, ScmChangeset changeset,
			String guid, String changeId, Date date, String author, String comment,  String hostGuid,
			IProgressMonitor monitor)
					throws ScmCommunicationException, DataModelException, IOException {
		monitor.beginTask("Sending local data to " + Product.current.getProductName() + " server", 3);

		// A non-empty guid always replaces the given date with the current UTC time, and a null
		// date falls back to it too.
		if ((guid != null) && (guid.length() > 0))
			date = UtcDateUtils.UTC();
		if (date == null)
			date = UtcDateUtils.UTC();

		// Upload the changelist
		monitor.subTask("Uploading Changelist to " + Product.current.getProductName() + " server");
		log.info("Uploading Changelist to " + Product.current.getProductName() + " server");

		Changelist change = getEngine().changelistCreate(changeId, this, guid, date, author, comment, hostGuid);
		monitor.worked(1);

		// Grab all the checked out files
		List<IScmLocalCheckout> checkouts = changeset.getLocalCheckouts();
		List<IScmVersion> checkoutBases = changeset.getLocalCheckoutBases();
		IProgressMonitor versionsMonitor = new SubProgressMonitor(monitor, 1);
		// Two units per checkout: one for its base version, one for the checkout itself.
		versionsMonitor.beginTask("Upload all the local checkouts to the changelist online", 2 * checkouts.size());

		for (int k = 0; k < checkouts.size(); k++) {
			String message = "Uploading " + checkouts.get(k).getLocalPath();
			versionsMonitor.subTask(message);
			log.info(message);
			// checkoutBases is index-aligned with checkouts. A base is uploaded with no
			// changelist, so it lands in one created from its own commit info. A null base, or one
			// without commit info, leaves versionPrevious null, and the checkout's state is then
			// read as an add.
			Version versionPrevious = (checkoutBases.get(k) == null ? null :
				uploadScmVersion(isAtomic, null, checkoutBases.get(k), null, false,
						new SubProgressMonitor(versionsMonitor, 1)));
			uploadLocalCheckout(change, checkouts.get(k), versionPrevious, new SubProgressMonitor(versionsMonitor, 1));
		}


		versionsMonitor.done();

		// Upload the changes
		List<IScmVersion> versionsOlder = changeset.getOlderVersions();
		List<IScmVersion> versionsNewer = changeset.getNewerVersions();

		versionsMonitor = new SubProgressMonitor(monitor, 1);
		versionsMonitor.beginTask("Upload all the previous and current versions to the changelist online",
				versionsNewer.size() * 2);

		// versionsOlder and versionsNewer are index-aligned, and either side may be null for an
		// entry. The loop is bounded by versionsNewer, so versionsOlder must be at least as long.
		for (int k = 0; k < versionsNewer.size(); k++) {
			IScmVersion noNullVersion = (versionsNewer.get(k) == null) ?
					versionsOlder.get(k) : versionsNewer.get(k);
					String message = "Uploading " + (noNullVersion == null ? "" : noNullVersion.getDepotPath());
					versionsMonitor.subTask(message);
					log.info(message);

					// Older versions are uploaded with no changelist; only the newer side is
					// attached to the review changelist, linked to its predecessor.
					Version versionPrevious = (versionsOlder.get(k) == null ? null :
						uploadScmVersion(isAtomic, null, versionsOlder.get(k), null, false,
								new SubProgressMonitor(versionsMonitor, 1)));

					Version versionCurrent = (versionsNewer.get(k) == null ? null :
						uploadScmVersion(isAtomic, change, versionsNewer.get(k), versionPrevious, true,
								new SubProgressMonitor(versionsMonitor, 1)));
		}

		versionsMonitor.done();
		monitor.done();
		return change;
	}

	private Version uploadLocalCheckout(Changelist change,  IScmLocalCheckout localCheckout,
			Version versionPrevious, IProgressMonitor monitor)
					throws ScmCommunicationException, DataModelException, IOException {
		monitor.beginTask("Uploading local checkout " + StringUtils.defaultString(localCheckout.getLocalPath().getPath()), 8);

		// With no changelist given, a new one is created with an empty comment and the client user
		// as author.
		if( change == null ) {
			change = getEngine().changelistCreate(null, this, null, null, localCheckout.getClientConfiguration().getUserName(), "");
		}

		monitor.worked(1);

		int truncationSize = getMaxFileSizeForUpload();
		byte[] content = localCheckout.getLocalContent(truncationSize, new SubProgressMonitor(monitor, 1));

		// A null result becomes an empty array so the MD5 and length checks still work.
		if( content == null ) {
			// no content received; upload an empty file
			content = new byte[]{};
		}

		// A result of exactly truncationSize bytes is also treated as truncated, so a file of
		// exactly that size gets the warning appended too.
		if( content.length >= truncationSize ) {
			content = getTruncatedContent(content, truncationSize);
		}

		ChangeType changeType = getChangeType(localCheckout.getState(new SubProgressMonitor(monitor, 1)), versionPrevious == null);
		FileSource localLetter = getFileSource(localCheckout);

		String versionName = localCheckout.getLocalVersionName(new SubProgressMonitor(monitor, 1));

		String localPath = PathUtils.canonicalize(localCheckout.getLocalPath());
		String serverPath = localCheckout.getDepotPath(new SubProgressMonitor(monitor, 1));
		Version version = getEngine().versionCreate(change, serverPath, localPath,
				versionName, changeType, localLetter);

		if (versionPrevious != null)
			version.setPreviousVersion(versionPrevious);

		monitor.worked(1);

		String md5sum = Hashing.getMD5(content);
		boolean alreadySet = false;
		try {
			// When setContentByMd5 reports true, the bytes are not sent again; on false, or after
			// an IllegalStateException, the full content is set.
			alreadySet = version.setContentByMd5(md5sum);
		} catch (IllegalStateException ise) {
			log.warn("Version content was already set.  Content will be reset to current content.  This is probably due to differences in line endings.");
		}
		if (!alreadySet)
			version.setContent(content);
		monitor.worked(1);

		version.save(true);
		monitor.worked(1);

		monitor.done();

		return version;
	}


	private Version uploadScmVersion(boolean isAtomic, Changelist change, IScmVersion scmVersion,
			Version versionPrevious, boolean isNewerVersion, IProgressMonitor monitor)
					throws ScmCommunicationException, DataModelException, IOException {
		monitor.beginTask("Uploading version " + scmVersion.getVersion(), 100);

		IScmCommitInfo commitInfo = scmVersion.getCommitInfo(new NullProgressMonitor());

		// Returning null here makes callers treat the version as having no previous version, so a
		// newer CONTROLLED file then maps to ADDED.
		if (commitInfo == null) {
			getLog().warn("Not uploading version " + scmVersion.getDepotPath() + "@" + scmVersion.getVersion() +
					" because no commit information was found.");
			monitor.done();
			return null;
		}

		Changelist changelistCommit = change;
		// With no change given, the new changelist built from the commit info owns the version.
		// When the upload is not atomic, change stays the owner and the new changelist records the
		// commit. Only atomic uploads into an existing change use it for both.
		if ((change == null) || !isAtomic) {
			String scmId = (commitInfo.getAtomicTransactionId() == null) ? null : commitInfo.getAtomicTransactionId().toString();
			// Local versions get a fresh GUID; checked-in versions pass null.
			String localGuid = (scmVersion.isLocalVersion() ? Hashing.getGuid() : null);

			Changelist changelist = getEngine().changelistCreate(scmId, this, localGuid,
					commitInfo.getDate(), commitInfo.getAuthor(), commitInfo.getComment());

			if (change == null)
				change = changelist;
			else
				changelistCommit = changelist;
		}

		monitor.worked(10);

		int truncationSize = getMaxFileSizeForUpload();
		byte[] content = scmVersion.getContent(truncationSize, new SubProgressMonitor(monitor, 45));

		if (content == null)
			content = new byte[] {};

		if (content.length >= truncationSize)
			content = getTruncatedContent(content, truncationSize);

		ChangeType changeType = getChangeType(commitInfo.getState(), isNewerVersion && versionPrevious == null);
		FileSource fileSource = getFileSource(scmVersion);

		String versionName = scmVersion.getVersion();
		Version version = getEngine().versionCreate(change, changelistCommit, scmVersion.getDepotPath(), null,
				versionName, changeType, fileSource);

		if (versionPrevious != null)
			version.setPreviousVersion(versionPrevious);

		String md5sum = Hashing.getMD5(content);
		boolean alreadySet = false;
		try {
			alreadySet = version.setContentByMd5(md5sum);
		} catch (IllegalStateException ise) {
			log.warn("Version content was already set.  Content will be reset to current content.  This is probably due to differences in line endings.");
		}
		if (!alreadySet)
			version.setContent(content);

		version.save(true);
		monitor.worked(45);

		monitor.done();

		return version;
	}

	/**
	 * Given an SCM based state, determine the register equivalent.
	 * The non controlled files are ignored.
	 * If the version is a first version (has no predecessors) then this may be
	 * a false positive for modified or deleted.
	 *
	 * @param state state from the SCM
	 * @param isNewerVersionWithoutPrevious indicates if the version is the newer part of the change
	 * 					 and doesn't have a previous version.  Some SCM systems report modified and deleted
	 * 					 even when the previous files didn't exist.
	 * @return The ChangeType equivalent
	 */
	static public ChangeType getChangeType(IScmCommitInfo.State state, boolean isNewerVersionWithoutPrevious) {
		// Some SCMs report a first version as modified or deleted: modified becomes an add and
		// deleted becomes a revert.
		if (isNewerVersionWithoutPrevious) {
			if (state == IScmCommitInfo.State.CONTROLLED) {
				state = IScmCommitInfo.State.ADDING;
				log.debug("No previous version found for modified file, treating as added");
			} else if (state == IScmCommitInfo.State.DELETING) {
				state = IScmCommitInfo.State.REVERTED;
				log.debug("No previous version found for deleted file, treating as reverted");
			}
		}

		ChangeType changeType;
		switch (state) {
		case UNKNOWN:
		case UNCONTROLLED:
			changeType = ChangeType.UNKNOWN;
			break;
		case ADDING:
		case BRANCHING:
			changeType = ChangeType.ADDED;
			break;
		case DELETING:
			changeType = ChangeType.DELETED;
			break;
		case REVERTED:
			changeType = ChangeType.REVERTED;
			break;
		case CONTROLLED:
		default:
			changeType = ChangeType.MODIFIED;
			break;
		}

		return changeType;
	}

	/**
	 * Given an SCM item, calculates the file source equivalent.
	 *
	 * @param obj The SCM item
	 * @return The file source equivalent
	 */
	static public FileSource getFileSource(Object obj) {
		boolean isLocal;
		// Anything other than the two SCM item types, including null, is rejected.
		if (obj instanceof IScmVersion)
			isLocal = ((IScmVersion)obj).isLocalVersion();
		else if (obj instanceof IScmLocalCheckout)
			isLocal = true;
		else
			throw new IllegalArgumentException();

		return (isLocal) ? FileSource.LOCAL : FileSource.CHECKEDIN;
	}

	/**
	 * Cuts the content down to the truncation size and appends a warning message.
	 */
	static byte[] getTruncatedContent(byte[] content, int truncationSize) {
		// The size in the message uses integer division, so 4194304 shows as 4MB and 5000000 also
		// shows as 4MB.
		final String FILE_TOO_BIG_MESSAGE = "\n"+FILE_TOO_BIG_MESSAGE_FIRST_LINE+"\n" +
		"*******\n" +
		"******* Only the first "+truncationSize / 1024 / 1024 +"MB will be displayed. *******\n" +
		"*******\n" +
		"\n";
		// Content longer than truncationSize is cut to exactly that many bytes; the warning is
		// then appended in every case, so the result is truncationSize plus the message length.
		if (content.length > truncationSize)
			content = ArrayUtils.subarray(content, 0, truncationSize);

		content = ArrayUtils.addAll(content, FILE_TOO_BIG_MESSAGE.getBytes());
		return content;
	}

	/**
	 * Parse the content to see whether it was truncated.
	 */
	static public boolean wasFileTruncated(String[] lines) {
		// see if the file was truncated
		final String FILE_TOO_BIG_MESSAGE = FILE_TOO_BIG_MESSAGE_FIRST_LINE;
		// The leading newline in the appended message puts the marker on a line of its own, so an
		// exact line match finds it; any file line that equals the marker by itself also counts as
		// truncated.
		return ArrayUtils.lastIndexOf(lines, FILE_TOO_BIG_MESSAGE) >= 0;
	}

	static public boolean wasFileTruncated(List<ParsePoint> lines, String content) {
		// see if the file was truncated
		final String FILE_TOO_BIG_MESSAGE = FILE_TOO_BIG_MESSAGE_FIRST_LINE;
		// The search runs backwards because the marker is appended after the content, near the
		// end.
		for (int k=lines.size()-1; k >= 0; k--) {
			if (FILE_TOO_BIG_MESSAGE.equals(lines.get(k).substring(content)))
				return true;
		}
		return false;
	}

	static public int getMaxFileSizeForUpload() {
		// Check for "smartbear.ccollab.upload.truncate.size" Java system property
		long maxSize = NumberUtils.parseLongSpecial(System.getProperty("smartbear.ccollab.upload.truncate.size"), 0);
		if (maxSize > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		// The property sets the truncation size, but never below 4194304 bytes: a parsed value of
		// 0 (the default passed here), a negative value or 1000 all yield 4194304, 10000000 yields
		// 10000000, and values above Integer.MAX_VALUE are clamped before the int cast.
		return Math.max((int)maxSize, BYTES_NEVER_TRUNCATE_UPLOAD_SMALLER_THAN);
	}

}
