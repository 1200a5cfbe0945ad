package com.welvitro.ccollab.datamodel;

import com.google.common.collect.Iterables;
import com.welvitro.collections.PathTree;
import com.welvitro.collections.SetByCompare;
import com.welvitro.convert.ConvertDefault;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Hashing;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.util.Workweek;
import com.welvitro.util.commons.CollectionUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Class used to access a user account from inside this process.
 */
public final class User extends EngineObjectBase<User, UserData> implements IDropDownItem
{	
	public static final User[] EMPTY_ARRAY = new User[] {};

    /**
     * The last-activity time is only updated when it is
     * older than this, unless an update is forced.
     */
    public static final long LAST_ACTIVITY_UPDATE_THRESHOLD_MS = 1000l*60*5; // 5 minutes

    public static final int MIN_INITIALS_LENGTH = 2;
    public static final int MAX_INITIALS_LENGTH = 8;

    public static final int MAX_CONTEXT_LINES = 200;

    public static final int MIN_TAB_WIDTH = 1;
    public static final int MAX_TAB_WIDTH = 80;
    public static final int DEFAULT_TAB_WIDTH = 4;
    static final int DEFAULT_WORKDAY_START_HOUR = 9;  // 0-based, midnight = 0
    static final int DEFAULT_WORKDAY_END_HOUR = 17;  // 0-based, midnight = 0

	public User(Engine engine, UserData data)
	{
		super(engine, data);
	}

	public String toString()
	{
		return "[user:" + getId() + ":" + getLogin() + "]";
	}

	public static boolean isGroupAdmin(User user) {
		return !Iterables.isEmpty(user.getEngine().groupsByAdmin(user));
	}

	/**
	 * Return the login name, which is not necessarily
	 * the same thing we show users; see {@link #getDisplayName()}.
	 */
	public String getLogin() {
		return data.login;
	}
	
	/**
	 * Set the login name.
	 * The login cannot be null, have zero length, or duplicate an existing user's login.
	 * The login cannot be changed for the administrator.
	 * @param login the new value to set.
	 * @return true if the login name was changed.
	 */
	public boolean setLogin(String login) {
		if ((login == null) || (login.length() <= 0) || (this.getId().intValue() == 1)) {
			return false;
		} else if (login.equals(data.login)) {
			return true;
		} else {
			User userWithLogin = this.getEngine().userByLogin(login);
			if ((userWithLogin == null) || equals(userWithLogin)) {
				this.data.login = login;
				return true;
			} else {
				// Can't rename; duplicates another login
				return false;
			}
		}
	}

	public String getPasswordHash()
	{
		return data.password;
	}
	
	public void setPasswordHash(String password) {
		data.password = (password == null) ? Hashing.MD5_EMPTY : password;
	}
	
	public void setPasswordPlainText( String password )
	{
		this.setPasswordHash(
			(password == null) ? Hashing.MD5_EMPTY
				: Hashing.getPasswordHash(password));
	}
	
	/**
	 * Get the human-friendly name of the user.
	 * This returns the "real name" of the user
	 * unless the user is the administrator, in which case we return "Administrator".
	 * @return the user's name for displaying
	 * to other people on the site.
	 */
	public String getDisplayName() {
		if (this.getId().intValue() == 1) {
			return "Administrator";
		} else {
			return data.name;
		}
	}
	
	/**
	 * Get the user's name on file.
	 * Caller should probably use {@link #getDisplayName()}.
	 */
	public String getRealName() {
		return data.name;
	}

	public void setRealName(String name) {
		if (name != null && name.length() > 0) {
			data.name = name;
		}
	}

	/**
	 * Get the user's email.
	 * @return the email address (never null).
	 */
	public String getEmail() { return data.email == null ? "" : data.email; }
	
	public void setEmail(String email)
	{
		if (email != null) data.email = email;
	}

    /**
     * Get the user's phone number.
     * @return the phone number (never null).
     */
    public String getPhone()
    {
        return data.phone == null ? "" : data.phone;
    }

    public void setPhone(String phone)
    {
        if (phone != null && phone.length() != 0)
            data.phone = phone;
        else
            data.phone = "";
    }

	/**
	 * @return the date that the user logged in.
	 */
	public Date getLastLogin() {
		return data.lastLogin;
	}
	
	public void setLastLogin(String source) {
		setLastLogin(UtcDateUtils.UTC());
        logLicenseEvent("login", source);
	}

	void setLastLogin(Date date) {
		data.lastLogin = date;
	}

	/**
	 * @return the date that the user logged out.
	 */
	public Date getLastLogout() {
		return data.lastLogout;
	}

	void setLastLogout(Date date) {
		data.lastLogout = date;
	}

	public void setLastLogout(String source) {
		setLastLogout(UtcDateUtils.UTC());
        logLicenseEvent("logout", source);
	}

