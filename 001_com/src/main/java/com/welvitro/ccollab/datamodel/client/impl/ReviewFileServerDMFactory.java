/*
 * Builds the data a client needs to open one file in a review: the file's version list, its
 * upstream versions, the conversations shown for the requested version and a token for the next
 * request. The constructor parses the client's update token into properties. The token's presence
 * makes the build an incremental update, in which unchanged conversations, defect custom fields,
 * the SCM and automatic links are left out. getInitData gathers everything, using
 * needToRefreshConversation to skip threads. newUpdateToken then records the latest comment date,
 * the latest review event time and the version id for the client to send back.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.FileType;
import com.welvitro.ccollab.datamodel.client.IDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.VersionType;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSetFactory;
import com.welvitro.ccollab.datamodel.displaymodel.FileHistoryChangesHelper;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.util.SmartBearUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A server data model factory used to build a review file
 */
public class ReviewFileServerDMFactory extends ReviewServerDMFactory {
	
	/**
	 * Keys shared by the token reader (getDateUpdateProperty, getLastVersionId) and the writer
	 * (newUpdateToken); changing them makes tokens already held by clients lose these values.
	 */
	private static final String LAST_COMMENT_CREATION_DATE = "lastCommentCreationDate";
	private static final String LAST_REVIEW_EVENT_TIMESTAMP = "lastReviewEventTimestamp";
	private static final String LAST_VERSION_ID = "lastVersionId";
	private static final Log LOG = LogFactory.getLog(ReviewFileServerDMFactory.class);
	private final Version version;
	protected final LogicalFileHistory history;
	protected final ChatThreadSetFactory threadFactory;
	protected final ChatThreadSet threads;
	protected final IDiffViewerOptions diffViewerOptions;
    protected final DiffViewerDisplayMode diffViewerDisplayMode;
	/**
	 * Null only when the client sent no token, which means a full build. A token that fails to
	 * parse still yields an empty, non-null object, so the build counts as an update with no
	 * stored dates or version id.
	 */
	private final Properties updateProperties;
	/**
	 * Only stored and read in this class; nothing here acts on it.
	 */
	private boolean promote;

	/**
	 * @param currentUser The current user
	 * @param review      The review whose engine to use
	 * @param version     The version to build the data model factory for
	 * @param history     The history of the file
	 * @param updateToken The information about the current state of the client data model.
	 *                    This is used to determine what data must be included in the data model
	 *                    returned by this factory.  If this is null, then everything is
	 *                    returned.
	 * @param diffViewerOptions The diffviewer options set by the client data model
	 */
    public ReviewFileServerDMFactory(User currentUser, Review review, Version version, LogicalFileHistory history, String clientGuid, int clientBuild, String updateToken, IDiffViewerOptions diffViewerOptions, DiffViewerDisplayMode diffViewerDisplayMode) {
		super(review, currentUser, clientGuid, clientBuild);
		this.version = version;
		this.history = history;
		// A null token leaves the properties null, so isUpdate is false and every part of the data
		// model is built.
		this.updateProperties = updateToken == null ? null : getUpdateProperties(updateToken);
        this.diffViewerOptions = diffViewerOptions;
		this.diffViewerDisplayMode = diffViewerDisplayMode;
		// make sure these are updated
		getNewEventTypes();
		getNewComments();
		getNewlyUpdatedComments();

		this.threadFactory = new ChatThreadSetFactory(review);
		this.threads = threadFactory.getThreadSet(history, this.diffViewerOptions);
	}
	
	@Override
	protected boolean isUpdate() {
		return updateProperties != null;
	}

	@Override
	protected Date getLastCommentCreationDate() {
		return getDateUpdateProperty(LAST_COMMENT_CREATION_DATE);
	}
	
	@Override
	protected Date getLastReviewEventTimestamp() {
		return getDateUpdateProperty(LAST_REVIEW_EVENT_TIMESTAMP);
	}
	
