package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.ccollab.datamodel.displaymodel.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.collections.SetByCompare;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Hashing;
import com.welvitro.util.SimpleThreadSafeDateFormat;
import com.welvitro.util.commons.ObjectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A Review is a collection of changelists and comments created for the purpose of performing a team-based code review.
 * 
 * <p>The Review keeps caches of its subobjects (assignments, changelists, comments, defects, conversations), which
 * are cleared by {@link #refresh()}.  A helper method preloadObjects() has been provided for loading the most
 * commonly requested subobjects.
 */
public final class Review extends EngineObjectBase<Review, ReviewData> implements IHasMetaData
{
	private static final String REVIEW_ATTACHMENTS_CATEGORY = "ReviewAttachments";

	public static final Review[] EMPTY_ARRAY = new Review[0];
	
	/**
	 * The title to use for new Reviews created by official API that don't expect a title at create time.
	 */
	public static final String UNTITLED_REVIEW_TITLE = "Untitled Review";

	/**
	 * Length of the title field in the database. 
	 */
	public static final int MAX_TITLE_LENGTH = 255;

	/**
	 * Maximum number of changelists loaded for a review.
	 */
	private static final int MAX_CHANGELISTS_IN_REVIEW = 1000;
	private static final int MAX_ASSIGNMENTS_IN_REVIEW = 100;
	private static final int MAX_COMMENTS_IN_REVIEW = 999999;
	private static final int MAX_DEFECTS_IN_REVIEW = 999999;
	
	public Review(Engine engine, ReviewData data)
	{
		super(engine, data);
		// Starts with every cache empty so each one loads on first use.
		purgeInternalCaches();
	}


	/**
	 * Deletes this instance's parts (comments, defects, etc).
	 */
	@Override
	protected void deleteParts()
	{
		DataModelUtils.delete(getComments());
		DataModelUtils.delete(getDefects());
		DataModelUtils.delete(getAssignments());
		DataModelUtils.delete(getChangelistJoins());
		DataModelUtils.delete(getActivity());
	}


	// ----------------------------------------------------
	//                 Attribute methods
	// ----------------------------------------------------

	boolean preloaded = false;

	/**
	 * Queries objects that might need to be used in this review and keeps them in cache.
	 */
	public void preloadObjects()
	{
		if (!preloaded)
		{
			// Changelists will be needed a lot
			List<Changelist> changelists = getChangelists();
			Changelist.prefetchVersionsAndPrevious(changelists);

			// Comments may seem like a waste in a list, but may still be needed to color appropriate icons
			getComments();

			// Defects could be large, but will often be needed for a star.
			getDefects();

			// Assignments, users will often be needed to do anything
			List<Assignment> assignments = getAssignments();

			Assignment.prefetchUsers(assignments);
			preloaded = true;
		}
	}

	@Override
	public void refresh()
	{
		// The review's own caches are cleared before the base refresh so no stale subobject lists
		// remain.
		purgeInternalCaches();
		super.refresh();
	}
	
	/**
	 * Convenience to get settings for checking for and restricting Review properties.
	 * @return IReviewSettings
	 */
	public IReviewSettings getReviewSettings()
	{
		return getEngine().getSystemGlobals();
	}
	
	/**
	 * Sets the template.  This does not unset any template defined fields, but does set the template.
	 * 
	 * @param template the template.
	 */
	public void setTemplate(ReviewTemplate template)
	{
		data.customFieldTemplateId = template.getId();
	}

	
	/**
	 * The template configuration for the review.
	 * @return The template configuration for the review.
	 */
	public ReviewTemplate getTemplate()
	{
		return getEngine().loadEngineObjectById(ReviewTemplate.class, data.customFieldTemplateId);
	}
	
	/**
	 * Returns the creator of the Review.
	 * @return The creator of the Review.
	 */
	public User getCreator()
	{
		return getEngine().loadEngineObjectById(User.class, data.creatorId);
	}

	/**
	 * Returns the title of the Review.
	 *
	 * @return The title of the Review.
	 */
	public String getTitle()
	{
		return data.title;
	}

	/**
	 * Returns whether this review is untitled.
	 *
	 * @return Whether this review is untitled.
	 */
	public boolean isUntitled()
	{
		return StringUtils.isBlank(getTitle()) || UNTITLED_REVIEW_TITLE.equals(getTitle());
	}
	
	/**
	 * Sets the title of the Review.
	 *
	 * @param title the title.
	 */
	public void setTitle(String title)
	{
		// Null or empty titles are ignored and the current title is kept.
		if (title != null && title.length() > 0)
			data.title = title;
	}

	/**
	 * Returns the date the Review was created.
	 * 
	 * @return the date the Review was created.
	 */
	public Date getCreationDate()
	{
		return data.creationDate;
	}

	/**
	 * Returns the deadline for the Review or null if the Review has no deadline or if the Initiator has
	 * not enabled deadlines.
	 * @return Returns the deadline for the Review.
	 */
	public Date getDeadline()
	{
		// Returns null both when deadlines are disabled system-wide and when the stored date is
		// not active.
		return getEngine().getSystemGlobals().getDeadlinesSupported()
		      && ReviewDeadline.isActive(data.deadline)
		      ? data.deadline
		      : null;
	}

	/**
	 * Sets the due date for the Review finishing.
	 *
	 * @param dueDate the due date, or null to indicate that the Review has no deadline.
	 */
	public void setDeadline(Date dueDate)
	{
		// A null deadline is stored as the minimum database date; getDeadline() reports that value
		// as no deadline through ReviewDeadline.isActive.
		data.deadline = dueDate == null ? Engine.MIN_DATABASE_DATE : dueDate;

		// just in case, super-force recalculation.
		reviewDeadline = null;
	}

	/**
	 * Returns the group for this review. Groups can only be associated with a review if the license
	 * supports it, therefore we return null otherwise.
	 * @return group for this review, or null if either unassigned or licensing does not support groups.
	 */
	public GroupDescription getGroup()
	{
		if (!Product.getFeatures().supportsGroups())
			return null;

		return getEngine().loadEngineObjectById(GroupDescription.class, data.groupId);
	}

	/**
	 * Sets the group to use for this review.
	 * @param group group to use for this review, or null to detach from one.
	 */
	public void setGroup(GroupDescription group)
	{
		// 0 stands for no group.
		data.groupId = (group == null ? 0 : group.getId());
	}

	/**
	 * Returns a deadline summary like the value returned by {@link #getDeadlineStatusText()} but prefaced with
	 * the actual date of the deadline.
	 * @param user User whose preferences will be used for date formatting, can be null.
	 * @return String showing long deadline information, null if we aren't supposed to show deadlines.
	 */
	public String getLongDeadlineDescription(User user)
	{
		// Returns null when deadlines are disabled, and "N/A" when they are enabled but this
		// review has none.
		if (!getEngine().getSystemGlobals().getDeadlinesSupported())
			return null;

		Date deadline = getDeadline();
		if (deadline == null)
			return "N/A";

		StringBuilder description = new StringBuilder();
		// Without a user the fixed yyyy-MM-dd pattern is used instead of the user's preferred
		// format.
		if (user == null)
			description.append(defaultDeadlineFormat.format(deadline));
		else
			description.append(user.getFormattedDate(deadline));
		String deadlineStatusText = getDeadlineStatusText();
		if (deadlineStatusText != null)
			description.append(" (").append(deadlineStatusText).append(")");
		return description.toString();
	}

	// Format used for the deadline when no user is given.
	private static SimpleThreadSafeDateFormat defaultDeadlineFormat = new SimpleThreadSafeDateFormat("yyyy-MM-dd");


	
	// ----------------------------------------------------
	//                 Task and Alert Logic
	// ----------------------------------------------------

	/** Meta field identifying custom meta fields at the Review level. */
	public static final String REVIEW_CUSTOM_FIELDS = "AdminReviewFields";

	/** Meta field identifying custom meta fields at the participant level. */
	public static final String REVIEW_PARTICIPANT_FIELDS = "AdminReviewParticipantFields";

	/** Built-in standard meta field identifying review purpose. */
	private static final String REVIEW_PURPOSE = "Purpose";
	/** Built-in standard meta field identifying review overview. */
	private static final String REVIEW_OVERVIEW = "Overview";

	/** Meta field identifying internally-used meta fields at the Review level */
	private static final String INTERNAL_METADATA_FIELDS = "ReviewInternalFields";

	private static final String INTERNAL_METADATA_CONSOLIDATED = "Consolidated";

	private static final String INTERNAL_METADATA_RESTRICTED_UPLOAD = "RestrictedUpload";

	// Cache fields
	private List<Assignment> assignmentCache;

	private List<JoinReviewChangelist> changelistJoins;

	private HashMap<Integer, List<Comment>> commentsByVersionIdCache;
	private List<Comment> commentCache;

	private List<Defect> defectCache;

	private ChatThreadSet conversations;

	/**
	 * Returns priority number for displaying on screen.  0 is the default priority which
	 * appears normal.  Higher numbers indicate higher priority.
	 */
	public int getPriority()
	{
		ReviewDeadline deadlineInfo = getDeadlineInfo();
		// Priority is 0 unless deadlines are enabled, a deadline is set, and the review is in
		// progress.
		return deadlineInfo != null &&
		       getPhase().inProgress() ? deadlineInfo.getStatus().getPriority() : 0;
	}

	/**
	 * Returns whether the deadline is looming -- used for UI warnings.
	 */
	public boolean deadlineLooming()
	{
		return getPriority() > 0;
	}

	/**
	 * Returns the text that should be displayed showing the deadline.  This will likely not be the deadline date
	 * itself but an indication of it relative to today, or to the last activity for a finished review.
	 * Will return null if this Review's Initiator does not support deadline.
	 */
	public String getDeadlineStatusText()
	{
		ReviewDeadline deadlineInfo = getDeadlineInfo();
		if (deadlineInfo == null)
			return null;

		Phase phase = getPhase();
		Calendar deadlineReferenceTime = new GregorianCalendar();
		if (phase.isTerminal())
		{
			deadlineReferenceTime.setTime(getLastActivity());
			return deadlineInfo.getStatusText(deadlineReferenceTime);
		}

		return deadlineInfo.getStatusText();
	}

	/**
	 * Returns a ReviewDeadline for the deadline date of this review.
	 * This is only to be used for deadline statuses (like imminent/due/overdue).
	 * If what you actually want is the deadline date, just go to {@link Review#getDeadline()}.
	 *
	 * Note, this is cached.
	 */
	public ReviewDeadline getDeadlineInfo()
	{
		if (!getEngine().getSystemGlobals().getDeadlinesSupported())
			return null;

		// if we haven't created it before
		if (reviewDeadline == null)
		{
			// but the deadline indicates there is one..
			Date deadline = getDeadline();
			if (deadline == null) // shouldn't be, but just in case
				return null;

			// Built once and reused until setDeadline() or a cache purge clears it.
			reviewDeadline = new ReviewDeadline(deadline, 1);
		}

		return reviewDeadline;
	}

	/**
	 * Returns the phase of the review.
	 */
	public Phase getPhase()
	{
		return Phase.fromDbCode(data.phaseId);
	}


	/**
	 * Should only be called from inside the business logic.  If you use it, make sure you also create an appropriate phase event.
	 *
	 * @param phase the phase.
	 */
	void setPhase(Phase phase)
	{
		if (phase != null)
			data.phaseId = phase.getDbCode();
	}

	/**
	 * Returns the Reviews displayable text form.
	 *
	 * @param  includeTitle  true if the title is to be appended.
	 * @return The Reviews displayable text form.
	 */
	public String getDisplayText(boolean includeTitle)
	{
		return getDisplayText(includeTitle, false);
	}

	/**
	 * Returns the Reviews displayable text form.
	 *
	 * @param  includeTitle  true if the title is to be appended.
	 * @param  isHtml true for html output, false otherwise.
	 * @return The Reviews displayable text form.
	 */
	String getDisplayText(boolean includeTitle, boolean isHtml)
	{
		String result = "Review #" + getId();
		if (includeTitle)
			result += ": \"" + getTitle() + "\"";
		String deadlineText = getDeadlineStatusText();
		if (deadlineText != null)
		{
			if (isHtml)
			{
				// The text is escaped before the span markup is added so the tag itself is not
				// escaped. The early return below keeps the second escape from touching the
				// markup.
				result = StringEscapeUtils.escapeHtml(result) +
				         "<span style=\"color: #900; font-weight: bold;\">";
			}
			result += " (" + deadlineText + ")";
			if (isHtml)
			{
				result += "</span>";
				return result;
			}
		}
		if (isHtml)
		{
			result = StringEscapeUtils.escapeHtml(result);
		}
		return result;
	}

	/**
	 * Returns the total set of comments in this Review.
	 *
	 * @return the Comments.
	 */
	public List<Comment> getComments()
	{
		if (commentCache == null)
			commentCache = getEngine().commentsFind(MAX_COMMENTS_IN_REVIEW, this, (User)null);

		return commentCache;
	}
	
	/**
	 * Returns only the Comments for the versions specified.
	 *
	 * @param versionIds the versions.
	 * @return the Comments.
	 */
	public List<Comment> getCommentsForVersions(Set<Integer> versionIds)
	{
		// If the cache is not loaded yet.
		if (commentsByVersionIdCache == null)
		{
			// Built once from the full comment list and then reused; purgeInternalCaches() clears
			// it together with the comment cache.
			commentsByVersionIdCache = new HashMap<Integer, List<Comment>>();
			
			// Load all comments by version.
			for (Comment comment : getComments())
			{
				List<Comment> commentsForVersion = commentsByVersionIdCache.get(comment.data.versionId);
				if (commentsForVersion == null)
				{
					commentsForVersion = new ArrayList<Comment>(30);
					commentsByVersionIdCache.put(comment.data.versionId, commentsForVersion);
				}
				
				commentsForVersion.add(comment);
			}
		}

		// Find all comments.
		ArrayList<Comment> result = new ArrayList<Comment>(300);
		for (Integer versionId : versionIds)
		{
			List<Comment> commentsForVersion = commentsByVersionIdCache.get(versionId);
			if (commentsForVersion != null)
				result.addAll(commentsForVersion);
		}
		// Comments from several versions are merged, so they are sorted again into their natural
		// order.
		Collections.sort(result);
		return result;
	}

	/**
	 * Get all of the comments for the specified versions.
	 *
	 * @param versions the versions of interest.
	 * @return the list of comments.
	 */
	public List<Comment> getCommentsForVersions(List<Version> versions)
	{
		// Sized at twice the count to leave room before the set grows.
		Set<Integer> versionIds = new HashSet<Integer>(versions.size() * 2);
		for (Version v : versions)
			versionIds.add(v.getId());
		return getCommentsForVersions(versionIds);
	}
	
	/**
	 * Returns the total set of defects in this Review.
	 *
	 * @return the Defects.
	 */
	public List<Defect> getDefects()
	{
		if (defectCache == null)
			defectCache = getEngine().defectsFind(MAX_DEFECTS_IN_REVIEW, this, (User)null);

		return defectCache;
	}
	
	/**
	 * Returns the total set of defects in this Review for the versions specified.
	 *
	 * @param versionIds the version ids.
	 * @return the Defects.
	 */
	public List<Defect> getDefectsForVersions(Set<Integer> versionIds)
	{
		List<Defect> defects = getDefects();
		ArrayList<Defect> result = new ArrayList<Defect>(defects.size());
		for (Defect defect : defects)
			if (versionIds.contains(defect.getVersionId()))
				result.add(defect);
		return result;
	}

	/**
	 * Returns whether the review has any defects that need to be fixed.
	 * @return True if we have one or more open defects.
	 */
	public boolean hasOpenDefects()
	{
		for (Defect defect : getDefects())
		{
			// A defect counts as open only when it is neither marked fixed nor marked external.
			if (!defect.isMarkedFixed() && !defect.isMarkedExternal())
				return true;
		}
		
		return false;
	}

	/**
	 * Returns true if the specified user is allowed to access the content of this Review.
	 *
	 * @param user the User whose access is to be checked.
	 * @return true if access is allowed.
	 */
	public boolean canAccessContent(User user)
	{
		return getReviewAccess().canAccessContent(user, this);
	}
	
	public String whyIsNotAllowedToAccessContent(User user)
	{
		return getReviewAccess().getWhyIsNotAllowedToAccessContent(user, this);
	}

	/**
	 * Returns null only if this review can be uploaded to.
	 *
	 * @param user the User whose access is to be checked.
	 * @return null if upload is allowed, otherwise the reason why upload is not allowed.
	 */
	public String whyIsNotAllowedToUploadContent(User user)
	{
		if (user == null)
			return "Cannot upload files to a review if you are anonymous.";

		Phase phase = getPhase();

		// Cancelled and completed reviews refuse uploads even from administrators. Only then do
		// administrator and creator skip the upload restriction.
		if (phase == Phase.CANCELLED)
			return "Cannot upload files to a review after it has been cancelled.";

		if (phase == Phase.COMPLETED)
			return "Cannot upload files to a review after it has been completed.";

		if (user.isAdministrator())
			return null;

		if (ObjectUtils.equals(getCreator(), user))
			return null;

		if (this.isUploadRestricted())
			return "Cannot upload files to this review; it is restricted to uploads by the review creator or a system administrator.";

		return null;
	}

	/**
	 * Returns null if user is allowed to accept conversations, otherwise explains why they're not allowed to.
	 *
	 * @param user the User who wants to do the acceptance.
	 * @return null if accept is allowed, otherwise the reason why accept is not allowed.
	 */
	public String whyIsNotAllowedToAccept(User user)
	{
		if (user == null)
			return "You cannot accept conversations anonymously.";

		if (getPhase() == Phase.CANCELLED)
			return "Cannot accept conversations after the review has been cancelled.";

		return null;
	}


	/**
	 * Returns null if user is allowed to mark conversations read, otherwise explains why they're not allowed to.
	 *
	 * @param user the User who wants to mark conversations read.
	 * @return null if marking read is allowed, otherwise the reason why it is not allowed.
	 */
	public String whyIsNotAllowedToMarkRead(User user)
	{
		if (user == null)
			return "You cannot mark conversations \"read\" anonymously.";

		if (getPhase() == Phase.CANCELLED)
			return "Cannot mark a conversation \"read\" after the review has been cancelled.";

		return null;
	}


	/**
	 * Returns null if user is allowed to create a comment, otherwise explains why they're not allowed to.
	 *
	 * @param user the User who wants to do the commenting.
	 * @return null if comment is allowed, otherwise the reason why comment is not allowed.
	 */
	public String whyIsNotAllowedToCreateComment(User user)
	{
		if (user == null)
			return "You cannot comment anonymously.";

		Phase phase = getPhase();

		if (phase == Phase.CANCELLED)
			return "Cannot create comments after the review has been cancelled.";

		// A completed review still takes comments when reopening is allowed.
		if (phase == Phase.COMPLETED &&
		    !getEngine().getSystemGlobals().getAllowReopenReviews())
			return "Cannot create comments after the review has completed.";

		if (user.isAdministrator())
			return null;

		if (phase == Phase.PLANNING && user.equals(getCreator()))
			return null;

		// Users who haven't been added to the review yet are allowed to comment.
		return null;
	}


	/**
	 * Returns null if user is allowed to create a defect, otherwise explains why they're not allowed to.
	 *
	 * @param user the User who wants to do the commenting.
	 * @return null if defect creation is allowed, otherwise the reason why creation is not allowed.
	 */
	public String whyIsNotAllowedToCreateDefect(User user)
	{
		String defectsLabelPlural = getEngine().getSystemGlobals().getDefectsLabelPlural();

		if (user == null)
			return "You cannot create " + defectsLabelPlural + " anonymously.";

		Phase phase = getPhase();

		if (phase == Phase.CANCELLED)
			return "Cannot create " + defectsLabelPlural + " "+
			       "after the review has been cancelled.";

		if (phase == Phase.COMPLETED &&
		    !getEngine().getSystemGlobals().getAllowReopenReviews())
			return "Cannot create " + defectsLabelPlural + " after the review has completed.";

		if (user.isAdministrator())
			return null;

		if (phase == Phase.PLANNING && user.equals(getCreator()))
			return null;

		Assignment assign = getAssignmentForUser(user);
		if (assign == null)
			return "Cannot create " + defectsLabelPlural +
			       " unless you're a participant in the review.";

		if (!assign.getRole().isAllowedToCreateDefects())
			return "Your role in this review -- " + assign.getRole().getDisplayName() + " -- is not allowed to " +
			       "create " + defectsLabelPlural + ".";

		return null;
	}


	/**
	 * Returns null if user is allowed to modify a defect, otherwise explains why they're not allowed to.
	 *
	 * @param user the User who wants to do the commenting.
	 * @param defect the defect to check.
	 * @return null if defect modify is allowed, otherwise the reason why modify is not allowed.
	 */
	public String whyIsNotAllowedToModifyDefect(User user, Defect defect)
	{
		String defectLabelSingular = getEngine().getSystemGlobals().getDefectLabelSingular();
		String defectsLabelPlural = getEngine().getSystemGlobals().getDefectsLabelPlural();

		if (user == null || defect == null)
			return "You cannot change " + defectLabelSingular + " status anonymously.";

		Phase phase = getPhase();

		if (phase == Phase.CANCELLED)
			return "Cannot change " + defectLabelSingular + " status after the review has been cancelled.";

		if (phase == Phase.COMPLETED &&
		    !getEngine().getSystemGlobals().getAllowReopenReviews())
			return "Cannot change " + defectLabelSingular + " status after the review has completed.";

		// Administrators skip all role and creator checks below, including the fix restriction.
		if (user.isAdministrator())
			return null;

		Assignment assign = getAssignmentForUser(user);
		if (assign == null)
			return "Cannot change " + defectLabelSingular + " status unless you're a participant in the review.";

		// Which privileges apply depends on whether the user created the defect.
		boolean userIsDefectCreator = user.equals(defect.getCreator());

		if (userIsDefectCreator)
		{
			if (!assign.getRole().getOwnDefectPrivileges().canModifyDefect())
			{
				return "Your role in this review -- " + assign.getRole().getDisplayName() +
					   " -- is not allowed to change status of " + defectsLabelPlural + " you created.";
			}
		}
		else if (!assign.getRole().getOtherDefectPrivileges().canModifyDefect())
		{
			return "Your role in this review -- " + assign.getRole().getDisplayName() +
				   " -- is not allowed to change status of " + defectsLabelPlural + " created by other participants.";
		}

		// Even with the needed role privileges, a non-creator is refused when the system limits
		// fixing to the defect's creator.
		if (!userIsDefectCreator && getEngine().getSystemGlobals().getFixDefectRestricted())
			return "The creator of the " + defectLabelSingular + " is the only one allowed to mark the " +
			       defectLabelSingular + " fixed.";

		return null;
	}

	/**
	 * Returns null if deleting the defect is legal.  Otherwise returns a textual reason for why the defect
	 * cannot be deleted.
	 */
	public String whyIsNotAllowedToDeleteDefect(User user, Defect defect)
	{
		String defectLabelSingular = getEngine().getSystemGlobals().getDefectLabelSingular();
		String defectsLabelPlural = getEngine().getSystemGlobals().getDefectsLabelPlural();

		if (user == null || defect == null)
			return "You cannot delete a " + defectLabelSingular + " anonymously.";

		Phase phase = getPhase();

		if (phase == Phase.CANCELLED)
			return "Cannot delete " + defectsLabelPlural + " after the review has been cancelled.";

		if (phase == Phase.COMPLETED &&
		    !getEngine().getSystemGlobals().getAllowReopenReviews())
			return "Cannot delete " + defectsLabelPlural + " after the review has completed.";

		if (user.isAdministrator())
			return null;

		Assignment assign = getAssignmentForUser(user);
		if (assign == null)
			return "Cannot delete " + defectLabelSingular + " unless you're a participant in the review.";

		if (user.equals(defect.getCreator()))
		{
			if (!assign.getRole().getOwnDefectPrivileges().canDeleteDefect())
			{
				return "Your role, " + assign.getRole().getDisplayName() +
						", is not allowed to delete " + defectsLabelPlural + " you created.";
			}
		}
		else if (!assign.getRole().getOtherDefectPrivileges().canDeleteDefect())
		{
			return "Your role, " + assign.getRole().getDisplayName() + ", is not allowed to delete " + defectsLabelPlural +
					" created by other participants.";
		}
		return null;
	}


	/**
	 * Returns true if the specified user can modify this Review.  Only administrators, the Review creator, or a participant may modify a review.
	 *
	 * @param user the User.
	 * @return true if allowed.
	 */
	public boolean isAllowedToModify(User user)
	{
		return whyIsNotAllowedToModify(user) == null;
	}


	/**
	 * Returns null if the user can modify this Review, otherwise explains why not.
	 */
	public String whyIsNotAllowedToModify(User user)
	{
		if (user == null)
			return "Cannot modify a review if you are anonymous.";

		Phase phase = getPhase();

		if (phase == Phase.CANCELLED)
			return "Cannot modify review after it has been cancelled.";

		if (phase == Phase.COMPLETED)
		{
			// Completed reviews remain editable only when the system setting allows editing
			// details after completion.
			if (!getEngine().getSystemGlobals().getAllowEditReviewDetailsAfterComplete())
				return "Cannot modify review after it has been completed.";
		}

		if (user.isAdministrator())
			return null;

		if (user.equals (getCreator()))
			return null;


		Assignment assignment = getAssignmentForUser (user);

		if (assignment != null)
		{
			if (assignment.getRole().isAllowedToModifyReviews())
				return null;

			return "Your role, " + assignment.getRole().getDisplayName() + ", is not allowed to modify the review.";
		}

		return "Cannot modify review unless you are a participant, the creator, or an administrator.";
	}

	/**
	 * Returns true if the specified user can modify the participants for this Review.  Administrators, the Review
	 * creator, participants, and users who can access the review content may modify participants.
	 *
	 * @param user the User.
	 * @return true if allowed.
	 */
	public boolean isAllowedToModifyParticipants(User user)
	{
		return whyIsNotAllowedToModifyParticipants (user) == null;
	}

	/**
	 * Returns null if the user can modify participants on this Review, otherwise explains why not.
	 */
	public String whyIsNotAllowedToModifyParticipants(User user)
	{
		if (user == null)
			return "Cannot modify a review particpants if you are anonymous.";

		Phase phase = getPhase();

		if (phase == Phase.COMPLETED)
			return "Cannot modify review participants after it's complete.";

		if (phase == Phase.CANCELLED)
			return "Cannot modify review participants after it's been cancelled.";

		if (user.isAdministrator())
			return null;

		if (user.equals (getCreator()))
			return null;


		Assignment assignment = getAssignmentForUser (user);

		if (assignment != null)
			return null;

		// A user with no assignment may still change participants if they can access the review
		// content.
		if (!canAccessContent(user))
			return "Cannot access the review";

		return null;
	}


	/**
	 * Returns true if the user is allowed to finish the Review.
	 *
	 * @param user the User.
	 * @return true if allowed to finish review.
	 */
	public boolean isAllowedToFinishReview(User user)
	{
		return whyIsNotAllowedToFinishReview(user) == null;
	}

	/**
	 * Returns why the user is not able to finish the review or null if it is possible.
	 *
	 * @param user the User.
	 * @return the reason why the user cannot finish or null if it is possible.
	 */
	public ReasonNotAllowedToFinishReview whyIsNotAllowedToFinishReview(User user)
	{
		return whyIsNotAllowedToFinishReview(user, AssignmentState.FINISHED_UNTIL_ANY);
	}

	/**
	 * Returns why the user is not able to finish the review with the given finish type, or null if it is possible.
	 *
	 * @param user the User.
	 * @param finishType the kind of finish requested.
	 * @return the reason why the user cannot finish or null if it is possible.
	 */
	public ReasonNotAllowedToFinishReview whyIsNotAllowedToFinishReview(User user, AssignmentState finishType)
	{
		Assignment assign = getAssignmentForUser(user);
		if (assign == null)
			return ReasonNotAllowedToFinishReview.NOT_ASSIGNED;

		if (assign.isFinished())
			return ReasonNotAllowedToFinishReview.ALREADY_FINISHED;

		if (!assign.getRole().isAllowedToFinishReviews())
			return ReasonNotAllowedToFinishReview.ROLE_DOESNT_FINISH;

		// Roles that must read all comments may only finish until any activity, and only once everything is read
		if (assign.getRole().forcedToReadAllComments())
		{
			// Roles that must read all comments may only use FINISHED_UNTIL_ANY, and only when no
			// comments are unread.
			if (!AssignmentState.FINISHED_UNTIL_ANY.equals(finishType))
				return ReasonNotAllowedToFinishReview.DISALLOWED_FINISHTYPE;

			if (userHasUnreadComments(user))
				return ReasonNotAllowedToFinishReview.UNREAD_COMMENTS;
		}

		return null;
	}

	public enum ReasonNotAllowedToFinishReview
	{
		NOT_ASSIGNED("You are not assigned to this review.  Only participants can finish reviews."),
		/**
		 * No fixed text; this constant overrides getReasonText so the configured plural label for
		 * defects is included.
		 */
		ALREADY_FINISHED(null)
		{
			@Override
			public String getReasonText(SystemGlobals systemGlobals)
			{
				return ("You have already indicated that you are finished with this review. " +
					   "You can still make comments or open " + systemGlobals.getDefectsLabelPlural() + ".");
			}
		},
		ROLE_DOESNT_FINISH("Your role does not finish reviews.  " +
		                   "When all other participants have finished the review it will automatically go to the next phase."),
		UNREAD_COMMENTS("You have unread comments. You must either post a response or mark the comment as \"read\" before"+
					   " you can finish the review."),
		DISALLOWED_FINISHTYPE("Your role must read all comments, therefore you may only 'Finish Until Any Activity'.");

		private String reasonText;

		private ReasonNotAllowedToFinishReview(String text)
		{
			this.reasonText = text;
		}

		/**
		 * Returns the user-friendly reason text for why the user cannot finish the review.
		 */
		public String getReasonText(SystemGlobals systemGlobals)
		{
			return this.reasonText;
		}

	}

	public enum ReasonNotAllowedToWaitOnReview
	{
		NOT_ASSIGNED("You are not assigned to this review.  Only participants can wait on reviews."),
		/**
		 * Like the finish reason, this text is built when asked for so it uses the configured
		 * defects label.
		 */
		ALREADY_FINISHED(null)
		{
			@Override
			public String getReasonText(SystemGlobals systemGlobals)
			{
				return ("You have already indicated that you are finished with this review. " +
					   "You can still make comments or open " + systemGlobals.getDefectsLabelPlural() + ".");
			}
		},
		ALREADY_WAITING("You have already indicated that you are waiting for other participants to take action.  " +
		                "Taking action yourself (uploading a file, adding a comment, "+
		                "or otherwise changing the review) will cancel your waiting status.");

		private String reasonText;

		private ReasonNotAllowedToWaitOnReview(String text)
		{
			this.reasonText = text;
		}

		/**
		 * Returns the user-friendly reason text for why the user cannot wait on the review.
		 */
		public String getReasonText(SystemGlobals systemGlobals)
		{
			return this.reasonText;
		}

	}

	/**
	 * Returns why the user cannot wait on the review or null if it is possible.
	 *
	 */
	public ReasonNotAllowedToWaitOnReview whyIsNotAllowedToWaitOnReview(User user)
	{
		Assignment assign = getAssignmentForUser(user);
		if (assign == null)
			return ReasonNotAllowedToWaitOnReview.NOT_ASSIGNED;

		if (assign.isFinished())
			return ReasonNotAllowedToWaitOnReview.ALREADY_FINISHED;

		if (assign.isWaiting())
			return ReasonNotAllowedToWaitOnReview.ALREADY_WAITING;

		return null;
	}

	public boolean isAllowedToCancelReview(User user)
	{
		return whyIsNotAllowedToCancelReview(user) == null;
	}

	public String whyIsNotAllowedToCancelReview(User user)
	{
		Phase phase = getPhase();

		if (phase == Phase.CANCELLED)
			return "Review is already cancelled.";

		// Cancelled is tested first so it gets its own message; any other terminal phase is
		// reported as complete.
		if (getPhase().isTerminal())
			return "Cannot cancel review because this review is already complete.";

		// administrators can override anything
		if (user.isAdministrator())
			return null;

		// When review deletion is disabled, only administrators can cancel, including the
		// creator's own reviews.
		if (!getEngine().getSystemGlobals().getAllowDeleteReviews())
			return "Cancelling of reviews is not allowed, only administrators are able to perform such a task.";
		
		// the creator can cancel the review
		if (user.equals(getCreator()))
			return null;

		// anyone can cancel a review in planning that has no participants
		if (phase == Phase.PLANNING && getAssignments().size() == 0)
			return null;

		// anyone else can cancel if they are an author
		Assignment assign = getAssignmentForUser(user);
		if ((assign != null) && assign.getRole().isAuthor())
			return null;

		return "Cannot cancel review unless you are the review creator, an author, or an administrator.";
	}

	/**
	 * Returns whether the specified user can uncancel this review.  Essentially, if user is an admin,
	 * then return null, otherwise return a human readable text explaining who can do it.
	 */
	public String whyIsNotAllowedToUncancelReview(User user)
	{
		if (user == null)
			return "Anonymous users cannot un-cancel a review.";
		
		// Only administrators are allowed to un-cancel.
		if (user.isAdministrator())
			return null;

		return "Only system administrators are allowed to un-cancel reviews.";
	}

	/**
	 * Returns why someone is not allowed to re-open this review.  When this method returns
	 * null, then the user is allowed to re-open, otherwise it returns a human-readable message
	 * indicating why.
	 */
	public String whyIsNotAllowedToReopenReview(User user)
	{
		if (user == null)
			return "Anonymous users cannot reopen a review.";

		if (user.isAdministrator())
			return null;
		if (!getEngine().getSystemGlobals().getAllowReopenReviews())
			return "Only administrators are allowed to re-open a review once it has completed.";
		return null;
	}


	/**
	 * Returns a message explaining why the user cannot attach changelists.
	 * 
	 * @param user the User.
	 * @param scmIdentifier the identifier of the SCM
	 * @return an appropriate reason message.
	 */
	public String getNoChangelistAttachMessage(User user, String scmIdentifier)
	{
		Phase phase = getPhase();
		if (phase == Phase.CANCELLED)
			return "Cannot upload changelists to a cancelled review.";

		// If this SCM identifier already has a changelist in the review, a completed review still
		// accepts further uploads for it.
		boolean changelistAlreadyInReview = false;

		if (!StringUtils.isEmpty(scmIdentifier))
		{
			Changelist ch = getMostRecentChangelist(scmIdentifier);
			if (ch != null)
				changelistAlreadyInReview = true;
		}

		// With uploads restricted, only administrators and the creator get past this point.
		if (isUploadRestricted())
		{
			if (user == null)
				return "Cannot upload changelists anonymously.";

			if (!user.isAdministrator() && !user.equals(getCreator()))
				return "Cannot upload changelists, creator has restricted uploads for creator or administrator use only.";
		}

		if (!changelistAlreadyInReview && phase == Phase.COMPLETED)
			return "Cannot upload changelists to a completed review.";

		if (user == null)
			return "Cannot upload changelists anonymously.";

		if (!user.isAdministrator())
		{
			Assignment assignment = getAssignmentForUser(user);
			// The creator may upload without being a participant.
			if (assignment == null && !user.equals(getCreator()))
				return "Cannot upload changelists to a review unless you are a participant or administrator.";
		}
		return null;
	}

	public ChatThreadSet getConversations()
	{
		// If we don't have the overall threads for the review cached.
		preloadObjects();
		// Loading all threads uses the preloaded changelists, comments and assignments.
		if (conversations == null)
			conversations = ChatThreadSet.getAllThreadsForReview(this);
		return conversations;
	}
	
	/**
	 * Gets a conversation given a specified version.
	 */
	public ChatThread getConversation(Version version, ILocator locator)
	{
		// The overall thread is loaded on its own and never comes from the cached set.
		if (version == null && locator == OverallLocator.INSTANCE)
		{
			ChatThreadSet threads = ChatThreadSet.getOverallThreadForReview(this);
			return threads.getOverallConversation();
		}

		// When the full set is already cached it is used. Otherwise only the threads of the
		// version's file history are loaded.
		if (conversations != null)
			return ChatThread.collapse(conversations.getThreads(version, locator));

		// Only load the threads of the file history containing the version.
		LogicalFileHistory canonicalFileHistory = getCanonicalLogicalFileHistory(version);
		ChatThreadSet threads = ChatThreadSet.getThreadsForLogicalFileHistory(this, canonicalFileHistory);
		List<ChatThread> chatThreads = threads.getThreads(version, locator);
		return ChatThread.collapse(chatThreads);
	}

	/**
	 * Returns true if the specified user has unread comments.
	 */
	public boolean userHasUnreadComments(User user)
	{
		return getConversations().hasNewConversations(user);
	}

	/**
	 * Each call queries the engine again; the result is not cached.
	 */
	public List<Activity> getActivity()
	{
		// At most 10000 activities are read; this is not cached and queries each time.
		return getEngine().activitiesFind(10000, this, null, null);
	}

	public Date getLastActivity()
	{
		List<Activity> activity = getActivity();
		// With no activity the creation date counts as the last activity.
		if (activity.isEmpty())
			return getCreationDate();

		Date latest = activity.get(0).getEndDate();
		for (Activity a : activity)
		{
			// Activities are not assumed to be ordered, so every end date is compared to find the
			// latest.
			latest = CompareUtils.getLaterDate(latest, a.getEndDate());
		}
		return latest;
	}

	public List<Role> getPossibleRoles()
	{
		return getTemplate().getRoles(true);
	}


	/**
	 * Returns a list of assignments for the Review.
	 *
	 * @return the assignments.
	 */
	public List<Assignment> getAssignments()
	{
		if (assignmentCache == null)
		{
			assignmentCache = getEngine().assignmentsFind(MAX_ASSIGNMENTS_IN_REVIEW, this, null);
			// Assignments are kept sorted, so participant and author lists come out in that order.
			Collections.sort(assignmentCache);
		}
		return assignmentCache;
	}


	/**
	 * Returns a list of all users who could potentially be involved in reviews.
	 */
	public List<User> getPossibleParticipants()
	{
		return getEngine().usersPossibleReviewParticipants(null);
	}


	/**
	 * Returns a list of participants, as a list of User objects, without duplicates.
	 *
	 * @return the participants.
	 */
	public List<User> getParticipants()
	{
		List<Assignment> assignments = getAssignments();
		// SetByCompare removes users who hold more than one assignment.
		SetByCompare<User> users = new SetByCompare<User>(assignments.size());

		for (Assignment assignment : assignments)
			users.add(assignment.getUser());
			
		return new ArrayList<User>(users);
	}

	
	/**
	 * Returns a list of all users in the review who have an Author role.
	 */
	public List<User> getAuthors()
	{
		List<Assignment> assignments = getAssignments();
		SetByCompare<User> authors = new SetByCompare<User>(assignments.size());
		for (Assignment assignment : assignments)
			if (assignment.getRole().isAuthor())
				authors.add(assignment.getUser());
		return new ArrayList<User>(authors);
	}


	/**
	 * Returns the most appropriate primary user for this Review.  While the review is in planning,
	 * the creator is considered the primary user.
	 * After that point the first author of the review is the primary user, or if there is no author,
	 * the review creator is considered the primary user.
	 *
	 * @return the primary user for the review.
	 */
	public User getPrimaryUser()
	{
		if (getPhase() == Phase.PLANNING)
			return getCreator();

		// The first author in assignment order is the primary user.
		List<User> authors = getAuthors();
		if (!authors.isEmpty())
			return authors.get(0);

		return getCreator();
	}


	/**
	 * Returns all users who have been associated with the review: participants and the creators of
	 * comments and defects.
	 *
	 * @return the users
	 */
	public List<User> getAllContributors()
	{
		List<Assignment> assignments = getAssignments();
		// The extra capacity leaves some room for comment and defect creators who are not
		// participants.
		SetByCompare<User> users = new SetByCompare<User>(assignments.size() + 2);

		for (Assignment assignment : assignments)
			users.add(assignment.getUser());

		List<Comment> comments = getComments();
		for (Comment comment : comments)
			users.add(comment.getCreator());

		List<Defect> defects = getDefects();
		for (Defect defect : defects)
			users.add(defect.getCreator());

		ArrayList<User> result = new ArrayList<User>(users);
		Collections.sort(result);

		return result;
	}


	/**
	 * A convenience method to get user abbreviations for all review contributors.  The abbreviations are not
	 * guaranteed to be appropriate outside of this review.
	 * @param user User whose abbreviation we are querying.
	 * @return String abbreviation.
	 */
	public String getUserAbbreviation(User user)
	{
		// Abbreviations are computed across all contributors at once so they stay distinct within
		// this review. Users outside that set get a standalone abbreviation.
		if (userAbbreviationCache == null)
			userAbbreviationCache = User.getAbbreviations(getAllContributors(),
			                                              getEngine().getSystemGlobals().getMinimumAbbreviationLength());

		String abbrev = userAbbreviationCache.get(user);
		if (abbrev != null)
			return abbrev;
		return User.getAbbreviation(user, getEngine().getSystemGlobals().getMinimumAbbreviationLength());
	}

	/**
	 * Looks up and returns the Assignment for a specific user in this review.
	 *
	 * @param user the Assignee.
	 * @return the Assignment for the Assignee if found, else null.
	 */
	public Assignment getAssignmentForUser(User user)
	{
		// A null user never matches an assignment.
		if (user == null)
			return null;
		for (Assignment assignment : getAssignments())
			if (user.equals(assignment.getUser()))
				return assignment;
		return null;
	}

	/**
	 * Looks up and returns the Assignment role for a specific user in this review.
	 *
	 * @param user the Assignee.
	 * @return the Assignment's Role for the Assignee if found, else null.
	 */
	public Role getRoleForUser(User user)
	{
		if (user == null)
			return null;
		Assignment userAssignment = getAssignmentForUser(user);
		if (userAssignment == null)
			return null;
		return userAssignment.getRole();
	}

	/**
	 * Info class to make it easier to pass in Users and Roles.
	 */
	public static class AssignmentInfo
	{
		public User user;
		public Role role;

		public AssignmentInfo(User user, Role role)
		{
			this.user = user;
			this.role = role;
		}
	}

	/**
	 * Specifies the assignments of the Review.  This is the way that participants/etc. are set on review.
	 *
	 * @param assignments the assignments.
	 */
	public void setAssignments(Collection<AssignmentInfo> assignments)
	{
		setAssignments(getEngine().userGetSystem(), assignments); 
	}


	/**
	 * Specifies the assignments of the Review.  This is the way that participants/etc. are set on review.
	 *
	 * @param assignments the assignments.
	 */
	public void setAssignments(User actor, Collection<AssignmentInfo> assignments)
	{
		// With a proxy, the assignments are passed on as a whole.
		if (getEngine().getImplProxy() != null)
		{
			User[] users = new User[assignments.size()];
			Role[] roles = new Role[assignments.size()];
			// users and roles are parallel arrays; index k in one pairs with index k in the other.
			int k=0;
			Iterator<AssignmentInfo> iter = assignments.iterator();
			while (iter.hasNext())
			{
				AssignmentInfo info = iter.next();
				users[k]=info.user;
				roles[k]=info.role;
				k++;
			}
			// With a proxy the whole set is sent at once. A non-empty error is only logged, not
			// thrown. The caches are then reloaded so this object shows whatever the proxy stored.
			String errorMessage = getEngine().getImplProxy().reviewSetAssignments(this, actor, users, roles);
			if (errorMessage.length() > 0)
			{
				getLog().warn("Error setting assignments: " + errorMessage);
			}
			purgeInternalCaches();
			refresh();
			Engine.refresh(getAssignments());
			return;
		}

		// Compute which assignments are to be added and removed
		SetByCompare<User> usersCurrently = new SetByCompare<User>(getParticipants()); 
		SetByCompare<User> usersRequired = new SetByCompare<User>(assignments.size());
		for (AssignmentInfo info : assignments)
			usersRequired.add(info.user);
		SetByCompare<User> usersToAdd = new SetByCompare<User>(usersRequired);
		usersToAdd.removeAll(usersCurrently);
		SetByCompare<User> usersToRemove = new SetByCompare<User>(usersCurrently);
		usersToRemove.removeAll(usersRequired);
		
		// Now go ahead and actually make the modifications to participants
		boolean hadAssignmentChange = false;
		for (AssignmentInfo info : assignments)
		{
			if (usersToAdd.contains(info.user))
			{
				Workflow.assignmentAdd(actor, this, info.user, info.role);
				hadAssignmentChange = true;
				// Removing the user here means a user listed twice in assignments is added once.
				// The later entry takes the role-change branch instead.
				usersToAdd.remove(info.user);
			}
			else
			{
				Assignment assignment = getAssignmentForUser(info.user);
				if (assignment != null)
				{
					// A change counts only when Workflow reports that the role actually changed.
					if (Workflow.assignmentChange(actor, this, assignment, info.role))
						hadAssignmentChange = true;
				}
			}
		}

		// And delete the required ones
		for (Iterator<User> iterDeleteUser = usersToRemove.iterator(); iterDeleteUser.hasNext();)
		{
			User userToDelete = iterDeleteUser.next();
			Assignment assignment = getAssignmentForUser(userToDelete);
			Workflow.assignmentRemove(actor, this, assignment);
			hadAssignmentChange = true;
		}

		// Check the completion conditions for the review to see if we need to advance it,
		// but only if an assignment changed
		if (hadAssignmentChange)
		{
			// Caches are purged before the completion check so it sees the changed participants.
			// When nothing changed, the check is skipped.
			purgeInternalCaches();
			Workflow.checkForReviewComplete(this);
		}
	}


	/**
	 * Returns all of the assignment user/roles for this review.
	 *
	 * @return the user/roles.
	 */
	public List<AssignmentInfo> getAssignmentInfos()
	{
		List<Assignment> assignments = getAssignments();
		ArrayList<AssignmentInfo> infos = new ArrayList<AssignmentInfo>(assignments.size());
		for (Assignment assignment : assignments)
		{
			infos.add(new AssignmentInfo(assignment.getUser(), assignment.getRole()));
		}
		return infos;
	}


	/**
	 * Gets all changelist joins of the review, with an in-query maximum.
	 *
	 * @return the joins.
	 */
	@SuppressWarnings("unchecked")
	private List<JoinReviewChangelist> getChangelistJoins()
	{
		if (changelistJoins == null)
		{
			Map criteria = getEngine().getImpl().createMap();
			criteria.put("reviewId", getId());
			// At most MAX_CHANGELISTS_IN_REVIEW joins are loaded, sorted by the joins' natural
			// order.
			changelistJoins = getEngine().queryObjectsSimple(JoinReviewChangelistData.class, criteria, MAX_CHANGELISTS_IN_REVIEW);
			Collections.sort(changelistJoins);
		}
		return changelistJoins;
	}


	/**
	 * Returns all changelists for the review.
	 *
	 * @return the changelists.
	 */
	public List<Changelist> getChangelists()
	{
		List<JoinReviewChangelist> joins = getChangelistJoins();
		ArrayList<Changelist> changelists = new ArrayList<Changelist>(joins.size());

		for (JoinReviewChangelist join : joins)
			changelists.add(join.getChangelist());
		
		return changelists;
	}


	/**
	 * Returns ALL of the versions from all changelists.  This can cause
	 * the same file to appear multiple times.
	 *
	 * @return the versions.
	 */
	public List<Version> getAllVersions()
	{
		return Changelist.getAllVersions(getChangelists());
	}



	/**
	 * Gets all of the URL-based versions in the review as long as they are in changelists that are local.
	 * @return the versions that are open in review.
	 */
	public List<Version> getAllUrlVersions()
	{
		ArrayList<Version> versions = new ArrayList<Version>(30);
		for (Changelist changelist : getChangelists())
		{
			// Only local URL changelists with no SCM are scanned, and only their remote-URL
			// versions are returned.
			if ("URL".equals(changelist.getScmIdentifier()) &&
			    changelist.isLocal() &&
			    changelist.isNoneScm())
			{
				for (Version version : changelist.getVersions())
				{
					if (version.isRemoteUrl())
						versions.add(version);
				}
			}
		}
		return versions;
	}

	
	/**
	 * Returns the current version of every file history in the canonical logical changelists.
	 *
	 * @return a list of active versions in the review.
	 */
	public List<Version> getMostRecentVersions()
	{
		ArrayList<Version> versions = new ArrayList<Version>();

		for (LogicalChangelist canonicalChangelist : getCanonicalLogicalChangelistsByScm().values())
		{
			for (LogicalFileHistory canonicalHistory : canonicalChangelist.getFileHistories())
			{
				versions.add(canonicalHistory.getCurrent().getRealVersion());
			}
		}
		
		return versions;
	}


	/**
	 * Returns the most recent changelist in the review for a given scm identifier.
	 */
	public Changelist getMostRecentChangelist(String scmId)
	{
		// Null or empty identifiers return null. On equal dates the changelist seen first is kept.
		if (scmId == null || scmId.length() == 0)
			return null;

		Changelist winner = null;
		for (Changelist changelist: getChangelists())
		{
			if (scmId.equals(changelist.getScmIdentifier()))
			{
				if (winner == null)
					winner = changelist;
				else if (changelist.getDate().getTime() > winner.getDate().getTime())
					winner = changelist;
			}
		}
		return winner;
	}


	/**
	 * Pulls all of the changelists from the review such that the current default version of every file is
	 * encapsulated by one and only one changelist.
	 */
	public List<Changelist> getChangelistsActive(Scm scm)
	{
		List<Changelist> changelists = getChangelists();

		// sort the changelists by date
		Collections.sort(changelists, Changelist.getComparatorByDate());
		HashSet<String> filesAlreadyEncountered = new HashSet<String>();
		ArrayList<Changelist> result = new ArrayList<Changelist>(changelists.size());

		// Reverse iterate over the sorted changelists, since later changelists push out earlier changelists
		// automatically if the files in the changelist are a superset of the files in the earlier changelist.  That
		// is how it generally works anyways, but this makes sure we get all of the active file uploads in there.
		for (int index = changelists.size(); index-- > 0;)
		{
			Changelist current = changelists.get(index);

			// A null scm keeps changelists from every SCM.
			if (scm != null && !current.getScm().equals(scm))
				continue;
			List<Version> versions = current.getVersions();
			boolean isActive = true;
			// Only local changelists can lose their place to a newer upload; the paths of every
			// kept changelist are still recorded below.
			if (current.isLocal())
			{
				for (Version v : versions)
				{
					if (filesAlreadyEncountered.contains(v.getFilePath()))
					{
						isActive = false;
						break;
					}
				}
			}

			if (isActive)
			{
				result.add(current);
				for (Version version : versions)
					filesAlreadyEncountered.add(version.getFilePath());
			}
		}

		return result;
	}


	/**
	 * Adds the specified changelist to a review, on behalf of the changelist's user.
	 * 
	 * @param changelist the changelist to add.
	 */
	public void addChangelist(Changelist changelist)
	{
		User user = changelist.getUser();
		addChangelist(changelist, user);	
	}

	/**
	 * Adds the specified changelist to a review.  If the corresponding checkin will be done by the specified
	 * user then that user can be specified, otherwise the user should be null.
	 *
	 * @param changelist the changelist to add.
	 * @param user the user doing the checkin.
	 */
	public void addChangelist(Changelist changelist, User user)
	{
		if (changelist == null)
			return;

		// Recorded before the null user is replaced by the system user. This lets the author logic
		// below avoid making the system user an author.
		boolean userWasPassed = (user != null);
		if (user == null)
			user = changelist.getEngine().userGetSystem();
		

		// See if we have a proxy that needs to be called for configuration rules.
		Engine engine = getEngine();
		if (engine.getImplProxy() != null)
		{
			engine.getImplProxy().reviewAddChangelist(this, changelist, user);
			purgeInternalCaches();
			refresh();
			return;
		}

		// Make sure we aren't adding a duplicate changelist to the review
		List<Changelist> currentChangelists = getChangelists();
		for (Changelist currentChangelist : currentChangelists)
		{
			// Adding a changelist that is already joined does nothing; no join, event or trigger
			// is created.
			if (currentChangelist.equals(changelist))
				return;
		}

		engine.joinReviewChangelistCreate(this, changelist, user);


		User author =  changelist.getUser(); // the author of the changelist
		// The author role comes from the template; without one, no author is added.
		Role authorRole = Role.findAuthor(getPossibleRoles());

		// if we have a changelist user
		if (author != null && author.isActive())
		{
			// make him an author if he isn't already in the participant list
			if (authorRole != null)
				addParticipants(new ReviewParticipant(author, authorRole));
		}
		else
		{
			// otherwise try to use the user who actually does the add
			author = user;

			// it is helpful to make the user creating the checkin an author if they're not already in there,
			//  but there are cases where we don't want to do it
			if (userWasPassed && // user was not just a dummy 'system' admin
			    authorRole != null &&
			    author.isActive() &&
			    changelist.isLocal() &&
			    getAssignmentForUser(author) == null)
				addParticipants(new ReviewParticipant(author, authorRole));

			// if we don't find either of them, then we don't add the changelist with an author, currently
		}


		//
		// I'm doing application of the subscriptions after assigning the user since the logic for subscribed
		//  users is different depending on whether it is in Planning phase or not, and the application
		//  of those subscriptions can make us start the review
		//
		// Check to see if this changelist matches a file subscription
		SystemGlobals.SubscriptionsMode subscriptionsMode = engine.getSystemGlobals().getSubscriptionsMode();

		// MANDATORY subscriptions always apply. REQUESTED subscriptions apply only while the
		// review is still in PLANNING.
		if (subscriptionsMode == SystemGlobals.SubscriptionsMode.MANDATORY ||
		    ((subscriptionsMode == SystemGlobals.SubscriptionsMode.REQUESTED) && (this.getPhase() == Phase.PLANNING)))
			applyFilesAddedSubscriptions(Collections.singletonList(changelist));

		// Purged so the workflow below sees the new join and any participants added by
		// subscriptions.
		purgeInternalCaches();

		Workflow.doChangelistAdded(this, author, changelist);

		// Post new file comments for uploading of files that have history.
		if (getPhase() != Phase.PLANNING)
		{
			// After planning, existing threads whose version is in the new changelist and whose
			// content differs from the previous upload get a FILE_UPLOAD comment.
			Set<Version> versions = new SetByCompare<Version>(changelist.getVersions());
			for (ChatThread conversation : getConversations().getAllThreads(true))
			{
				// If this is the special overall comment, don't care about it.
				if (conversation.isSpecial())
					continue;

				// What version or location are we saving the comment on?  If we're creating
				// a thread on the deleted side of the diff, move this to the old file creation
				// node instead.
				Version version = conversation.getVersion();
				if (version == null || conversation.isOverall())
					continue;

				// Only if the file in the thread is in the changelist we added and it changed
				// from the previously uploaded version.
				if (!versions.contains(version) ||
				    !isChangedFromPrevious(version, false))
					continue;

				ILocator locator = conversation.getLocator();
				Version commentVersion = version;
				// A thread on the deleted side of a diff is commented at its origin version and
				// location instead.
				if (locator.getType() == LocatorType.DELETED)
				{
					locator = conversation.getOriginLocation();
					commentVersion = conversation.getOriginVersion();
				}

				// Create the comment.
				commentCreateFileUpload(user, commentVersion, locator);
			}
		}

		// Purged again because the comments created above change the comment and conversation
		// caches.
		purgeInternalCaches();
		TriggerFactory.getTriggers().addedFiles(this, changelist);
	}

	private Comment commentCreateFileUpload(User user, Version version, ILocator locator)
	{
		return getEngine().commentCreate(this, user, version, locator, CommentType.FILE_UPLOAD,
		                                 CommentType.FILE_UPLOAD.getCommentText(user, null, this, version, null, null));
	}


	/**
	 * Removes the specified changelist from the review.
	 *
	 * @param changelist the changelist to remove.
	 * @param actor The person who's really responsible for this operation
	 */
	public void removeChangelist(Changelist changelist, User actor)
	{
		if (changelist == null)
			return;

		List<JoinReviewChangelist> joins = getChangelistJoins();
		for (JoinReviewChangelist join : joins)
		{
			// The loop does not stop at the first match, so every join for this changelist is
			// deleted, each with its own removed event. The local joins list stays valid after the
			// purge.
			if (join.getChangelist().equals(changelist))
			{
				join.delete();
				Workflow.doChangelistRemoved(this, actor, changelist);
				purgeInternalCaches();
			}
		}
	}


	/**
	 * Adds participants to the Review who are not already participants.  If a participant is already a
	 * participant of the review, the participant is ignored.
	 *
	 * @param participants the participants.
	 */
	public void addParticipants(ReviewParticipant... participants)
	{
		// Arrays.sort reorders the caller's array in place. Comparing each participant only to the
		// one just before it removes repeats only when equal users sort next to each other. The
		// first of such a run is kept. Users who already have an assignment are skipped.
		Arrays.sort(participants);
		ArrayList<ReviewParticipant> list = new ArrayList<ReviewParticipant>();
		User prevUser = null;
		for (ReviewParticipant participant: participants)
		{
			if (!participant.getUser().equals(prevUser) && (getAssignmentForUser(participant.getUser()) == null))
				list.add(participant);
			prevUser = participant.getUser();
		}
		if (list.size() > 0)
		{
			for (ReviewParticipant participant : list)
			{
				Assignment assignment = getEngine().assignmentCreate(this, participant.getUser(), participant.getRole());
				assignment.save();
				getEngine().reviewEventCreate(this, EventType.PARTICIPANT_ROLE_SET, participant.getUser(), participant.getRole());
			}
			// Each assignment is saved and gets a PARTICIPANT_ROLE_SET event. The cache is dropped
			// so the next getAssignments() reloads and includes the new participants.
			assignmentCache = null;
		}
	}

	public List<User> applyAllSubscriptions()
	{
		// Apply the appropriate subscriptions
		List<Assignment> assignmentsBeforeSubscriptions = getAssignments();
		applyFilesAddedSubscriptions(getChangelists());
		applyAuthorSubscriptions();
		List<Assignment> assignmentsAfterSubscriptions = getAssignments();
		
		// addParticipants never removes assignments, so a size change here means subscriptions
		// added users. Only the users who were not assigned before are returned. If nothing was
		// added, an empty list is returned.
		if (assignmentsAfterSubscriptions.size() != assignmentsBeforeSubscriptions.size())
		{
			// Subscriptions created participants, so return a list of the new assignments
			HashSet<User> assignedUsersBefore = new HashSet<User>();
			for (Assignment a : assignmentsBeforeSubscriptions)
				assignedUsersBefore.add(a.getUser());
			
			ArrayList<User> newlyAssignedUsers = new ArrayList<User>();
			for (Assignment a : assignmentsAfterSubscriptions)
			{
				if (!assignedUsersBefore.contains(a.getUser()))
					newlyAssignedUsers.add(a.getUser());
			}
			
			return newlyAssignedUsers;
		}
		else
		{
			return new ArrayList<User>();
		}
	}
	
	void applyFilesAddedSubscriptions(List<Changelist> changelists)
	{
		List<Subscription> subscriptions =
			getEngine().subscriptionsFindByFilesAdded(Changelist.getFilePaths(changelists));

		applySubscriptions(subscriptions);
	}

	void applyAuthorSubscriptions()
	{
		// Without authors, the creator is used unless it is the system user.
		List<User> authors = getAuthors();
		if (authors.isEmpty())
		{
			User author = getCreator();
			// With no authors the creator stands in, except when there is no creator or the
			// creator is the system user.
			if (author == null || getEngine().userGetSystem().equals(author))
				return;
			authors = Collections.singletonList(author);
		}

		List<Subscription> subscriptions = getEngine().subscriptionsFindByAuthor(authors);
		applySubscriptions(subscriptions);
	}
	
	private void applySubscriptions(List<Subscription> subscriptions)
	{
		if (CollectionUtils.isEmpty(subscriptions))
			return;

		// Figure out the roles available in the review: reviewer, observer and moderator
		List<Role> possibleRoles = getPossibleRoles();
		Role reviewer = Role.findReviewer(possibleRoles);
		Role observer = Role.findObserver(possibleRoles);
		Role moderator = Role.findModerator(possibleRoles);
		// Subscriptions need at least one of these roles. Otherwise nothing is added and an error
		// is logged.
		if (reviewer == null && observer == null && moderator == null)
		{
			getLog().error("No roles found for subscriptions");
			return;
		}

		// Gather assignments to add and add them all at once so we don't refetch and reresolve
		//  referenced objects so many times.
		ArrayList<ReviewParticipant> list = new ArrayList<ReviewParticipant>();
		Role role;
		for (Subscription subscription : subscriptions)
		{
			// Default to the reviewer role
			role = reviewer;

			// Without a reviewer role, or if the user wants an observer role and it exists,
			//  then let them be an observer
			if (reviewer == null || (observer != null && subscription.isObserver()))
				role = observer;
			else if (reviewer != null)
			{
				// if we support moderator and the subscription wants us, use it.
				if (moderator != null && subscription.isModerator())
					role = moderator;
			}
				

			// finally create the assignment for the user and start on workflow
			User subscriber = subscription.getSubscriber();
			list.add(new ReviewParticipant(subscriber, role));

			// most important part is to make sure we notify about the rule match
			getEngine().reviewEventCreate(this, EventType.SUBSCRIPTION_MATCHED, subscription, subscriber);
		}

		// All subscribers are added in one call so duplicates and existing participants are
		// filtered together.
		addParticipants(list.toArray(new ReviewParticipant[list.size()]));
	}


	/**
	 * Returns true if this review requires the user to do a checkin on some of the files.
	 */
	public boolean requiresCheckin()
	{
		// Goes through the changelists to see if any are local, which suggests
		//  that the user, whoever it may be, needs to publish the changelist
		//  to the server before we look at the review
		List<Changelist> changelists = getChangelists();
		for (Changelist changelist : changelists)
		{
			if (changelist.isLocal())
				return true;
		}

		return false;
	}

	/**
	 * Returns all versions previous, including the supplied one, up to either base version or the most recent checked-in version.
	 *
	 * @param version the version to start with.
	 * @param includeSelf true if the self version is to be included, false if not.
	 * @param includeBaseVersions true if base versions are to be included, false if not.
	 * @param showConsolidated true to generate a consolidated set of predecessor versions, false to include all predecessors.
	 * @return the array of the versions.
	 */
	public Version[] getAllUploadedVersions(Version version, boolean includeSelf, boolean includeBaseVersions, boolean showConsolidated)
	{
		SetByCompare<Version> predecessorVersions = new SetByCompare<Version>();
		if (includeSelf)
			predecessorVersions.add(version);

		boolean includeLocalVersions = true;
		// Only the first step passes showConsolidated. Later steps use the three-argument
		// overload, which passes false. Once a non-local version is reached, local versions are
		// excluded for the rest of the walk, so the chain cannot go back into uploads.
		for (Version curr = getPreviouslyUploadedVersion(version, includeLocalVersions, true, showConsolidated);
		     curr != null;
		     curr = getPreviouslyUploadedVersion(curr, includeLocalVersions, true))
		{
			predecessorVersions.add(curr);
			// if we found a non-local curr, then we'll search only the non-local from here on forward.
			if (!curr.getChangelist().isLocal())
				includeLocalVersions = false;
		}

		if (includeBaseVersions)
		{
			// Scans a copy with the starting version added. Base versions are then added to
			// predecessorVersions without changing the set being iterated.
			SetByCompare<Version> versionsToScan = predecessorVersions.copy();
			versionsToScan.add(version);
			for (Version curr : versionsToScan)
			{
				Version base = curr.getPreviousVersion();
				if (base != null)
					predecessorVersions.add(base);
			}
		}

		ArrayList<Version> sortedVersions = new ArrayList<Version>(predecessorVersions);
		Collections.sort(sortedVersions, Version.getComparatorByDate());

		// The consolidated form keeps only the ends of the date-sorted list. For example, with
		// four versions sorted v1..v4 this returns {v1, v4} when includeSelf is true, and {v1}
		// otherwise. With zero or one version the list is returned as is.
		if (showConsolidated)
		{
			int numSortedVersions = sortedVersions.size();

			if (numSortedVersions == 0)
				return new Version[0];
			if (numSortedVersions == 1)
				return new Version[] {sortedVersions.get(0)};

			if (includeSelf)
				return new Version[] { sortedVersions.get(0), sortedVersions.get(sortedVersions.size() - 1) };

			return new Version[] { sortedVersions.get(0) };
		}
		else
			return sortedVersions.toArray(new Version[sortedVersions.size()]);
	}


	/**
	 * Returns the first-most previously uploaded and/or checked-in version for the review, or null if none exists.
	 *
	 * @param version the version to start with.  This should not be a local version param unless includeLocalVersions is true.
	 * @param includeLocalVersions if true, then local versions that have been uploaded are considered when finding the previous version.
	 * @param includeCheckedInVersions if true, then checked-in versions are considered when finding the previous version.
	 * @return the uploaded version or null if none exists.
	 */
	public Version getPreviouslyUploadedVersion(Version version, boolean includeLocalVersions, boolean includeCheckedInVersions)
	{
		return getPreviouslyUploadedVersion(version, includeLocalVersions,
		                                    includeCheckedInVersions, false);
    }


	/**
	 * Returns the first-most previously uploaded and/or checked-in version for the review, or null if none exists.
	 *
	 * @param version the version to start with.  This should not be a local version param unless includeLocalVersions is true.
	 * @param includeLocalVersions if true, then local versions that have been uploaded are considered when finding the previous version.
	 * @param includeCheckedInVersions if true, then checked-in versions are considered when finding the previous version.
	 * @param showConsolidated if true the earliest matching version is preferred.
	 * @return the uploaded version or null if none exists.
	 */
	public Version getPreviouslyUploadedVersion(Version version, boolean includeLocalVersions, boolean includeCheckedInVersions, boolean showConsolidated)
	{
		// With both kinds excluded no version can qualify, so this returns early.
		if (version == null || (!includeLocalVersions && !includeCheckedInVersions))
			return null;

		LogicalFileHistory history = getCanonicalLogicalFileHistory(version);
		LogicalVersion current = history.getLogicalVersion(version);
		if (current == null)
			return null;

		// A version with no previous logical version has nothing uploaded before it.
		LogicalVersion mostRecentToConsider = current.getPrevious();
		if (mostRecentToConsider == null)
			return null;

		// Consolidated lookup prefers the earliest match. It scans forward from the base and stops
		// after mostRecentToConsider, so a version newer than the previous one is never returned.
		// Without a match it falls through to the newest-first scan below.
		if (showConsolidated)
		{
			// First, look at the versions from the base forward, because these
			// get preference.
			for (LogicalVersion lv : history.forwardOrder(history.getBase()))
			{
				if (history.isReviewedVersion(lv) && isPreviouslyUploadedVersion(lv, includeLocalVersions, includeCheckedInVersions))
					return lv.getRealVersion();
				if (lv == mostRecentToConsider)
					break;
			}
		}

		// Second, find the most recently uploaded or checked-in version.
		for (LogicalVersion lv : history.reverseOrder(mostRecentToConsider))
		{
			if (history.isReviewedVersion(lv) && isPreviouslyUploadedVersion(lv, includeLocalVersions, includeCheckedInVersions))
				return lv.getRealVersion();
		}

		return null;
    }

	private boolean isPreviouslyUploadedVersion(LogicalVersion lv, boolean includeLocalVersions, boolean includeCheckedInVersions)
	{
		Version realVersion = lv.getRealVersion();

		boolean isLocal = realVersion.isLocalVersion();

		// Local and checked-in versions are chosen independently by the two flags.
		return ((isLocal && includeLocalVersions) || (includeCheckedInVersions && !isLocal));
	}


	/**
	 * If this returns true, the review should display changes in a consolidated fashion.  In other words, if a developer posts
	 * three versions, the user will universally be shown only the diff between the earliest and latest versions.
	 *
	 * @return true if consolidated.
	 */
	public boolean isConsolidated()
	{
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
	public void setConsolidated(boolean consolidated)
	{
		MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
		metaData.setChar(INTERNAL_METADATA_CONSOLIDATED, consolidated ? 'Y' : 'N');
	}


	public ScmConsolidationMethod getDefaultConsolidationMethod(Scm scm)
	{
		ScmConsolidationMethod defaultMethod;
		
		if (isConsolidated())
		{
			defaultMethod = ScmConsolidationMethod.CONSOLIDATE_ALL;
		}
		else
		{
			// A missing SCM system is treated as having no SCM. Local atomic support means no
			// consolidation; server-only atomic support consolidates the non-atomic uploads;
			// otherwise everything is consolidated.
			IScmSystem system = scm.getScmSystem();
			if (system == null)
				system = NoneSystem.INSTANCE;

			boolean supportsLocal = system.supportsLocalAtomicChangelists();
			boolean supportsServer = system.supportsSubmittedAtomicChangelists();
			if (supportsLocal)
				defaultMethod = ScmConsolidationMethod.CONSOLIDATE_NONE;
			else if (supportsServer)
				defaultMethod = ScmConsolidationMethod.CONSOLIDATE_NONATOMIC;
			else
				defaultMethod = ScmConsolidationMethod.CONSOLIDATE_ALL;
		}
		
		return defaultMethod;
	}


	/**
	 * Sets who the general public is to see this review in regular lists and reports.
	 */
	public void setReviewAccess(ReviewAccess restricted)
	{
		data.privateView = restricted.code;
	}


	/**
	 * Returns who the general public is to see this review in regular lists and reports, combining the
	 * review's own setting with the settings and global limits.
	 */
	public ReviewAccess getReviewAccess()
	{
		ReviewAccess localAccess = ReviewAccess.fromCode(data.privateView);
		ReviewAccess settingsAccess = getReviewSettings().getReviewAccessRestricted();
		ReviewAccess globalAccess = getEngine().getSystemGlobals().getReviewAccessRestricted();
		// The review's own access is combined first with the settings limit, then with the global
		// limit.
		return ReviewAccess.combineAccessLimits(globalAccess,
		       ReviewAccess.combineAccessLimits(localAccess, settingsAccess));
	}

	
	/**
	 * This will set who may upload to a review.
	 * @see #isUploadRestricted
	 *
	 * @param restricted true if only admins and creators are able to upload files to this review.
	 */
	public void setUploadRestricted(boolean restricted)
	{
		MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
		metaData.setChar(INTERNAL_METADATA_RESTRICTED_UPLOAD, restricted ? 'Y' : 'N');
	}


	/**
	 * Returns true if this review is restricted to uploads by admins and review-creator alone, or false
	 * if this review is not restricted to the creator and admins.  'D' falls back to the system setting.
	 *
	 * @see #setUploadRestricted
	 */
	public boolean isUploadRestricted()
	{
		MetaDataObject metaData = getMetaData(INTERNAL_METADATA_FIELDS);
		char restricted = metaData.getChar(INTERNAL_METADATA_RESTRICTED_UPLOAD);
		// 'D' defers to the system-wide setting. createSystemMetaData makes 'D' the default, so
		// reviews that never set this follow the system. Any value other than 'Y' or 'D' means
		// unrestricted.
		if (restricted == 'D')
			return getEngine().getSystemGlobals().getReviewUploadRestricted();
		return (restricted == 'Y');
	}

	/**
	 * Returns true if the specified version was modified from it's previously uploaded version, comparing
	 * content MD5s.
	 *
	 * @param version the version to start with
	 * @return true if this version has been changed from it's previously uploaded version
	 */
	public boolean isChangedFromPrevious(Version version, boolean useOldest)
	{
		if (version == null)
			return true;

		// Compares only against the previous uploaded local version. Checked-in versions are
		// excluded, and a version with no earlier upload counts as changed.
		Version versionPreviouslyUploaded = getPreviouslyUploadedVersion(version, true, false, useOldest);

		if (versionPreviouslyUploaded == null)
			return true;

		// Content equality is decided by MD5 alone; two null MD5s count as unchanged.
		return !ObjectUtils.equals(versionPreviouslyUploaded.getContentMD5(), version.getContentMD5());
	}

	public Version getDefaultPrevVersionToDiff(User user, Version version)
	{
		LogicalVersion prev = DataModelUtils.getDefaultPrevVersionToDiff(user, this, version);
		if (prev != null)
			return prev.getRealVersion();
		else
			return null;
	}

	/**
	 * Purges the review's internal caches.
	 */
	final void purgeInternalCaches()
	{
		// Assignment objects are also purged from the engine cache before the list is dropped.
		getEngine().purgeFromCache(assignmentCache);

		assignmentCache = null;
		changelistJoins = null;
		commentCache = null;
		commentsByVersionIdCache = null;
		defectCache = null;
		conversations = null;
		
		userAbbreviationCache = null;
		reviewDeadline = null;
		
		// Both canonical maps are cleared together, so precacheCanonicalChangelists() rebuilds
		// them as a pair.
		canonicalChangelistCacheByScm = null;
		canonicalChangelistCacheByScmConfig = null;
	}


	// ----------------------------------------------------
	//               User-defined field methods
	// ----------------------------------------------------

	/**
	 * Returns the user defined field sets for the review, as defined on the template.
	 */
	public MetaDataObject getUserDefinedFields()
	{
		return getTemplate().getUserDefinedReviewFields(this);
	}

	public MetaDataObject getParticipantFields()
	{
		return getTemplate().getUserDefinedParticipantFields(this);
	}
	
	/**
	 * Returns the purpose field, or empty text if there is no purpose field in the current template.
	 *
	 * @return the purpose, if applicable.
	 */
	public String getPurpose()
	{
		// If there is a custom purpose field, handle it.
		if (getUserDefinedFields().getKeys().contains(REVIEW_PURPOSE))
			return getUserDefinedFields().getString(REVIEW_PURPOSE, "");

		// Otherwise, return empty text.
		return "";
	}


	/**
	 * Sets the purpose field, if applicable.
	 *
	 * @param purpose the purpose.
	 */
	public void setPurpose(String purpose)
	{
		// Note that we will ignore a purpose if it's not handled by the template.
		if (getUserDefinedFields().getKeys().contains(REVIEW_PURPOSE))
			getUserDefinedFields().setString(REVIEW_PURPOSE, purpose);
	}

	/**
	 * Returns the overview field, or empty text if there is no overview field in the current template.
	 *
	 * @return the overview, if applicable.
	 */
	public String getOverview()
	{
		// If there is a custom overview field, handle it.
		if (getUserDefinedFields().getKeys().contains(REVIEW_OVERVIEW))
			return getUserDefinedFields().getString(REVIEW_OVERVIEW, "");

		// Otherwise, return empty text.
		return "";
	}


	/**
	 * Sets the overview field, if applicable.
	 *
	 * @param overview the overview.
	 */
	public void setOverview(String overview)
	{
		// Note that we will ignore an overview if it's not handled by the template.
		if (getUserDefinedFields().getKeys().contains(REVIEW_OVERVIEW))
			getUserDefinedFields().setString(REVIEW_OVERVIEW, overview);
	}

	/**
	 * If the version is a deletion, then just return an empty list.
	 * Otherwise returns the previous versions in the file history, newest first, limited to reviewed
	 * versions unless the base is to be included.
	 * @param version
	 * @param includeBase if the base should be included
	 * @return a list of reviewable versions as desribed above
	 */
   public Version[] getReviewableRelatedVersions(Version version, boolean includeBase)
	{
		// Deleted versions have no reviewable predecessors.
		if (version.getChangeType().equals(ChangeType.DELETED))
			return new Version[ 0 ];

		ArrayList<Version> results = new ArrayList<Version>( 30 );

		LogicalFileHistory lfh = getCanonicalLogicalFileHistory(version);
		// Walks newest to oldest starting at the version's previous entry. Base versions are
		// included only on request.
		for (LogicalVersion lv : lfh.reverseOrder(lfh.getLogicalVersion(version).getPrevious()))
		{
			if (includeBase || lfh.isReviewedVersion(lv))
				results.add(lv.getRealVersion());
		}

		return results.toArray(Version.EMPTY_ARRAY);
	}

	public Iterable<LogicalChangelist> getCanonicalLogicalChangelists()
	{
		return getCanonicalLogicalChangelistsByScm().values();
	}

	Map<Scm, LogicalChangelist> getCanonicalLogicalChangelistsByScm()
	{
		precacheCanonicalChangelists();
		return canonicalChangelistCacheByScm;
	}

	Map<ScmConfig, LogicalChangelist> getCanonicalLogicalChangelistsByScmConfig()
	{
		precacheCanonicalChangelists();
		return canonicalChangelistCacheByScmConfig;
	}

	private void precacheCanonicalChangelists()
	{
		// Both maps are built together and purged together. If either is missing, both are
		// rebuilt.
		if (canonicalChangelistCacheByScm == null ||
		    canonicalChangelistCacheByScmConfig == null)
		{
			LogicalChangelistFactory factory = new LogicalChangelistFactory();
			Collection<LogicalChangelist> changelists = factory.createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_ALL, getChangelists());
			HashMap<Scm, LogicalChangelist> byScm = new HashMap<Scm, LogicalChangelist>();
			HashMap<ScmConfig, LogicalChangelist> byScmConfig = new HashMap<ScmConfig, LogicalChangelist>();
			for (LogicalChangelist changelist : changelists)
			{
				Scm scm = changelist.getScm();
				// Each logical changelist is indexed by its Scm, and by its ScmConfig when there
				// is one. A later entry with the same key replaces an earlier one.
				byScm.put(scm, changelist);
				if (scm.getScmConfig() != null)
					byScmConfig.put(scm.getScmConfig(), changelist);
			}

			// Save unmodifiable versions of these and we're on our merry way.
			canonicalChangelistCacheByScm = Collections.unmodifiableMap(byScm);
			canonicalChangelistCacheByScmConfig = Collections.unmodifiableMap(byScmConfig);
		}

	}

	/**
	 * Pulls the logical changelist for the provided changelist.  Throws an exception if this changelist
	 * is not actually included in the review.
	 */
	public LogicalChangelist getCanonicalLogicalChangelist(Changelist changelist)
	{
		// Find if we have this changelist itself
		Map<Scm, LogicalChangelist> canonicalChangelistsByScm = getCanonicalLogicalChangelistsByScm();
		Scm scm = changelist.getScm();
		LogicalChangelist logicalChangelist = canonicalChangelistsByScm.get(scm);
		// If the exact Scm is not found, the lookup falls back to the ScmConfig, so a changelist
		// whose Scm object differs but shares a configuration still resolves.
		if (logicalChangelist == null)
		{
			// If not, try again by the SCM configuration.
			Map<ScmConfig, LogicalChangelist> canonicalChangelistsByScmConfig = getCanonicalLogicalChangelistsByScmConfig();
			logicalChangelist = (LogicalChangelist)canonicalChangelistsByScmConfig.get(scm.getScmConfig());
		}

		if (logicalChangelist == null)
			throw new IllegalArgumentException("The provided changelist is not included in this review.");

		return logicalChangelist;
	}

	/**
	 * Gets the canonical logical file history representing the logical file history as defined by the SCM-specific
	 * versions contained in the review.
	 *
	 * @param version the version to find the file history of.
	 * @return the logical file history including the version provided.
	 * @throws IllegalArgumentException if the version provided is not included in this review.
	 */
	public LogicalFileHistory getCanonicalLogicalFileHistory(Version version)
	{
		LogicalChangelist changelist;
		try
		{
			changelist = getCanonicalLogicalChangelist(version.getChangelist());
		}
		catch(IllegalArgumentException iae)
		{
			// The exception is thrown again with a message about the version; the changelist
			// failure is kept as its cause.
			throw new IllegalArgumentException("The provided version in not included in this review.", iae);
		}

		// The changelist can be in the review while this particular version is not; that case also
		// throws.
		LogicalFileHistory result = changelist.getFileHistory(version);
		if (result == null)
			throw new IllegalArgumentException("The provided version is not included in this review.");

		return result;
	}
	
	
	public void attach(User user, String key, InputStream content) throws IOException, PermissionException
	{
		try
		{
			Engine engine = getEngine();
			checkAttachmentKey(key);

			if (user == null)
				throw new IllegalArgumentException("User must not be null.");

			if (!canAccessContent(user))
				throw new PermissionException(getReviewAccess().getWhyIsNotAllowedToAccessContent(user, this));
		
			String md5;
			try
			{
				// The whole stream is read into memory; the buffer starts at 1 MiB and grows. The
				// digest is read only after the copy ends, so it covers every byte. Content is
				// stored under its MD5 hex, so identical attachments share one stored object.
				MessageDigest digest = MessageDigest.getInstance("MD5");
				DigestInputStream digester = new DigestInputStream(content, digest);
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 1024);
				IOUtils.copy(digester, baos);
				md5 = Hashing.getHexFromBytes(digester.getMessageDigest().digest());
				
				engine.getLargeObjectStore().save(md5, new ByteArrayInputStream(baos.toByteArray()), new NullProgressMonitor());
			}
			catch (NoSuchAlgorithmException e)
			{
				// Every Java platform must provide MD5, so this is not treated as a recoverable
				// error.
				throw new AssertionError("No MD5 algorithm available.");
			}
			
			// The key maps to the content MD5 in review metadata. Attaching again under the same
			// key points it at the new content.
			MetaDataObject metaData = getAttachmentMetadata(engine, key);
			metaData.setString(key, md5);
			metaData.save(true);
			engine.reviewEventCreate(this, EventType.ATTACHMENT_ATTACHED, user, null);
		}
		finally
		{
			// Always close the provided input stream.
			IOUtils.closeQuietly(content);
		}
	}


	public InputStream getAttachment(User user, String key) throws IOException, PermissionException 
	{
		Engine engine = getEngine();
		checkAttachmentKey(key);

		if (user == null)
			throw new IllegalArgumentException("User must not be null.");
		
		if (!canAccessContent(user))
			throw new PermissionException(getReviewAccess().getWhyIsNotAllowedToAccessContent(user, this));
		
		MetaDataObject metaData = getAttachmentMetadata(engine, key);
		// The attachment is found through the MD5 stored under the key, not by the key itself.
		String md5 = metaData.getString(key);
			
		return engine.getLargeObjectStore().load(md5);
	}
	
	
	private MetaDataObject getAttachmentMetadata(Engine engine, String key)
	{
		// The description is built on each call. Values are limited to MAX_TITLE_LENGTH, which is
		// also the limit on keys.
		MetaDataDescription description = engine.metaDataDescriptionCreate(REVIEW_ATTACHMENTS_CATEGORY, key, null, 0,
			  MetaDataDescription.Type.STRING, 0, MAX_TITLE_LENGTH, null, Review.class, false);
		
		MetaDataObject metaData = MetaDataObject.createFromFields(engine, Collections.singletonList(description), this);
		
		return metaData;
	}
	
	
	private void checkAttachmentKey(String key) throws IllegalArgumentException
	{
		if (key == null)
			throw new IllegalArgumentException("No name provided.");

		if (key.length() == 0)
			throw new IllegalArgumentException("Name must not be empty.");

		// Keys are limited to the same 255 characters as the metadata field length.
		if (key.length() > MAX_TITLE_LENGTH)
			throw new IllegalArgumentException("Attachment name too long: " + key.length());
		
		// matches() tests the whole string. The '*' would accept an empty key, but empty keys were
		// rejected above.
		if (!key.matches("[a-zA-Z0-9._]*"))
			throw new IllegalArgumentException("Invalid characters in name: " + key);
	}
	

	private Map<User, String> userAbbreviationCache = null;
	private Map<Scm, LogicalChangelist> canonicalChangelistCacheByScm = null;
	private Map<ScmConfig, LogicalChangelist> canonicalChangelistCacheByScmConfig = null;
	private ReviewDeadline reviewDeadline = null;

	// ----------------------------------------------------
	//                Administrative
	// ----------------------------------------------------

	/**
	 * Creates the default meta-data for Reviews in the database.
	 */
	static void createSystemMetaData(Engine engine)
	{
		List<MetaDataDescription> descs = getUserDefinedFieldMetaData(engine);

		// without any custom review fields, create the overview field
		if (descs.isEmpty())
		{
			// The built-in Overview field is created only when no custom review fields exist.
			CustomFieldBuilder.reviewField(REVIEW_OVERVIEW, CustomFieldBuilder.Type.BIG_STRING).setSequence(1).build(engine);
		}

		engine.metaDataDescriptionCreate(INTERNAL_METADATA_FIELDS,
		                                 INTERNAL_METADATA_CONSOLIDATED,
		                                 MetaDataDescription.Type.CHARACTER,
		                                 Review.class);
		engine.metaDataDescriptionCreate(INTERNAL_METADATA_FIELDS,
		                                 INTERNAL_METADATA_RESTRICTED_UPLOAD,
		                                 MetaDataDescription.Type.CHARACTER,
		                                 Review.class);
		MetaDataObject defaultMetaObject = MetaDataObject.createForDefaults(engine, INTERNAL_METADATA_FIELDS);
		// 'D' makes upload restriction follow the system setting. Consolidation defaults to off.
		defaultMetaObject.setCharacter(INTERNAL_METADATA_RESTRICTED_UPLOAD, Character.valueOf('D'));
		defaultMetaObject.setCharacter(INTERNAL_METADATA_CONSOLIDATED, Engine.CHAR_N);
	}


	private static List<MetaDataDescription> getUserDefinedFieldMetaData(Engine engine)
	{
		return engine.metaDataDescriptionsForCategory(REVIEW_CUSTOM_FIELDS);
	}

}