	/**
	 * @return the last time the user performed an activity on the server.
	 */
	public Date getLastActivity() {
		return data.lastActivity;
	}

	void setLastActivity(Date date) {
		data.lastActivity = date;

		if (!this.isLoggedIn()) {
			// If not already logged in,
			// update the last-login time which is otherwise not set.
			this.setLastLogin(date);
		}
	}

	public void updateLastActivity(boolean forceUpdate, String source) {
		Date now = UtcDateUtils.UTC();

		if (forceUpdate
			|| !isLoggedIn()
				|| (now.getTime() - this.getLastActivity().getTime()) > LAST_ACTIVITY_UPDATE_THRESHOLD_MS) {
			setLastActivity(now);
            logLicenseEvent("renew", source);
		}
	}

	/**
	 * @return whether the user has ever logged in.
	 */
	public boolean hasLoggedInBefore() {
		return CompareUtils.compareDates(this.getLastLogin(), Engine.MIN_DATABASE_DATE) > 0;
	}

	/**
	 * @return whether the user is considered currently logged in.
	 */
	public boolean isLoggedIn() {
		if (!hasLoggedInBefore()) {
			return false;
		}

		if (CompareUtils.compareDates(this.getLastLogout(), Engine.MIN_DATABASE_DATE) <= 0) {
			return true;
		} else {
			return CompareUtils.compareDates(
					this.getLastLogin(),
					this.getLastLogout()) > 0;
		}
	}

	/**
	 * @return The number of milliseconds since the last
	 * known activity by this user,
	 * or -1 if the user has never logged in.
	 */
	public long getIdleTime() {
		if (!hasLoggedInBefore()) {
			return -1;
		} else {
			return System.currentTimeMillis() - this.getLastActivity().getTime();
		}
	}

	/**
	 * Counts against fixed:
	 * not the sysadmin, explicitly active, has logged in before,
	 * and had activity in the past 30 days.
	 *
	 * @return true if the user should count against the "fixed seat" count.
	 */
	public boolean isFixedSeat()
	{
		// Sysadmins don't count against the fixed seat count
		if (isSystemAdministrator()) {
			return false;
		}
		if (hasLoggedInBefore())
		{
			if (isActive())
			{
				// Has not been idle too long.
				return getIdleTime() <= 1000L * 60 * 60 * 24 * 30;
			}
		}
		return false;
	}

	public boolean isFloatingSeat() {
		if (this.isFixedSeat()) {
			if (this.isLoggedIn()) {
				return getIdleTime() <= 1000 * 60 * 60;
			}
		}
		return false;
	}

	public boolean isLicenseCheckNeeded()
	{
		// Sysadmins don't go through this check because they don't count against the floating seat count
		if (isSystemAdministrator()) {
			return false;
		}
		if (this.isActive())
		{
			if (this.isLoggedIn())
			{
				return getIdleTime() > 1000 * 60 * 60;
			}
		}
		return false;
	}

	public boolean isAdministrator()
	{
		if (data.admin != null && data.admin.charValue() == 'Y')
			return true;
		return this.isSystemAdministrator();
	}

	public void setIsAdministrator(boolean admin) {
		data.admin = admin ? 'Y' : 'N';
	}

	public boolean isSystemAdministrator() {
		return this.equals(this.getEngine().userGetSystem());
	}

	/**
	 * User is allowed to be a reviewer or author.
	 */
	public boolean isAllowedToReview() {
		return (this.isActive() && (!this.isSystemAdministrator() || this.getEngine().getSystemGlobals().getAllowSysadminReviews()));
	}

	/**
	 * @return true if the user account is marked active.
	 */
	public boolean isActive()
	{
		if (data.active != null && data.active.charValue() == 'Y')
			return true;
		return false;
	}

	public void setActive(boolean active) {
		data.active = active ? Engine.CHAR_Y : Engine.CHAR_N;
	}

	/**
	 * @return true if this user wants tutorials.
	 */
	public boolean wantTutorials() {
		return data.tutorials.charValue() == 'Y';
	}

	public void setTutorialMode(boolean yes) {
		data.tutorials = yes ? Engine.CHAR_Y : Engine.CHAR_N;
	}

	/**
	 * @return the user's GUID.
	 */
	public String getGuid() {
		return data.guid;
	}

	public void setGuid( String guid ) {
		data.guid = guid;
	}
	
	public VersionOrder getPreferredVersionOrder() {
		return VersionOrder.getEnumeration(this.getPrefs().getChar(VERSION_ORDER));
	}

	public Comparator<Version> getEffectiveVersionComparator() {
		if (PathTree.ChildrenStyle.FLAT.equals(this.getPreferredView())) {
			// Flattened; respect the preferred version sort order
			return this.getPreferredVersionOrder().getVersionComparator();
		} else {
			// Sorted by path
			return Version.getComparatorByPathShallowFirst();
		}
	}
	
