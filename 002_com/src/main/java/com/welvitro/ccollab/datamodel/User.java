package com.welvitro.ccollab.datamodel;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.VersionOrder;
import com.welvitro.ccollab.datamodel.client.VersionOrder.IVersionOrderVisitor;
import com.welvitro.collections.PathTree.ChildrenStyle;
import com.welvitro.collections.SetByCompare;
import com.welvitro.util.Hashing;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.util.Workweek;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static com.welvitro.ccollab.datamodel.Engine.CHAR_N;
import static com.welvitro.ccollab.datamodel.Engine.CHAR_Y;
import static com.welvitro.ccollab.datamodel.Engine.MIN_DATABASE_DATE;
import static com.welvitro.util.CompareUtils.compareDates;
import static com.welvitro.util.Strings.substringClamped;
import static com.welvitro.util.UtcDateUtils.UTC;

/**
 * A user account.
 *
 */
public final class User extends EngineObjectBase<User,UserData> implements IDropDownItem
{

	public static final User[] EMPTY_ARRAY = new User[0];

	/**
	 * Most rows that one action item lookup reads.
	 */
	static int MAX_RESULTS = 1000;

	/** Amount of time (milliseconds) that must elapse since last activity
	 *	before the current activity will be logged to the database.
	 */
	public static final long LAST_ACTIVITY_UPDATE_THRESHOLD_MS = 5*60*1000;

	public static final int MIN_INITIALS_LENGTH = 2;
	public static final int MAX_INITIALS_LENGTH = 8;

	public static final int MIN_TAB_WIDTH = 1;
	public static final int MAX_TAB_WIDTH = 80;
	public static final int DEFAULT_TAB_WIDTH = 4;

	static final int DEFAULT_WORKDAY_START_HOUR = 9;
	static final int DEFAULT_WORKDAY_END_HOUR = 17;

	/**
	 * Constructs a user object.
	 *
	 * @param engine the database engine instance
	 * @param data the user data
	 */
	public User(Engine engine, UserData data)
	{
		super(engine, data);
	}

	public static boolean isGroupAdmin(User user)
	{
		return !Iterables.isEmpty(user.getEngine().groupsByAdmin(user));
	}

	/**
	 * More descriptive name: GetComparatorByDisplayName vs. GetComparator.
	 *
	 * @return comparator by display name
	 */
	public static Comparator<User> getComparatorByDisplayName()
	{
		return COMPARATOR_BY_DISPLAY_NAME;
 	}

	private static final Comparator<User> COMPARATOR_BY_DISPLAY_NAME = new Comparator<User>()
	{
		public int compare(User x, User y)
		{
			return x.getDisplayName().compareToIgnoreCase(y.getDisplayName());
		}
	};

    private Set<GroupDescription> groupsCanAssociateWithReviewsCache;