	/**
	 * Returns null on a full build or when the token has no version id. A non-numeric value makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	protected Integer getLastVersionId() {
		if (updateProperties == null) {
			return null;
		}
		String v = updateProperties.getProperty(LAST_VERSION_ID);
		if (v == null) {
			return null;
		}
		return Integer.valueOf(v);
	}

	protected void setPromote(boolean promote) {
		this.promote = promote;
	}

	public boolean isPromote() {
		return promote;
	}

	/**
	 * The data used to initialize the client data model for a review file
	 *
	 * @param consolidate Whether to consolidate the conversations that are not file overall conversations.
	 * @return A data model containing the data required to build a client data model for
	 * a review file in the given review
	 */
	protected DMReviewFile.InitData getInitData(boolean consolidate) {
		// The first thread at the overall locator of the current logical version decides which
		// versions the current user has accepted. With no such thread, no version is marked
		// accepted.
		ChatThread overallConvo =
			(ChatThread) SmartBearUtils.getFirstObject(threads.getThreads(history.getCurrent(), OverallLocator.INSTANCE));
		Set<Version> acceptedVersions;
		if (overallConvo != null) {
			acceptedVersions = history.acceptedVersions(overallConvo, currentUser);
		} else {
			acceptedVersions = Collections.emptySet();
		}
		
		AbstractDMConversationProvider.InitData superInitData = getAbstractConversationProviderInitData();
		
		ChangeType changeType = history.getChangeType(history.getCurrent());
		
		Version latestVersion = history.getCurrent().getRealVersion();
		Map<Integer, String> versionDescriptions = history.getVersionDescriptions(currentUser, latestVersion);
		// The latest version's entry is overwritten with its title, so its label differs from the
		// descriptions of older versions.
		versionDescriptions.put(latestVersion.getId(), LogicalFileHistory.getVersionTitle(currentUser, latestVersion));
		
		Map<Integer, DMVersion> versions = new LinkedHashMap<Integer, DMVersion>();
		// reverseOrder gives newest first; reversing yields oldest first, and the LinkedHashMap
		// keeps that order by version id. Versions whose changelist is not valid are left out.
		List<LogicalVersion> versionList = Lists.newArrayList(history.reverseOrder(history.getCurrent()));
		Collections.reverse(versionList); // sorted by date, increasing
		for (LogicalVersion v : versionList) {
			Version realVersion = v.getRealVersion();
			if (realVersion.getChangelist().isValid()) {
				int versionId = realVersion.getId();
				versions.put(versionId, newVersion(v, versionDescriptions.get(versionId),
					acceptedVersions.contains(realVersion)));
			}
		}
		
		HashMap<Integer, DMVersion> upstreamVersions = new HashMap<Integer, DMVersion>();
		List<LogicalVersion> upstreamVersionList = Lists.newArrayList(history.getUpstreamLogicalVersions());
		for (LogicalVersion v : upstreamVersionList) {
			Version realVersion = v.getRealVersion();
			if (realVersion.getChangelist().isValid()) {
				// An upstream version with no previous version gets the "(base)" label.
				String versionName =
					realVersion.getPreviousVersion() == null ? "Latest Upstream Version (base)" : "Latest Upstream Version";
				upstreamVersions.put(realVersion.getId(), newVersion(v, versionName,
					acceptedVersions.contains(realVersion)));
			}
		}
		
		ArrayList<DMCustomField> defectCustomFields = null;
		// Defect custom fields are sent only on a full build; on an update they stay null.
		if (updateProperties == null) {
			defectCustomFields = new CustomFieldServerDMFactory(clientBuild).create(currentUser, review.getTemplate().getDefectFieldDescriptions(true));
		}

		final boolean diffViewerOptionWasChanged = DMDiffViewerOptions.isOptionChanged(diffViewerOptions);
		// The client's changed options are saved on the user before the conversations are built,
		// and the options returned at the end are read back from the user, so they reflect this
		// change.
		if (diffViewerOptionWasChanged) {
			currentUser.setIgnoreWhitespace(DMDiffViewerOptions.getIgnoreWhitespaces(diffViewerOptions));
			currentUser.setIgnoreCapitalization(DMDiffViewerOptions.getIgnoreCapitalization(diffViewerOptions));
			currentUser.setIgnoreSequenceNumber(DMDiffViewerOptions.getIgnoreSequenceNumber(diffViewerOptions));
		}

		DMConversation overallConversation = null;
		ArrayList<DMConversation> conversations = Lists.newArrayList();

		for (ChatThread thread : threads.getThreadsForVersion(version)) {
			List<Comment> threadComments = thread.getComments();
			
			// A thread is skipped only if nothing calls for a refresh and the token's last version
			// id equals this version's id. Example: token version 12, viewing 12, no new events:
			// skipped. Viewing 15: rebuilt.
			Integer lastVersionId = getLastVersionId();
			if (!needToRefreshConversation(threadComments, diffViewerOptionWasChanged) &&
					(lastVersionId != null && version.getId().equals(lastVersionId))) {
				continue;
			}
			
			// If several file-overall threads are returned, each overwrites the last, so the final
			// one is kept.
			if (thread.isFileOverall()) {
				overallConversation = newConversation(thread, false);
			} else {
				DMConversation convo = newConversation(thread, consolidate);
				conversations.add(convo);
			}
		}
		
		// A full build always carries an overall conversation, built from a null thread when the
		// file has none.
		if (updateProperties == null && overallConversation == null) {
			overallConversation = newConversation(null, false);
		}	
		List<Version> mostRecentVersions = review.getMostRecentVersions();
		// Maps each path of the review's most recent versions to its version id. A blank SCM path
		// falls back to the local path, and when two versions share a path the later one wins.
		HashMap<String, Integer> reviewPathVersionIds = new HashMap<String, Integer>(mostRecentVersions.size());
		for (Version recentVersion : mostRecentVersions) {
			String path = recentVersion.getFilePath();
			Integer id = recentVersion.getId();
			
			if (StringUtils.isBlank(path)) {
				path = recentVersion.getLocalFilePath();
			}
			reviewPathVersionIds.put(path, id);
		}
		
		DMScm scm;
		ArrayList<DMAutomaticLink> automaticLinks;
		// SCM and automatic links are only sent on a full build; updates leave both null.
		if (updateProperties == null) {
			Scm s = history.getChangelist().getScm();
			scm = newScm(s);
			List<ExternalLink> links = review.getEngine().externalLinksGetEnabled(review.getTemplate());
			automaticLinks = new ArrayList<DMAutomaticLink>(
					Collections2.transform(links, new Function<ExternalLink, DMAutomaticLink>() {
						@Override
						public DMAutomaticLink apply(ExternalLink link) {
							return ServerDMFactory.newAutomaticLink(link);
						}
					}));
		} else {
			scm = null;
			automaticLinks = null;
		}
		
		String newUpdateToken = newUpdateToken();

		DMFileChangeInformation fileChangeInformation = null;

		FileHistoryChangesHelper fileHistoryChangesHelper = new FileHistoryChangesHelper();
		// File change information is set only when the helper initializes; otherwise it stays
		// null.
		if (fileHistoryChangesHelper.initialize(review, version, currentUser, diffViewerDisplayMode)) {
			fileChangeInformation = fileHistoryChangesHelper.generateFileChangesInformation();
		}

		String reviewOverview = review.getUserDefinedFields().getString("Overview");
		// This local shadows the field of the same name and is filled from the user's settings,
		// which may have just been updated above.
		DMDiffViewerOptions diffViewerOptions = new DMDiffViewerOptions();
		diffViewerOptions.setIgnoreWhitespaces(currentUser.getIgnoreWhitespace());
		diffViewerOptions.setIgnoreCapitalization(currentUser.getIgnoreCapitalization());
		diffViewerOptions.setIgnoreSequenceNumber(currentUser.getIgnoreSequenceNumber());

		// The last two flags are true when any comment, or any overall comment, was newly deleted.
		return new DMReviewFile.InitData(
				superInitData, version.getId(), newUpdateToken, overallConversation, conversations, versions,
				upstreamVersions, reviewPathVersionIds, automaticLinks, defectCustomFields,
				scm, changeType, fileChangeInformation, reviewOverview, diffViewerOptions,
				getNewlyDeletedComments().size() > 0, getNewlyDeletedOverallComments().size() > 0
		);
	}