	public void setPreferredVersionOrder( VersionOrder versionOrder )
	{
		this.getPrefs().setChar(VERSION_ORDER, versionOrder.getValue().charValue());
	}

	/**
	 * List user's preferred view of options
	 * @return Preferred view (Flat or tree view styles)
	 */
	public PathTree.ChildrenStyle getPreferredView()
	{
		return this.getPrefs().getEnum(PathTree.ChildrenStyle.COMPRESSED_TREE);
	}

	/**
	 * Set user's preferred view of options
	 * @param view Flat or tree view styles
	 */
	public void setPreferredView( PathTree.ChildrenStyle view )
	{
		this.getPrefs().setEnum(view);
	}

	public List<Notification> getNotifications(int maxResults) {
		Iterator<Notification> iter = this.getEngine().notificationsFind(null, this,null);
		return SmartBearUtils.toList(iter, maxResults);
	}

	public List<Subscription> getSubscriptions() {
		return this.getEngine().subscriptionsFindBySubscriber(this);
	}

	/**
	 * Find reviews this can upload changelists to.
	 * @param scmChangelistId the changelist you are considering to attach.
	 * @return the possible attachments.
	 */
	public List<Review> getReviewsCanUploadChangelists(String scmChangelistId) {
		if (this.getEngine().getImplData() == null) try {
			// Remote server-side implementation
			List result = this.getEngine().getImplProxy().reviewsCanUploadChangelists(this, scmChangelistId);
			List<Review> reviews = new ArrayList<Review>(result.size());

			for (int k = 0; k < result.size(); k++) {
				reviews.add(this.getEngine().loadEngineObjectById(Review.class, (Integer)result.get(k)));
			}

			return reviews;
		} catch (Exception e) {
			// Fall back to the local implementation below
			this.getEngine().getLog().warn("server-side reviewsCanUploadChangelists() not available; using local implementation.", e);
		}

		SetByCompare<Review> candidates = new SetByCompare<Review>();
		List<ActionItem> actionItems = this.getActionItems();

		for (ActionItem item : actionItems) {
			if (item.getReview() != null) candidates.add(item.getReview());
		}

		if (this.getEngine().getImplData() != null) {
			// Reviews in planning; only searched on a local server
			candidates.addAll(
					this.getEngine().reviewsFind(1000, null, null, null, null, Phase.PLANNING));
		}

		if (this.getEngine().getImplData() != null) {
			// Reviews from the past three weeks
			candidates.addAll(
					Arrays.asList(this.getEngine().reviewsFind(1000, UtcDateUtils.UTC(System.currentTimeMillis() - 1000l * 60 * 60 * 24 * 21),
									null, this.getDisplayName())));
		}

		ArrayList<Review> reviews = new ArrayList<Review>(candidates.size());

		for (Iterator<Review> iterReview = candidates.iterator(); iterReview.hasNext();) {
			Review review = iterReview.next();
			review.purgeInternalCaches();

			if (review.getNoChangelistAttachMessage(this, scmChangelistId) == null) {
				reviews.add(review);
			}
		}

		Collections.sort(reviews);

		return reviews;
	}

