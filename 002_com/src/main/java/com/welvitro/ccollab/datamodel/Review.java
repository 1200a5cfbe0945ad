package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.unversioned.PhaseHelper;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.collections.SetByCompare;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Hashing;
import com.welvitro.util.SimpleThreadSafeDateFormat;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Represents a review.
 */
public final class Review extends EngineObjectBase<Review, ReviewData> implements IHasMetaData {
	private static final Log LOG = LogFactory.getLog(Review.class);

	private static final String REVIEW_ATTACHMENTS_CATEGORY = "ReviewAttachments";
	private static final String REVIEW_STRING_CATEGORY = "ReviewString";
    private static final String REVIEW_REJECT_REASON_METADATA = "ReviewRejectReason";

	public static final String REVIEW_REJECT_REASONS_TITLE = "Review Reject Reasons";

	public static final Review[] EMPTY_ARRAY = new Review[0];
	
	// returned from getTitle() if the title property is blank or NULL
	public static final String UNTITLED_REVIEW_TITLE = "Untitled Review";
	
	public static final int MAX_TITLE_LENGTH = 255;

	/**
	 * Row limits passed to the engine finders; rows beyond a limit are not returned.
	 */
	private static final int MAX_ASSIGNMENTS_IN_REVIEW = 10000;
	private static final int MAX_COMMENTS_IN_REVIEW = 999999;
	private static final int MAX_DEFECTS_IN_REVIEW = 999999;

    /**
     * Starts with every lazy cache cleared, so each getter loads from the engine on first use.
     */
    public Review(Engine engine, ReviewData data) {
		super(engine, data);
		purgeInternalCaches();
	}

	@Override
	protected void deleteParts() {
		DataModelUtils.delete(getChecklistEvents());
		if (getTemplate().hasChecklist()) {
			DataModelUtils.delete(getChecklistItems());
		}
		DataModelUtils.delete(getComments());
		DataModelUtils.delete(getDefects());
		DataModelUtils.delete(getAllAssignments());
		DataModelUtils.delete(getChangelistJoins());
		DataModelUtils.delete(getActivity());

		List<Todo> todos = getEngine().todoFind(null, this, null, null, 300);
		DataModelUtils.delete(todos);
	}
	
	/**
	 * Once set, this stays true for the life of the object; purgeInternalCaches and refresh leave
	 * it alone.
	 */
	boolean preloaded = false;
	/**
	 * Loads changelists with their versions, comments, defects and assignment users in bulk, so
	 * later per-item lookups hit caches instead of querying one item at a time.
	 */
	public void preloadObjects() {
		if (!preloaded) {
			// fetch everything in a few queries
			List<Changelist> changelists = getChangelists();
			Changelist.prefetchVersionsAndPrevious(changelists);
			getComments();
			getDefects();
			
			List<Assignment> assignments = getUserAssignments();
			Assignment.prefetchUsers(assignments);
			
			preloaded = true;
		}
	}
	
	/**
	 * Caches are dropped before the base refresh, so nothing derived from the old data survives
	 * the reload.
	 */
	public void refresh() {
		purgeInternalCaches();
		super.refresh();
	}

	/**
	 * Reviews have no settings object of their own; the system globals serve as review settings.
	 * getReviewAccess therefore reads the global access limit twice.
	 */
	public IReviewSettings getReviewSettings() {
		return getEngine().getSystemGlobals();
	}

	/**
	 * Updates the custom field settings for this Review based on the custom fields of the given template.
	 * The old custom fields are discarded.
	 *
	 * @param template the new template to use
	 */
	public void setTemplate(ReviewTemplate template) {		
		// Assignments are cleared first because the roles they may hold come from the template.
		// Passing the current template still removes every participant.
		setAssignments(Collections.<AssignmentInfo>emptyList());
		// Stored before the saves below, so anything read through getTemplate() from here on sees
		// the new template.
		data.customFieldTemplateId = template.getId();
		getEngine().saveDefaultReviewCustomFields(this);
		
		//Save default custom field values for the Defects of the template to the internal datastore.
		for (Defect defect : getDefects()) {		
			getEngine().saveDefaultDefectCustomFields(defect);
		}

		//Save default custom field values for the Checklist of the template to the internal datastore.
		getEngine().saveReviewChecklist(this);
	}

	/**
	 * Retrieves the metadata template for this Review.
	 *
	 * @return the metadata template with which this Review was created, may be null
	 */
	public ReviewTemplate getTemplate() {
		return getEngine().loadEngineObjectById(ReviewTemplate.class, data.customFieldTemplateId);
	}

	public User getCreator() {
		return getEngine().loadEngineObjectById(User.class, data.creatorId);
	}

	public String getTitle() {
		return data.title;
	}
	
	public boolean isUntitled() {
		// True for null, blank, or the literal placeholder, so a stored title equal to
		// UNTITLED_REVIEW_TITLE counts as untitled too.
		return StringUtils.isBlank(getTitle()) || UNTITLED_REVIEW_TITLE.equals(getTitle());
	}

	/**
	 * Null and empty titles are ignored, and the old title is kept. Whitespace-only titles are
	 * stored as given.
	 */
	public void setTitle(String title) {
		// protect against empty titles
		if (title != null && title.length() > 0) {
			data.title = title;	
		}
	}

	public Date getCreationDate() {
		return data.creationDate;
	}

	/**
	 * Returns the deadline for this Review or null if no deadline has been set or deadlines are not supported in this product.
	 * 
	 * @return deadline or null
	 */
	public Date getDeadline() {
		// Two conditions: the deadline feature must be on, and the stored date must pass
		// isValidDeadline.
		return getEngine().getSystemGlobals().getDeadlinesSupported() && ReviewDeadline.isValidDeadline(data.deadline) ? data.deadline : null;
	}

	public void setDeadline(Date dueDate) {
		// Null is stored as Engine.MIN_DATABASE_DATE. The cached ReviewDeadline is cleared so
		// getDeadlineInfo rebuilds it from the new date.
		data.deadline = dueDate == null ? Engine.MIN_DATABASE_DATE : dueDate;
		reviewDeadline = null;	// invalidate the cached status
	}

	/**
	 * Returns the group associated with the review
	 * @return the group or null if there is none
	 */
	public GroupDescription getGroup() {
		if ( !Product.getFeatures().supportsGroups() ) {
			return null;
		}

		return getEngine().loadEngineObjectById(GroupDescription.class, data.groupId);
    }

    /**
     * Set the group that will be associated with the review
     * @param group the new group or null to disassociate the group from the review
     */
    public void setGroup(GroupDescription group) {
        // 0 stands for no group.
        data.groupId = group == null ? 0 : group.getId();
    }

	/**
	 * Returns "N/A" when there is no deadline or the phase is terminal. Otherwise it returns the
	 * date, plus the status text in parentheses when there is one.
	 */
	public String getLongDeadlineDescription(User user) {
		Date deadline = getDeadline();
		if (deadline != null && !getPhase().isTerminal()) {
			StringBuilder description = new StringBuilder();
			if (user == null) {
				description.append(defaultDeadlineFormat.format(deadline));
			} else {
				description.append(user.getFormattedDate(deadline));
			}
			String deadlineStatusText = getDeadlineStatusText();
			if (deadlineStatusText != null ) {
				description.append(" (").append(deadlineStatusText).append(")");
			}
			return description.toString();
		} else {
			return "N/A";
		}
	}
	
	/**
	 * Shared by all reviews, which is why the thread-safe wrapper is used rather than a plain
	 * SimpleDateFormat.
	 */
	private static SimpleThreadSafeDateFormat defaultDeadlineFormat = new SimpleThreadSafeDateFormat(
			"yyyy-MM-dd");
	public static final String REVIEW_CUSTOM_FIELDS = "AdminReviewFields";
	public static final String REVIEW_PARTICIPANT_FIELDS = "AdminReviewParticipantFields";
	private static final String REVIEW_PURPOSE = "Purpose";
	public static final String REVIEW_OVERVIEW = "Overview";
	private static final String INTERNAL_METADATA_FIELDS = "ReviewInternalFields";
	private static final String INTERNAL_METADATA_CONSOLIDATED = "Consolidated";
	private static final String INTERNAL_METADATA_RESTRICTED_UPLOAD = "RestrictedUpload";
	private static final String INTERNAL_METADATA_EXTERNAL_TASK_ID = "ExternalTaskId";
	private static final String INTERNAL_METADATA_JIRA_ISSUE_ID = "JiraIssueId";

	/** Returns a priority for this Review. */
	public int getPriority() {
		// Any phase where inProgress() is false reports 0, as does a review without a deadline.
		ReviewDeadline deadlineInfo = getDeadlineInfo();
		return deadlineInfo != null && getPhase().inProgress() ? deadlineInfo.getStatus().getPriority() : 0;
	}

	public boolean deadlineLooming() {
		// Any positive priority counts as looming.
		return getPriority() > 0;
	}

	/**
	 * For a terminal review the status is measured at the last activity rather than now, so it
	 * shows how the review stood when it ended.
	 */
	String getDeadlineStatusText() {
		ReviewDeadline deadlineInfo = getDeadlineInfo();
		if (deadlineInfo == null) {
			return null;
		}
		Phase phase = getPhase();
		deadlineInfo.setReviewPhase(phase);
		Calendar deadlineReferenceTime = new GregorianCalendar();
		if ( phase.isTerminal() ) {
			deadlineReferenceTime.setTime(getLastActivity());
			return deadlineInfo.getStatusText(deadlineReferenceTime);
		} else {
			return deadlineInfo.getStatusText();
		}
	}

	/**
	 * Returns null when deadlines are off or none is set. The cached object is cleared by
	 * setDeadline and by purgeInternalCaches.
	 */
	ReviewDeadline getDeadlineInfo() {
		if (!getEngine().getSystemGlobals().getDeadlinesSupported()) {
			return null;
		}
		Phase reviewPhase = getPhase();
		if (reviewDeadline == null) {
			Date deadline = getDeadline();
			if (deadline == null) {
				return null;
			}
			reviewDeadline = new ReviewDeadline(deadline, 1, reviewPhase);
		} else if (reviewDeadline.getReviewPhase() != reviewPhase) {
			reviewDeadline.setReviewPhase(reviewPhase);
		}
		return reviewDeadline;
	}
	
	public Phase getPhase() {
		return Phase.fromDbCode(data.phaseId);
	}

	void setPhase(Phase phase) {
		// A null phase is ignored, and the current phase is kept.
		if (phase != null) {
			data.phaseId = phase.getDbCode();
		}
	}
	
	/**
	 * Generates a text identifying this review, meant to be used in UI text
	 *
     * @param withTitle
     *            whether the review title is included
	 * @return a string like: Review #42: "A Review of This Code"
	 */
	public String getDisplayText( boolean withTitle ) {
		return getDisplayText(withTitle, false);
	}

	/** Same as getDisplayText(boolean), except that it handles escaping for display in an HTML document.
	 * This means we HTML-escape HTML metacharacters and we add HTML to make the raw data less jarring for the user. */
	String getDisplayText( boolean withTitle, boolean withHtml ) {
		// For review 42 titled Foo this gives: Review #42: "Foo". A status S is appended as "
		// (S)". In HTML mode only the id and title are escaped; the span and the status are
		// appended after escaping, and the early return keeps the markup from being escaped again.
		String result  = "Review #" + getId();
		if ( withTitle ) {
			result += ": \"" + getTitle() + "\"";
		}
		String deadlineText = getDeadlineStatusText();
		if (deadlineText != null) {
			if ( withHtml ) {
				result = StringEscapeUtils.escapeHtml(result);
				result += "<span style=\"color: #900; font-weight: bold;\">";
			}
			result += " (" + deadlineText + ")";
			if ( withHtml ) {
				result += "</span>";
				return result;
			}
		}
		if ( withHtml ) {
			result = StringEscapeUtils.escapeHtml(result);
		}
		return result;
	}

	/**
	 * Returns all of the legacy Comments for this review.
	 *
	 * @see #getConversations()
	 * @return comments a list of comments in this review
	 */
	public List<Comment> getComments() {
		// Every call returns the same list instance until the cache is purged.
		if (commentCache == null) {
			commentCache = getEngine().commentsFind(MAX_COMMENTS_IN_REVIEW, this, (User) null, null);
		}
		return commentCache;
	}