	/**
	 * Starts true on a full build, then ORs in each reason to rebuild. The reasons are a
	 * changelist being added or removed, any of this thread's comments being new, redacted or
	 * edited, any deleted comment anywhere, any completed phase change, or changed diff viewer
	 * options. Deletions and phase changes therefore refresh every thread, not just the affected
	 * one.
	 */
	private boolean needToRefreshConversation(List<Comment> threadComments, boolean diffViewerOptionWasChanged) {
		boolean result = updateProperties == null;
		
		result |= getNewEventTypes().contains(EventType.CHANGELIST_ADDED) ||
				getNewEventTypes().contains(EventType.CHANGELIST_REMOVED);
		result |= !Collections.disjoint(getNewComments(), threadComments);
		result |= !Collections.disjoint(getNewlyRedactedComments(), threadComments);		
		result |= !Collections.disjoint(getNewlyEditedComments(), threadComments);

		result |= getNewlyDeletedComments().size() > 0;
		result |= getNewlyDeletedOverallComments().size() > 0;
		result |= getNewlyCompletedPhaseChange().size() > 0;
		result |= diffViewerOptionWasChanged;

		return result;
	}

	public DMReviewFile build() {
		// Builds without consolidating non-overall conversations.
		return new DMReviewFile(getInitData(false));
	}
	