	/**
	 * List things that the user should do.
	 */
	public List<ActionItem> getActionItems()
	{
		ArrayList<ActionItem> result = new ArrayList<ActionItem>();

		if ( this.getEngine().getImplProxy() != null )
		{
			List notificationData = this.getEngine().getImplProxy().actionItemsGet( this );
			for (Iterator iter = notificationData.iterator(); iter.hasNext();) {
				NotificationData data = new NotificationData();
				data.fromMap( (Map)iter.next() );
				
				result.add( new ActionItem(this.getEngine(), data));
			}
		} else {
            final List<Assignment> assignmentsFindForActionItems =
                this.getEngine().assignmentsFindForActionItems( 1000, this );

            if (!CollectionUtils.isEmpty(assignmentsFindForActionItems))
            {
                final HashSet<Integer> reviewIds = new HashSet<Integer>(assignmentsFindForActionItems.size());

                for (final Assignment assignment : assignmentsFindForActionItems)
                    reviewIds.add(assignment.getRawData().reviewId);

                // Force all the reviews to load at the same time. 
                this.getEngine().loadByIds(ReviewData.class, reviewIds);

		        for (final Assignment assignment : assignmentsFindForActionItems) {
                    final Review review = assignment.getReview();

                	if ( review == null ) {
		                continue;
		            }

		            final Phase phase = review.getPhase();

		            if ( AssignmentState.ACTIVE.equals( assignment.getState() ) ) {
		                if ( phase == Phase.INSPECTING ) {
		                    if ( assignment.getRole().isPassiveAuthor() ) {
		                        if ( review.userHasUnreadComments( this ) ) {
                                    result.add( ActionItem.create( this.getEngine(), this, review, null,
		                                ActionItemType.REVIEW_IN_PROGRESS_RESPOND, null ) );
						        } else {
                                    result.add( ActionItem.create( this.getEngine(), this, review, null,
		                                ActionItemType.REVIEW_WAITING_FOR_COMMENT, null ) );
		                        }
		                    } else {
                                result.add( ActionItem.create( this.getEngine(), this, review, null,
		                                ActionItemType.REVIEW_IN_PROGRESS_ATTACK, null ) );
		                    }
		                } else if ( phase == Phase.REWORK ) {
                            result.add( ActionItem.create( this.getEngine(), this, review, null,
		                            ActionItemType.REVIEW_IN_REWORK, null ) );
		                }
		            } else if ( assignment.isFinished() && phase == Phase.INSPECTING ) {
	                    result.add( ActionItem.create( this.getEngine(), this, review, null,
	                        ActionItemType.REVIEW_WAITING_FOR_REVIEWERS, null ) );
		            } else if ( assignment.isWaiting() ) {
		                if ( phase == Phase.INSPECTING ) {
                            result.add( ActionItem.create( this.getEngine(), this, review, null,
		                            ActionItemType.REVIEW_WAITING_FOR_COMMENT, null ) );
		                } else if ( phase == Phase.REWORK ) {
                            result.add( ActionItem.create( this.getEngine(), this, review, null,
		                            ActionItemType.REVIEW_WAITING_FOR_REWORK, null ) );
		                }
		            }
		        }
	        }

	        List<Review> reviews = this.getEngine().reviewsFind(1000, null, null, null, this, Phase.PLANNING);
	        for (Iterator<Review> iterReviews = reviews.iterator(); iterReviews.hasNext();)
	        {
	        	Review review = iterReviews.next();
	
                result.add( ActionItem.create( this.getEngine(), this, review, null,
	                    ActionItemType.REVIEW_IN_PLANNING, null ) );
	        }

	        List<Todo> todos = this.getEngine().todoFind(
	        		this, null, Todo.Status.OPEN, null, 1000);
	        for (Iterator<Todo> iterTodos = todos.iterator(); iterTodos.hasNext();) {
	        	Todo todo = iterTodos.next();
	        	result.add(todo.getActionItem());
	        }

	        boolean userHasEmail = (this.getEmail() != null && this.getEmail().indexOf('@') > 0);
			boolean userHasFullName = (StringUtils.isNotBlank(this.getDisplayName()) && !this.getLogin().equals(this.getDisplayName()));
			
			if (this.getId().intValue() > 1 && (!userHasEmail || !userHasFullName)) {
				StringBuffer text = new StringBuffer();
				
				text.append("You haven't yet configured your basic preferences.  The following settings need particular attention:");
				if (!userHasFullName) text.append("  Your full name.");
				if (!userHasEmail) text.append("  Your email address.");
				
				result.add(ActionItem.create(this.getEngine(), this, null, text.toString(), ActionItemType.USER_NOT_CONFIGURED, null));
			}

            // Sort the action items
            Collections.sort(result);
	    }
		return result;
	}

	/**
	 * Find the last review this user either created or attacked
	 * and used the specified workflow.
	 * @param template null to accept any workflow.
	 * @return the last such review, or null if none.
	 */
	public Review getLastReview(ReviewTemplate template) {
		List<Review> recentReviews = getEngine().reviewsFindRecent(1, this, template, false);
		return (Review) SmartBearUtils.getFirstObject(recentReviews);
	}

	/**
	 * Try to find a default for the user.
	 * Try to find the user's last review;
	 * if there is one, return the template for it.
	 * If that template is disabled, return the default template.
	 * @return the user's default workflow to use.
	 */
	public ReviewTemplate getDefaultTemplate() {
		if (!Product.getFeatures().supportsMultipleWorkflows()) {
			return ReviewTemplate.getSimpleTemplate(this.getEngine());
		}

		Review lastReview = this.getLastReview(null);
		if (lastReview != null) {
			ReviewTemplate lastTemplate = lastReview.getTemplate();
			if (lastTemplate.isActive()) {
				return lastTemplate;
			}
		}

		return this.getEngine().reviewTemplateGetDefault();
	}