	private static boolean allCharactersInBlocks(CharSequence cs, Collection<Character.UnicodeBlock> blocks)
	{
		for (int idx = 0; idx < cs.length(); idx++) {
			char c = cs.charAt(idx);
			if (!blocks.contains(Character.UnicodeBlock.of(c))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "[user:" + getId() + ":" + getLogin() + "]";
	}

	public String getLogin()
	{
		return data.login;
	}

	public boolean setLogin(String login)
	{
		if (login == null || login.length() <= 0 || getId() == 1) {
			return false;
		}
		if (login.equals(data.login)) {
			return true;
		}
		User userWithLogin = getEngine().userByLogin(login);
		if (userWithLogin != null && !this.equals(userWithLogin)) {
			return false;
		}
		data.login = login;
		return true;
	}

	public String getPasswordHash()
	{
		return data.password;
	}

	public void setPasswordHash(String password)
	{
		data.password = (password==null? Hashing.MD5_EMPTY : password);
	}

	public void setPasswordPlainText(String password)
	{
		setPasswordHash(password==null? Hashing.MD5_EMPTY : Hashing.getPasswordHash(password));
	}

	public String getDisplayName()
	{
		if (getId() == 1) {
			return "Administrator";
		}
		if (!isRealNameConfigured())
			return getLogin();
		else
			return data.name;
	}
	
	public boolean isRealNameConfigured()
	{
		return StringUtils.isNotBlank(data.name);
	}

	/**
	 * WARNING:  This should only be used by the client UI code.  Other code should use the getDisplayName()
	 * which always returns a non-empty string describing the user.
	 *
	 * @return real name of user
	 */
	public String getRealName()
	{
		return data.name;
	}

	public void setRealName(String name)
	{
		if (name != null && name.length() > 0) {
			data.name = name;
		}
	}

	public String getEmail()
	{
		return (data.email == null ? "" : data.email);
	}

	public void setEmail(String email)
	{
		if (email != null) {
			data.email = email;
		}
	}

	public String getPhone()
	{
		return (data.phone == null ? "" : data.phone);
	}

	public void setPhone(String phone)
	{
		if (phone == null || phone.length() == 0) {
			data.phone = "";
		}
		else {
			data.phone = phone;
		}
	}

	public Date getLastLogin()
	{
		return data.lastLogin;
	}

	public void setLastLogin(String source)
	{
		Date now = UTC();
		setLastLogin(now);
		logLicenseEvent("login", source);
		
		//Keep the last logout from lying in the future
		Date lastLogout = getLastLogout();
		if (compareDates(now, lastLogout) < 0) {
			Date justNow = new Date(now.getTime() - 1);
			log.warn("Set last login, but last logout is in the future (" + lastLogout + ")!  Overwriting to just now.");
			setLastLogout(justNow);
		}
	}
	
	void setLastLogin(Date date)
	{
		data.lastLogin = date;
	}

	public Date getLastLogout()
	{
		return data.lastLogout;
	}

	void setLastLogout(Date date)
	{
		data.lastLogout = date;
	}

	public void setLastLogout(String source)
	{
		Date now = UTC();
		setLastLogout(now);
		logLicenseEvent("logout", source);
		
		//Keep the last login from lying in the future
		Date lastLogin = getLastLogin();
		if (compareDates(now, lastLogin) < 0) {
			Date justNow = new Date(now.getTime() - 1);
			log.warn("Set last logout, but last login is in the future (" + lastLogin + ")!  Overwriting to just now.");
			setLastLogin(justNow);
		}
	}

	public Date getLastActivity()
	{
		return data.lastActivity;
	}

	void setLastActivity(Date date)
	{
		data.lastActivity = date;
		if (!isLoggedIn()) {
			setLastLogin(date);
		}
	}

	/**
	 * Updates the last activity date of this user.
	 * <p>
	 * It only updates if it has been longer than {@link #LAST_ACTIVITY_UPDATE_THRESHOLD_MS}
	 * since the last update.
	 * </p>
	 *
	 * @param  forceUpdate  if true, forces an update regardless of how recently
	 *                       an update was done
	 * @param  source  causes for the last activity date update
	 *
	 * @see  #LAST_ACTIVITY_UPDATE_THRESHOLD_MS
	 */
	public void updateLastActivity(boolean forceUpdate, String source)
	{
		Date now = UTC();
		if (forceUpdate || !isLoggedIn() || now.getTime() - getLastActivity().getTime() > LAST_ACTIVITY_UPDATE_THRESHOLD_MS) {
			setLastActivity(now);
			logLicenseEvent("renew", source);
		}
	}

	public boolean hasLoggedInBefore()
	{
		return compareDates(getLastLogin(), MIN_DATABASE_DATE) > 0;
	}

	public boolean isLoggedIn()
	{
		if (!hasLoggedInBefore())
			return false;
		if (compareDates(getLastLogout(), MIN_DATABASE_DATE) <= 0)
			return true;
		return compareDates(getLastLogin(), getLastLogout()) > 0;
	}

	public long getIdleTime()
	{
		if (!hasLoggedInBefore())
			return -1;
		return System.currentTimeMillis() - getLastActivity().getTime();
	}

	/**
	 * Returns whether this is a fixed seat or not.
	 * The system administrator, inactive users, users who have never logged in,
	 * and users idle for more than 30 days are not.
	 *
	 * @return true if this user is a fixed seat user
	 */
	public boolean isFixedSeat()
	{
		if (isSystemAdministrator()) {
			return false;
		}
		if (!hasLoggedInBefore()) {
			return false;
		}
		if (!isActive()) {
			return false;
		}
		if (getIdleTime() > 2592000000L) { // 30 days
			return false;
		}
		return true;
	}

	/**
	 * Returns whether this is a floating seat user: a fixed seat user who is
	 * logged in and has been active within the last hour.
	 *
	 * @return true if this user is a floating seat user
	 */
	public boolean isFloatingSeat()
	{
		if (!isFixedSeat()) { 
			return false;
		}
		if (!isLoggedIn()) {
			return false;
		}
		if (getIdleTime() > 3600000L) { // 1 hour
			return false;
		}
		return true;
	}

	/**
	 * Is the user active, logged in and idle for more than an hour?
	 * Never true for the system administrator.
	 *
	 * @return true if the license of this user needs to be checked
	 */
	public boolean isLicenseCheckNeeded()
	{
		if (isSystemAdministrator()) {
			return false;
		}
		if (!isActive()) {
			return false;
		}
		if (!isLoggedIn()) {
			return false;
		}
		if (getIdleTime() <= 3600000L) { // 1 hour
			return false;
		}
		return true;
	}

	public boolean isAdministrator()
	{
		if (data.admin != null && data.admin == 'Y') {
			return true;
		}
		return isSystemAdministrator();
	}

	/**
	 * Sets the administrator flag.  The system administrator is always
	 * reported as an administrator by isAdministrator() regardless of this flag.
	 *
	 * @param admin true if the user is admin
	 */
	public void setIsAdministrator(boolean admin)
	{
		data.admin = (admin? 'Y' : 'N');
	}

	public boolean isSystemAdministrator()
	{
		return this.equals(getEngine().userGetSystem());
	}

	/**
	 * The result determined from this method is not cached.
	 *
	 * @return true if the user is allowed to participate in reviews
	 */
	public boolean isAllowedToReview()
	{
		return Strings.isNullOrEmpty(getWhyNotAllowedToReview());
	}

	/**
	 * Returns a String describing why the user is not allowed to review,
	 * or <code>null</code> if this User is allowed to review.
	 *
	 * @return a description of why this User is not allowed to review
	 */
	public String getWhyNotAllowedToReview()
	{
		if (!isActive()) {
			return "User is not active";
		}
		if (isSystemAdministrator() && !getEngine().getSystemGlobals().getAllowSysadminReviews()) {
			return "The system administrator is not allowed to perform Reviews";
		}
		return null;
	}

	public boolean isEnabled()
	{
		return isActive();
	}

	public boolean isActive()
	{
		if (data.active != null && data.active == 'Y') {
			return true;
		}
		if (isSystemAdministrator()) {
			//
			//  The system administrator must always be active, so repair the flag.
			//
			log.error("System Administrator account was found disabled and has been re-enabled");
			setActive(true);
			return true;
		}
		return false;
	}

	public void setActive(boolean active)
	{
		if (!active && isSystemAdministrator()) {
			log.error("Error: Cannot disable System Admin account");
			throw new DataModelException("Error: Cannot disable System Admin account");
		}
		data.active = (active ? CHAR_Y : CHAR_N);
	}

	public boolean wantTutorials()
	{
		return data.tutorials == 'Y';
	}

	public void setTutorialMode(boolean yes)
	{
		data.tutorials = (yes ? CHAR_Y : CHAR_N);
	}

	public String getGuid()
	{
		return data.guid;
	}

	public void setGuid(String guid)
	{
		data.guid = guid;
	}

	public VersionOrder getPreferredVersionOrder()
	{
		return VersionOrder.getEnumeration(getPrefs().getChar("versionOrder"));
	}

	public ScmConsolidationMethod getPreferredScmConsolidationMethod()
	{
		return ScmConsolidationMethod.getFromCode("" + getPrefs().getChar(SCM_CONSOLIDATION_METHOD));
	}

	public Comparator<Version> getVersionComparator()
	{
		return getPreferredVersionOrder().accept(new IVersionOrderVisitor<Comparator<Version>>()
		{
			public Comparator<Version> visitAlphabetical()
			{
				return Version.getComparatorByPath();
			}

			public Comparator<Version> visitUpload()
			{
				return Version.getComparatorByDate();
			}
		});
	}

	public Comparator<Version> getEffectiveVersionComparator()
	{
		if (ChildrenStyle.FLAT.equals(getPreferredView())) {
			return getVersionComparator();
		} else {
			return Version.getComparatorByPathShallowFirst();
		}
	}

	public void setPreferredVersionOrder(VersionOrder versionOrder)
	{
		getPrefs().setChar("versionOrder", versionOrder.getValue().charValue());
	}

	public void setPreferredScmConsolidationMethod(ScmConsolidationMethod method)
	{
		getPrefs().setChar(SCM_CONSOLIDATION_METHOD, method.getCode().charAt(0));
	}

	public ChildrenStyle getPreferredView()
	{
		return getPrefs().getEnum(ChildrenStyle.COMPRESSED_TREE);
	}

	public void setPreferredView(ChildrenStyle view)
	{
		getPrefs().setEnum(view);
	}

	/**
	 * Returns a list of notifications for this user.
	 *
	 * @param maxResults is the max results to return
	 * @return a list of notifications
	 */
	public List<Notification> getNotifications(int maxResults)
	{
		Iterator<Notification> iter = getEngine().notificationsFind(null, this, null);
		return Lists.newArrayList(Iterators.limit(iter, maxResults));
	}

	/**
	 * Returns a list of the users notification subscriptions.
	 *
	 * @return a list of the users notification subscriptions.
	 */
	public List<Subscription> getSubscriptions()
	{
		return getEngine().subscriptionsFindBySubscriber(this);
	}

	public List<Review> getReviewsCanUploadChangelists(String scmChangelistId)
	{
		if (getEngine().getImplData() == null) {
			try {
				@SuppressWarnings("unchecked")
				List result = getEngine().getImplProxy().reviewsCanUploadChangelists(this, scmChangelistId);
				List<Review> reviews = new ArrayList<Review>(result.size());
				for (int k = 0; k < result.size(); k++) {
					reviews.add(getEngine().loadEngineObjectById(Review.class, (Integer) result.get(k)));
				}
				return reviews;
			} catch (Exception e) {
				getEngine().getLog().warn("server-side reviewsCanUploadChangelists() not available; using local implementation.", e);
			}
		}
		SetByCompare<Review> candidates = new SetByCompare<Review>();
		List<ActionItem> actionItems = getActionItems();
		for (ActionItem item: actionItems) {
			if (item.getReview() != null)
				candidates.add(item.getReview());
		}
		//  Include reviews in Annotation and Planning, and reviews of the last 21 days.
		if (getEngine().getImplData() != null) {
			candidates.addAll(getEngine().reviewsFind(1000, null, null, null, null, Phase.PLANNING));
			candidates.addAll(getEngine().reviewsFind(1000, null, null, null, null, Phase.ANNOTATING));
			candidates.addAll(Arrays.asList(getEngine().reviewsFind(1000, UTC(System.currentTimeMillis() - 1814400000L), null, getDisplayName())));
		}
		ArrayList<Review> reviews = new ArrayList<Review>(candidates.size());
		for (Review review: candidates) {
			review.purgeInternalCaches();
			if (review.getNoChangelistAttachMessage(this, scmChangelistId) == null) {
				reviews.add(review);
			}
		}
		Collections.sort(reviews);
		return reviews;
	}

	/**
	 * Returns all of the action items that this user must take action on.
	 *
	 * @return a list of all of the action items that this user must take action on
	 */
	public List<ActionItem> getActionItems()
	{
		if (getEngine().getImplProxy() != null) {
			List<Map> notificationData = getEngine().getImplProxy().actionItemsGet(this);
			List<ActionItem> result = Lists.newArrayListWithCapacity(notificationData.size());
			for (Map dataMap: notificationData) {
				NotificationData data = new NotificationData();
				data.fromMap(dataMap);
				result.add(new ActionItem(getEngine(), data));
			}
			return result;
		}
		else {
			List<Assignment> assignmentsFindForActionItems = getEngine().assignmentsFindForActionItems(1000, this);
			List<ActionItem> result = Lists.newArrayListWithExpectedSize(assignmentsFindForActionItems.size());

			if (!assignmentsFindForActionItems.isEmpty()) {
				HashSet<Integer> reviewIds = new HashSet<Integer>(assignmentsFindForActionItems.size());
				for (Assignment assignment : assignmentsFindForActionItems) {
					reviewIds.add(assignment.getRawData().reviewId);
				}
				getEngine().loadByIds(ReviewData.class, reviewIds);

				Set<Review> reviewsSeenReviewPoolAssignment = new HashSet<Review>(assignmentsFindForActionItems.size());
				for (Assignment assignment : assignmentsFindForActionItems) {
					Review review = assignment.getReview();
					if (review == null) {
						continue;
					}
					Phase phase = review.getPhase();

					ActionItem item = null;
					if (assignment.isUnassignedReviewPool()) {
						//  Only one unassigned Respond item will be returned for potentially many unassigned reviewer assignments
						if (!reviewsSeenReviewPoolAssignment.contains(review) && !review.isParticipant(this)) {
							item = ActionItem.create(getEngine(), this, review, null, ActionItemType.REVIEW_POOL_RESPOND, (Todo) null);
							reviewsSeenReviewPoolAssignment.add(review);
						}
					}
					else if (AssignmentState.ACTIVE.equals(assignment.getState())) {
						if (phase == Phase.INSPECTING) {
							if (assignment.getRole().isPassiveAuthor()) {
								if (review.userHasUnreadComments(this)) {
									item = ActionItem.create(getEngine(), this, review, null, ActionItemType.REVIEW_IN_PROGRESS_RESPOND, (Todo) null);
								}
								else {
									item = ActionItem.create(getEngine(), this, review, null, ActionItemType.REVIEW_WAITING_FOR_COMMENT, (Todo) null);
								}
							}
							else {
								item = ActionItem.create(getEngine(), this, review, null, ActionItemType.REVIEW_IN_PROGRESS_ATTACK, (Todo) null);
							}
						}
						else if (phase == Phase.REWORK) {
							item = ActionItem.create(getEngine(), this, review, null, ActionItemType.REVIEW_IN_REWORK, (Todo) null);
						}
					}
					else if (assignment.isFinished() && phase == Phase.INSPECTING) {
						item = ActionItem.create(getEngine(), this, review, null, ActionItemType.REVIEW_WAITING_FOR_REVIEWERS, (Todo) null);
					}
					//  Reviewer is waiting for author to respond
					else if (assignment.isWaiting()) {
						if (phase == Phase.INSPECTING) {
							item = ActionItem.create(getEngine(), this, review, null, ActionItemType.REVIEW_WAITING_FOR_COMMENT, (Todo) null);
						}
						else if (phase == Phase.REWORK) {
							item = ActionItem.create(getEngine(), this, review, null, ActionItemType.REVIEW_WAITING_FOR_REWORK, (Todo) null);
						}
					}
					else if (phase == Phase.ANNOTATING) {
						if (assignment.getRole().isAuthor()) {
							ActionItemType type = review.getUnassignedReviewPoolAssignments().isEmpty() ?
									ActionItemType.REVIEW_ANNOTATING_REQUEST : ActionItemType.REVIEW_POOL_REQUEST;
							item = ActionItem.create(getEngine(), this, review, null, type, (Todo) null);
						} else {
							item = ActionItem.create(getEngine(), this, review, null, ActionItemType.REVIEW_ANNOTATING_RESPOND, (Todo) null);
						}
					}
					else if (phase == Phase.PLANNING && assignment.getRole().isAuthor() && !review.getCreator().equals(this)) {
						item = ActionItem.create(getEngine(), this, review, null, ActionItemType.REVIEW_IN_PLANNING, (Todo) null);
					}
					if (item == null || !review.canAccessContent(this)) {
						continue;
					}
					result.add(item);
				}
			}

			List<Review> reviews = getEngine().reviewsFind(1000, null, null, null, this, Phase.PLANNING);
			for (Review review: reviews) {
				result.add(ActionItem.create(getEngine(), this, review, null, ActionItemType.REVIEW_IN_PLANNING, (Todo) null));
			}

			//  ESigs are enabled
			if (getEngine().getSystemGlobals().getEnableESigs()) {
				//  
				//  Query for assignments that are missing signatures.
				//
				List<Assignment> assignments = getEngine().assignmentsFindForSigning(this, Integer.MAX_VALUE);
				for (Assignment assignment : assignments) {
					if (SystemGlobals.isRequiredToSign(getEngine(), assignment.getRole())) {
						result.add(ActionItem.create(getEngine(), this, assignment.getReview(), null, ActionItemType.REVIEW_NEEDS_SIGNATURE, (Todo) null));
					}
					else {
						//
						//  The user is optional to sign.
						//
						result.add(ActionItem.create(getEngine(), this, assignment.getReview(), null, ActionItemType.REVIEW_WAITING_SIGNATURES, (Todo) null));
					}
				}
			}

			List<Todo> todos = getEngine().todoFind(this, null, Todo.Status.OPEN, null, 1000);
			for (Todo todo : todos) {
				ActionItem actionItem = todo.getActionItem();
				if (actionItem == null) {
					getLog().warn("null action item for Todo: " + todo);
					continue;
				}
				result.add(actionItem);
			}

			//looking for misconfigured account here
			boolean userHasEmail = (getEmail() != null) && (getEmail().indexOf('@') > 0);
			boolean userHasFullName = isRealNameConfigured();
			if ((getId() > 1) && ( (!userHasEmail) || (!userHasFullName) )) {
				StringBuffer text = new StringBuffer();
				text.append("You haven't yet configured your basic preferences.  The following settings need particular attention:");
				if (!userHasFullName) {
					text.append("  Your full name.");
				}
				if (!userHasEmail) {
					text.append("  Your email address.");
				}

				result.add(ActionItem.create(getEngine(), this, (Review)null, text.toString() , ActionItemType.USER_NOT_CONFIGURED, (Todo) null));
			}

			Collections.sort(result);
			return result;
		}
	}

	public Review getLastReview(ReviewTemplate template)
	{
		//  Find the last Review that has the specified Template.  If the Template is null then just find the most recent Review.
		List<Review> recentReviews = getEngine().reviewsFindRecent(1, this, template, false);
		return SmartBearUtils.getFirstObject(recentReviews);
	}

	public ReviewTemplate getDefaultTemplate()
	{
		//  Without support for multiple workflows it should be the "simple" template.
		if (!Product.getFeatures().supportsMultipleWorkflows()) {
			return ReviewTemplate.getSimpleTemplate(getEngine());
		}
		//  Else, The default should be the last participated in Review
		Review lastReview = getLastReview(null);
		if (lastReview != null) {
			ReviewTemplate lastTemplate = lastReview.getTemplate();
			if (lastTemplate.isActive()) {
				return lastTemplate;
			}
		}
		//  Else, the default should be the ReviewTemplate marked as the default.
		return getEngine().reviewTemplateGetDefault();
	}

	public Set<GroupDescription> getGroupsCanAssociateWithReviews()
	{
	    if (groupsCanAssociateWithReviewsCache == null) {
	        groupsCanAssociateWithReviewsCache = getEngine().groupsUserCanAssociateWithReviews(this);
	    }
	    return groupsCanAssociateWithReviewsCache;
	}

	public GroupDescription getDefaultGroupToAssociateWithReview()
	{
	    Review recentReview = SmartBearUtils.getFirstObject(getEngine().reviewsFindRecent(1, this, null, true));
	    Set<GroupDescription> groups = getGroupsCanAssociateWithReviews();
	    GroupDescription defaultGroup = null;
	    if (recentReview == null || !groups.contains(recentReview.getGroup()) ||
	    		recentReview.getGroup().isReportingOnly() || !recentReview.getGroup().isActive()) {
	        List<GroupDescription> groupsList = new ArrayList<GroupDescription>(groups);
	        Collections.sort(groupsList, GroupDescription.ALPHA_BY_TITLE);
	        for (GroupDescription group : groupsList) {
	        	if (!group.isReportingOnly() && group.isActive()) {
	        		defaultGroup = group; 
	        		break;
	        	}
	        }
	    }
	    else {
	        defaultGroup = recentReview.getGroup();
	    }
	    return defaultGroup;
	}


	/** Formats the date in "yyyy-MM-dd" format. This method will return "N/A" for null.
	* @param date the date
	* @return a formatted date string */
	public String getFormattedDate(Date date)
 	{
		if (date == null)
			return "N/A";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(getTimeZone());
		return dateFormat.format(date);
	}

	/**
	 * Formats the date according to current {@link User#getTimeZone()} in <i>yyyy-MM-dd HH:mm</i>
	 * format. This method will return "N/A" for null.
	 *
	 * @return a formatted date string
	 */
	public String getFormattedDateTime(Date date)
 	{
		if (date == null)
			return "N/A";
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		datetimeFormat.setTimeZone(getTimeZone());
		return datetimeFormat.format(date);
	}

	/**
	 * Formats the date according to current {@link User#getTimeZone()} in <i>HH:mm:ss</i>
	 * format. This method will return "N/A" for null.
	 *
	 * @return a formatted date string
	 */
	public String getFormattedTime(Date date)
 	{
		if (date == null)
			return "N/A";
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		timeFormat.setTimeZone(getTimeZone());
		return timeFormat.format(date);
	}

	public TimeZone getTimeZone()
	{
		String tzString = getPrefs().getString(TIME_ZONE);
		if (StringUtils.isNotBlank(tzString)) {
			return TimeZone.getTimeZone(tzString);
		} else {
			return TimeZone.getDefault();
		}
	}

	public void setTimeZone(TimeZone preference)
	{
		getPrefs().setString(TIME_ZONE, preference.getID());
	}

	public String getDisplayDate(Date date)
	{
		return UtcDateUtils.getDateString(date, getTimeZone());
	}

	public Workweek getWorkweek()
	{
		return new Workweek(getTimeZone(), DEFAULT_WORKDAY_START_HOUR * 60 * 60 * 1000L, DEFAULT_WORKDAY_END_HOUR * 60 * 60 * 1000L);
	}

	public static final int NOTIFICATION_NONE = 0;
	public static final int NOTIFICATION_MINIMAL = 1;
	public static final int NOTIFICATION_ALL = -1;

	public int getNotificationPreference()
	{
		return getPrefs().getInteger(NOTIFICATION);
	}

	public void setNotificationPreference(int preference)
	{
		getPrefs().setInteger(NOTIFICATION, preference);
	}

	public Integer getJiraDefaultProject()
	{
	    return getPrefs().getInteger(JIRA_DEFAULT_PROJECT);
	}

    public void setJiraDefaultProject(Integer proj)
    {
        getPrefs().setInteger(JIRA_DEFAULT_PROJECT, proj);
    }

    public enum CopyType {
		REJECTED(0),
		DESIRED(1);

		private final int preference;

		CopyType(int preference) { this.preference = preference; }

		public int getValue() { return preference; }
		public String getDisplayName() { return getPreference(); }
		public String getPreference() { return Integer.toString(preference); }

		public static CopyType getEnumeration(int number)
		{
			for (CopyType type : values()) {
				if (type.getValue() == number) {
					return type;
				}
			}
			// Fall back to REJECTED for unknown values.
			return REJECTED;
		}
	}

	/**
	 * @return null if the Unified Dashboard columns preference was never set.
	 */
	public List<String> getDashboardColumns()
	{
		final String dashboardColumnsStr = getPrefs().getString(DASHBOARD_COLUMNS);
		if (dashboardColumnsStr == null) {
			return null;
		}

		final List<String> dashboardColumnsList = new ArrayList<String>();
		if (!StringUtils.isEmpty(dashboardColumnsStr)) {
			dashboardColumnsList.addAll(Arrays.asList(dashboardColumnsStr.split(",")));
		}
		return dashboardColumnsList;
	}

	public CopyType getCopyPreference()
	{
		return CopyType.getEnumeration(getPrefs().getInteger(COPY_AUTHOR));
	}

	public void setCopyPreference(CopyType preference)
	{
		getPrefs().setInteger(COPY_AUTHOR, preference.getValue());
	}

	public static final Character DIFF_TYPE_SIDE_BY_SIDE = 'S';
	public static final Character DIFF_TYPE_OVER_UNDER = '0';

	public enum DiffVersionCompare
	{
		MOST_RECENT(0, "Two most current versions"),
		BASE(1, "Current vs. base version"),
		LATEST_ACCEPTED(2, "Current vs. latest Accepted"),
		FIRSTUPLOADED_LASTUPLOADED(3, "First Uploaded vs. Last Uploaded");


		private String description;
		private int value;

		private DiffVersionCompare(int value , String description)
		{
			this.value = value;
			this.description = description;
		}

		public String getDescription()
		{
			return description;
		}

		public int getValue()
		{
			return value;
		}

		public static DiffVersionCompare fromValue(int value)
		{
			DiffVersionCompare[] possibles = values();
			if (value < 0 || value >= possibles.length) {
				return BASE;
			}
			return possibles[value];
		}


	}

	public DiffVersionCompare getDefaultVersionPreference()
	{
		return DiffVersionCompare.fromValue(getPrefs().getInteger(DEFAULT_VERSION));
	}

	public void setDefaultVersionPreference(DiffVersionCompare preference)
	{
		getPrefs().setInteger(DEFAULT_VERSION, preference.getValue());
	}

	public void setCompactView(CompactViewSetting setting)
	{
		getPrefs().setString(COMPACT_VIEW, setting.getValue());
	}

	public CompactViewSetting getCompactViewSetting()
	{
		return CompactViewSetting.fromString(getPrefs().getString(COMPACT_VIEW));
	}

	public boolean useCompactView()
	{
		CompactViewSetting setting = getCompactViewSetting();
		if (CompactViewSetting.DEFAULT == setting) {
			return getEngine().getSystemGlobals().useCompactView();
		}
		return CompactViewSetting.ENABLED == setting;
	}

	/**
	 * Returns an abbreviation for each of the given users, growing the length
	 * from minLength up to MAX_INITIALS_LENGTH until they are distinct.
	 */
	public static Map<User, String> getAbbreviations(List<User> users, int minLength)
	{
		final int MAX_CHECK_LENGTH = 10000;
		// Find an abbreviation.
		String[] initials = new String[users.size()];
		minLength = Math.min(MAX_INITIALS_LENGTH, Math.max(MIN_INITIALS_LENGTH, minLength));
		boolean haveDup = false;
		for (int len = minLength; len <= MAX_INITIALS_LENGTH; len++) {
			for (int k = 0; k < initials.length; k++) {
				initials[k] = getAbbreviation(users.get(k), len);
			}
			haveDup = false;
			for (int k = 0; k < initials.length && !haveDup; k++) {
				for (int j = k + 1; j < initials.length && !haveDup; j++) {
					if (initials[k].equals(initials[j]) && !getAbbreviation(users.get(k), MAX_CHECK_LENGTH).equals(getAbbreviation(users.get(j), MAX_CHECK_LENGTH))) {
						haveDup = true;
					}
				}
			}
			if (!haveDup) {
				break;
			}
		}

		// If duplicates remain, disambiguate them with numeric suffixes.
		if (haveDup) {
			for (int k = 0; k < initials.length; k++) {
				int dupCounter = 1;
				for (int j = k + 1; j < initials.length; j++) {
					if (initials[j].equals(initials[k])) {
						initials[j] = initials[k] + (dupCounter++);
					}
				}
			}
		}

		HashMap<User, String> result = new HashMap<User, String>();
		for (int k = 0; k < initials.length; k++) {
			result.put(users.get(k), initials[k]);
		}

		return result;
	}

	/**
	 *  Splits a name into words at dashes, brackets, punctuation and separators.
	 */
	private static final Pattern NAME_SPLIT_PATTERN = Pattern.compile("(?:\\p{Pd}|\\p{Ps}|\\p{Pe}|\\p{Po}|\\p{Zs}|\\p{Zl}|\\p{Zp})+");
	public static final Set<Character.UnicodeBlock> KOREAN_UNICODE_BLOCKS = ImmutableSet.of(
		Character.UnicodeBlock.HANGUL_SYLLABLES,
		Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO,
		Character.UnicodeBlock.HANGUL_JAMO
	);

	static String getAbbreviation(User user, int numChars)
	{
		if (StringUtils.isEmpty(user.data.name)) {
			return WordUtils.capitalizeFully(substringClamped(user.data.login, 0, numChars));
		}
		String name = user.data.name;

		// If someone put in a "Last, First" name, flip that.
		int commaPos = name.indexOf(',');
		if (commaPos > 0) {
			name = name.substring(commaPos + 1).trim() + " " + name.substring(0, commaPos).trim();
		}
		name = name.replaceAll("['-]", "");
		String[] words = NAME_SPLIT_PATTERN.split(name);
		if (words.length == 0) {
			return substringClamped(canonicalizeForAbbreviation(user.data.login), 0, numChars);
		}
		if (words[0].length() >= 3 && allCharactersInBlocks(words[0].substring(0, 3), KOREAN_UNICODE_BLOCKS)) {
			return words[0].substring(0, 3);
		}
		if (words.length == 1) {
			return substringClamped(canonicalizeForAbbreviation(words[0]), 0, numChars);
		}
		String firstWord = words[0];
		String lastWord = words[words.length - 1];
		int nFromFirst = Math.min((numChars + 1) / 2, firstWord.length());
		int nFromLast = Math.min(numChars / 2, lastWord.length());
	
		if (nFromFirst + nFromLast < numChars) {
			// If we didn't get enough out of the first and last words, go
			// with all we can get.
			int shortfall = numChars - (nFromFirst + nFromLast);
			nFromFirst += shortfall;
			nFromLast += shortfall;
		}

		String firstPart = substringClamped(canonicalizeForAbbreviation(firstWord), 0, nFromFirst);
		nFromLast = numChars - firstPart.length();
		String secondPart = substringClamped(canonicalizeForAbbreviation(words[words.length - 1]), 0, nFromLast);
		return firstPart + secondPart;
	}

	/**
	 * Returns the name unchanged if it is already mixed case, otherwise
	 * with each word fully capitalized.
	 */
	static String canonicalizeForAbbreviation(String name)
	{
		if (isMixedCase(name)) {
			return name;
		}
		return WordUtils.capitalizeFully(name);
	}

	/**
	 * Returns true if the given string contains letters of at least two
	 * different cases (upper, lower or title case).
	 */
	static boolean isMixedCase(CharSequence cs)
	{
		if (cs.length() < 2) {
			return false;
		}
		// Get the type of the first character.
		int type = Character.getType(cs.charAt(0));
		int idx = 1;

		// Skip ahead to the first cased letter.
		for ( ;
			idx < cs.length()
				&& type != Character.TITLECASE_LETTER
				&& type != Character.UPPERCASE_LETTER
				&& type != Character.LOWERCASE_LETTER;
			type = Character.getType(cs.charAt(idx++))
		) ;
		// Look for a cased letter of a different type.
		while (idx < cs.length()) {
			int currType = Character.getType(cs.charAt(idx++));
			if (currType != type && (
				currType == Character.TITLECASE_LETTER
				|| currType == Character.UPPERCASE_LETTER
				|| currType == Character.LOWERCASE_LETTER))
			{
				return true;
			}
		}
		return false;
	}

	private static final String SYSTEM_USER_PREFS = "SystemUserPrefs";
	private static final String TIME_ZONE = "timeZone";
	private static final String NOTIFICATION = "notification";
	private static final String COPY_AUTHOR = "copyAuthor";
	private static final String DASHBOARD_COLUMNS = "dashboardColumns";
	private static final String DEFAULT_VERSION = "defaultVersion";
	private static final String VERSION_ORDER = "versionOrder";
	private static final String SCM_CONSOLIDATION_METHOD = "scmConsolidationMethod";
	private static final String COMPACT_VIEW = "compactView";
    private static final String JIRA_DEFAULT_PROJECT = "jiraDefaultProject";

	private MetaDataObject getPrefs()
	{
		return getMetaData(SYSTEM_USER_PREFS);
	}

	/**
	 * IDropDown implementation
	 */
	public String getValue()
	{
		return Integer.toString(getId());
	}

	/**
	 * IDropDown implementation
	 */
	public String getHelpText()
	{
		return null;
	}

	static void createSystemMetaData(Engine engine)
	{
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS,
				NOTIFICATION,
				MetaDataDescription.Type.INTEGER,
				NOTIFICATION_NONE,
				User.class);

		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS,
				TIME_ZONE,
				MetaDataDescription.Type.STRING,
				User.class);

		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS,
				COPY_AUTHOR,
				MetaDataDescription.Type.INTEGER,
				CopyType.REJECTED.getValue(),
				User.class);

		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS,
				DEFAULT_VERSION,
				MetaDataDescription.Type.INTEGER,
				0, // meta data default to most Recent
				User.class);

		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS,
				VERSION_ORDER,
				MetaDataDescription.Type.CHARACTER,
				User.class);
				
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS,
				SCM_CONSOLIDATION_METHOD,
				MetaDataDescription.Type.CHARACTER,
				User.class);
			
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS,
				COMPACT_VIEW,
				MetaDataDescription.Type.STRING,
				User.class);	
				
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS,
				ChildrenStyle.class.getSimpleName(),
				MetaDataDescription.Type.STRING,
				User.class);
		
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS,
				JIRA_DEFAULT_PROJECT,
				MetaDataDescription.Type.INTEGER,
				User.class);
								

		MetaDataObject defaults = MetaDataObject.createForDefaults(engine, SYSTEM_USER_PREFS);
		defaults.setInt(NOTIFICATION, NOTIFICATION_MINIMAL);
		//
		//  Set the default time zone to the system's default time zone.  
		//   
		defaults.setString(TIME_ZONE, UtcDateUtils.getSystemTimeZone().getID());
		defaults.setInt(COPY_AUTHOR, CopyType.REJECTED.getValue());
		defaults.setInt(DEFAULT_VERSION, DiffVersionCompare.MOST_RECENT.getValue());
		defaults.setChar(VERSION_ORDER, VersionOrder.ALPHABETICAL.getValue().charValue());
		defaults.setString(COMPACT_VIEW, CompactViewSetting.DEFAULT.getValue());

	}

	private void logLicenseEvent(String event, String source) 
	{
		if (licenseLog.isInfoEnabled()) {
			licenseLog.info(event+" "+getLogin()+" "+source);
		}
	}
	

	public enum CompactViewSetting
	{
		ENABLED("Y"), DISABLED("N"), DEFAULT("D");

		private final String value;

		CompactViewSetting(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		public static CompactViewSetting fromString(String value)
		{
			for (CompactViewSetting s : values()) {
				if (s.value.equals(value)) {
					return s;
				}
			}
			return DEFAULT;
		}
	}

	private static final Log log = LogFactory.getLog(User.class);
	static final Log licenseLog = LogFactory.getLog("com.welvitro.ccollab.license");
}
