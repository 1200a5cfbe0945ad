/*
 * Serves the version-3 XML-RPC interface by passing each call on to a version-4 implementation
 * held in the v4 field. Most methods forward their arguments unchanged. A few adapt them: action
 * items are filtered by severity, some calls fill the extra v4 parameters with zeros or null, and
 * comment and defect calls turn an old-style line number into a locator type code plus a Hashtable
 * of locator data. The defect-mark-external comment path skips v4's methods and writes through the
 * Engine of v4 cast to XmlRpcServerCollab4, so that path works only when v4 is that class.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.welvitro.ccollab.datamodel.ActionItemType;
import com.welvitro.ccollab.datamodel.CommentType;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ILocator;
import com.welvitro.ccollab.datamodel.LocatorType;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlRpcServerCollab3 implements IXmlRpcCollab3 {

	/**
	 * The argument is not checked here, so a null v4 surfaces as a NullPointerException on the
	 * first delegated call.
	 */
	public XmlRpcServerCollab3(IXmlRpcCollab4 v4) {
		this.v4 = v4;
	}

	public int getServerVersion() {
		return v4.getServerVersion();
	}

	public String getExternalUrl() {
		return v4.getExternalUrl();
	}

	public int getMinimumJavaClientBuild() {
		return v4.getMinimumJavaClientBuild();
	}

	public Hashtable loadById(String clazz, int id) {
		return v4.loadById(clazz, id);
	}

	public int create(String clazz, Hashtable data) {
		return v4.create(clazz, data);
	}

	public boolean save(String clazz, Hashtable data) {
		return v4.save(clazz, data);
	}

	public boolean delete(String clazz, int id) {
		return v4.delete(clazz, id);
	}

	public Vector queryObjectsByIds(String clazz, Vector ids) {
		return v4.queryObjectsByIds(clazz, ids);
	}

	public Vector queryObjectsSimple(String clazz, Hashtable criteria, int maxResults) {
		return v4.queryObjectsSimple(clazz, criteria, maxResults);
	}

	public int getSystemAdministratorId() {
		return v4.getSystemAdministratorId();
	}

	/**
	 * Filters the Vector that v4 returns, in place. An entry survives only if its "severity" value
	 * equals one of the Integers in ALLOWED_ACTION_ITEM_SEVERITIES; an entry with no "severity"
	 * key yields null and is dropped.
	 */
	public Vector actionItemsGet(int userId) {
		Vector actionItems = v4.actionItemsGet(userId);
		Iterator iter = actionItems.iterator();
		while (iter.hasNext()) {
			Hashtable hash = (Hashtable) iter.next();
			if (!ALLOWED_ACTION_ITEM_SEVERITIES.contains(hash.get("severity"))) {
				// Removing through the iterator, not the Vector, avoids a
				// ConcurrentModificationException during the loop.
				iter.remove();
			}
		}
		return actionItems;
	}

	public Vector reviewsCanUploadChangelists(int userId, String scmChangelistId) {
		return v4.reviewsCanUploadChangelists(userId, scmChangelistId);
	}

	public boolean upgradeDataStore(boolean fromScratch) throws Exception {
		return v4.upgradeDataStore(fromScratch);
	}

	/**
	 * The v4 overload takes two more int arguments; this version always passes 0 for both.
	 */
	public Vector assignmentsRecentIds(int maxResults, int userId) {
		return v4.assignmentsRecentIds(maxResults, userId, 0, 0);
	}

	public int changelistCreate(String scmIdentifier, int scmId, String localGuid, Date date, String author, String comment) {
		return v4.changelistCreate(scmIdentifier, scmId, localGuid, date, author, comment);
	}

	public int changelistCreate(String scmIdentifier, int scmId, String localGuid, Date date, String author, String comment,
			String hostGuid) {
		return v4.changelistCreate(scmIdentifier, scmId, localGuid, date, author, comment, hostGuid);
	}

	public int reviewCreate(String creator, String title) {
		return v4.reviewCreate(creator, title);
	}

	public boolean notificationCreate(Hashtable initializationData) {
		return v4.notificationCreate(initializationData);
	}

	public int userCreate(String login) {
		return v4.userCreate(login);
	}

	public String metaDataSetSelectItems(int metaDataFieldId, Vector<String> itemTitles) {
		return v4.metaDataSetSelectItems(metaDataFieldId, itemTitles);
	}

	public boolean reviewAddChangelist(int reviewId, int changelistId) {
		return v4.reviewAddChangelist(reviewId, changelistId);
	}

	public boolean reviewAddChangelist(int reviewId, int changelistId, int userId) {
		return v4.reviewAddChangelist(reviewId, changelistId, userId);
	}

	public String reviewSetAssignments(int reviewId, int actorId, Vector userIds, Vector roleIds) {
		return v4.reviewSetAssignments(reviewId, actorId, userIds, roleIds);
	}

	/**
	 * Maps onto the general v4 search with null for its second argument and zeros for the last
	 * three, so only the changelist name and the result limit are supplied.
	 */
	public Vector reviewsFindByScmChangelist(int maxResults, String scmChangelistName) {
		return v4.reviewsFind(maxResults, null, scmChangelistName, 0, 0, 0);
	}

	public int scmFindOrCreate(String scmSystemToken, Vector connectionParameters) {
		return v4.scmFindOrCreate(scmSystemToken, connectionParameters);
	}

	public int versionCreate(int changelistId, String scmFilePath, String scmVersionName, String versionType) {
		return v4.versionCreate(changelistId, scmFilePath, scmVersionName, versionType);
	}

	public int versionCreate(int changelistId, String scmFilePath, String localFilePath, String scmVersionName, String versionType) {
		return v4.versionCreate(changelistId, scmFilePath, localFilePath, scmVersionName, versionType);
	}

	public int versionCreate(int changelistId, String scmFilePath, String localFilePath, String scmVersionName,
			String versionType, String localType) {
		return v4.versionCreate(changelistId, scmFilePath, localFilePath, scmVersionName, versionType, localType);
	}

	public boolean versionSetContent(int versionId, byte[] content) {
		return v4.versionSetContent(versionId, content);
	}

	public boolean versionSetContentByMd5(int versionId, String contentMd5) {
		return v4.versionSetContentByMd5(versionId, contentMd5);
	}

	public boolean workflowChangeReviewPhase(int actorId, int reviewId, int phaseId) {
		return v4.workflowChangeReviewPhase(actorId, reviewId, phaseId);
	}

	/**
	 * Forwards to the "until any activity" variant of finishing a review.
	 */
	public boolean workflowFinishReview(int assignmentId) {
		return v4.workflowFinishReviewUntilAnyActivity(assignmentId);
	}

	/**
	 * The old API gives only a line number. It is converted to a locator, whose type code is sent
	 * as a string and whose map is copied into a Hashtable for the v4 call.
	 */
	public boolean workflowAddComment(int reviewId, int userId, int versionId, int lineNumber, String text) {
		final ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
		final LocatorType type = locator.getType();
		return v4.workflowAddComment(reviewId, userId, versionId,
		    type.getCode().toString(), new Hashtable<String, Object>(type.toMap(locator)), text);
	}

	/**
	 * The commentType code must resolve through CommentType.getFromCode, otherwise a
	 * DataModelException is thrown before any locator work. Only four comment types are accepted.
	 */
	public boolean workflowAddComment(int reviewId, int userId, int versionId, int lineNumber, String commentType, String text) {
		final CommentType commentTypeEnum = CommentType.getFromCode(commentType);
		if (commentTypeEnum == null) {
			throw new DataModelException("Unrecognized CommentType: '" + commentType + "'");
		}

		final ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
		final LocatorType locatorType = locator.getType();
		final Hashtable<String, Object> locatorData = new Hashtable<String, Object>(locatorType.toMap(locator));

		switch (commentTypeEnum) {
		case ACCEPT:
			v4.workflowAddCommentAccept(reviewId, userId, versionId, locatorType.getCode().toString(), locatorData);
			break;
		case USER_COMMENT:
			v4.workflowAddComment(reviewId, userId, versionId, locatorType.getCode().toString(), locatorData, text);
			break;
		case MARK_READ:
			v4.workflowMarkConversationRead(reviewId, userId, versionId, locatorType.getCode().toString(), locatorData);
			break;
		case FILE_ANNOTATION:
			// File annotations use only the text; the locator built above is not passed.
			v4.workflowAnnotateVersion(reviewId, userId, versionId, text);
			break;
		case DEFECT_MARK_EXTERNAL:
			// -1 marks "no defect found": it is both the starting value and the fallback given to
			// parseInteger.
			Integer defectId = -1;
			// find() lets the phrase appear anywhere in the text. For example, "Tracked
			// externally: D42 as BUG-7" gives group 1 = "42", so defectId = 42.
			final Matcher matcher = DEFECT_MARK_EXTERNAL_PATTERN.matcher(text);
			if (matcher.find()) {
				defectId = NumberUtils.parseInteger(matcher.group(1), -1);
			}

			// Reached with -1 when the text does not match the pattern or the digits cannot be
			// parsed.
			if (defectId == -1) {
				throw new DataModelException("Invalid format for defect-mark-external comment");
			} else {
				// The cast throws ClassCastException unless v4 is an XmlRpcServerCollab4. The
				// comment is written with the raw lineNumber and the looked-up defect; the text
				// itself is not stored, since null is passed in its place.
				final Engine engine = ((XmlRpcServerCollab4) v4).engine;
				Workflow.addComment(engine.reviewById(reviewId), engine.userById(userId), engine.versionById(versionId), lineNumber,
						engine.defectById(defectId), CommentType.DEFECT_MARK_EXTERNAL, null, false);
				// The break sits inside the else branch, so a valid defect id never falls through
				// into default.
				break;
			}

		// Any other resolved comment type is rejected, because the system creates those types
		// itself.
		default:
			throw new DataModelException("Cannot manually add a '" + commentTypeEnum + "' type comment - it is added automatically by the system");
		}
		// Returns true for every accepted branch; the results of the v4 calls in the switch are
		// not checked.
		return true;
	}

	/**
	 * Group 1 holds the digits after "D" and is read as the defect id; group 2, the text after
	 * "as", is not used here.
	 */
	private static final Pattern DEFECT_MARK_EXTERNAL_PATTERN = Pattern.compile("Tracked externally: D(\\d+) as (.*)");

	/**
	 * The delegate that receives every call; it is set only by the constructor.
	 */
	private IXmlRpcCollab4 v4;

	/**
	 * Uses the same line-number-to-locator conversion as workflowAddComment. The metaData
	 * Hashtable is passed to v4 unchanged.
	 */
	public boolean workflowAddDefect(int reviewId, int userId, int versionId, int lineNumber, String text, Hashtable metaData) {
		final ILocator locator = VersionLocatableEngineObjectBase.convertLineNumberCompatiblyToLocator(lineNumber);
		final LocatorType locatorType = locator.getType();
		final Hashtable<String, Object> locatorData = new Hashtable<String, Object>(locatorType.toMap(locator));
		return v4.workflowAddDefect(reviewId, userId, versionId, locatorType.getCode().toString(), locatorData, text, metaData);
	}

	// Sort orders of the action item types that actionItemsGet passes on;
	// all other action items are filtered out.
	public final static Set ALLOWED_ACTION_ITEM_SEVERITIES = Collections.unmodifiableSet(new HashSet<Integer>(Arrays
	    .asList(new Integer[] {
	    		ActionItemType.REVIEW_COMPLETE.getSortOrder(),
	    		ActionItemType.REVIEW_IN_PLANNING.getSortOrder(),
	    		ActionItemType.REVIEW_IN_PROGRESS_ATTACK.getSortOrder(),
	    		ActionItemType.REVIEW_IN_PROGRESS_RESPOND.getSortOrder(),
	    		ActionItemType.REVIEW_IN_REWORK.getSortOrder(),
	    		ActionItemType.REVIEW_WAITING_FOR_COMMENT.getSortOrder(),
	    		ActionItemType.REVIEW_WAITING_FOR_REVIEWERS.getSortOrder(),
	    		ActionItemType.REVIEW_WAITING_FOR_REWORK.getSortOrder(),
	    		ActionItemType.USER_NOT_CONFIGURED.getSortOrder()
	    })));

	/**
	 * The lob methods forward directly, and any IOException from v4 propagates to the caller.
	 */
	public boolean lobInitialize() throws IOException {
		return v4.lobInitialize();
	}

	/**
	 * Entries are keyed by an MD5 string, the same key used by lobExists, lobLoad and lobSave.
	 */
	public boolean lobDelete(String md5) throws IOException {
		return v4.lobDelete(md5);
	}

	public boolean lobExists(String md5) throws IOException {
		return v4.lobExists(md5);
	}

	public byte[] lobLoad(String md5) throws IOException {
		return v4.lobLoad(md5);
	}

	/**
	 * Stores data under the given md5 key; the bytes and key are handed to v4 without checking
	 * that the key matches the content.
	 */
	public boolean lobSave(String md5, byte[] data) throws IOException {
		return v4.lobSave(md5, data);
	}

	/**
	 * Forwards the review id and the host identifier to v4 without change.
	 */
	public Vector reviewGetLocalFilePaths(int reviewId, String hostGuid) {
		return v4.reviewGetLocalFilePaths(reviewId, hostGuid);
	}
}