	/**
	 * @return  Given a user, find the group to reflect on when they open the review wizard. This
	 * is determined in the following order:
	 * 
	 * 1) Use the group associated with the last review they participated on if it is available,
	 * active and not reporting-only.
	 * 2) If no last review group is found, or its not available, use the first available group the
	 * user can access. Returned alphabetically.
	 * 3) Null is returned if no group is found or no group is available.
	 */
	public GroupDescription getDefaultGroupToAssociateWithReview()
	{
		final Review recentReview = (Review) SmartBearUtils.getFirstObject( this.getEngine().reviewsFindRecent(1, this, null, true) );
		final Set<GroupDescription> groups = this.getEngine().groupsUserCanAssociateWithReviews( this );
		
		final GroupDescription defaultGroup;
		if ( recentReview == null || !groups.contains( recentReview.getGroup() ) || recentReview.getGroup().isReportingOnly() || !recentReview.getGroup().isActive() )
		{
			final List<GroupDescription> groupsList = new ArrayList<GroupDescription>(groups);
			Collections.sort( groupsList, GroupDescription.ALPHA_BY_TITLE );
			GroupDescription tempGroup = null;
			for ( Iterator I = groupsList.iterator(); I.hasNext(); )
			{
				tempGroup = (GroupDescription)I.next();
				if ( !tempGroup.isReportingOnly() && tempGroup.isActive() ) {
					defaultGroup = tempGroup;
					return defaultGroup;
				}
			    
			}
			defaultGroup = null;
		} else {
			defaultGroup = recentReview.getGroup();
		}
		
		return defaultGroup;
	}	

	// Formatting methods
	public String getFormattedDate(Date date) {
		if (date == null) return "N/A";
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(this.getTimeZone());
		return dateFormat.format(date);
	}

	public String getFormattedDateTime(Date date) {
		if (date == null) return "N/A";
		DateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        datetimeFormat.setTimeZone(this.getTimeZone());
		return datetimeFormat.format(date);
	}
	
	public String getFormattedTime(Date date) {
		if (date == null) return "N/A";
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        timeFormat.setTimeZone(this.getTimeZone());
		return timeFormat.format(date);
	}

	public TimeZone getTimeZone() {
		String tzString = this.getPrefs().getString(TIME_ZONE);
		if (StringUtils.isNotBlank(tzString)) {
			return TimeZone.getTimeZone(tzString);
		} else {
			return TimeZone.getDefault();
		}
	}

	public void setTimeZone(TimeZone preference) {
		this.getPrefs().setString(TIME_ZONE, preference.getID());
	}

	public String getDisplayDate(Date date) {
		return UtcDateUtils.getDateString(date, this.getTimeZone());
	}

	public Workweek getWorkweek() {
		return new Workweek(this.getTimeZone(),
				DEFAULT_WORKDAY_START_HOUR * 3600000L,
				DEFAULT_WORKDAY_END_HOUR * 3600000L);
	}

	// Preferences:
	public boolean wantWrapLines() {
		return this.getPrefs().getChar(WANT_WRAP_LINES) == 'Y';
	}

	public void setWantWrapLines(boolean x) {
		this.getPrefs().setChar(WANT_WRAP_LINES, x ? 'Y' : 'N');
	}

	public boolean wantSkipUnchanged() {
		return this.getPrefs().getChar(WANT_SKIP_LINES) == 'Y';
	}

	public void setWantSkipUnchanged(boolean x) {
		this.getPrefs().setChar(WANT_SKIP_LINES, x ? 'Y' : 'N');
	}

	public int getNumLinesContext() {
		return StrictMath.min(
				this.getPrefs().getInt(NUM_LINES_CONTEXT), MAX_CONTEXT_LINES);
	}

    public void setNumLinesContext(int x)
    {
        x = StrictMath.max(x, 0);
        x = StrictMath.min(x, MAX_CONTEXT_LINES);
        getPrefs().setInt(NUM_LINES_CONTEXT, x);
    }

    public int getTabWidth() {
        return StrictMath.min(this.getPrefs().getInt(TAB_WIDTH), MAX_TAB_WIDTH);
    }

    public void setTabWidth(int x)
    {
        x = StrictMath.max(x, MIN_TAB_WIDTH);
        x = StrictMath.min(x, MAX_TAB_WIDTH);
        getPrefs().setInt(TAB_WIDTH, x);
    }

	public String getSideBySideFont() {
		return this.getPrefs().getString(SIDE_BY_SIDE_FONT);
	}
	
	public void setSideBySideFont(String font) {
		if (font != null && font.length() > 0) {
			this.getPrefs().setString(SIDE_BY_SIDE_FONT, font);
		}
	}

	public boolean wantOlderOnRight() {
		return this.getPrefs().getChar(OLDER_ON_RIGHT) == 'Y';
	}

	public void setWantOlderOnRight(boolean x) {
		this.getPrefs().setChar(OLDER_ON_RIGHT, x ? 'Y' : 'N');
	}
	
	public boolean getIgnoreWhitespace() {
		return this.getPrefs().getChar(IGNORE_WHITESPACE) == 'Y';
	}

	public void setIgnoreWhitespace(boolean x) {
		this.getPrefs().setChar(IGNORE_WHITESPACE, x ? 'Y' : 'N');
	}
	
	public boolean getIgnoreCapitalization() {
		return this.getPrefs().getChar(IGNORE_CAPITALIZATION) == 'Y';
	}
	