	/**
	 * Returns a list of all the Comments in this Review that are associated with a Review or Change, both new
	 * and old.
	 *
	 * @see #getConversations()
	 * @param versionIds
	 *            a set of one or more version IDs to search
	 * @return a list of comments in the given versions
	 */
	public List<Comment> getCommentsForVersions(Set<Integer> versionIds) {
		// The per-version index is built once from getComments() and dropped together with the
		// comment cache. Each call returns a fresh sorted list. Ids without comments are skipped,
		// so an empty set gives an empty list.
		if (commentsByVersionIdCache == null) {
			commentsByVersionIdCache = new HashMap<Integer, List<Comment>>();
			for (Comment comment : getComments()) {
				List<Comment> commentsForVersion = commentsByVersionIdCache.get(comment.data.versionId);
				if (commentsForVersion == null) {
					commentsForVersion = new ArrayList<Comment>(30);
					commentsByVersionIdCache.put(comment.data.versionId, commentsForVersion);
				}
				commentsForVersion.add(comment);
			}
		}
		ArrayList<Comment> result = new ArrayList<Comment>(300);
		for (Integer versionId : versionIds) {
			List<Comment> commentsForVersion = commentsByVersionIdCache.get(versionId);
			if (commentsForVersion != null) {
				result.addAll(commentsForVersion);
			}
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Returns a list of all the Comments in this Review that are associated with the specified versions, both new
	 * and old.
	 *
	 * @param versions
	 *            the versions to search
	 * @return a list of comments in the given versions
	 */
	public List<Comment> getCommentsForVersions( List<Version> versions ) {
		// A capacity of twice the size keeps the set under the default load factor, so it never
		// rehashes while filling.
		Set<Integer> versionIds = new HashSet<Integer>(versions.size() * 2);
		for (Version v : versions) {
			versionIds.add(v.getId());
		}
		return getCommentsForVersions(versionIds);
	}

	/**
	 * Returns a list of all the defects in this Review.
	 *
	 * @return all the defects in this Review
	 */
	public List<Defect> getDefects() {
		if (defectCache == null) {
			defectCache = getEngine().defectsFind(MAX_DEFECTS_IN_REVIEW, this, (User) null);
		}
		return defectCache;
	}

	/**
	 * Returns a list of all the Defects in this Review that are associated with a Review or Change.
	 *
	 * @param versionIds a set of one or more version IDs to search
	 * @return a list of defects in the given versions
	 */
	public List<Defect> getDefectsForVersions( Set<Integer> versionIds ) {
		// A linear filter over the cached defects. Unlike the comment variant, the result keeps
		// the cache's order and is not sorted.
		List<Defect> defects = getDefects();
		ArrayList<Defect> result = new ArrayList<Defect>(defects.size());
		for (Defect defect : defects) {
			if (versionIds.contains(defect.getVersionId())) {
				result.add(defect);
			}
		}
		return result;
	}
	
	/**
	 * Returns true if there are any defects in this review which are not
	 * marked "Fixed" or "External"
	 * 
	 * @return true iff an open defect exists
	 */
	public boolean hasOpenDefects() {
		List<Defect> defects = getDefects();
		for (Defect defect : defects) {
			if ( !defect.isMarkedFixed() && !defect.isMarkedExternal() ) {
				return true;
			}
		}
		return false;
	}
	
	public boolean canAccessContent(final User user) {
		return whyIsNotAllowedToAccessContent(user) == null;
	}

	/**
	 * Returns null when access is granted, otherwise a message. A null user is accepted only when
	 * access is open to anyone; every other branch calls methods on it.
	 */
	public String whyIsNotAllowedToAccessContent(final User user) {
		return getReviewAccess().accept(new ReviewAccess.IReviewAccessVisitor<String>() {

			public String visitAnyone() {
				return null;
			}

			// Either test is enough. When both fail, the two messages are joined with " and ".
			public String visitGroupOrParticipants() {
				String whyNotParticipant = this.visitParticipants();
				if (whyNotParticipant == null) {
					return null;
				}

				String whyNotGroup = this.visitGroup();
				if (whyNotGroup == null) {
					return null;
				}

				return whyNotParticipant + " and " + whyNotGroup;
			}

			public String visitParticipants() {
				if (user.isAdministrator()) {
					return null;
				}

				if (Review.this.getCreator().equals(user)) {
					return null;
				}

				if (Review.this.getAssignmentForUser(user) != null) {
					return null;
				}

				return user.getDisplayName() + " is not a participant in " + Review.this.getDisplayText(false);
			}

			// A review without a group imposes no group restriction.
			public String visitGroup() {
				if (user.isAdministrator()) {
					return null;
				}

				GroupDescription group = Review.this.getGroup();
				if (Review.this.getGroup() == null) {
					return null;
				}

				if (Review.this.getEngine().userCanAccessReviewsByGroup(user, group)) {
					return null;
				}
				
				return user.getDisplayName() + " does not have access to " +
						Review.this.getEngine().getSystemGlobals().getGroupLabelSingular() + " '" +
						group.getTitle() + "'";
			}

			// Both tests must pass: the participant test first, then the group test. The first
			// failure is returned.
			public String visitGroupParticipants() {
				String whyNot = this.visitParticipants();
				if (whyNot == null) {
					whyNot = this.visitGroup();
				}
				return whyNot;
			}
		});
	}

	/**
	 * Phase checks come before the role exemptions, so not even administrators may upload to a
	 * failed or completed review. Administrators, the creator and authors ignore the upload
	 * restriction. Other participants are refused while isUploadRestricted() is true.
	 */
	public String whyIsNotAllowedToUploadContent(User user) {
		if (user == null) {
			return "Cannot upload files to a review if you are anonymous.";
		}
		Phase phase = getPhase();
		if (phase.isFail()) {
			return "Cannot upload files to a review after it has been " + DataModelUtils.getCustomName(phase, getEngine()) + ".";
		}
		if (phase == Phase.COMPLETED) {
			return "Cannot upload files to a review after it has been completed.";
		}

		//administrators and review creator are allowed to upload files
		if (user.isAdministrator()) {
			return null;
		}

		if (Objects.equal(getCreator(), user)) {
			return null;
		}

		if (getAuthors().contains(user)) {
		    return null;
		}

		if (!isParticipant(user)) {
			return "Cannot upload files to a review if you are not a review participant.";
		}

		if (isUploadRestricted()) {
			return "Cannot upload files to this Review; it is restricted to uploads by the Review creator or a system administrator.";
		}

		return null;
	}

	/**
	 * Failed reviews never accept. Terminal ones accept only when reopening is enabled.
	 */
	public String whyIsNotAllowedToAccept(User user) {
		if (user == null) {
			return "You cannot accept conversations anonymously.";
		}

		Phase phase = getPhase();
		SystemGlobals systemGlobals = getEngine().getSystemGlobals();
		if (phase.isFail()) {
			return "Cannot accept conversations after the Review has been " + DataModelUtils.getCustomName(phase, getEngine()) + ".";
		}

		if (phase.isTerminal() && !systemGlobals.getAllowReopenReviews()) {
			return "Cannot accept comments after the Review has completed.";
		}

		return null;
	}

	public String whyIsNotAllowedToMarkRead(User user) {
		if (user == null) {
			return "You cannot mark conversations \"read\" anonymously.";
		}

		Phase phase = getPhase();
		if (phase.isFail()) {
			return "Cannot mark a conversation \"read\" after the Review has been " + DataModelUtils.getCustomName(phase, getEngine()) + ".";
		}

		return null;
	}

	/**
	 * The phase checks apply to everyone, administrators included. Administrators then skip the
	 * access and participant-comment checks.
	 */
	public String whyIsNotAllowedToCreateComment(User user) {
		if (user == null) {
			return "You cannot comment anonymously.";
		}

		Phase phase = getPhase();
		SystemGlobals systemGlobals = getEngine().getSystemGlobals();
		if (phase.isFail()) {
			return "Cannot create comments after the Review has been " + DataModelUtils.getCustomName(phase, systemGlobals);
		}
		if (phase.isTerminal() && !systemGlobals.getAllowReopenReviews()) {
			return "Cannot create comments after the Review has completed.";
		}
		//administrators allowed to add the comments to any review except rejected / failed
		if (user.isAdministrator()) {
			return null;
		}

		//not administrators check for standard access rules
		String reason = whyIsNotAllowedToAccessContent(user);
		if (reason != null) {
			return reason;
		}

		//not administrators can not add comments if participant comments are disabled in the configuration
		if (!systemGlobals.getAllowParticipantComments()) {
			return "Comments are disabled.";
		}

		if (phase.isPreInspection() && user.equals(getCreator())) {
			return null;
		}

		return null;
	}

	/**
	 * CREATE is the only action that accepts a null defect.
	 */
	public String whyIsNotAllowedToCreateDefect(User user) {
		Defect defect = null;
		return getDefectPermissionError(DefectAction.CREATE, user, defect);
	}
	
	public String whyIsNotAllowedToModifyDefect(User user, Defect defect) {
		return getDefectPermissionError(DefectAction.MODIFY, user, defect);
	}

	public String whyIsNotAllowedToDeleteDefect(User user, Defect defect) {
		return getDefectPermissionError(DefectAction.DELETE, user, defect);
	}
	
	/**
	 * A null user, or a missing defect for MODIFY or DELETE, is a programming error and throws.
	 * Everything else is returned as a message. The checks run in order: access, phase,
	 * administrator, creator in pre-inspection, participant, then role privileges.
	 */
	private String getDefectPermissionError(DefectAction action, User user, Defect defect) {
		SystemGlobals systemGlobals = getEngine().getSystemGlobals();
		
		String defectLabelSingular =  systemGlobals.getDefectLabelSingular();
		String defectsLabelPlural =  systemGlobals.getDefectsLabelPlural();
		String actionName = action.getName();

		if ( user == null ) {
			throw new IllegalArgumentException("You cannot " + actionName + " a " + defectLabelSingular + " anonymously.");
		}
		if (action.requiresDefect() && defect == null) {
			throw new IllegalArgumentException(
					"A defect object is required to check permissions to " + actionName);
		}

		// if you can't access the Review, you can't access defects
		String reason = whyIsNotAllowedToAccessContent(user);
		if ( reason != null ) {
			return reason;
		}
		
		Phase phase = getPhase();
		if ( phase.isFail() ) {
			return "Cannot " + actionName + " " + defectsLabelPlural + " after the Review has been " + DataModelUtils.getCustomName(phase, systemGlobals) + ".";
		} else if ( phase == Phase.COMPLETED && !systemGlobals.getAllowReopenReviews() ) {
			return "Cannot " + actionName + " " + defectsLabelPlural + " after the Review has completed.";
		}
		
		// after passing all these, we still make an exception for admins
		// and (in review pre-inspection) the creator
		if (user.isAdministrator()) {
			return null;
		}
		if (phase.isPreInspection() && user.equals(getCreator())) {
			return null;
		}
		
		Assignment assign = getAssignmentForUser(user);
		if ( assign == null ) {
			return "Cannot " + actionName + " " + defectsLabelPlural + " unless you're a participant in the Review.";
		}

		String roleError = action.getRoleError(assign, defect);
		if (roleError != null) {
			return roleError;
		}
		
		return null;
	}

	/**
	 * Each action names the privilege it checks in hasPrivs. getName gives the lower-case constant
	 * name used in messages, e.g. MODIFY gives "modify".
	 */
	private enum DefectAction {
		CREATE {
			public boolean requiresDefect() {
				return false;
			}

			public String getRoleError(Assignment assignment, Defect defect) {
				String defectsLabelPlural = assignment.getEngine().getSystemGlobals().getDefectsLabelPlural();
				
				Role role = assignment.getRole();
				if (!role.isAllowedToCreateDefects()) {
					return "Your role in this Review -- " + role.getDisplayName() + " -- is not allowed to create " + defectsLabelPlural + ".";
				}
				return null;
			}

			// CREATE overrides getRoleError with a role-level check, so the path that calls
			// hasPrivs is never reached for it.
			protected boolean hasPrivs(Role.DefectPrivilege privs) {
				throw new UnsupportedOperationException("This method is never called.");
			}
		},
		MODIFY {
			protected boolean hasPrivs(Role.DefectPrivilege privs) {
				return privs.canModifyDefect();
			}
		},
		DELETE {
			protected boolean hasPrivs(Role.DefectPrivilege privs) {
				return privs.canDeleteDefect();
			}
		};
		
		public String getName() {
			return this.name().toLowerCase();
		}
		
		protected abstract boolean hasPrivs(Role.DefectPrivilege privs);

		public boolean requiresDefect() {
			return true;
		}

		/**
		 * Privileges depend on ownership: own defects use getOwnDefectPrivileges, other
		 * participants' defects use getOtherDefectPrivileges.
		 */
		public String getRoleError(Assignment assignment, Defect defect) {
			User user = assignment.getUser();
			Role role = assignment.getRole();

			SystemGlobals systemGlobals = user.getEngine().getSystemGlobals();
			String defectLabelSingular =  systemGlobals.getDefectLabelSingular();
			String defectsLabelPlural =  systemGlobals.getDefectsLabelPlural();

			boolean userIsDefectCreator = user.equals(defect.getCreator());

			if (userIsDefectCreator) {
				Role.DefectPrivilege privs = role.getOwnDefectPrivileges();
				if (!hasPrivs(privs)) {
					return "Your role in this Review -- " + role.getDisplayName() + " -- is not allowed to " + getName() + " " + defectsLabelPlural + " you created.";
				}
			} else {
				Role.DefectPrivilege privs = role.getOtherDefectPrivileges();
				if (!hasPrivs(privs)) {
					return "Your role in this Review -- " + role.getDisplayName() + 
							" -- is not allowed to " + getName() + " " + defectsLabelPlural + " created by other participants.";
				} else if ( systemGlobals.getFixDefectRestricted() ) {
					return "The creator of the " + defectLabelSingular + " is the only one allowed to " + getName() + " it.";
				}
			}
			return null;
		}
	}
	
	/**
	 * A null user is stopped by the first check, so user is non-null below. Participants
	 * additionally need a role that may modify reviews, unless they are administrators.
	 */
	public String whyIsNotAllowedToModifyGeneralInfo(User user) {
		String whyCanNotModReview = whyIsNotAllowedToModify(user);
		if (!StringUtils.isEmpty(whyCanNotModReview)) {
			return whyCanNotModReview;
		}
		
		//not administrators need to check participants roles
		if (!isParticipant(user) && !user.isAdministrator() && !getCreator().equals(user)) {
			return "Cannot modify the review general information because you are not a participant.";	
		}
		
		Assignment assignment = getAssignmentForUser(user);
		if (assignment != null) {
			 if (!assignment.getRole().isAllowedToModifyReviews() && !user.isAdministrator()) {
				 return "Your role, " + assignment.getRole().getDisplayName() + ", is not allowed to modify the Review.";
			 }
		}
		return null;
	}
	
	/**
	 * Returns whether the given user is allowed to modify this review, i.e., is in a state where
	 * some kind of change is allowed (not rejected or failed).
	 * 
	 * @param user the acting user
	 * @return true iff the user may modify the review
	 */
	public boolean isAllowedToModify(User user) {
		return whyIsNotAllowedToModify(user) == null;
	}
	
	/**
	 * Returns why the given user is not allowed to modify this review.
	 * 
	 * @param user the acting user
	 * @return null if allowed, otherwise the reason
	 */
	public String whyIsNotAllowedToModify(User user) {
		return whyIsNotAllowedToModify(user, true);
	}
	
	public String whyIsNotAllowedToModifyIgnoreCompleted(User user) {
		return whyIsNotAllowedToModify(user, false);
	}
	
	/**
	 * Returns why the given user is not allowed to modify this review.
	 * @param user the acting user
	 * @param checkCompleted whether a completed review counts as not modifiable
	 * @return null if allowed, otherwise the reason
	 */
	private String whyIsNotAllowedToModify(User user, boolean checkCompleted) {
		if (user == null) {
            return "Cannot modify a review if you are anonymous.";
        }

		// if you can't access the Review, you can't modify it.
		if (!canAccessContent(user)) {
			return "Cannot modify Review due to security settings.";
		}
		
		Phase phase = getPhase();
		SystemGlobals systemGlobals = getEngine().getSystemGlobals();
		if (phase.isFail()) {
			return "Cannot modify Review after it has been " + DataModelUtils.getCustomName(phase, systemGlobals) + ".";
		}
		
		if (checkCompleted) {
			if (phase == Phase.COMPLETED && !systemGlobals.getAllowEditReviewDetailsAfterComplete()) {
				return "Cannot modify Review after it has been completed.";
			}
		}
		
		//administrators allowed to modify any review 
		if (user.isAdministrator()) {
			return null;
		}
		
		//creator allowed to edit any review
		if (user.equals(getCreator())) {
			return null;
		}

		//participants allowed to edit any review
		if (isParticipant(user)) {
			return null;
		}

		//users outside the associated group are not allowed to edit the review
		GroupDescription group = getGroup();
		// A non-participant who can access the content may still modify the review when it has no
		// group or the user can reach its group.
		if (group != null && !getEngine().userCanAccessReviewsByGroup(user, group)) {
			return "Cannot modify Review unless you are a participant, the creator, an administrator, or in the associated group.";
		}

		return null;		
	}

    public boolean isAllowedToModifyParticipants(User user) {
        return whyIsNotAllowedToModifyParticipants(user) == null;
    }

	/**
	 * Checks whether the Review participants may be modified.
	 *
	 * @return null if the participants may be modified, or a reason why they may not
	 */
	public String whyIsNotAllowedToModifyParticipants(User user) {
		if (user == null) {
			return "Cannot modify Review participants if you are anonymous.";
		}
		
		Phase phase = getPhase();
		if (phase == Phase.COMPLETED) {
			return "Cannot modify Review participants after it's complete.";
		}
		
		if (phase.isFail()) {
			return "Cannot modify Review participants after it's been " + DataModelUtils.getCustomName(phase, getEngine()) + ".";
		}

		if (user.isAdministrator()) {
			return null;
		}

		if (user.equals(getCreator())) {
			return null;
		}

		Assignment assignment = getAssignmentForUser(user);
		if (assignment != null) {
			return null;
		}

		if (!canAccessContent(user)) {
			return "Cannot access the Review";
		}

		return null;
	}

	/**
	 * Only the group-restricted modes limit who may join. The pool must be a descendant of the
	 * review's group, and a review without a group takes any pool.
	 */
	public boolean isAllowedToParticipate(final GroupDescription reviewPool) {
		return getReviewAccess().accept(new ReviewAccess.IReviewAccessVisitor<Boolean>() {

			public Boolean visitAnyone() {
				return true;
			}

			public Boolean visitParticipants() {
				return true;
			}

			public Boolean visitGroupOrParticipants() {
				return true;
			}

			public Boolean visitGroupParticipants() {
				return visitGroup();
			}

			public Boolean visitGroup() {
				GroupDescription group = Review.this.getGroup();
				return null == group || Review.this.getEngine().groupIsDescendant(group, reviewPool);
			}
		});
	}

	/**
	 * Under group restriction, administrators and the creator always qualify.
	 */
	public boolean isAllowedToParticipate(final User user) {
		return getReviewAccess().accept(new ReviewAccess.IReviewAccessVisitor<Boolean>() {

			public Boolean visitAnyone() {
				return true;
			}

			public Boolean visitParticipants() {
				return true;
			}

			public Boolean visitGroupOrParticipants() {
				return true;
			}

			public Boolean visitGroupParticipants() {
				return visitGroup();
			}

			public Boolean visitGroup() {
				GroupDescription group = Review.this.getGroup();
				return null == group || user.isAdministrator() || Review.this.getCreator().equals(user) || Review.this.getEngine().userCanAccessReviewsByGroup(user, group);
			}
		});
	}

	public boolean isAllowedToAnnotateReview(User user) {
		return whyIsNotAllowedToAnnotateReview(user) == null;
	}

	/**
	 * Allowed only from PLANNING, and only for administrators, the creator or an author. Required
	 * custom fields for the current phase must also be filled. A null user throws.
	 */
	public String whyIsNotAllowedToAnnotateReview(User user) {
		if (user == null) {
			throw new IllegalArgumentException(USER_MUST_NOT_BE_NULL);
		}

		if (Phase.PLANNING != getPhase()) {
			return "Only a Review in " + Phase.PLANNING.getName() + " can be moved to " + Phase.ANNOTATING.getName() + ".";
		}

		boolean hasPermission = false;

		//administrators and review creator are allowed to move review to the 'annotating' phase
		if (user.isAdministrator() || Objects.equal(getCreator(), user)) {
			hasPermission = true;
		} else {
			Assignment assignment = getAssignmentForUser(user);
			// Only authors may move the review into the 'annotating' phase
			if (assignment != null && assignment.getRole().isAuthor()) {
				hasPermission = true;
			}
		}

		if (!hasPermission) {
			return "You are not allowed to move this Review to " + Phase.ANNOTATING.getName() + ".";
		}

		String customFieldError = checkRequiredCustomFields(user);
		if (!StringUtils.isBlank(customFieldError)) {
			return customFieldError;
		}

		return null;
	}

	public boolean isAllowedToFinishPreinspection( User user ) {
		return whyIsNotAllowedToFinishPreinspection(user) == null;
	}

	/**
	 * Determines if the user is allowed to move the review out of pre-inspection.
	 *
	 * @param user the acting user
	 * @param phase the phase used to check required custom fields
	 * @return null iff allowed, otherwise a string describing the condition
	 */
	public String whyIsNotAllowedToFinishPreinspection( User user, Phase phase ) {
		if (user == null) {
			return "You cannot begin a Review anonymously";
		}

		if (!getPhase().isPreInspection()) {
			return "Review is already in progress.";
		}

		//administrators or review creator are allowed to move review from pre-inspection
		if (user.isAdministrator() || user.equals(getCreator())) {
			//do nothing
		} else {
			Assignment assignment = getAssignmentForUser(user);
			//only authors may move the review into inspection
			if (assignment == null || !assignment.getRole().isAuthor()) {
				return "Only the Review author or creator, or an administrator, may begin the Review.";
			}
		}

		String customFieldError = checkRequiredCustomFields(user, phase);
		if (!StringUtils.isBlank(customFieldError)) {
			return customFieldError;
		}

        if (getTitle() != null && getTitle().trim().length() == 0) {
            return "Review Title should not be empty.";
        }

		return null;
	}

	public String whyIsNotAllowedToFinishPreinspection( User user ) {
		return whyIsNotAllowedToFinishPreinspection(user, getPhase());
	}

	/**
	 * Determines if the user is allowed to move the review from inspection into the next phase. There are many reasons why
	 * this action may not be allowed.
	 *
	 * @param user the acting user
	 * @return true iff allowed
	 */
	public boolean isAllowedToFinishReview(User user) {
		return whyIsNotAllowedToFinishReview(user) == null;
	}

	/** Reasons why a user may not finish a Review. */
	public enum ReasonNotAllowedToFinishReview {
		/** Not a participant. */
		NOT_ASSIGNED("You are not assigned to this Review. \n Only participants can approve reviews."),
		/** Doesn't do anything in inspection.  */
		ROLE_DOESNT_FINISH("Your role does not approve reviews. \n When all other participants have approved the Review it will automatically go to the next phase."),
		/** Must read all comments. */
		UNREAD_COMMENTS("You have unread comments.\n You must either post a response or mark the comment as \"read\" before you can approve the Review."),
		/** Wrong finishType for reader */
		DISALLOWED_FINISHTYPE("Your role must read all comments. \n Therefore you may only 'Approve Until Any Activity'."),
		/** Doesn't set participant custom fields */
		UNSET_REQUIRED_PARTICIPANT_CUSTOM_FIELDS("You cannot approve a Review until you set your participant custom fields."),
		/** Required review custom fields are not set */
		UNSET_REQUIRED_REVIEW_CUSTOM_FIELDS("You cannot approve a Review until you set all required custom fields."),
		/** Other participants need to see results, so you can't wait on yourself */
		SELF_WAIT("You're not allowed to wait on yourself."),
		/** Wrong phase */
		NOT_IN_INSPECTING("This Review is not in progress."),
		/** Mandatory Review Checklist enabled, but not completed */
		CHECKLIST_NOT_COMPLETE("This template requires the checklist to be completed. The Review cannot be completed until all checklist items have been checked (either by you or other participants in the Review.)");

		private String reasonText;

		private ReasonNotAllowedToFinishReview(String text) {
			this.reasonText = text;
		}

		/**
		 * Takes the settings so a constant can build its text from configured labels; none here
		 * does.
		 */
		public String getReasonText(SystemGlobals systemGlobals) {
			return this.reasonText;
		}
	}
	
	public Review.ReasonNotAllowedToFinishReview whyIsNotAllowedToFinishReview(User user) {
		return whyIsNotAllowedToFinishReview(user, AssignmentState.FINISHED_UNTIL_ANY);
	}

	/**
	 * Custom fields are checked first, so even a non-participant sees
	 * UNSET_REQUIRED_REVIEW_CUSTOM_FIELDS while fields are missing. In REWORK an author is allowed
	 * at once, skipping the role, wait and unread-comment checks below.
	 */
	public Review.ReasonNotAllowedToFinishReview whyIsNotAllowedToFinishReview(User user, AssignmentState finishType) {
		String customFieldError = checkRequiredCustomFields(user);
		if (!StringUtils.isBlank(customFieldError)) {
			return ReasonNotAllowedToFinishReview.UNSET_REQUIRED_REVIEW_CUSTOM_FIELDS;
		}
		
		Assignment assign = getAssignmentForUser(user);
		if (getPhase() != Phase.INSPECTING) {
			if (getPhase() == Phase.REWORK && assign != null && assign.getRole().isAuthor()) {
				// authors may finish "rework" the same as "inspection"
				return null;
			}
			
			return ReasonNotAllowedToFinishReview.NOT_IN_INSPECTING;
		}
		if (assign == null) {
			return ReasonNotAllowedToFinishReview.NOT_ASSIGNED;
		}
		
		Role role = assign.getRole();
		if (!role.isAllowedToFinishReviews()) {
			return ReasonNotAllowedToFinishReview.ROLE_DOESNT_FINISH;
		}

		// Matches SELF_WAIT: finishing until the author acts is refused when isOnlyAuthor() holds.
		if (AssignmentState.FINISHED_UNTIL_AUTHOR.equals(finishType) && assign.isOnlyAuthor()) {
			return ReasonNotAllowedToFinishReview.SELF_WAIT;
		}

		// Roles that must read all comments may only use FINISHED_UNTIL_ANY, and only once they
		// have no new conversations.
		if (role.forcedToReadAllComments()) {
			if (!AssignmentState.FINISHED_UNTIL_ANY.equals(finishType)) {
				return ReasonNotAllowedToFinishReview.DISALLOWED_FINISHTYPE;
			}
			if (getConversations().hasNewConversations(user)) {
				return ReasonNotAllowedToFinishReview.UNREAD_COMMENTS;
			}
		}

		if (Product.getFeatures().supportsChecklists()) {
			if (getTemplate().isChecklistMandatory() && !getTemplate().isChecklistComplete(this) && !hasOpenDefects()) {
				return ReasonNotAllowedToFinishReview.CHECKLIST_NOT_COMPLETE;
			}
		}
		return null;
	}

	public ReasonNotAllowedToWaitOnReview whyIsNotAllowedToWaitOnReview(User user) {
		return whyIsNotAllowedToWaitOnReview(user, AssignmentState.WAITING_FOR_ANY);
	}
	
	/**
	 * The reported reason depends on order: assignment, finished state and self-wait come before
	 * the phase. A finished participant in a review that is not inspecting sees ALREADY_FINISHED.
	 */
	public ReasonNotAllowedToWaitOnReview whyIsNotAllowedToWaitOnReview(User user, AssignmentState waitType) {
		Assignment assign = getAssignmentForUser(user);

		if (assign == null) {
			return ReasonNotAllowedToWaitOnReview.NOT_ASSIGNED;
		}
		
		if (assign.isFinished()) {
			return ReasonNotAllowedToWaitOnReview.ALREADY_FINISHED;
		}

		if (waitType == AssignmentState.WAITING_FOR_AUTHOR && assign.isOnlyAuthor()) {
			return ReasonNotAllowedToWaitOnReview.SELF_WAIT;
		}

		if (getPhase() != Phase.INSPECTING) {
			return ReasonNotAllowedToWaitOnReview.WRONG_PHASE;
		}

		return null;
	}

	
	/** Tells you which reason (if any) that you shouldn't wait on a review. */
	public enum ReasonNotAllowedToWaitOnReview {
		/** Only participants may wait on the review. */
		NOT_ASSIGNED("You are not assigned to this Review.  Only participants can wait on reviews."),
		/** You're not going to wait on it again, are you? */
		ALREADY_FINISHED(null) {
			// Overrides the text because it needs the configured plural defect label; the
			// constructor receives null for this constant.
			@Override
			public String getReasonText(SystemGlobals systemGlobals) {
				return "You have already indicated that you are finished with this Review. "
					+ "You can still make comments or open " + systemGlobals.getDefectsLabelPlural() + ".";
			}
		},
		/** Other participants need to see results, so you can't wait on yourself */
		SELF_WAIT("You're not allowed to wait on yourself."),
		/** You can only wait in inspection phase */
		WRONG_PHASE("You can only choose to wait in Inspection phase.");

		private String reasonText;

		private ReasonNotAllowedToWaitOnReview(String text) {
			this.reasonText = text;
		}

		/** Returns the text that should explain the problem. */
		public String getReasonText(SystemGlobals systemGlobals) {
			return this.reasonText;
		}
	}

	/**
	 * Returns true iff the given user is allowed to cancel the review.
	 *
	 * @param user
	 *            the user to check, must not be null
	 * @return true iff the user is allowed to cancel the review
	 */
	public boolean isAllowedToCancelReview(User user) {
		return whyIsNotAllowedToCancelReview(user) == null;
	}

	/**
	 * Returns null iff the user is allowed to cancel the review.
	 *
	 * @param user
	 *            the user to check, must not be null
	 * @return null if allowed, otherwise a string describing why the user cannot cancel
	 */
	public String whyIsNotAllowedToCancelReview(User user) {
		Phase phase = getPhase();
		if (phase == Phase.CANCELLED) {
			return "Review is already cancelled.";
		}
		
		if (getPhase().isTerminal()) {
			return "Cannot cancel review because this Review is already complete.";
		}

		if (user.isAdministrator()) {
			return null;
		}
		
		// permission to delete a review must be granted to non-admins from global setting
		if (!getEngine().getSystemGlobals().getAllowDeleteReviews()) {
			return "Cancelling of reviews is not allowed, only administrators are able to perform such a task.";
		}

		if (user.equals(getCreator())) {
			return null;
		}

		Assignment assign = getAssignmentForUser(user);
		if (assign != null && assign.getRole().isAuthor()) {
			return null;
		}

		return "Cannot cancel Review unless you are the Review creator, an author, or an administrator.";
	}

	/**
	 * Returns null iff the given user is allowed to un-cancel the review.
	 * @param user the user attempting to un-cancel the review
	 * @return null if allowed, otherwise the reason
	 */
	public String whyIsNotAllowedToUncancelReview(User user) {
		if(user==null)
			return "Anonymous users cannot un-cancel a review.";
		
		if(user.isAdministrator())
			return null;
		
		return "Only system administrators are allowed to un-cancel reviews.";
	}

	/**
	 * Returns null iff the given user is allowed to reopen the review.
	 * @return null if allowed, otherwise the reason
	 */
	public String whyIsNotAllowedToReopenReview(User user) {
		if(user==null) {
            return "Anonymous users cannot reopen a review.";
        }

		if(user.isAdministrator()) {
            return null;
        }

		if (!getEngine().getSystemGlobals().getAllowReopenReviews()) {
			return "Only administrators are allowed to re-open a review once it has completed.";
		}

		return null;
	}

	public boolean isAllowedToRejectReview(User user) {
		return whyIsNotAllowedToRejectReview(user) == null;
	}

	/**
	 * @param user
	 *            must not be null
	 * @return a string describing a permissions-related reason why the user can't reject
	 */
	public String whyIsNotAllowedToRejectReview(User user) {
		Phase phase = getPhase();
		if (phase == Phase.REJECTED) {
			return "Review is already rejected.";
		}
		
		if (getPhase().isTerminal()) {
			return "Cannot reject review because this Review is already complete.";
		}

		if (user.isAdministrator()) {
			return null;
		}

		// permission to reject a review must be granted to non-admins from global setting
		if (!getEngine().getSystemGlobals().getAllowParticipantRejectReviews()) {
			return "Rejecting of reviews is not allowed, only administrators are able to perform such a task.";
		}

		// creator and participants who are not "observers" are allowed to reject a review
		if (user.equals(getCreator())) {
			return null;
		}

		Assignment assign = getAssignmentForUser(user);
		if (assign != null && !assign.getRole().isObserver()) {
			return null;
		}

		return "Cannot reject Review unless you are an administrator or a non-observer Review participant.";
	}

	/**
	 *
	 * @param user only used for total access restriction check
	 * @return null if user can move the review to "Archived" phase
	 */
	public String whyIsNotAllowedToArchiveReview(User user) {
		Phase phase = getPhase();
		if (phase != Phase.COMPLETED && phase != Phase.CANCELLED && phase != Phase.REJECTED) {
			return "Review is not in completed/cancelled/rejected phase.";
		}

		SystemGlobals.ReviewArchiveAccess reviewArchiveAccess = null;

		reviewArchiveAccess = getEngine().getSystemGlobals().getReviewArchiveAccessRestricted();

		if (reviewArchiveAccess == SystemGlobals.ReviewArchiveAccess.ADMINISTRATOR && !user.isAdministrator()) {
			return "Cannot archive Review unless you are an administrator";
		} else if (reviewArchiveAccess == SystemGlobals.ReviewArchiveAccess.GROUP_ADMINISTRATOR && !User.isGroupAdmin(user) && !user.isAdministrator()) {
			return "Cannot archive Review unless you are an administrator or group administrator";
		}
		return null;
	}

	public boolean isAllowedToCreateReviewPoolAssignment( User user ) {
		return whyIsNotAllowedToCreateReviewPoolAssignment(user) == null;
	}

	/**
	 * In PLANNING, a participant who is not the creator must be an author. A user without an
	 * assignment who passed the participants check is let through.
	 */
	public String whyIsNotAllowedToCreateReviewPoolAssignment( User actor ) {
		if (actor == null) {
			return "You cannot create Review Pool assignments anonymously";
		}

		String whyNot = whyIsNotAllowedToModifyParticipants(actor);
		if (whyNot != null) {
			return whyNot;
		}

		if (actor.isAdministrator()) {
			return null;
		}

		Phase phase = getPhase();
		if (phase == Phase.PLANNING && !actor.getId().equals(data.creatorId)) {
			Assignment assignment = getAssignmentForUser(actor);
			// Only authors may create Review Pool assignments in the Planning phase
			if (assignment != null && !assignment.getRole().isAuthor()) {
				return "You must be the Review author or creator to add a Review Pool participant in the " + Phase.PLANNING.getName() + " phase.";
			}
		}

		return null;
	}

	/**
	 * Returns null when attaching is allowed. A changelist whose SCM id is already in the review
	 * may still go to a COMPLETED review; a new one may not.
	 */
	public String getNoChangelistAttachMessage( User user, String changelistScmId ) {
		Phase phase = getPhase();
		if (phase.isTerminal()) {
			return "Cannot upload changelists to a " + DataModelUtils.getCustomName(phase, getEngine()) + " review.";
		}

		boolean changelistAlreadyInReview = false;

		// A null or empty SCM id counts as not already in the review.
		if (!StringUtils.isEmpty(changelistScmId) && getMostRecentChangelist(changelistScmId) != null) {
			changelistAlreadyInReview = true;
		}

		if (isUploadRestricted()) {
			if (user == null) {
				return "Cannot upload changelists anonymously.";
			}

			if (!user.isAdministrator() && !user.equals(getCreator()) && !(getAuthors().contains(user))) {
				return "Cannot upload changelists to this review, the creator has restricted upload ability to the creator, authors, or administrator users.";
			}
		}

		if (getReviewAccess().requiresParticipantAccess() && !user.isAdministrator() && !isParticipant(user)) {
			return "Cannot upload changelists to a review unless you are a participant or administrator, due to review access restrictions in place.";
		}

		// system admins and review creator can always set its changelists
		if (!changelistAlreadyInReview && phase == Phase.COMPLETED) {
			return "Cannot upload changelists to a completed review.";
		} else if (!user.isAdministrator()) {
			Assignment assignment = getAssignmentForUser(user);
			if (assignment == null && !user.equals(getCreator())) {
				return "Cannot upload changelists to a review unless you are a participant or administrator.";
			}
		}
		return null;
	}



		//------------------------------------------------------------------------------------------
	//---------- Conversations

	/**
	 * Gets a description of all conversations, including both legacy comments and conversations in this Review.
	 *
	 * @return a structured representation of all conversations in this Review
	 */
	public ChatThreadSet getConversations() {
		// preloadObjects runs first, so building the thread set uses the prefetched data.
		preloadObjects();
		if ( conversations == null ) {
			conversations = ChatThreadSet.getAllThreadsForReview(this);
		}
		return conversations;
	}

	/**
	 * The review-wide thread is built on its own, without going through the full conversation set.
	 */
	public ChatThread getConversation(Version version, ILocator locator) {
		if (version == null && locator == OverallLocator.INSTANCE) {
			ChatThreadSet threads = ChatThreadSet.getOverallThreadForReview(this);
			return threads.getReviewOverallConversation();
		} else {
			List<ChatThread> chatThreads = getConversations(version, locator);
			return chatThreads.size() > 0 ? chatThreads.get(0) : null;
		}
	}

	/* Gets all chat threads, in cases where there might be more than one, where locator is a
	 * "rich" (non overall) locator. */
	private List<ChatThread> getConversations(Version version, ILocator locator) {
		// When the full set is not cached yet, only the file history of the given version is
		// turned into threads, so the rest of the review's conversations are not built. A null
		// version always uses the full set.
		if (conversations == null && version != null) {
			//Consolidate this to canonical version
			LogicalFileHistory canonicalFileHistory = getCanonicalLogicalFileHistory(version);

			//Create a ChatThreadSet that can answer our request by matching canonical LogicalVersions
			ChatThreadSet threads = new ChatThreadSet.ChatThreadSetFactory(this).getThreadSet(canonicalFileHistory);
			return threads.getThreads(version, locator);
		} else {
			return getConversations().getThreads(version, locator);
		}
	}

	/**
	 * One thread is returned directly. Otherwise exactly one thread must contain the item, and any
	 * other count, none included, throws IllegalStateException.
	 */
	public ChatThread getConversation(VersionLocatableEngineObjectBase<?,?> locatable) {
		List<ChatThread> threads = getConversations(locatable.getVersion(), locatable.getLocator());

		if (threads.size() == 1) {
			return threads.get(0);
		}

		List<ChatThread> containing = new ArrayList<ChatThread>(threads.size());
		for ( ChatThread thread : threads ) {
			if ( thread.getComments().contains(locatable) ) {
				containing.add(thread);
			}
		}
		if ( containing.size() == 1 ) {
			return containing.get(0);
		} else {
			throw new IllegalStateException("Multiple conversations include comment " + locatable.getId());
		}
	}


	/**
	 * Returns whether the specified user has unread Comments in this Review,
	 * either general ones or ones on a code location.
	 *
	 * @param user the User to check for unread Comments
	 * @return true iff the user has unread Comments
	 */
	public boolean userHasUnreadComments( User user ) {
		return userHasUnreadConversations(user);
	}

	/**
	 * Returns whether or not the specified User has unread conversations in this Review.
	 */
	private boolean userHasUnreadConversations( User user ) {
		Map<Integer,List<Comment>> conversations;

		// Lazy initialization: comments with conversationId <= 0 are not yet associated with a
		// conversation, so the caches are dropped and the conversations rebuilt to assign them.
		synchronized (this) {
			if ( rawConversationsCache == null ) {
				boolean needPromotion = false;
				List<Comment> comments = getComments();
				for ( Comment comment : comments ) {
					if ( comment.getConversationId() <= 0 ) {
						needPromotion = true;
						break;
					}
				}
				if ( needPromotion ) {
					commentCache = null;
					commentsByVersionIdCache = null;
					rawConversationsCache = null;
					defectCache = null;
					this.conversations = null;
					getConversations();
					comments = getComments();
				}

				conversations = new HashMap<Integer, List<Comment>>();
				for ( Comment comment : comments ) {
					// Annotation comments are not treated as conversations and never count as
					// unread.
					if ( comment.getLocator().getType() == LocatorType.ANNOTATION ) {
						continue;
					}
					int conversationId = comment.getConversationId();
					if ( conversationId > 0 ) {
						List<Comment> thread = conversations.get(conversationId);
						if ( thread == null ) {
							thread = new ArrayList<Comment>();
							conversations.put(conversationId, thread);
						}
						thread.add(comment);
					}
				}

				// Each thread is sorted so getFirstUnreadComment sees the comments in their
				// natural order.
				for ( List<Comment> thread : conversations.values() ) {
					Collections.sort(thread);
				}
				rawConversationsCache = conversations;
			} else {
				conversations = rawConversationsCache;
			}
		}

		for ( List<Comment> thread : conversations.values() ) {
			int firstUnread = ChatThread.getFirstUnreadComment(thread, user);
			// -1 means the user has read the whole thread.
			if ( firstUnread != -1 ) {
				return true;
			}
		}

		return false;
	}

	//------------------------------------------------------------------------------------------
	//---------- Activity

	public List<Activity> getActivity() {
		// Capped at 10000 activities. Not cached, so every call queries.
		return getEngine().activitiesFind(10000, this, null, null);
	}

	/**
	 * Looks for the most recent Activity end date for the current Review. If no activity has been
	 * recorded, just returns the creation date.
	 *
	 * @return the last recorded Activity for the current Review or its creation date
	 */
	public Date getLastActivity() {
		List<Activity> activity = getActivity();
		if (activity.isEmpty()) {
			return getCreationDate();
		}
		Date latest = activity.get(0).getEndDate();
		for (Activity a : activity) {
			latest = CompareUtils.getLaterDate(latest, a.getEndDate());
		}
		return latest;
	}

	//------------------------------------------------------------------------------------------
	//---------- Assignments

	public List<Role> getPossibleRoles() {
		return getTemplate().getRoles(true);
	}

	public List<Assignment> getUserAssignments() {
		return getAssignments(new Predicate<Assignment>() {
			public boolean apply(Assignment assignment) {
				return assignment.getUser() != null;
			}
		});
	}

	public List<Assignment> getUnassignedReviewPoolAssignments() {
		return getAssignments(new Predicate<Assignment>() {
			public boolean apply(Assignment assignment) {
				return assignment.isUnassignedReviewPool();
			}
		});
	}

	/**
	 * @return the assignments held by users; review pool places that no user has taken are left out
	 */
	public List<Assignment> getAssignments() {
		return getUserAssignments();
	}

	public List<Assignment> getAllAssignments() {
		return getAssignments(Predicates.<Assignment>alwaysTrue());
	}

	/**
	 * Returns an immutable copy, so callers cannot alter the cache. Assignments that fail the
	 * template role filter are logged and left out, whatever the caller's predicate.
	 */
	private List<Assignment> getAssignments(final Predicate<Assignment> predicate) {
		preloadAssignments();

		// Protect against an empty assignment cache.
		if (assignmentCache.isEmpty()) {
			return Collections.emptyList();
		}

		// Predicate to verify if the assignment has a valid Role.
		Predicate<Assignment> filterRolesPredicate = new Predicate<Assignment>() {
			private Set<Integer> roleIds = new HashSet<Integer>();
			{
				for (Role role : getTemplate().getRoles(true)) {
					// Roles are compared by their id.
					roleIds.add(role.getId());
				}
			}

			@Override
			public boolean apply(Assignment input) {
				int roleId = input.getRole().getId();
				if (! roleIds.contains(roleId)) {
					LOG.warn("No Role with id '" + roleId + "' on Review with id " + getId());
					return false;
				}
				return true;
			}
		};

		return ImmutableList.copyOf(Iterables.filter(assignmentCache, Predicates.and(filterRolesPredicate, predicate)));
	}

	/**
	 * Loaded once and sorted by Assignment's natural order; cleared by purgeInternalCaches.
	 */
	private void preloadAssignments() {
		if (assignmentCache == null) {
			List<Assignment> assignments = getEngine().assignmentsFindExtended(MAX_ASSIGNMENTS_IN_REVIEW, this, null, null, false);

			Collections.sort(assignments);
			assignmentCache = assignments;
		}
	}

	public List<User> getPossibleParticipants() {
		return getEngine().usersPossibleReviewParticipants(null);
	}

	/**
	 * SetByCompare drops users that compare equal, so a user with several assignments appears
	 * once.
	 */
	public List<User> getParticipants() {
		List<Assignment> assignments = getUserAssignments();
		SetByCompare<User> users = new SetByCompare<User>(assignments.size());
		for (Assignment assignment : assignments) {
			users.add(assignment.getUser());
		}
		return new ArrayList<User>(users);
	}

	public List<User> getAuthors() {
		List<Assignment> assignments = getUserAssignments();
		SetByCompare<User> authors = new SetByCompare<User>(assignments.size());
		for (Assignment assignment : assignments) {
			if ( assignment.getRole().isAuthor() ) {
				authors.add(assignment.getUser());
			}
		}
		return new ArrayList<User>(authors);
	}

	/**
	 * Returns the user who owns the reviewed version. This is either the creator, if still in pre-inspection
	 * phase of the lifecycle, or the primary or the sole author otherwise.
	 *
	 * @return the user who owns the reviewed version.
	 */
	public User getPrimaryUser() {
		// Falls back to the creator when there are no authors.
		if ( getPhase().isPreInspection() ) {
			return getCreator();
		}
		List<User> authors = getAuthors();
		if ( !authors.isEmpty() ) {
			return authors.get(0);
		}
		return getCreator();
	}

	/** Returns the new user defined fields metadata object (not just the title and description but all fields). */
	public MetaDataObject getCustomFields() {
		// Throws IllegalStateException when the template id no longer resolves to a template.
		final ReviewTemplate template = getTemplate();
		if (null == template) {
			throw new IllegalStateException("Attempting to retrieve custom fields for review " + this + " but template was not found");
		}
		return getTemplate().getUserDefinedReviewFields(this);
	}

	public List<User> getAllContributors() {
		return getEngine().usersFindContributors(this);
	}

	/**
	 * Abbreviations are computed for all contributors together so they are distinct within the
	 * review. A user outside the review gets one computed alone.
	 */
	public String getUserAbbreviation(User user) {
		if (userAbbreviationCache == null) {
			userAbbreviationCache = User.getAbbreviations(getAllContributors(),
					getEngine().getSystemGlobals().getMinimumAbbreviationLength());
		}
		String abbrev = userAbbreviationCache.get(user);
		if (abbrev != null) {
			return abbrev;
		}

		// if the user isn't part of this Review, we can't guarantee a unique abbreviation
		return User.getAbbreviation(user, getEngine().getSystemGlobals().getMinimumAbbreviationLength());
	}

	/**
	 * The first matching assignment wins. This is a linear scan over the user assignments.
	 */
	public Assignment getAssignmentForUser(User user) {
		if (user == null) {
			return null;
		}

		for ( Assignment assignment : getUserAssignments() ) {
			if ( user.equals(assignment.getUser()) ) {
				return assignment;
			}
		}
		return null;
	}

	public Role getRoleForUser(User user) {
		if (user == null) {
			return null;
		}

		Assignment userAssignment = getAssignmentForUser(user);
		if (userAssignment == null) {
			return null;
		}

		return userAssignment.getRole();
	}

	public void setAssignments(Collection<AssignmentInfo> assignments) {
		setAssignments(getEngine().userGetSystem(), assignments);
	}

	/**
	 * Modifies the poolAssignments list passed in. Entries that already exist, or that a current
	 * assignment takes over, are removed, and whatever remains is created. Example: current
	 * {A/reviewer, B/author}, requested {A/reviewer, B/reviewer, C/author}: A is left alone, B's
	 * role becomes reviewer, C is created. Always returns null.
	 */
	public String setPoolAssignments(User actor, List<PoolAssignmentInfo> poolAssignments) {
		List<Assignment> currentPoolAssignments = new ArrayList<Assignment>(getUnassignedReviewPoolAssignments());
		List<Assignment> assignmentsToUpdate = new ArrayList<Assignment>();
		for (Assignment currentAssignment : currentPoolAssignments) {
			PoolAssignmentInfo currentAssignmentInfo = new PoolAssignmentInfo(currentAssignment.getPoolGroup(), currentAssignment.getRole());
			if (poolAssignments.contains(currentAssignmentInfo)) {
				// The assignment already exists
				poolAssignments.remove(currentAssignmentInfo);
			} else {
				assignmentsToUpdate.add(currentAssignment);
			}
		}

		// Update assignments with matching pool assignment info.
		// Any assignments remaining will be removed.
		List<Assignment> assignmentsToRemove = new ArrayList<Assignment>();
		assignmentsToRemove.addAll(assignmentsToUpdate);
		// A current assignment whose pool matches a requested pool by guid but with another role
		// gets its role changed instead of being removed and recreated.
		for (Assignment currentAssignment : assignmentsToUpdate) {
			for (PoolAssignmentInfo info : poolAssignments) {
				// Match the pool groups by guid
				if (info.pool.getGuid().equals(currentAssignment.getPoolGroup().getGuid())) {
					assignmentsToRemove.remove(currentAssignment);
					// Removing from the list being iterated works only because the loop breaks
					// right after.
					poolAssignments.remove(info);
					Workflow.assignmentChange(actor, this, currentAssignment, info.role);
					break;
				}
			}
		}

		for (Assignment assignmentToRemove : assignmentsToRemove) {
			Workflow.assignmentRemove(actor, this, assignmentToRemove);
		}

		for (PoolAssignmentInfo assignmentToAdd : poolAssignments) {
			Workflow.createReviewPoolAssignment(actor, this, assignmentToAdd.pool, assignmentToAdd.role);
		}

		return null;
	}

	/**
	 * Sets the current participants for the review, replacing the current set. If a user appears more than
	 * once, the role that compares lowest is used.
	 *
	 * @param actor the user who is setting the participants
	 * @param assignments the new assignments to make for this Review
	 * @return the users whose assignment could not be changed or removed; empty if everything went smoothly
	 */
	public Set<User> setAssignments(User actor, Collection<AssignmentInfo> assignments) {
		// With an implementation proxy the whole change is delegated. The duplicate, permission
		// and removal handling below does not run, an error text is only logged, and the result is
		// always an empty set.
		if (getEngine().getImplProxy() != null) {
			User[] users = new User[assignments.size()];
			Role[] roles = new Role[assignments.size()];
			int index = 0;
			Iterator<AssignmentInfo> iter = assignments.iterator();
			while (iter.hasNext()) {
				AssignmentInfo info = iter.next();
				users[index] = info.user;
				roles[index] = info.role;
				index++;
			}
			String errorMessage = getEngine().getImplProxy().reviewSetAssignments(this, actor, users, roles);
			if (errorMessage.length() > 0) {
				getLog().warn("Error setting assignments: " + errorMessage);
			}
			purgeInternalCaches();
			refresh();
			//If the only thing we did was the set assignments then it is possible that the user has not fetched our data yet.
			//Refresh here so it is in better shape.
			Engine.refresh( getAllAssignments() );
			return Collections.emptySet();
		}

		// Don't allow duplicate user assignments in the list.
		HashMap<User, AssignmentInfo> map = Maps.newHashMapWithExpectedSize(assignments.size());
		boolean hasDupes = false;
		for (AssignmentInfo info : assignments) {
			AssignmentInfo prev = map.get(info.user);
			if (prev == null) {
				map.put(info.user, info );
			} else {
				if ( info.role.compareTo(prev.role) < 0 ) {
					prev.role = info.role;
				}
				hasDupes = true;
			}
		}
		if ( hasDupes ) {
			assignments = map.values();
		}

		// Snapshot of the participants before any change, so the add, change and remove decisions
		// all rest on the same starting state.
		SetByCompare<User> usersCurrently = new SetByCompare<User>(getParticipants());

		// Add all users from the current list which don't appear in the assignments
		// list. We'll use this to see who left the review.
		SetByCompare<User> usersToRemove = new SetByCompare<User>(usersCurrently);
		for (AssignmentInfo info : assignments) {
			usersToRemove.remove(info.user);
		}

		// Validate all newly added users.
		Set<User> usersNotAllowed = new HashSet<User>();
		// Only newcomers are checked against the access rules, and existing participants keep
		// their place. One disallowed newcomer aborts the call before any assignment is touched.
		for (AssignmentInfo info : assignments) {
			if (!usersCurrently.contains(info.user) && !isAllowedToParticipate(info.user)) {
				usersNotAllowed.add(info.user);
			}
		}

		// Break early if we have users which can't be added.
		if (!usersNotAllowed.isEmpty()) {
			StringBuilder errorMessage = new StringBuilder();
			Joiner userList = Joiner.on(", ");
			errorMessage.append("The following users cannot be added to Review ").append(getId()).append(" ");
			errorMessage.append(userList.join(Collections2.transform(usersNotAllowed, new Function<User, String>() {
				@Override
				public String apply(User user) {
					return user.getDisplayName();
				}
			})));
			throw new IllegalArgumentException(errorMessage.toString());
		}

		// Users whose assignment can't be changed or removed are collected and returned
		// instead of aborting the whole operation.
		SetByCompare<User> usersCannotAlter = new SetByCompare<User>();
		boolean hadAssignmentChange = false;

		// Update existing users with their new roles / add new users.
		for (AssignmentInfo info : assignments) {
			if (!usersCurrently.contains(info.user)) {
				Workflow.assignmentAdd(actor, this, info.user, info.role);
				hadAssignmentChange = true;
			} else {
				Assignment assignment = getAssignmentForUser(info.user);
				try {
					if (Workflow.assignmentChange(actor, this, assignment, info.role)) {
						hadAssignmentChange = true;
					}
				} catch (DataModelException exception) {
					LOG.debug("Cannot change assignment", exception);
					usersCannotAlter.add(info.user);
				}
			}
			usersToRemove.remove(info.user);
		}

		// Delete any remaining users from the assignment list.
		for (User userToDelete : usersToRemove) {
			Assignment assignment = getAssignmentForUser(userToDelete);
			try {
				Workflow.assignmentRemove(actor, this, assignment);
				hadAssignmentChange = true;
			} catch (DataModelException exception) {
				LOG.debug("Cannot remove assignment", exception);
				usersCannotAlter.add(userToDelete);
			}
		}

		// Completion is rechecked only when an add, remove or effective role change happened; role
		// changes that report no change do not trigger it.
		if (hadAssignmentChange) {
			// Purge the assignments cache
			purgeInternalCaches();
			
			Workflow.checkForReviewComplete(this);
		}

		return usersCannotAlter;
	}

	/**
	 * Used in {@link Review#setAssignments} to describe new / updated assignments
	 */
	public static class AssignmentInfo {
		public User user;
		public Role role;

		/**
		 * Public mutable fields; setAssignments may rewrite role on an instance the caller passed
		 * in.
		 */
		public AssignmentInfo(User user, Role role) {
			this.user = user;
			this.role = role;
		}
	}
	
	public static class PoolAssignmentInfo {
		public GroupDescription pool;
		public Role role;
		
		public PoolAssignmentInfo(GroupDescription pool, Role role) {
			this.pool = pool;
			this.role = role;
		}

		/**
		 * setPoolAssignments relies on this equality, by pool and role, for contains and remove.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof PoolAssignmentInfo) || obj == null) {
				return false;
			}
			PoolAssignmentInfo other = (PoolAssignmentInfo) obj;
			return pool.equals(other.pool) && role.equals(other.role);
		}
	}

	public List<AssignmentInfo> getUserAssignmentInfos() {
		List<Assignment> assignments = getUserAssignments();
		ArrayList<AssignmentInfo> infos = new ArrayList<AssignmentInfo>(assignments.size());
		for (Assignment assignment : assignments) {
			infos.add(new AssignmentInfo(assignment.getUser(), assignment.getRole()));
		}
		return infos;
	}
	
	public List<PoolAssignmentInfo> getUnassignedReviewPoolAssignmentInfos() {
		List<Assignment> assignments = getUnassignedReviewPoolAssignments();
		ArrayList<PoolAssignmentInfo> infos = new ArrayList<PoolAssignmentInfo>(assignments.size());
		for (Assignment assignment : assignments) {
			infos.add(new PoolAssignmentInfo(assignment.getPoolGroup(), assignment.getRole()));
		}
		return infos;
	}

	//------------------------------------------------------------------------------------------
	//---------- Changelists

	private List<JoinReviewChangelist> getChangelistJoins() {
		// Loaded once in ascending object-id order, then sorted by the join's natural order.
		// Cleared by purgeInternalCaches.
		if (changelistJoins == null) {
			Map<String, Integer> criteria = getEngine().getImpl().createMap();
			criteria.put("reviewId", getId());
			changelistJoins = Lists.newArrayList(Engine.getObjectIterator(getEngine(), JoinReviewChangelistData.class,
                    criteria, Engine.ObjectIdOrdering.ASCENDING, 300));
			Collections.sort(changelistJoins);
		}
		return changelistJoins;
	}

	/**
	 * Returns the changelists that are part of this review.
	 *
	 * @return the changelists that are part of this review.
	 */
	public List<Changelist> getChangelists() {
		// Joins whose changelist no longer loads are skipped.
		List<JoinReviewChangelist> joins = getChangelistJoins();
		ArrayList<Changelist> changelists = new ArrayList<Changelist>(joins.size());
		for (JoinReviewChangelist join : joins) {
			Changelist changelist = join.getChangelist();
			if (changelist != null) {
				changelists.add(changelist);
			}
		}
		return changelists;
	}

	/**
	 * Returns true iff this review has a version equal to the given version or one whose
	 * previous version is the given version. In other words, this method returns true iff
	 * it would be meaningful to ask for a diff of the given version.
	 *
	 * @param version the version to check
	 * @return true iff this review contains the version.
	 */
	public boolean contains(Version version) {
		// A version also counts when another version in the review names it as its previous one,
		// since it can be the old side of a diff.
		int versionId = version.getId();
		for (Version foundVersion : getAllVersions()) {
			if (foundVersion.equals(version)) {
				return true;
			}
			if (foundVersion.data.prevVersionId == versionId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns all versions of this review.
	 *
	 * @return all versions of this review.
	 */
	public List<Version> getAllVersions() {
		return Changelist.getAllVersions(getChangelists());
	}

	/**
	* Returns a set containing all versions and all previous versions of this review.
	*
	* @return all versions and all previous versions of this review.
	*/
	public Set<Version> getAllVersionsWithPrevious() {
		return Changelist.getAllVersionsWithPrevious(getChangelists());
	}

	/** Returns all of the versions added through the URL Changelist Creation Wizard. */
	public List<Version> getAllUrlVersions() {
		// Only local, non-SCM changelists identified as "URL" are searched, and only their
		// remote-URL versions are returned.
		ArrayList<Version> versions = new ArrayList<Version>(30);
		for ( Changelist changelist : getChangelists() ) {
			if ( "URL".equals(changelist.getScmIdentifier()) && changelist.isLocal() && changelist.isNoneScm() ) {
				for ( Version version : changelist.getVersions() ) {
					if ( version.isRemoteUrl() ) {
						versions.add(version);
					}
				}
			}
		}
		return versions;
	}

	/**
	 * Returns all of the most recent versions of the review. If there are changelists which
	 * are from two different SCM configurations with the same repository, the newer version of the file
	 * (according to canonical logical changelist calculations) appear, not both of them.
	 *
	 * @return all of the most recent versions of the review.
	 */
	public List<Version> getMostRecentVersions() {
		// One version per canonical file history, so where several changelists touch a file only
		// its current version appears.
		ArrayList<Version> versions = new ArrayList<Version>();
		for (LogicalChangelist canonicalChangelist : getCanonicalLogicalChangelistsByScm().values()) {
			for (LogicalFileHistory canonicalHistory : canonicalChangelist.getFileHistories()) {
				versions.add(canonicalHistory.getCurrent().getRealVersion());
			}
		}
		return versions;
	}

	/**
	 * Returns the most recent changelist in the review with the given SCM ID
	 * or null if no such changelist exists with the given SCM ID
	 *
	 * @param scmId the SCM ID to scan
	 * @return the most recent changelist with the given SCM ID in the review
	 */
	public Changelist getMostRecentChangelist(String scmId){
		// Ties keep the changelist met first, since only a strictly later date replaces the
		// winner.
		if (scmId == null || scmId.length() == 0) {
			return null;
		}
		Changelist winner = null;
		for (Changelist changelist : this.getChangelists()){
			// Changelist ids are stored cut to their column's width (a git commit id is longer).
			if (Strings.getLimitedLengthString(scmId, Changelist.SCM_ID_TRUNCATE_LENGTH).equals(changelist.getScmIdentifier())) {
				if (winner == null || changelist.getDate().getTime() > winner.getDate().getTime()) {
					winner = changelist;
				}
			}
		}
		return winner;
	}

	/**
	 * Returns the changelists in this review that have not been superseded by a newer checkin.
	 *
	 * @param scm the SCM implementation to filter the changelists by, or null
	 * @return the changelists in this review
	 */
	public List<Changelist> getChangelistsActive(Scm scm) {
		// getChangelists() builds a new list on every call, so sorting it here leaves the cached
		// joins untouched.
		List<Changelist> changelists = getChangelists();
		Collections.sort(changelists, Changelist.getComparatorByDate());
		HashSet<String> filesAlreadyEncountered = new HashSet<String>();

		List<Changelist> result = new ArrayList<Changelist>(changelists.size());
		// Walks from newest to oldest, so each file path is claimed by its newest changelist. An
		// older local changelist that touches any claimed path is dropped whole. Checked-in
		// changelists are always kept and still claim their paths. Example: local L1 {a, b} older,
		// local L2 {b} newer: L2 is kept and claims b, so L1 is dropped.
		for (int c = changelists.size(); c-->0;) {
			Changelist current = changelists.get(c);
			// Changelists of another SCM are skipped before they can claim paths, so they never
			// make a changelist of the requested SCM obsolete.
			if (scm != null && !current.getScm().equals(scm)) {
				continue;
			}
			List<Version> versions = current.getVersions();
			boolean isActive = true;
			if (current.isLocal()) {
				// Only local changelists get a chance to become obsolete
				for ( Version v : versions ) {
					if (filesAlreadyEncountered.contains(v.getFilePath())) {
						isActive = false;
						break;
					}
				}
			}

			if (isActive) {
				result.add(current);
				for ( Version v : versions ) {
					filesAlreadyEncountered.add(v.getFilePath());
				}
			}
		}
		return result;
	}

	public void addChangelist(Changelist changelist) {
		User user = changelist.getUser();
		addChangelist(changelist, user);
	}

	public void addChangelist(Changelist changelist, User user) {
		addChangelist(changelist, user, false);
	}

	/**
	 * A null changelist is ignored. Without a user the system user acts, but it is not used to
	 * fill in a missing author. A changelist already in the review is not joined twice.
	 */
	public void addChangelist(Changelist changelist, User user, boolean postCommit) {
		if ( changelist == null ) {
			return;
		}

		boolean userWasPassed = user != null;
		if (!userWasPassed) {
			user = changelist.getEngine().userGetSystem();
		}

		Engine engine = getEngine();

		if (engine.getImplProxy() != null) {
			engine.getImplProxy().reviewAddChangelist(this, changelist, user, postCommit);
			purgeInternalCaches();
			refresh();
			return;
		}

		for (Changelist currentChangelist : getChangelists()) {
			if (currentChangelist.equals(changelist)) {
				return;
			}
		}

		engine.joinReviewChangelistCreate(this, changelist, user);
		engine.reviewEventCreate(this, EventType.CHANGELIST_ADDED, changelist, user);

		// If the changelist's author is not yet a participant, assign them the author role,
		// but only if they're an active user.
		Role authorRole = Role.findAuthor(getPossibleRoles());
		if (authorRole != null) {
			User author = changelist.getUser();

			// If a local changelist doesn't know the author, try to fill it in from the user submitting.
			if (author == null && userWasPassed && changelist.isLocal()) {
				author = user;
			}

			if (author != null) {
				if (!getParticipants().contains(author) && author.isActive()) {
					Workflow.assignmentAdd(user, this, author, authorRole);
				}
			}
		}

		// Caches are purged before the workflow hook, so the hook sees the new changelist.
		purgeInternalCaches();
		Workflow.doChangelistAdded(this, user, changelist);

		// In PLANNING no file-upload comments are created.
		if ( getPhase() != Phase.PLANNING ) {
			//When we are uploading new changelists in the middle of the review lifecycle, we should check
			//if they revise an existing conversation (as a "File Upload" comment)

			final Set<Version> reviewVersions = new HashSet<Version>();
			for ( Changelist list: getChangelists() ) {
				//skip versions from the changelist being added; it is addressed below already
				if(list.getId().equals(changelist.getId())){
					continue;
				}
				reviewVersions.addAll(list.getVersions());
			}

			Set<Version> versions = new SetByCompare<Version>(changelist.getVersions());
			for (ChatThread conversation: getConversations().getAllThreads(false)){
				if ( conversation.getLocator() == AnnotationLocator.INSTANCE ) {
					continue;
				}
				Version version = conversation.getVersion();
				if (version != null && !conversation.isOverall() && versions.contains(version)){
					// A conversation gets an upload note only when three things hold: the new
					// version differs from its previous upload, its content differs from the
					// version the conversation started on, and that content is not already
					// elsewhere in the review.
					if( isChangedFromPrevious(version, false, postCommit) ){ //we will notify users as a comment of upload
						ILocator locator = conversation.getOriginLocation();
						Version commentVersion = conversation.getOriginVersion();
						if (!Objects.equal(commentVersion.getContentMD5(), version.getContentMD5())
								&& !isVersionAlreadyPresentInReview(version, reviewVersions)) {//avoiding unnecessary old conversation update
							commentCreateFileUpload(user, commentVersion, version, locator, conversation.getConversation());
						}
					}
				}
			}
		}
		// Purged again because comments may have been created above.
		purgeInternalCaches();

		TriggerFactory.getTriggers().addedFiles(this, changelist);
	}
	
	/**
	 * Compares content MD5 only, so identical content under another path also matches.
	 */
	private boolean isVersionAlreadyPresentInReview(Version version, Set<Version> allReviewVersions) {
		for (Version addedVersion : allReviewVersions) {
			if (Objects.equal(addedVersion.getContentMD5(), version.getContentMD5())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds comment related to next changeset that addresses the issue that is listed in given conversation.
	 *
	 * @param user the user creating the comment
	 * @param commentVersion - is used to add version( sub comments ) to new comment(argument #2 "note")
	 * @param uploadedVersion - holds version that was uploaded to review, point to its changelist data
	 * @param locator - location of original comment including version data
	 * @param conversation the conversation the comment belongs to
	 */
	private Comment commentCreateFileUpload(User user, Version commentVersion, Version uploadedVersion, ILocator locator,
			Conversation conversation) {
		// Only a deleted version without an SCM version gets a path list; every other case passes
		// null.
		List<String> pathList = null;
		if (uploadedVersion != null && uploadedVersion.getChangeType() == ChangeType.DELETED
				&& StringUtils.isBlank(uploadedVersion.getScmVersion())) {
			pathList = Lists.newArrayList(uploadedVersion.getFilePath());
		}
		return getEngine().commentCreate(this, user, commentVersion, locator, CommentType.FILE_UPLOAD,
				CommentType.FILE_UPLOAD.accept(new CommentTextFactory(user, null, this, uploadedVersion, null, null, pathList)),
				conversation);
	}

	/**
	 * Removes the changelist from this review.
	 *
	 * @param changelist the changelist to remove
	 * @param actor the user removing it
	 */
	public void removeChangelist(Changelist changelist, User actor) {
		// Every join for the changelist is deleted, with the workflow hook and a purge after each
		// one. The removal event is recorded even when no join matched.
		if (changelist == null) {
			return;
		}
		for ( JoinReviewChangelist join: getChangelistJoins() ) {
			if (changelist.equals(join.getChangelist())) {
				join.delete();
				Workflow.doChangelistRemoved(this, actor, changelist);
				purgeInternalCaches();
			}
		}
		getEngine().reviewEventCreate(this, EventType.CHANGELIST_REMOVED, changelist, actor);
	}

	public boolean requiresCheckin(){
		List<Changelist> changelists = getChangelists();
		for ( Changelist changelist : changelists ) {
			if (changelist.isLocal()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the earlier uploads of the file. Once a checked-in version is met, later steps
	 * ignore local versions. Only the first lookup honours showConsolidated; the following ones
	 * use the three-argument overload, which passes false. With showConsolidated and sorted [v1,
	 * v2, v3], includeSelf gives [v1, v3] and otherwise [v1].
	 */
	public Version [] getAllUploadedVersions(Version version, boolean includeSelf, boolean includeBaseVersions, boolean showConsolidated){
		SetByCompare<Version> predecessorVersions = new SetByCompare<Version>();
		if (includeSelf) {
			predecessorVersions.add(version);
		}
		boolean includeLocalVersions = true;
		for (Version curr = getPreviouslyUploadedVersion(version, includeLocalVersions, true, showConsolidated); curr != null; curr = getPreviouslyUploadedVersion(curr, includeLocalVersions, true)) {
			predecessorVersions.add(curr);
			if (!curr.getChangelist().isLocal()) {
				includeLocalVersions = false;
			}
		}

		if (includeBaseVersions) {
			// Scans a copy that also holds the starting version, because bases are added to
			// predecessorVersions during the scan.
			SetByCompare<Version> versionsToScan = predecessorVersions.copy(); 
			versionsToScan.add(version);
			for (Version curr: versionsToScan) {
				Version base = curr.getPreviousVersion();
				if (base != null) {
					predecessorVersions.add(base);
				}
			}
		}
		
		ArrayList<Version> sortedVersions = new ArrayList<Version>(predecessorVersions);
		Collections.sort(sortedVersions, Version.getComparatorByDate());
		
		if (showConsolidated){
			int numSortedVersions = sortedVersions.size();
			if (numSortedVersions == 0){
				return new Version[0];
			}else if (numSortedVersions == 1){
				Version[] result = new Version[1];
				result[0] = sortedVersions.get(0);
				return result;
			}else if (includeSelf){
				Version[] result = new Version[2];
				//most senior version
				result[0] = sortedVersions.get(0);
				
				//most junior version
				result[1] = sortedVersions.get(sortedVersions.size() - 1);
				return result;
			}else {
				//the most senior version
				Version[] result = new Version[1];
				result[0] = sortedVersions.get(0);
				return result;
			}
		} else {
			return sortedVersions.toArray(new Version[sortedVersions.size()]);
		}
	}

	public Version getPreviouslyUploadedVersion( Version version,
												 boolean includeLocalVersions,
												 boolean includeCheckedInVersions ) {
		return getPreviouslyUploadedVersion(version, includeLocalVersions, includeCheckedInVersions, false);
	}

	/**
	 * Returns the most recent previously uploaded version of the file.<p>
	 * If no previous version of the file is in the review, returns null.
	 *
	 * @param	version		the version which we wish to find a parent for
	 * @param	includeLocalVersions
	 *                    		should parents from changelists never checked in be included
	 * @param	includeCheckedInVersions
	 * 							should versions from checked in changesets be used for parents
	 * @param   showConsolidated
	 *                          if true, the oldest matching version is searched for first
	 */
	public Version getPreviouslyUploadedVersion( Version version,
												 boolean includeLocalVersions,
												 boolean includeCheckedInVersions,
												 boolean showConsolidated ) {
		// Returns null when both kinds of version are excluded, when the version is not in its
		// file history, or when it has no predecessor. getCanonicalLogicalFileHistory throws
		// IllegalArgumentException for a version outside this review.
		if (version == null || (!includeLocalVersions && !includeCheckedInVersions)) {
			return null;
		}

		// Consolidate version to canonical form.
		LogicalFileHistory history = getCanonicalLogicalFileHistory(version);

		// The requested version may not actually be part of the review.
		LogicalVersion current = history.getLogicalVersion(version);

		// Find the appropriate predecessor or return null if not included in history
		if (current == null) {
			return null;
		}
		LogicalVersion mostRecentToConsider = current.getPrevious();

		if (mostRecentToConsider == null) {
			return null;
		}

		// The oldest match up to mostRecentToConsider wins here. If none is found, the
		// newest-first search below still runs.
		if (showConsolidated){
			//search from the beginning in order to get the oldest matching version
			for ( LogicalVersion lv : history.forwardOrder(history.getBase()) ){
				if (history.isReviewedVersion(lv) && isPreviouslyUploadedVersion(lv, includeLocalVersions, includeCheckedInVersions)){
					return lv.getRealVersion();
				}
				if (lv == mostRecentToConsider) {
					break;
				}
			}
		}

		//search from the most recent to the most senior versions.
		for ( LogicalVersion lv : history.reverseOrder(mostRecentToConsider) ) {
			if (history.isReviewedVersion(lv) && isPreviouslyUploadedVersion(lv, includeLocalVersions, includeCheckedInVersions)) {
				return lv.getRealVersion();
			}
		}
		return null;
	}

	private boolean isPreviouslyUploadedVersion(LogicalVersion lv, boolean includeLocalVersions, boolean includeCheckedInVersions){
		Version realVersion = lv.getRealVersion();
		boolean isLocal = realVersion.isLocalVersion();
		// A local version needs includeLocalVersions; a checked-in one needs
		// includeCheckedInVersions.
		return (isLocal && includeLocalVersions || (includeCheckedInVersions && !isLocal));
	}

    /**
     * Set the access to the review
     */
    public void setReviewAccess(ReviewAccess restricted) {
        data.privateView = restricted.getCode();
    }

	/**
	 * @return the effective access restriction, combining the review, review settings and global settings
	 */
	public ReviewAccess getReviewAccess() {
		// get own setting
		ReviewAccess localAccess = ReviewAccess.fromCode(data.privateView);

		// get setting from review settings
		ReviewAccess settingsAccess = getReviewSettings().getReviewAccessRestricted();

		// get setting from global
		ReviewAccess globalAccess = getEngine().getSystemGlobals().getReviewAccessRestricted();
		
		// combine them
		return ReviewAccess.combineAccessLimits(globalAccess, ReviewAccess.combineAccessLimits(localAccess,settingsAccess));

	}

	/**
	 * Set the upload access on this Review.
	 * @param restricted new settings
	 */
	public void setUploadRestricted(boolean restricted) {
		// Writes only Y or N. The default D, set in createSystemMetaData, cannot be restored
		// through this setter.
		MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
		metaData.setChar(INTERNAL_METADATA_RESTRICTED_UPLOAD, restricted ? 'Y' : 'N');
	}

    /**
     * Returns whether upload of additional versions to the review is restricted.
     * @return true if upload is restricted
     */
    public boolean isUploadRestricted() {
        MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
        char restricted = metaData.getChar(INTERNAL_METADATA_RESTRICTED_UPLOAD);
        // 'D' defers to the system-wide setting; any value other than 'Y' means unrestricted.
        if (restricted == 'D') {
            return getEngine().getSystemGlobals().getReviewUploadRestricted();
        }
        else {
            return restricted == 'Y';
        }
    }

	/**
	 * Set the external task ID on this Review.  This is used by external tools
	 * to create a task during review creation, and then use the same ID to
	 * set the review details.  It is up to external tools to assign the value of
	 * the taskId, but should be unique within the external tool to provide for
	 * matching.
	 * @param taskId external Id
	 */
	public void setExternalTaskId(String taskId) {
		MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
		metaData.setString(INTERNAL_METADATA_EXTERNAL_TASK_ID, taskId);
	}

	/**
	 * Get the external task Id associated with this review
	 * @return external ID
	 */
	public String getExternalTaskId() {
		MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
		return metaData.getString(INTERNAL_METADATA_EXTERNAL_TASK_ID);
	}

	/**
	 * Set the external JIRA issue ID on this Review.
	 *
	 * @param issueId external Jira Issue ID
	 */
	public void setJiraIssueId(String issueId) {
		MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
		metaData.setString(INTERNAL_METADATA_JIRA_ISSUE_ID, issueId);
	}

	/**
	 * Get the external JIRA issue Id associated with this review
	 * @return external Jira Issue ID
	 */
	public String getJiraIssueId() {
		MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
		return metaData.getString(INTERNAL_METADATA_JIRA_ISSUE_ID);
	}

	/**
	 * Determine if the Version is different from its previous
	 * @param version Version to check
	 * @param useOldest if true, search for oldest matching Version rather then newest
	 * @param postCommit whether checked-in versions are considered
	 * @return true if the md5 hash doesn't exist or isn't equal to the previous Version
	 */
	public boolean isChangedFromPrevious(Version version, boolean useOldest, boolean postCommit) {
		// A null version, or one without an earlier upload, counts as changed. Local uploads are
		// always considered and checked-in ones only with postCommit. Two versions whose MD5
		// values are both null count as unchanged.
		if (version == null) {
			return true;
		}

		Version versionPreviouslyUploaded = getPreviouslyUploadedVersion(version, true, postCommit, useOldest);
		if (versionPreviouslyUploaded == null) {
			return true;
		}

		return !Objects.equal(versionPreviouslyUploaded.getContentMD5(), version.getContentMD5());
	}

	/**
	 * Determine if the User is a review participant.
	 *
	 * @param user the user to check
	 * @return true if User is a review participant
	 */
	public boolean isParticipant(User user) {
		// Builds the participant list on every call.
		return getParticipants().contains(user);
	}

	/**
	 * Gets the version that is the default previous version to be diffed against when given the specified version.
	 *
	 * @param user
	 *            the user for which commit information must exist
	 * @param version
	 *            the version for which the previous default version is needed
	 * @return the default previous version or null if none
	 */
	public Version getDefaultPrevVersionToDiff(User user, Version version) {
		LogicalVersion prev = DataModelUtils.getDefaultPrevVersionToDiff(user, this, version);
		if (prev != null) {
			return prev.getRealVersion();
		}
		return null;
	}

	/**
	 * Clears every lazy cache except the preloaded flag. Assignments are also
	 * evicted from the engine's object cache before the reference is dropped.
	 */
	final void purgeInternalCaches() {
		getEngine().purgeFromCache(assignmentCache);
		assignmentCache = null;
		changelistJoins = null;
		commentCache = null;
		commentsByVersionIdCache = null;
		rawConversationsCache = null;
		defectCache = null;
		conversations = null;
		userAbbreviationCache = null;
		reviewDeadline = null;
		canonicalChangelistCacheByScm = null;
		canonicalChangelistCacheByScmConfig = null;
	}

	/** Implements IHasMetaData, returning the MetaDataObject associated with this Review. */
	public MetaDataObject getUserDefinedFields() {
		return getTemplate().getUserDefinedReviewFields(this);
	}

	/** Returns the custom field values for the participant (distinct from the review itself!). */
	public MetaDataObject getParticipantFields() {
		return getTemplate().getUserDefinedParticipantFields(this);
	}
	
	public String getPurpose() {
		// Purpose exists only when the template defines it. Otherwise reads return "" and writes
		// are dropped.
		if(getUserDefinedFields().getKeys().contains(REVIEW_PURPOSE)) {
			return getUserDefinedFields().getString(REVIEW_PURPOSE, "");
		}
		return "";
	}
	
	public void setPurpose(String purpose) {
		if(getUserDefinedFields().getKeys().contains(REVIEW_PURPOSE)) {
			getUserDefinedFields().setString(REVIEW_PURPOSE, purpose);
		}
	}
	
	public String getOverview() {
		if(getUserDefinedFields().getKeys().contains(REVIEW_OVERVIEW)) {
			return getUserDefinedFields().getString(REVIEW_OVERVIEW, "");
		}
		return "";
	}
	
	public void setOverview(String overview) {
		if(getUserDefinedFields().getKeys().contains(REVIEW_OVERVIEW)) {
			getUserDefinedFields().setString(REVIEW_OVERVIEW, overview);
		}
	}

	/**
	 * Walks back from the predecessor of the given version, so the version itself is never
	 * included. A deleted version gives an empty array.
	 */
	public Version[] getReviewableRelatedVersions(Version version, boolean includeBase) {
		//Deleted changes don't have anything reviewable
		if (version.getChangeType().equals(ChangeType.DELETED)) {
			return new Version[0];
		}

		//Consolidate version to canonical form.
		ArrayList<Version> results = new ArrayList<Version>(30);
		LogicalFileHistory lfh = getCanonicalLogicalFileHistory(version);

		//Now walk our way back from the most recent version to oldest
		for ( LogicalVersion lv: lfh.reverseOrder(lfh.getLogicalVersion(version).getPrevious()) ) {
			//Unreviewed versions are only included when the base is requested
			if (includeBase || lfh.isReviewedVersion(lv)){
				results.add(lv.getRealVersion());
			}
		}
		return results.toArray(Version.EMPTY_ARRAY);
	}

	/**
	 * Returns each canonical logical changelist represented by this review, one per SCM,
	 * built with ScmConsolidationMethod.CONSOLIDATE_ALL.
	 *
	 * @return the list of canonical LogicalChangelists
	 */
	public Iterable<LogicalChangelist> getCanonicalLogicalChangelists() {
		return getCanonicalLogicalChangelistsByScm().values();
	}

	/**
	 * Returns an unmodifiable mapping of SCMs to logical changelists for the
	 * review. Specific versions of a file, i.e., logical versions, map to their
	 * parent logical changelist via this map.
	 *
	 * @return unmodifiable mapping of SCMs to logical changelists
	 */
	Map<Scm, LogicalChangelist> getCanonicalLogicalChangelistsByScm() {
		precacheCanonicalChangelists();
		return canonicalChangelistCacheByScm;
	}

	/**
	 * Returns an unmodifiable mapping of SCM Configs to logical
	 * changelists for the review. Specific versions of a file, i.e., logical
	 * versions, map to their parent logical changelist via this map.
	 *
	 * @return unmodifiable mapping of SCM Configs to logical
	 *         changelists
	 */
	Map<ScmConfig, LogicalChangelist> getCanonicalLogicalChangelistsByScmConfig() {
		precacheCanonicalChangelists();
		return canonicalChangelistCacheByScmConfig;
	}

	/**
	 * Builds both caches for the Review at once to avoid constructing the
	 * LogicalChangelists more than once.
	 */
	private void precacheCanonicalChangelists() {
		// Both maps are built and replaced together, so they always describe the same changelists.
		// If two logical changelists share an SCM or config, the later one overwrites the earlier.
		// Changelists whose SCM has no config appear only in the SCM map.
		if (canonicalChangelistCacheByScm == null || canonicalChangelistCacheByScmConfig == null) {
			LogicalChangelistFactory factory = new LogicalChangelistFactory();
			Collection<LogicalChangelist> changelists = factory.createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_ALL, getChangelists());

			HashMap<Scm, LogicalChangelist> byScm = new HashMap<Scm, LogicalChangelist>();
			HashMap<ScmConfig, LogicalChangelist> byScmConfig = new HashMap<ScmConfig, LogicalChangelist>();

			for (LogicalChangelist changelist : changelists) {
				Scm scm = changelist.getScm();
				byScm.put(scm, changelist);
				if (scm.getScmConfig() != null) {
					byScmConfig.put(scm.getScmConfig(), changelist);
				}
			}

			canonicalChangelistCacheByScm = Collections.unmodifiableMap(byScm);
			canonicalChangelistCacheByScmConfig = Collections.unmodifiableMap(byScmConfig);
		}
	}

	/**
	 * For any changelist belonging to this review, the method returns the
	 * LogicalChangelist representation constructed by merging ALL changelists from
	 * the same SCM.
	 * <p/>
	 * The LogicalChangelist is best used when its modified logical versions are
	 * used for their original date and user ownership information. Do not use
	 * their LogicalVersions IDs as they will change as changelists are added
	 * and/or removed from reviews.
	 *
	 * @param changelist
	 *            the changelist for which the canonical LogicalChangelist is
	 *            needed
	 * @return the canonical LogicalChangelist
	 *
	 * @throws IllegalArgumentException
	 *             if the provided changelist is not part of this review
	 */
	public LogicalChangelist getCanonicalLogicalChangelist(Changelist changelist) {
		// Looks up by SCM first, then by SCM config, so a changelist with another Scm object but
		// the same configuration still finds its consolidated changelist.
		Map<Scm, LogicalChangelist> canonicalChangelistsByScm = getCanonicalLogicalChangelistsByScm();
		Scm scm = changelist.getScm();
		LogicalChangelist logicalChangelist = canonicalChangelistsByScm.get(scm);
		if ( logicalChangelist==null ) {
			Map<ScmConfig, LogicalChangelist> canonicalChangelistsByScmConfig = getCanonicalLogicalChangelistsByScmConfig();
			logicalChangelist = canonicalChangelistsByScmConfig.get(scm.getScmConfig());
		}
		if (logicalChangelist == null) {
			throw new IllegalArgumentException("The provided changelist is not included in this Review.");
		}
		return logicalChangelist;
	}

	/**
	 * For any version belonging to this review, the method returns the LogicalFileHistory
	 * representation constructed by merging ALL changelists from
	 * the same SCM.
	 * <p/>
	 * The LogicalFileHistory is best used when its modified logical versions are
	 * used for their original date and user ownership information. Do not use
	 * their LogicalVersions IDs as they will change as changelists are added
	 * and/or removed from reviews.
	 *
	 * @param version the version for which the canonical LogicalFileHistory is needed
	 * @return the canonical LogicalFileHistory
	 *
	 * @throws IllegalArgumentException
	 *             if the provided version is not part of this review
	 */
	public LogicalFileHistory getCanonicalLogicalFileHistory(Version version) {
		// Both failure cases surface as IllegalArgumentException.
		LogicalChangelist changelist;
		try {
			changelist = getCanonicalLogicalChangelist(version.getChangelist());
		} catch ( IllegalArgumentException iae ) {
			throw new IllegalArgumentException("The provided version in not included in this Review.", iae);
		}
		LogicalFileHistory result = changelist.getFileHistory(version);
		if ( result==null ) {
			throw new IllegalArgumentException("The provided version is not included in this Review.");
		}
		return result;
	}

	/**
	 * Attaches a particular InputStream to this Review with the given key. The key specifies an attachment associated with this
	 * review.
	 * Calling #attach with the same key will overwrite the attachment.
	 *
	 * @param user
	 *            the user uploading the file, must be non-null, and have access to the Review.
	 * @param key
	 *            the name of the key, must follow the attachment key constraints of
	 *            {@link Review#checkAttachmentKey(String)}
	 * @param content
	 *            the InputStream to save off (will be closed when finished)
	 * @throws IOException
	 *             if an IOException occurs
	 * @throws PermissionException
	 *             if the user does not have access to the Review.
	 * @throws IllegalArgumentException
	 *             if key does not follow
	 *             {@link Review#checkAttachmentKey(String)}
	 */
	public void attach(User user, String key, InputStream content) throws IOException, PermissionException {
		// The stream is closed in every outcome, including validation failures before it is read.
		try {
			Engine engine = getEngine();
			checkAttachmentKey(key);
			if (user == null) {
				throw new IllegalArgumentException(USER_MUST_NOT_BE_NULL);
			}
			if (!canAccessContent(user)) {
				throw new PermissionException(whyIsNotAllowedToAccessContent(user));
			}

			// The old MD5 is read before the new content is saved, so it can be removed
			// afterwards.
			String oldMD5 = getAttachmentMd5(engine, key);

			// copy the stream into a memory buffer and checksum it
			String md5;
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				DigestInputStream digester = new DigestInputStream(content, digest);
				// The whole attachment is held in memory; 1024 * 1024 is only the starting buffer
				// size.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 1024);
				IOUtils.copy(digester, baos);
				// The digest is complete only after the copy has drained the stream. The content
				// is stored under its MD5 hex string.
				md5 = Hashing.getHexFromBytes(digester.getMessageDigest().digest());
				engine.getLargeObjectStore().save(md5, new ByteArrayInputStream(baos.toByteArray()),
						new NullProgressMonitor());

				// cleanup the old attachment, if there was one and it is not the content just saved
				if (StringUtils.isNotEmpty(oldMD5) && !oldMD5.equals(md5)) {
					try {
						engine.getLargeObjectStore().delete(oldMD5);
					} catch (IOException ioe) {
						// if we couldn't delete the old file, don't worry about it
						engine.getLog().warn("Could not delete old attachment: " + oldMD5, ioe);
					}
				}
			} catch (NoSuchAlgorithmException e) {
				// Every Java platform is required to provide MD5, so this is not expected to
				// happen.
				throw new AssertionError("No MD5 algorithm available.");
			}

			// store this md5 on the metadata so we know where it is
			setAttachmentMd5(engine, key, md5);

			// create an event for this change so users know it has happened
			engine.reviewEventCreate(this, EventType.ATTACHMENT_ATTACHED, user, null);
		} finally {
			IOUtils.closeQuietly(content);
		}
	}

	/**
	 * Returns an InputStream of the attachment linked to the given key, if one exists.
	 *
	 * @param user
	 *            the user retrieving the file, must be non-null, and have access to the Review.
	 * @param key
	 *            the name of the key, must follow the attachment key constraints of
	 *            {@link Review#checkAttachmentKey(String)}
	 * @return a Stream of the attached file
	 * @throws IOException
	 *             if an IOException occurs
	 * @throws PermissionException
	 *             if the user does not have access to the Review.
	 * @throws IllegalArgumentException
	 *             if key does not follow
	 *             {@link Review#checkAttachmentKey(String)}
	 */
	public InputStream getAttachment(User user, String key) throws IOException, PermissionException {
		Engine engine = getEngine();
		checkAttachmentKey(key);
		if (user == null) {
			throw new IllegalArgumentException(USER_MUST_NOT_BE_NULL);
		}
		if (canAccessContent(user)) {
			String md5 = getAttachmentMd5(engine, key);
			return engine.getLargeObjectStore().load(md5);
		}
		throw new PermissionException(whyIsNotAllowedToAccessContent(user));
	}

	/**
	 * Stores the given MD5 against a particular key, such that we can later lookup a value later.
	 *
	 * @param engine
	 *            the engine to operate against.
	 * @param key
	 *            the name of the key, must follow the attachment key constraints of
	 *            {@link Review#checkAttachmentKey(String)}
	 * @param md5
	 *            the md5 to store
	 */
	private void setAttachmentMd5(Engine engine, String key, String md5) {
		MetaDataObject metaData = getReviewStringMetadata(engine, REVIEW_ATTACHMENTS_CATEGORY, key);
		metaData.setString(key, md5);
		metaData.save(true);
	}

	private String getAttachmentMd5(Engine engine, String key) {
		MetaDataObject metaData = getReviewStringMetadata(engine, REVIEW_ATTACHMENTS_CATEGORY, key);
		return metaData.getString(key);
	}

	String getRejectReason() {
		MetaDataObject metaData = getReviewStringMetadata(getEngine(), REVIEW_STRING_CATEGORY, REVIEW_REJECT_REASON_METADATA);
		return metaData.getString(REVIEW_REJECT_REASON_METADATA);
	}

	private void setRejectReason(String reason) {
		MetaDataObject metaData = getReviewStringMetadata(getEngine(), REVIEW_STRING_CATEGORY, REVIEW_REJECT_REASON_METADATA);
		metaData.setString(REVIEW_REJECT_REASON_METADATA, reason);
	}

	/** Returns the review reject reasons from the template. */
	public List<String> getRejectReasons() {
		return getTemplate().getReviewRejectReason();
	}

	/**
	 * Rejects a review
	 *
	 * @param user   The user rejecting the review
	 * @param reason The reason the review was rejected
	 * @throws PermissionException if user does not have access to the review
	 * @throws IllegalArgumentException if reject reasons are defined and the reason is not one of them
	 */
	void reject(User user, String reason) throws PermissionException {
		// The reason is validated before anything is stored, so an invalid reason changes nothing.
		// With no reasons configured, any reason, null included, is accepted.
		if (user == null) {
			throw new IllegalArgumentException(USER_MUST_NOT_BE_NULL);
		}
		if (!canAccessContent(user)) {
			throw new PermissionException(whyIsNotAllowedToAccessContent(user));
		}

		// if the reject reasons are enabled, the reason must be in the list
		List<String> rejectReasons = getRejectReasons();
		if (rejectReasons != null && !rejectReasons.isEmpty()
				&& (reason == null || !rejectReasons.contains(reason))) {
			// Example: configured reasons A and B give a message listing both, quoted.
			String errorMsg = "Reject reason must be one of: "
					+ Strings.joinHumanReadable(rejectReasons, new Function<String, String>() {
				@Override
				public String apply(String reason) {
					return Strings.quote(reason);
				}
			}, true);

			throw new IllegalArgumentException(errorMsg);
		}

		Engine engine = getEngine();
		setRejectReason(reason);
		engine.reviewEventCreate(this, EventType.REVIEW_REJECTED, user, null);
	}

	/** Returns a summary of why the review was rejected */
	public String getRejectEventText() {
		// Takes the last rejection event, so a review rejected more than once reports only the
		// latest. Returns null if the review was never rejected.
		Iterator<ReviewEvent> iter = getEngine().reviewEventFind(this, EventType.REVIEW_REJECTED, null, null, null);

		ReviewEvent rejectEvent = SmartBearUtils.getLastObject(iter);
		if (rejectEvent != null) {
			return rejectEvent.getEventType().accept(rejectEvent, new EventType.AbstractEventVisitor<String>() {
				@Override
				public String visitReviewRejected(User user, String reason) {
					StringBuilder sb = new StringBuilder("Rejected by ").append(user.getLogin());
					if (StringUtils.isNotEmpty(reason)) {
						sb.append(": '").append(reason).append('\'');
					}
					return sb.toString();
				}
			});
		}

		return null;

	}

	public MetaDataObject getInternalReviewFields() {
		return MetaDataObject.createFromCategory(getEngine(), INTERNAL_METADATA_FIELDS, this);
	}

	/**
	 * Creates a metadata object for this Review holding a single string field with the given category and key.
	 */
	private MetaDataObject getReviewStringMetadata(Engine engine, String category, String key) {
		MetaDataDescription description = CustomFieldBuilder.reviewString(category, key).build(engine);
		return MetaDataObject.createFromFields(engine, Collections.singletonList(description), this);
	}

	/**
	 * Ensures that the key is correct
	 * 
	 * @param key the key to check
	 * @throws IllegalArgumentException if the key does not satisfy the constraints of attachment keys
	 */	
	private void checkAttachmentKey(String key) throws IllegalArgumentException {
		// Keys must be 1 to 255 characters of letters, digits, dot or underscore. Example:
		// "diagram_v2.png" passes; "my file" fails because of the space.
		if (key == null) {
			throw new IllegalArgumentException("No name provided.");
		}
		// make sure the name is not empty
		if (key.length() == 0) {
			throw new IllegalArgumentException("Name must not be empty.");
		}
		// make sure it's not too long
		if (key.length() > 255) {
			throw new IllegalArgumentException("Attachment name too long: " + key.length());
		}
		// make sure it won't mess up file names
		if (!key.matches("[a-zA-Z0-9._]*")) {
			throw new IllegalArgumentException("Invalid characters in name: " + key);
		}
	}
	
	private static final String USER_MUST_NOT_BE_NULL = "User must not be null.";

    //
    //Internals
    //
	private Map<User, String> userAbbreviationCache = null;
	private List<Assignment> assignmentCache;
	private List<JoinReviewChangelist> changelistJoins;
	private HashMap<Integer, List<Comment>> commentsByVersionIdCache;
	private List<Comment> commentCache;
	private Map<Integer, List<Comment>> rawConversationsCache;
	private List<Defect> defectCache;
	private ChatThreadSet conversations;
	private Map<Scm, LogicalChangelist> canonicalChangelistCacheByScm = null; 
	private Map<ScmConfig,LogicalChangelist> canonicalChangelistCacheByScmConfig = null;
	private ReviewDeadline reviewDeadline = null;

	/**
	 * The Overview field is created only when no review custom fields exist, so a repeat call adds
	 * no second copy. The internal fields are created on every call.
	 */
	static void createSystemMetaData(Engine engine) {
		final List<MetaDataDescription> descs = getUserDefinedFieldMetaData(engine);

		// Only create this when no custom fields exist.
		if( descs.isEmpty() ) {
			// set sequence 1
			CustomFieldBuilder.reviewField(REVIEW_OVERVIEW, CustomFieldBuilder.Type.BIG_STRING).setSequence(1).build(engine);
		}
		
		// hidden fields getting consolidated into one meta object
		engine.metaDataDescriptionCreate(INTERNAL_METADATA_FIELDS,
				INTERNAL_METADATA_CONSOLIDATED, MetaDataDescription.Type.CHARACTER, Review.class);
		engine.metaDataDescriptionCreate(INTERNAL_METADATA_FIELDS,
				INTERNAL_METADATA_RESTRICTED_UPLOAD, MetaDataDescription.Type.CHARACTER, Review.class);
		engine.metaDataDescriptionCreate(INTERNAL_METADATA_FIELDS,
				INTERNAL_METADATA_EXTERNAL_TASK_ID, MetaDataDescription.Type.STRING, Review.class);
		engine.metaDataDescriptionCreate(INTERNAL_METADATA_FIELDS,
				INTERNAL_METADATA_JIRA_ISSUE_ID, MetaDataDescription.Type.STRING, Review.class);
		
		// default values of the internal fields
		MetaDataObject defaultMetaObject = MetaDataObject.createForDefaults(engine, INTERNAL_METADATA_FIELDS);
		// 'D' is the default that isUploadRestricted treats as "use the system setting".
		defaultMetaObject.setCharacter(INTERNAL_METADATA_RESTRICTED_UPLOAD, 'D');
		defaultMetaObject.setCharacter(INTERNAL_METADATA_CONSOLIDATED, Engine.CHAR_N);
		defaultMetaObject.setString(INTERNAL_METADATA_EXTERNAL_TASK_ID, "");
		defaultMetaObject.setString(INTERNAL_METADATA_JIRA_ISSUE_ID, "");
	}

	private static List<MetaDataDescription> getUserDefinedFieldMetaData(Engine engine) {
		return engine.metaDataDescriptionsForCategory(REVIEW_CUSTOM_FIELDS);
	}

	/** Returns the version with the specified id. Looks both for the most recent and
	 * previous versions within each Changelist. Returns null if the version isn't on
	 * this review. */
	public Version getVersion( int versionID ) {
		// Searches both the current and the previous side of each diff, so a base version that was
		// never uploaded is found too. The first match wins.
		for ( Changelist cl : getChangelists() ) {
			for ( Version v : cl.getVersions() ) {
				if ( v.getId().intValue() == versionID ) {
					return v;
				}
				Version prev = v.getPreviousVersion();
				if ( prev != null && prev.getId().intValue() == versionID ) {
					return prev;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the annotation for a given version.
	 */
	public String getAnnotation( Version version ) {
		// Returns an empty string, not null, when there is no annotation.
		ChatThread annotationThread = getConversations().getAnnotationForVersion(version);
		if ( annotationThread == null ) {
			return "";
		}
		Comment comment = annotationThread.getMostRecentComment();
		if ( comment == null ) {
			return "";
		}
		return comment.getText();
	}

	/**
	 * Gets the signature status for this Review.
	 *
	 * @return DECLINED if *any* assignment that requires a signature declined; UNSIGNED if *any* such assignment has not yet signed; else SIGNED
	 */
	public SignatureStatus getSignatureStatus() {
		// With e-signatures disabled this reports SIGNED.
		if ( !getEngine().getSystemGlobals().getEnableESigs() ) {
			return SignatureStatus.SIGNED; // No one need sign anything when the feature is disabled.
		}
		boolean unsigned = false;
		for ( Assignment assignment : getUserAssignments() ) {
			SignatureStatus s = assignment.getSignatureStatus();
			if ( SystemGlobals.isRequiredToSign(assignment.getEngine(), assignment.getRole()) && s != SignatureStatus.SIGNED ) {
				// A decline by any required signer wins at once over others being unsigned.
				// Example: signed, unsigned, declined gives DECLINED.
				if ( s == SignatureStatus.DECLINED ) {
					return s;
				}
				unsigned = true;
			}
		}
		return unsigned ? SignatureStatus.UNSIGNED : SignatureStatus.SIGNED;
	}

	/**
	 * Returns whether or not the review has any outstanding signature requirements,
	 * i.e. any open Todo to sign the reviewed materials.
	 *
	 * @return true iff the review has any outstanding signature requests
	 */
	public boolean requiresSignature() {
		// Limit 1, because only existence matters.
		List<Todo> todo = getEngine().todoFind(null, this, Todo.Status.OPEN, Todo.Action.SIGN_REVIEWED_MATERIALS, 1);
		return todo.size() > 0;
	}

	/**
	 * Failed phases require nothing. Review fields are checked without a user and participant
	 * fields for the actor. Participant errors go into a set, so a repeated title appears once.
	 * Example message: the fixed sentence, then "\nRequired Review custom fields : T1,T2".
	 */
	private String checkRequiredCustomFields(User actor, Phase phase) {
		if (phase.isFail()) {
			return null;
		}
		
		StringBuilder errorMessage = new StringBuilder();
		Joiner commaSeparatorJoiner = Joiner.on(",");
		
		List<String> reviewFieldErrors = Lists.newArrayList();
		if (Product.getFeatures().supportsReviewCustomFields()) {
			reviewFieldErrors.addAll(getCustomFieldErrors(getCustomFields(), phase, null));
		}
		
		Set<String> participantFieldErrors = Sets.newHashSet();
		if (Product.getFeatures().supportsParticipantCustomFields()) {
			MetaDataObject participantFields = getParticipantFields();
			participantFieldErrors.addAll(getCustomFieldErrors(participantFields, phase, actor));
		}
		
		if(reviewFieldErrors.isEmpty() && participantFieldErrors.isEmpty()) {
			return null;
		}
		
		errorMessage.append("The Review cannot move forward until all required fields are set.");
		if (!reviewFieldErrors.isEmpty()) {
			errorMessage.append("\nRequired Review custom fields : ").append(commaSeparatorJoiner.join(reviewFieldErrors));
		}
		
		if (!participantFieldErrors.isEmpty()) {
			errorMessage.append("\nRequired participant custom fields: ").append(commaSeparatorJoiner.join(participantFieldErrors));
		}
		
		return errorMessage.toString();
	} 
	
	private String checkRequiredCustomFields(User actor) {
		return checkRequiredCustomFields(actor, getPhase());
	}
	
	private List<String> getCustomFieldErrors(MetaDataObject customFields, Phase currentPhase, User actor) {
		boolean isAuthor = getAuthors().contains(actor);
		List<String> errors = Lists.newArrayList();
		for(MetaDataDescription field : customFields.getFields()) {
			// For the review-level pass, actor is null, so values are read without a user.
			Object currentValue = actor==null ? customFields.getObject(field.getTitle()) : customFields.getPerUserObject(field.getTitle(), actor);
			ReviewCustomFieldProperties customFieldProperties = new ReviewCustomFieldProperties(field);
			Set<com.welvitro.ccollab.datamodel.client.Phase> visiblePhases = customFieldProperties.getVisiblePhases();
			Phase dueByPhase = customFieldProperties.getDueByPhase();
			// A field is reported only when it is visible in this phase, not hidden, required, due
			// by this phase for this actor, and either unset or failing validation.
			if(visiblePhases.contains(currentPhase) && !MetaDataUtilities.isHiddenCustomField(field) 
					&& ((currentValue == null || field.validateValue(currentValue) != null) 
					&& field.isRequired() && PhaseHelper.dueByPhaseApplies(currentPhase, dueByPhase, isAuthor))) {
				errors.add(field.getTitle());
			}
		}
		return errors;
	}
	
	/** Returns the raw checklist data from the UI - all of the check/unchecked data. */
	public List<ReviewChecklistEvent> getChecklistEvents() {
		return getEngine().getReviewChecklistEvents(this);
	}

	/** @return the review checkbox items. */
	public List<ReviewChecklistItem> getChecklistItems() {
		return getTemplate().getReviewChecklistItems(this);
	}

	/**
	 * Checks or unchecks the matching reviewChecklistItem instance.
	 * <p/>
	 * Use {@link #getChecklistItems()} to drive item availability.
	 *
	 * @param itemName   must match a {@link ReviewChecklistItem}'s name in the review template.
	 * @param checked    the new state of the item
	 * @param actor      the user responsible for the checked action.
	 */
	public void setChecklistItem(String itemName, boolean checked, User actor) {
		// Matches by title and uses the first match. Setting an item to its current state records
		// no event. An unknown name throws.
		List<ReviewChecklistItem> reviewItems = getChecklistItems();

		boolean itemFound = false;
		for (ReviewChecklistItem item : reviewItems) {
			if (item.getTitle().equals(itemName)) {
				itemFound = true;
				if(item.isChecked() != checked) {
					item.setChecked(checked, actor);
					getEngine().createChecklistEvent(item, actor);
					
				}
				break;
			}
		}
		if (!itemFound) {
			throw new IllegalArgumentException(itemName + " not found in the review.");
		}
	}

	/**
	 * Allows 0 to 255 characters.
	 */
	public static final DataValidator checklistNameValidator = new DataValidator(0, 255).setSince(812);
	
	/**
	 * Sets the name for the checklist. Null is stored as an empty string.
	 */
	public void setChecklistName(String checklistName) {
		// Null is stored as "", which checklistNameValidator's minimum length of 0 accepts.
		data.checklistName = checklistName == null ? "" : checklistName;
	}

	/**
	 * @param onlyValid     whether only valid (not removed) changelists are included
	 * @param withUpstreams whether upstream changelists are included
	 * @return the changelists of this review that pass both filters
	 */
	public List<Changelist> getChangelists(boolean onlyValid, boolean withUpstreams) {
		List<Changelist> changelists = new ArrayList<Changelist>();
		for (Changelist changelist : getChangelists()) {
			if ((!onlyValid || changelist.isValid()) && (withUpstreams || !changelist.isUpstream())) {
				changelists.add(changelist);
			}
		}
		return changelists;
	}

	/** @return the remote system items (pull requests, work items, build statuses) linked with this review */
	public List<RemoteSystemReviewRelation> getRemoteSystemItems() {
		return getEngine().remoteSystemReviewRelationFind(1000, getId(), null, null, null, null, null);
	}

	/** @return the pull request this review was made for, null if none */
	public RemoteSystemReviewRelation getPullRequestRelation() {
		for (RemoteSystemReviewRelation relation : getRemoteSystemItems()) {
			if (relation.isPullRequest()) {
				return relation;
			}
		}
		return null;
	}

	/** @return the full web address of this review */
	public String getWebLink() {
		return DataModelUtils.getUrlToReviewFull(this);
	}

	/** @return the checklist of this review's template, as a list; empty if it has none */
	public List<Checklist> getChecklists() {
		Checklist checklist = getTemplate() == null ? null : getTemplate().getCheckList();
		return checklist == null ? new ArrayList<Checklist>() : Collections.singletonList(checklist);
	}

	/**
	 * Returns all of the assignment user/roles for this review.
	 *
	 * @return the user/roles.
	 */
	public List<AssignmentInfo> getAssignmentInfos() {
		List<Assignment> assignments = getAssignments();
		ArrayList<AssignmentInfo> infos = new ArrayList<AssignmentInfo>(assignments.size());
		for (Assignment assignment : assignments) {
			infos.add(new AssignmentInfo(assignment.getUser(), assignment.getRole()));
		}
		return infos;
	}

	/**
	 * Returns whether the review displays changes in a consolidated fashion.
	 */
	public boolean isConsolidated() {
		MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
		char consolidated = metaData.getChar(INTERNAL_METADATA_CONSOLIDATED);
		// Any stored value other than 'Y', including the default 'N', means not consolidated.
		return consolidated == 'Y';
	}

	/**
	 * Sets whether the review displays changes in a consolidated fashion.
	 * @see #isConsolidated
	 *
	 * @param consolidated true for consolidated, false for not.
	 */
	public void setConsolidated(boolean consolidated) {
		MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
		metaData.setChar(INTERNAL_METADATA_CONSOLIDATED, consolidated ? 'Y' : 'N');
	}
}