	private Date getDateUpdateProperty(String propertyName) {
		if (updateProperties == null) {
			return null;
		}
		String propertyValue = updateProperties.getProperty(propertyName);
		if (propertyValue == null) {
			return null;
		}
		// The token stores epoch milliseconds; a non-numeric value makes Long.parseLong throw
		// NumberFormatException.
		long timestampMillis = Long.parseLong(propertyValue);
		return new Date(timestampMillis);
	}
	
	/**
	 * Encodes the token as ISO-8859-1 because Properties.load reads a byte stream in that charset,
	 * matching how newUpdateToken decodes it. A parse failure is logged and the properties are
	 * cleared, so an empty object is returned rather than null.
	 */
	private static Properties getUpdateProperties(String updateToken) {
		Properties updateProperties = new Properties();
		if (updateToken != null) {
			byte[] updateTokenBytes;
			try {
				updateTokenBytes = updateToken.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			try {
				updateProperties.load(new ByteArrayInputStream(updateTokenBytes));
			} catch (IOException e) {
				// invalid update token
				LOG.warn("Error parsing update token: " + updateToken);
				updateProperties.clear();
			}
		}
		return updateProperties;
	}
	
	/**
	 * Dates that are null are omitted, but the version id is always written, which lets the next
	 * request skip unchanged conversations for the same version. Properties.store also writes a
	 * timestamp comment line, which load ignores.
	 */
	private String newUpdateToken() {
		Properties updateProperties = new Properties();
		Date newLastCommentCreationDate = getNewLastCommentCreationDate();
		if (newLastCommentCreationDate != null) {
			updateProperties.put(LAST_COMMENT_CREATION_DATE,
				Long.toString(newLastCommentCreationDate.getTime()));
		}
		Date newLastReviewEventTimestamp = getNewLastReviewEventTimestamp();
		if (newLastReviewEventTimestamp != null) {
			updateProperties.put(LAST_REVIEW_EVENT_TIMESTAMP,
				Long.toString(newLastReviewEventTimestamp.getTime()));
		}
		Integer versionId = version.getId();
		updateProperties.put(LAST_VERSION_ID, versionId.toString());
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			updateProperties.store(buffer, null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		try {
			// Properties represents non-ASCII characters as Unicode escapes, so we can locally get away with ISO-8859-1
			return buffer.toString("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	private DMScm newScm(Scm scm) {
		return new DMScm(getScmInitData(scm));
	}
	
	/**
	 * Maps a logical version to its client model. The local file path is sent only when the
	 * changelist's host GUID equals the client's GUID. For documents that support metrics, the
	 * page count comes from the document provider; if that throws, it falls back to the metrics'
	 * page count, or 0 when there are no metrics.
	 */
	private DMVersion newVersion(LogicalVersion v, String title, boolean accepted) {
		int iid = v.getId();
		String contentMd5 = v.getContentMD5();
		Version realVersion = v.getRealVersion();
		String scmVersion = realVersion.getScmVersion();
		String author = realVersion.getAuthor();
		String path = realVersion.getFilePath();
		String comment = realVersion.getComment();
		Date date = realVersion.getDate();
		Date uploadedDate = realVersion.getUploadedDate();
		Changelist changelist = realVersion.getChangelist();
		String changelistScmId = changelist.getScmIdentifier();
		String localFilePath;
		if (StringUtils.equals(changelist.getHostGuid(), clientGuid)) {
			localFilePath = realVersion.getLocalFilePath();
		} else {
			localFilePath = null;
		}
		String name = realVersion.getFormattedScmVersion();
		ChangeType changeType = realVersion.getChangeType();
		FileSource fileSource = realVersion.getFileSource();
		FileType fileType = getFileType(realVersion);
		Integer numPages = null;
		if (realVersion.isDocument() && realVersion.isSupportMetrics()) {
			try {
				numPages = realVersion.getEngine().getDocumentProvider().getPageCount(realVersion);
			} catch (IOException | BinaryFileConversionException e) {
				IFileMetrics metrics = realVersion.getMetrics(true);
				numPages = metrics == null ? 0 : metrics.getPages();
			}
		}
		
		// Clients below build 8100 never get a page count on a non-document type; such a version,
		// for example a document source that is also binary, is sent as BINARY with no page count.
		if (clientBuild < 8100) { // older clients
			if (numPages != null && fileType != FileType.DOCUMENT) {
				numPages = null;
				fileType = FileType.BINARY;
			}
		}

		VersionType versionType;
		// Local versions become LOCAL or ACCEPTED_LOCAL, others DEFAULT or ACCEPTED, depending on
		// whether the user accepted the version.
		if (realVersion.isLocalVersion()) {
			versionType = accepted ? VersionType.ACCEPTED_LOCAL : VersionType.LOCAL;
		} else {
			versionType = accepted ? VersionType.ACCEPTED : VersionType.DEFAULT;
		}
		
		return new DMVersion(contentMd5, iid, scmVersion, comment, date, author, path, localFilePath, name, fileType,
			changeType, fileSource, title, changelistScmId, numPages, versionType, uploadedDate);
	}
	
	/**
	 * Checks run in a fixed order: URL or SIMULINK source, then binary, document, spreadsheet,
	 * image, else text. A version flagged both binary and document is therefore BINARY.
	 */
	private FileType getFileType(Version version) {
		if (version.getFileSource() == FileSource.URL || version.getFileSource() == FileSource.SIMULINK) {
			return FileType.URL;
		}
		if (version.isBinary()) {
			return FileType.BINARY;
		}
		if (version.isDocument()) {
			return FileType.DOCUMENT;
		}
		if (version.isSpreadsheet()) {
			return FileType.SPREADSHEET;
		}
		if (version.isImage()) {
			return FileType.IMAGE;
		}
		return FileType.TEXT;
	}
}