	public void setIgnoreCapitalization(boolean x) {
		this.getPrefs().setChar(IGNORE_CAPITALIZATION, x ? 'Y' : 'N');
	}
	
	public boolean getSyntaxColoring() {
		return this.getPrefs().getChar(SYNTAX_COLORING) != 'N';
	}
	
	public void setSyntaxColoring(boolean x) {
		this.getPrefs().setChar(SYNTAX_COLORING, x ? 'Y' : 'N');
	}

	public Character getPreferredDiffType() {
		return this.getPrefs().getChar(DIFF_TYPE);
	}

	public void setPreferredDiffType(Character diffType) {
		this.getPrefs().setChar(DIFF_TYPE, diffType);
	}

	public int getNotificationPreference() {
		return this.getPrefs().getInteger(NOTIFICATION);
	}
    
	public void setNotificationPreference(int preference) {
		this.getPrefs().setInteger(NOTIFICATION, preference);
	}

	public CopyType getCopyPreference() {
		return CopyType.getEnumeration(this.getPrefs().getInteger(COPY_AUTHOR));
	}


	public void setCopyPreference(CopyType preference) {
		this.getPrefs().setInteger(COPY_AUTHOR, preference.getValue());
	}
	
	public DiffVersionCompare getDefaultVersionPreference() {
		return DiffVersionCompare.fromValue(this.getPrefs().getInteger(DEFAULT_VERSION));
	}
	
	public void setDefaultVersionPreference(DiffVersionCompare preference) {
		this.getPrefs().setInteger(DEFAULT_VERSION, preference.getValue());
	}

	// User abbreviations:

	/**
	 * Find abbreviations for the specified list of users.
	 * All elements of the list must be *unique user objects*.
	 *
	 * This can take a while if there are a lot of users.
	 * @param users the list of users to consider.
	 * @param minLength the minimum abbreviation length desired; will be taken into
	 * consideration when trying to disambiguate between lists of names with common initials (eg Mark Smith and Mary Smith).
	 * @return a map from {@link User} to a unique {@link String} abbreviation.
	 */
	public static Map<User, String> getAbbreviations(
			List<User> users, int minLength) {
		final int MAX_CHECK_LENGTH = 10000;
		String[] initials = new String[users.size()];

		minLength = StrictMath.min(MAX_INITIALS_LENGTH, StrictMath.max(MIN_INITIALS_LENGTH, minLength));
		boolean haveDup = false;
		for (int len = minLength; len <= MAX_INITIALS_LENGTH; len++) {
			for (int k = 0; k < initials.length; k++) {
				initials[k] = getAbbreviation(users.get(k), len);
			}

			// Check for ambiguously-named users: if we have "Dave Smith" and "Dave Smithers",
			// "Initials: DS and DS" isn't very useful.
			// So for each initials that is duplicated, pick the full abbreviation (clamped to some arbitrary large length).
			// If the names differ, only then do we report a duplicate.
			haveDup = false;
			for (int k = 0; k < initials.length && !haveDup; k++) {
				for (int j = k + 1; j < initials.length && !haveDup; j++) {
					if (initials[k].equals(initials[j])
							&& !getAbbreviation(users.get(k), MAX_CHECK_LENGTH)
							.equals(getAbbreviation(users.get(j), MAX_CHECK_LENGTH))) {
						// The full abbreviations differ too
						haveDup = true;
					}
				}
			}

			if (!haveDup) {
				break;
			}
		}

		if (haveDup) {
			for (int k = 0; k < initials.length; k++) {
				int dupCounter = 1;
				for (int j = k + 1; j < initials.length; j++) {
					if (initials[j].equals(initials[k])) {
						initials[j] = initials[k] + dupCounter++;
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
	 * Splits names on runs of punctuation and whitespace.
	 */
	private static final Pattern NAME_SPLIT_PATTERN = Pattern.compile("(?:\\p{Pd}|\\p{Ps}|\\p{Pe}|\\p{Po}|\\p{Zs}|\\p{Zl}|\\p{Zp})+");

	static String getAbbreviation(User user, int numChars) {
		if (StringUtils.isEmpty(user.data.name)) {
			return WordUtils.capitalizeFully(Strings.substringClamped(user.data.login, 0, numChars));
		} else {
			String name = user.data.name;

			int commaPos = name.indexOf(',');
			if (commaPos > 0) {
				// Handle "Last, First" names
				name =
					name.substring(commaPos + 1).trim()
					+ " "
					+ name.substring(0, commaPos).trim();
			}

			// Remove any single quotes and hyphens from the name as this was cutting out initials such as "AA'"
			name = name.replaceAll( "['-]", "" );

			String[] words = NAME_SPLIT_PATTERN.split(name);

			if (words.length == 0) {
				// Name was composed entirely of punctuation;
				// fallback to login.
				return Strings.substringClamped(canonicalizeForAbbreviation(user.data.login), 0, numChars);
			} else if (words[0].length() >= 3 && Strings.allCharactersInBlocks(words[0].substring(0, 3), Strings.KOREAN_UNICODE_BLOCKS))
            {
                // Korean, first 3 letters is last name - admit we have no idea what the first and middle names are
                return words[0].substring(0, 3);
            } else if (words.length == 1) {
                // Ugh, hope for the best but
                // just use the first few letters of the name
                // in case the login is a less-useful "12345" or something.
                return Strings.substringClamped(canonicalizeForAbbreviation(words[0]), 0, numChars);
            } else {
                String firstWord = words[0];
                String lastWord = words[words.length - 1];

                // Find a nice balance between Joe H and Joseph Hardy:
                // Take up to half the chars from first word (Joseph Hardy=5H, Joseph Hardington=6H),
                // then give the rest to the last word

                int nFromFirst = StrictMath.min((numChars + 1) / 2, firstWord.length()),
                        nFromLast = StrictMath.min(numChars / 2, lastWord.length());
                if (nFromFirst + nFromLast < numChars) {
                    // Short first or last name (eg Joe H)
                    int shortfall = numChars - (nFromFirst + nFromLast);
                    nFromFirst += shortfall;
                    nFromLast += shortfall;
                }

                firstWord = Strings.substringClamped(canonicalizeForAbbreviation(firstWord), 0, nFromFirst);
                nFromLast = numChars - firstWord.length();
                lastWord = Strings.substringClamped(canonicalizeForAbbreviation(words[words.length - 1]), 0, nFromLast);

                return firstWord + lastWord;
            }
		}
	}

	static String canonicalizeForAbbreviation(String name) {
		if (Strings.isMixedCase(name)) {
			return name;
		} else {
			return WordUtils.capitalizeFully(name);
		}
	}

	//
	// Internal:
	//

	private MetaDataObject getPrefs() {
		return this.getMetaData(SYSTEM_USER_PREFS);
	}

    public String getValue()
    {
        return Integer.toString(this.getId().intValue());
    }

    public String getHelpText()
    {
        return null;
    }
    
	static void createSystemMetaData(Engine engine) {
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, WANT_WRAP_LINES, MetaDataDescription.Type.CHARACTER, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, WANT_SKIP_LINES, MetaDataDescription.Type.CHARACTER, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, NUM_LINES_CONTEXT, MetaDataDescription.Type.INTEGER, 0, User.class);
        engine.metaDataDescriptionCreate(
                SYSTEM_USER_PREFS, TAB_WIDTH, MetaDataDescription.Type.INTEGER, 1, 80, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, SIDE_BY_SIDE_FONT, MetaDataDescription.Type.STRING, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, OLDER_ON_RIGHT, MetaDataDescription.Type.CHARACTER, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, IGNORE_WHITESPACE, MetaDataDescription.Type.CHARACTER, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, IGNORE_CAPITALIZATION, MetaDataDescription.Type.CHARACTER, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, SYNTAX_COLORING, MetaDataDescription.Type.CHARACTER, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, NOTIFICATION, MetaDataDescription.Type.INTEGER, 0, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, TIME_ZONE, MetaDataDescription.Type.STRING, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, COPY_AUTHOR, MetaDataDescription.Type.INTEGER, CopyType.REJECTED.getValue(), User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, DEFAULT_VERSION, MetaDataDescription.Type.INTEGER, 0, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, DIFF_TYPE, MetaDataDescription.Type.CHARACTER, User.class);
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, VERSION_ORDER, MetaDataDescription.Type.CHARACTER, User.class );
		engine.metaDataDescriptionCreate(
				SYSTEM_USER_PREFS, PathTree.ChildrenStyle.class.getSimpleName(), MetaDataDescription.Type.STRING, User.class);

		MetaDataObject defaults = MetaDataObject.createForDefaults(
				engine, SYSTEM_USER_PREFS);
		defaults.setChar(WANT_WRAP_LINES, 'Y');
		defaults.setChar(WANT_SKIP_LINES, 'Y');
		defaults.setInt(NUM_LINES_CONTEXT, 10);
        defaults.setInt(TAB_WIDTH, DEFAULT_TAB_WIDTH);
		defaults.setString(SIDE_BY_SIDE_FONT, "9pt Courier New");
		defaults.setChar(OLDER_ON_RIGHT, 'N');
		defaults.setChar(IGNORE_WHITESPACE, 'Y');
		defaults.setChar(IGNORE_CAPITALIZATION, 'N');
		defaults.setChar(SYNTAX_COLORING, 'Y');
		defaults.setInt(NOTIFICATION, NOTIFICATION_MINIMAL);
		defaults.setString(TIME_ZONE, UtcDateUtils.getSystemTimeZone().getID());
		defaults.setInt(COPY_AUTHOR, CopyType.REJECTED.getValue());
		defaults.setInt(DEFAULT_VERSION, DiffVersionCompare.MOST_RECENT.getValue());
		defaults.setChar(DIFF_TYPE, DIFF_TYPE_OVER_UNDER);
		defaults.setChar(VERSION_ORDER, VersionOrder.ALPHABETICAL.getValue());
	}

    private void logLicenseEvent(String event, String source)
    {
        if (licenseLog.isDebugEnabled())
        {
                licenseLog.debug( event + " " + getLogin() + " " + source, new Throwable( "dummy exception for stacktrace" ) );
        } else if (licenseLog.isInfoEnabled()) {
                licenseLog.info( event + " " + getLogin() + " " + source );
        }
    }
    //
    // Constants
    //
	private static final String SYSTEM_USER_PREFS = "SystemUserPrefs";

	/**
	 * Comparator to order users by their display name in an alphabetical order ignoring case differences
	 */
	private static final Comparator<User> COMPARATOR_BY_DISPLAY_NAME = new Comparator<User>()
	{
		public int compare( User x, User y )
		{
			return x.getDisplayName().compareToIgnoreCase( y.getDisplayName() );
		}
	};

	public static Comparator<User> getComparatorByDisplayName() { return COMPARATOR_BY_DISPLAY_NAME; }

	// Preferences:
	private static final String WANT_WRAP_LINES = "wrapLines";
	private static final String WANT_SKIP_LINES = "skipUnchanged";
	private static final String NUM_LINES_CONTEXT = "numContextLines";
    private static final String TAB_WIDTH = "tabWidth";
	private static final String SIDE_BY_SIDE_FONT = "fontSideBySide";
	private static final String OLDER_ON_RIGHT = "olderOnRight";
	private static final String IGNORE_WHITESPACE = "ignoreWhitespace";
	private static final String IGNORE_CAPITALIZATION = "ignoreCapitalization";
	private static final String SYNTAX_COLORING = "syntaxColoring";
	private static final String TIME_ZONE = "timeZone";
	private static final String NOTIFICATION = "notification";
	private static final String COPY_AUTHOR = "copyAuthor";
	private static final String DEFAULT_VERSION = "defaultVersion";
	private static final String DIFF_TYPE = "diffType";
	private static final String VERSION_ORDER = "versionOrder";

	public static enum CopyType {
		REJECTED(0),
		DESIRED(1);
        
		private final int preference;
		private CopyType(int preference) {
			this.preference = preference;
		}

		public int getValue() {
			return preference;
		}
        
		public String getDisplayName() {
			return getPreference();
		}

		public String getPreference() {
			return Integer.toString(this.preference);
		}
        
		public static CopyType getEnumeration(int number) {
			for (CopyType v : CopyType.values()) {
				if (v.getValue() == number) {
					return v;
				}
			}
			return REJECTED;
		}
	}

	public static final Character DIFF_TYPE_SIDE_BY_SIDE = 'S';
	public static final Character DIFF_TYPE_OVER_UNDER = '0';

	public static enum VersionOrder {
		ALPHABETICAL('A') {

			@Override
			public Comparator<Version> getVersionComparator() {
				return Version.getComparatorByPath();
			}
		},
		@ConvertDefault
		UPLOAD('U') {

			@Override
			public Comparator<Version> getVersionComparator() {
				return Version.getComparatorByDate();
			}
		};
		private Character preference;
		private VersionOrder( Character preference )
		{
			this.preference = preference;
		}

		public Character getValue() {
			return this.preference;
		}

		public static VersionOrder getEnumeration(Character preference) {
			for (VersionOrder v : VersionOrder.values()) {
				if (v.preference.equals(preference)) {
					return v;
				}
			}
			return UPLOAD;
		}
		public abstract Comparator<Version> getVersionComparator();
	}

	public static enum DiffVersionCompare {
		MOST_RECENT(0, "Two most current versions"),
		BASE(1, "Current vs. base version"),
		LATEST_ACCEPTED(2, "Current vs. latest Accepted");

		private String description;
		private int value;

		private DiffVersionCompare(int value, String description) {
			this.value = value;
			this.description = description;
		}

		public String getDescription() {
			return this.description;
		}

		public int getValue() {
			return this.value;
		}

		public static DiffVersionCompare fromValue(int value) {
			DiffVersionCompare[] possibles = DiffVersionCompare.values();
			if (value < 0 || value >= possibles.length) {
				return BASE;
			} else {
				return possibles[value];
			}
		}
	}

    public static final int NOTIFICATION_NONE = 0;
	public static final int NOTIFICATION_MINIMAL = 1;
	public static final int NOTIFICATION_ALL = -1;

    static final Log licenseLog = LogFactory.getLog("com.welvitro.ccollab.license");
}
