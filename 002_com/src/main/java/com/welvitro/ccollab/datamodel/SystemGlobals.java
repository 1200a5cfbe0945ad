package com.welvitro.ccollab.datamodel;

import com.google.common.collect.ImmutableSet;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.triggers.CollabTrigger;
import com.welvitro.ccollab.datamodel.triggers.LoggingTrigger;
import com.welvitro.ccollab.datamodel.triggers.RemoteSystemTriggers;
import com.welvitro.ccollab.datamodel.triggers.ScmTriggers;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.ccollab.datamodel.triggers.TriggerList;
import com.welvitro.database.DatabaseDialectMySQL;
import com.welvitro.database.IHasDatabaseConnection;
import com.welvitro.license.LicenseCode40;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.Hashing;
import com.welvitro.util.SmartBearUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * This class provides access to the global settings of the system.
 */
public final class SystemGlobals implements IReviewSettings {
	/**
	 * This is the target of upgradeSystem. Raising it needs a case for the previous value there,
	 * and a database above it stops the server from starting.
	 */
	public static final int MOST_RECENT_DATABASE_VERSION = 829;
	
	/**
	 * After version 42 the numbering jumps: 42 goes to 500, 540 to 560 go to 600, 614 goes to 720
	 * and 727 goes to 810. These constants mark both ends of those jumps.
	 */
	private static final int LAST_COMBINED_V4V5_DATABASE_VERSION = 42;
	private static final int FIRST_BRANCHED_V5_DATABASE_VERSION = 500;
	private static final int FIRST_BRANCHED_V6_DATABASE_VERSION = 600;
	private static final int FIRST_BRANCHED_V7_DATABASE_VERSION = 720;
	private static final int FIRST_BRANCHED_V8_1_DATABASE_VERSION = 810;

    /**
     * The units are hours, hours and minutes respectively, matching the getters that use them.
     */
    private static final int DEFAULT_STALLED_INSPECTION_HOURS = 72;
    private static final int DEFAULT_STALLED_INSPECTION_REPEAT_HOURS = 24;
    private static final int DEFAULT_STALLED_INSPECTION_CHECK_INTERVAL = 10;
    // No approaching-deadline notices until hours are configured; repeat and check as for stalled.
    private static final int DEFAULT_DEADLINE_INSPECTION_HOURS = 0;
    private static final int DEFAULT_DEADLINE_INSPECTION_REPEAT_HOURS = 24;
    private static final int DEFAULT_DEADLINE_INSPECTION_CHECK_INTERVAL = 10;

    private static final String FORMAL_INSPECTION_TESTER_DESCRIPTION = "The Tester considers testability, traceability, requirements, standards, and external interactions.";

	private static final String FORMAL_INSPECTION_READER_DESCRIPTION = "The Reader paraphrases and interprets the materials and expresses his/her understanding of what has been done.";

	private static final String FORMAL_INSPECTION_AUTHOR_DESCRIPTION = "The Author is the originator of the inspection materials.";

	private static final String FORMAL_INSPECTION_MODERATOR_DESCRIPTION = "The Moderator controls the flow of the inspection and ensures all are doing their jobs properly.";
	
	private static final String DEFAULT_USERNAME_LOGIN_PROMPT_TEXT = "Should be the same as your version control login.";
	
	private static final String DEFAULT_SELECT_GROUP_PROMPT = "Select a Group to associate with this Review.  The Group is used " +
														"to filter the users in the participant drop-down lists, and to organize Reviews later for reporting.";

    private static final String DEFAULT_ESIG_SIGNATURE_PROMPT = "Sign this Review";

    private static final String DEFAULT_ESIG_DECLINE_PROMPT = "Decline this Review";
    		
	/**
	 * This <code>enum</code> keeps track of who can access "Subscription"
	 * functions.
	 */
	public static enum SubscriptionsAccess implements IDropDownItem {
		ADMINISTRATOR("Administrators"),
		USER("Users");
		
		private String name;
		SubscriptionsAccess(String name){this.name = name;}
		
		public String getName() {
			return this.name;
		}

		public String getValue(){return this.toString();}
    	public String getDisplayName()	{return getName();}
    	public String getHelpText(){return null;}
	}

	/**
	 * This <code>enum</code> keeps track of who can archive/unarchive reviews.
	 */
	public static enum ReviewArchiveAccess implements IDropDownItem {
		ADMINISTRATOR('A', "Administrators"),
		GROUP_ADMINISTRATOR('G', "Group Administrators"),
		ANYONE('N', "All Users");

		private String name;
		
		final char code;

		ReviewArchiveAccess(final char code, final String name) {
			this.code = code;
			this.name = name;
		}
		
		public String getName() {
			return this.name;
		}
		
		public char getCode() {
			return this.code;
		}
		
		public String getValue(){
			return this.toString();
		}
    	
		public String getDisplayName() {
			return getName();
		}

    	public String getHelpText(){
    		return null;
    	}
    	
    	/**	Given a character code, returns the associated access restriction.  If none is found
    	 * 	it is interpreted as an ADMINISTRATOR restriction
    	 * @param code The character code to translate
    	 * @return The ReviewArchiveAccess instance associated with the code
    	 */
    	public static ReviewArchiveAccess fromCode(char code) {
    		for (final ReviewArchiveAccess raa : ReviewArchiveAccess.values()) {
    			if (raa.code == code) {
    				return raa;
    			}
    		}
    		
    		return ADMINISTRATOR;
    	}
    	
	}
	
	// Which roles users are allowed to subscribe as.
	public class SubscriptionRolePermissions {
		private boolean moderatorAllowed, reviewerAllowed, observerAllowed;
		
		/**
		 * The stored setting is read once, at construction, so each instance is a snapshot;
		 * getSubscriptionRolePermissions builds a new one on each call. The setting lists
		 * disallowed roles by letter. "MO" forbids moderator and observer subscriptions and leaves
		 * reviewers allowed; an empty value allows all three.
		 */
		public SubscriptionRolePermissions() {
			final String nonPermittedRoles = globals.getString(disallowedSubRoles);
			if (StringUtils.isEmpty(nonPermittedRoles)) {
				moderatorAllowed = true;
				reviewerAllowed = true;
				observerAllowed = true;
			} else {
				moderatorAllowed = !nonPermittedRoles.contains("M");
				reviewerAllowed = !nonPermittedRoles.contains("R");
				observerAllowed = !nonPermittedRoles.contains("O");
			}
		}
		
		public boolean isAllowedToSubscribeAsModerator() {
			return moderatorAllowed;
		}
		public boolean isAllowedToSubscribeAsReviewer() {
			return reviewerAllowed;
		}
		public boolean isAllowedToSubscribeAsObserver() {
			return observerAllowed;
		}
		/**
		 * Any role that is neither moderator nor reviewer, an author included, is judged by the
		 * observer permission.
		 */
		public boolean isRoleAllowedToSubscribe(Role role) {
			if (role.isModerator())
				return isAllowedToSubscribeAsModerator();
			else if (role.isReviewer())
				return isAllowedToSubscribeAsReviewer();
			return isAllowedToSubscribeAsObserver();
		}
	}
	
	public SubscriptionRolePermissions getSubscriptionRolePermissions() {
		return new SubscriptionRolePermissions();
	}

	public void setSubscriptionRolePermissions(boolean isModSubAllowed, boolean isReviewerSubAllowed, boolean isObserverSubAllowed) {
		// Only the letters of disallowed roles are written, so allowing all three stores an empty
		// string, which the constructor reads as everything allowed.
		final StringBuilder disallowedRoles = new StringBuilder();
		if (!isModSubAllowed)
			disallowedRoles.append("M");
		if (!isReviewerSubAllowed)
			disallowedRoles.append("R");
		if (!isObserverSubAllowed)
			disallowedRoles.append("O");
		globals.setString(disallowedSubRoles, disallowedRoles.toString());
	}

	/**
	 * SubscriptionsMode describes how subscriptions are applied to reviews.
	 */
	public static enum SubscriptionsMode implements IDropDownItem {
		MANDATORY("Mandatory Enforce Role"),
        MANDATORY_ALLOW_ROLE_CHANGE("Mandatory Don't Enforce Role"),
        REQUESTED("Requested"),
		DISABLED("Disabled");
		
		private String name;
		SubscriptionsMode(String name){this.name = name;}
		
		public String getName() {
			return this.name;
		}

		public String getValue(){return this.toString();}
    	public String getDisplayName()	{return getName();}
    	public String getHelpText(){return null;}
	}
	
	/**
	 * This enum represents the roles which can be assigned as "electronic signatures" 
	 * required.  This enum only holds the 4 roles that are built in.
	 */
	public static enum ESigRole implements IDropDownItem {
		/**
		 * The role ids are compared through their remainder mod 4 in equals(Role). The declaration
		 * order differs from the ids, so ordinal() cannot stand in for getRoleId().
		 */
		AUTHOR("Author", 'A', 2),
	    REVIEWER("Reviewer", 'R', 3),
	    OBSERVER("Observer", 'O', 4),
	    MODERATOR("Moderator", 'M', 1); 
		
		private String name;
		private char charValue;
		private int roleId;
		
		ESigRole(String name, char charValue, int roleId) {
			this.name = name;
			this.charValue = charValue;
			this.roleId = roleId;
		}
		
		public String getName() {
			return this.name;
		}

		public char getCharValue() {
			return charValue;
		}
		
		public int getRoleId() {
			return roleId;
		}
		
    	public String getDisplayName() {
			return getName();
		}

    	public String getHelpText(){
    		return null;
    	}
    	
    	/**
    	 * An unknown character gives null rather than an exception.
    	 */
    	public static ESigRole fromCharCode(char c) {
    		for (ESigRole r : values()) {
    			if (c == r.charValue) {
    				return r;
    			}
    		}
    		return null;
    	}
    	
    	public String getValue(){return name;}
    	
    	/**
    	 * This is an overload taking a Role, not an override of Object.equals, so sets and maps of
    	 * ESigRole never use it. It compares ids modulo 4: Moderator 1, Author 2, Reviewer 3,
    	 * Observer 4 (0 mod 4). A Role with id 5 therefore matches MODERATOR, and one with id 8
    	 * matches OBSERVER.
    	 */
    	public boolean equals(Role another){
    		return (roleId % 4) == (another.getId() % 4);
    	}
	}
	
	public static enum ESigEnableStatus implements IDropDownItem {
		NO( "No", 'N'), 
		YES_GLOBAL("Yes: Global based", 'Y'), 
		YES_TEMPLATE_SPECIFIC("Yes: Template based", 'T');
		
		private String name;
		private char charValue;
		
		ESigEnableStatus(String name, char charValue) {
			this.name = name;
			this.charValue = charValue;
		}
		
		public char getCharValue() {
			return charValue;
		}
		
    	/**
    	 * getValue returns the display name rather than the constant name, unlike UserAccess.
    	 */
    	public String getValue(){return name;}
    	public String getDisplayName(){return name;}
    	public String getHelpText(){return null;}
    	
    	public static ESigEnableStatus fromCharCode(char c) {
    		for (ESigEnableStatus status : values()) {
    			if (c == status.charValue) {
    				return status;
    			}
    		}
    		return null;
    	}
	}
	
	public static enum UserAccess implements IDropDownItem {
		ANYONE("Enabled for everyone") {
			public boolean hasAccess(User user) {
				return true; // everyone has access
			}
		},
		/**
		 * hasAccess passes everyone here, but doPermsProcessing returns true for
		 * non-administrators only.
		 */
		RESPECT_PERMS("Respect permissions") {
			public boolean hasAccess(User user) {
				return true; // everyone has access
			}
			public boolean doPermsProcessing(User user) {
				return !user.isAdministrator(); // non-admins go through perms check
			}
		},
		ADMIN_ONLY("Administrators only") {
			public boolean hasAccess(User user) {
				return user.isAdministrator(); // only administrators have access
			}
		},
		DISABLED("Disabled") {
			public boolean hasAccess(User user) {
				return false; // nobody has access
			}
		};
		
		private String title;
		
		UserAccess(String title) {
			this.title = title;
		}
		
		/**
		 * This returns the constant name, which is also what setShowReportsAccess stores and
		 * getShowReportsAccess parses back.
		 */
		public String getValue() {
			return name();
		}
		
		public String getDisplayName() {
			return title;
		}
		
    	public String getHelpText(){
    		return null;
    	}
    	
    	public abstract boolean hasAccess(User user);
    	
    	public boolean doPermsProcessing(User user) {
    		return false;
    	}
	}
	
	/**
	 * Gets the extra Dashboard links for the home page
	 */
	public String[] getExtraDashboardLinks() {
		final String dashboardLinks = globals.getString(extraDashboardLinks, DEFAULT_EXTRA_DASHBOARD_LINKS);
		// Splitting on either '\r' or '\n' accepts both line endings and skips blank lines. The
		// setter joins with '\n'.
		return StringUtils.split(dashboardLinks, "\r\n");
	}
	
	/**
	 * Sets the extra dashboard links for the home page
	 */
	public void setExtraDashboardLinks(final String[] dashboardLinks) {
		globals.setString(extraDashboardLinks, StringUtils.join(dashboardLinks,'\n'));
	}
	
	public String getExtraLinkName() {
		return globals.getString(extraLinkName, DEFAULT_EXTRA_LINK_NAME);
	}
	
	public void setExtraLinkName(final String name) {
		globals.setString(extraLinkName, name);
	}
	
	public String getReviewRejectReasonDescription() {
		return globals.getString(reviewRejectReasonDescription, DEFAULT_REVIEW_REJECT_REASON_DESCRIPTION);
	}
	
	public void setReviewRejectReasonDescription(final String description) {
		globals.setString(reviewRejectReasonDescription, description);
	}
	
	public String getReviewRejectReasons() {
		// This returns the raw '\n'-joined string rather than an array, and the default is empty.
		return globals.getString(reviewRejectReasons, DEFAULT_REVIEW_REJECT_REASONS);
	}
	
	public void setReviewRejectReasons(final String[] reasons) {
		globals.setString(reviewRejectReasons, StringUtils.join(reasons, '\n'));
	}
	
	/**
	 * Given a flag to indicate whether to use the connection, gets the external URL.  This
	 * normally comes from the system's engine, but if that's not available we go to what is
	 * configured via the admin panel.
	 * 
	 * @param useConnection - Will attempt to use the connection to the user if possible 
	 * @return The URL of the server
	 */
	public String getUrlExternal(boolean useConnection) {
		String result = null;
		// With useConnection set, the engine's URL wins. A blank engine URL, or useConnection
		// false, falls back to the stored base URL, and "" is returned when neither is set.
		if (useConnection) {
			result = globals.getEngine().getExternalUrl();
		}
		if (StringUtils.isBlank(result)) {
			result = globals.getString(baseUrl, "");
		}
		return result;
	}

	public void setUrlExternal(String url) {
		// null or anything shorter than four characters is dropped without logging, and the old
		// value stays.
		if (url==null || url.length() < 4)
			return;		//	ignore the value if it's bogus
		// Only one trailing slash is removed, so a value ending in "/" loses that one character.
		// getUrlExternalObject(relative, ...) can then add "/Home" without producing a double
		// slash.
		if (url.endsWith("/"))
			url = url.substring(0, url.length()-1);
		//	check that we're not being set to something silly
		try {
			// The parsed URL is discarded; building it only checks that the text parses with a
			// known protocol. Malformed values are logged and not stored.
			new URL(url);
		}
		catch (MalformedURLException e) {
			getLog().error("setUrlExternal: invalid URL: " + url + ": " + e.getMessage());
			return;
		}
		globals.setString(baseUrl, url);
	}

	/**
	 * Given a flag to indicate whether to use the connection, gets the external URL.  This
	 * normally comes from the system's engine, but if that's not available we go to what is
	 * configured via the admin panel.
	 * 
	 * @param useConnection - Will attempt to use the connection to the user if possible 
	 * @return The URL of the server in URL form
	 */
	public URL getUrlExternalObject(boolean useConnection) {
		try {
			// new URL("") throws MalformedURLException, so an unset base URL yields null here.
			return new URL(this.getUrlExternal(useConnection));
		}
		catch (MalformedURLException ex) {
            return null;
        }
	}
	
	/**
	 * Given a flag to indicate whether to use the connection, gets a URL including a relative URL
	 * from the system's engine.
	 * 
	 * @param relative The relative URL (e.g., "JIRA/browse/SJP").  Should start with slash but will be fixed if not.  If null or blank, the base URL is returned.
	 * @param useConnection - Will attempt to use the connection to the user if possible 
	 * @return The URL of the server
	 */
	public URL getUrlExternalObject(String relative, boolean useConnection) {
		try {
			if (StringUtils.isEmpty(relative)) {
				return this.getUrlExternalObject(useConnection);
			}
			// A base B with relative "Home" becomes B + "/Home".
			if (relative.charAt(0) != '/') {
				relative = '/' + relative;
			}
			return new URL(getUrlExternal(useConnection) + relative);
		}
		catch (MalformedURLException ex) {
			return null;
		}
	}

	/**
	 *	Given a flag to indicate whether to use the connection, gets a URL without the "base" URL from the system's engine 
	 * 
	 * @param absolute The absolute URL (e.g., "http://server.example/Home")
	 * @param useConnection - Will attempt to use the connection to the user if possible
	 * @return The URL relative to the base of the server (e.g., "Home")
	 */
	public String getUrlRelative(String absolute, boolean useConnection) {
		String base;
		String result;
		// Unlike getUrlExternal there is no fallback here. With useConnection set only the engine
		// URL is stripped; without it only the stored base is stripped.
		if (useConnection) {
			base = globals.getEngine().getExternalUrl();
		} else {
			base = globals.getString(baseUrl, "");
		}
		// If absolute does not start with base, it is kept whole, apart from leading slashes; a
		// null or empty base also leaves it whole. With base B, the text B + "/Home" gives "Home".
		result = StringUtils.removeStart(absolute, base);
		result = StringUtils.stripStart(result, "/");
		return result;
	}

	/**
	 * @return Whether to allow the "mark all old reviews as read"
	 *         functionality
	 */
	@Override
	public boolean getAllowMarkAllRead() {
		// Any stored value other than 'N' allows it, so the feature stays on until it is
		// explicitly turned off.
		return getSystemGlobals().getChar(allowMarkAllRead) != 'N';
	}

	public void setAllowMarkAllRead(boolean x) {
		globals.setChar(allowMarkAllRead, x ? 'Y' : 'N');
	}

	/**
	 * @return Whether to allow the "mark everything as read"
	 *         functionality
	 */
	@Override
	public boolean getAllowMarkEverythingRead() {
		// This reads and writes the same allow-mark-all-read key as getAllowMarkAllRead, so the
		// two settings always have the same value.
		return getSystemGlobals().getChar(allowMarkAllRead) != 'N';
	}

	public void setAllowMarkEverythingRead(boolean x) {
		globals.setChar(allowMarkAllRead, x ? 'Y' : 'N');
	}

	/**
	 * @return Whether to allow closed and completed reviews to be reopened
	 */
	@Override public boolean getAllowReopenReviews() {
		// Only 'Y' allows reopening; any other stored value keeps it off.
		return getSystemGlobals().getChar(allowReopenReviews) == 'Y';
	}

	/**
	 * @param x Whether to allow reopening closed reviews
	 */
	public void setAllowReopenReviews(boolean x) {
		globals.setChar(allowReopenReviews, x ? 'Y' : 'N');
	}

	/**
	 * @return Whether to allow reviews to be deleted
	 */
	@Override 
	public boolean getAllowDeleteReviews() {
		return getSystemGlobals().getChar(allowDeleteReviews) != 'N';
	}

	/**
	 * @param x Whether to allow deleting reviews
	 */
	public void setAllowDeleteReviews(boolean x) {
		globals.setChar(allowDeleteReviews, x ? 'Y' : 'N');
	}

	/**
	 * @return Whether to allow participants to reject reviews
	 */
	@Override 
	public boolean getAllowParticipantRejectReviews() {
		return getSystemGlobals().getChar(allowParticipantRejectReviews) == 'Y';
	}

	/**
	 * @param allow Whether to allow participants to reject reviews
	 */
	public void setAllowParticipantRejectReviews(boolean allow) {
		globals.setChar(allowParticipantRejectReviews, allow ? 'Y' : 'N');
	}

	/**
	 * 
	 * @return Whether to allow non-participants to comment in any review w/o joining it
	 */
	public boolean getAllowParticipantComments() {
		return getSystemGlobals().getChar(allowParticipantComments) != 'N';
	}

	/**
	 * @param allow Whether to allow non-participants to comment in any review w/o joining it
	 */
	void setAllowParticipantComments(boolean allow) {
		globals.setChar(allowParticipantComments, allow ? 'Y' : 'N');
	}

	/**
	 * @return Whether to allow users to see all defects in a review
	 */
	public boolean getShowIssuesInReviews() {
		return getSystemGlobals().getChar(showIssuesInReviews) == 'Y';
	}

	/**
	 * @param allow User to show all defects in a review
	 */
	public void setShowIssuesInReviews(boolean allow) {
		globals.setChar(showIssuesInReviews, allow ? 'Y' : 'N');
	}

	/**
	 * @return Whether to allow system-wide Site Admins to see 
	 * all reviews on the system via the Search feature.
	 */
	public boolean getAllowSysadminReviews() {
		final char result = getSystemGlobals().getChar(allowSysadminReviews);
		// Both 'Y' and '1' count as true; anything else counts as false.
		return result == 'Y' || result == '1';
	}

	/**
	 * @param allow system-wide Site Admins to see all the reviews
	 */
	public void setAllowSysadminReviews(boolean allow) {
		globals.setChar(allowSysadminReviews, allow? 'Y' : 'N');
	}

	/**
	 * @return Whether fixing defects is a restricted action
	 */
	public boolean getFixDefectRestricted()	{
		// When the product cannot restrict fixing defects, a stored 'Y' is ignored and the action
		// is never restricted.
		if (!(Product.getFeatures().canRestrictAccessToFixDefect())) {
			return false;	//	careful of falling to old data
		}
		final char result = getSystemGlobals().getChar(reviewFixDefectRestricted);
		return result == 'Y' || result == '1';
	}

	/**
	 * @param restricted Whether fixing defects is a restricted action
	 */
	public void setFixDefectRestricted(boolean restricted) {
		globals.setChar(reviewFixDefectRestricted, restricted ? 'Y' : 'N');
	}

	/**
	 * @return Who may archive and unarchive reviews
	 */
	public ReviewArchiveAccess getReviewArchiveAccessRestricted() {
		final char result = getSystemGlobals().getChar(reviewArchiveAccessRestricted);
		return ReviewArchiveAccess.fromCode(result);
	}

	/**
	 * @param restricted Who may archive and unarchive reviews
	 */
	public void setReviewArchiveAccessRestricted(ReviewArchiveAccess restricted) {
		globals.setChar(reviewArchiveAccessRestricted, restricted.getCode());
	}

	/**
	 * 
	 * @return Whether non-admins can access/modify reviews which they are not a part of
	 */
	@Override 
	public ReviewAccess getReviewAccessRestricted() {
		// Without support for restricting review content, everyone gets access whatever is stored.
		if (!(Product.getFeatures().canRestrictAccessToReviewContent())) {
			return ReviewAccess.ANYONE;	//	careful of falling to old data
		}
		final char result = getSystemGlobals().getChar(reviewAccessRestricted);
		return ReviewAccess.fromCode(result);
	}

	/**
	 * @param restricted Whether non-admins can access reviews
	 */
	public void setReviewAccessRestricted(ReviewAccess restricted) {
		globals.setChar(reviewAccessRestricted, restricted.getCode());
	}

	/**
	 * @return Whether uploading to a review without joining it is restricted
	 */
	@Override 
	public boolean getReviewUploadRestricted() {
		// Without support for restricting uploads, uploads are never restricted whatever is
		// stored.
		if (!(Product.getFeatures().canRestrictUploadToReviewContent())) {
			return false;	//	careful of falling to old data
		}
		final char result = getSystemGlobals().getChar(reviewUploadRestricted);
		return result == 'Y' || result == '1';
	}

	/**
	 * @param restricted Whether uploading to a review without joining it is restricted
	 */
	public void setReviewUploadRestricted(final boolean restricted)	{
		globals.setChar(reviewUploadRestricted, restricted ? 'Y' : 'N');
	}
	
	public boolean getEmailInviteEnabled() {
		final char result = globals.getChar(emailInviteEnabled);
		return result != 'N';
	}

	public void setIsEmailInviteEnabled(boolean isEnabled) {
		globals.setChar(emailInviteEnabled, isEnabled ? 'Y' : 'N');
	}
	
	public String getEmailInviteRegex() {
		return globals.getString(emailInviteRegex, ".*");
	}
	
	public void setEmailInviteRegex(String regex) {
		globals.setString(emailInviteRegex, regex);
	}

	/**
	 * @return Whether to allow review details to be edited after completion of the review
	 */
	public boolean getAllowEditReviewDetailsAfterComplete() {
		final char result = getSystemGlobals().getChar(reviewEditDetailsAfterComplete);
		return result == 'Y' || result == '1';
	}
	
	public boolean getCreateReviewCommitActionItem() {
		final char result = getSystemGlobals().getChar(createReviewCommitActionItem);
		// Both 'N' and '0' turn this off; any other character leaves it on.
		return result != 'N' && result != '0';
	}
	
	public void setCreateReviewCommitActionItem(boolean value) {
		globals.setChar(createReviewCommitActionItem, value? 'Y':'N');
	}

	/**
	 * @param canEditAfterComplete Whether to allow modification of review details after completion
	 */
	public void setAllowEditReviewDetailsAfterComplete(boolean canEditAfterComplete) {
		globals.setChar(reviewEditDetailsAfterComplete, canEditAfterComplete ? 'Y' : 'N');
	}

	/**
	 * @return The system-wide default time to give reviewers between the start of the review and 
	 * its deadline.  0 disables the default deadline.
	 */
	@Override public int getReviewDeadlineDefault() {
		if (!Product.getFeatures().supportsReviewDeadlines()) {
			return 0;
		}
		final int result = globals.getInt(reviewDeadlineDefault);
		// A negative stored value reads as 0, meaning no default deadline. Without deadline
		// support 0 is returned whatever is stored.
		return result > 0 ? result : 0;
	}
	
	/**
	 * This is true only for a positive default, so it is false when deadlines are supported but no
	 * default is set.
	 */
	public boolean getDeadlinesSupported() {return getReviewDeadlineDefault() > 0;}

	/**
	 * Sets the system-wide default time to give reviewers between the start of the review and
	 * its deadline. 0 disables the default deadline.
	 * 
	 * @param n the number of days to give reviewers between the review start and its deadline
	 */
	public void setReviewDeadlineDefault (int n) {
		// Negative input is stored as 0. The meta-data for this key allows 0 to 365.
		globals.setInt(reviewDeadlineDefault, n > 0 ? n : 0);
	}

	/**
	 * @return True if "create account" link appears on home page
	 */
	public boolean getShowCreateUserOnFrontPage()	{
		// When the product cannot hide the form, the link is always shown.
		if (!(Product.getFeatures().canDisablePublicCreateUserForm()))
			return true;
		final char result = getSystemGlobals().getChar(showCreateUserOnFrontPage);
		return !(result == 'N' || result == '0');
	}

	/**
	 * @param show True if "create user" should be enabled on the home page
	 */
	public void setShowCreateUserOnFrontPage(boolean show) {
		globals.setChar(showCreateUserOnFrontPage, show ? 'Y' : 'N');
	}

	/**
	 * @return whether a link to the System Dump page is shown on all pages
	 */
	public boolean getShowSystemDumpToUsers() {
		// When the product cannot restrict the System Dump page, the link is always shown.
		if (!(Product.getFeatures().canRestrictAccessToSystemDump()))
			return true;
		final char result = getSystemGlobals().getChar(showSystemDumpToUsers);
		return result == 'Y';
	}

	/**
	 * @param show Whether to add a link to the System Dump page to all pages
	 */
	public void setShowSystemDumpToUsers(boolean show)	{
		globals.setChar(showSystemDumpToUsers, show ? 'Y' : 'N');
	}

	/**
	 * @return whether a link to the web debug page is shown on all pages
	 */
	public boolean getShowWebDebugToUsers() {
		// Without support the link is never shown. With support it is shown unless 'N' is stored.
		if (!(Product.getFeatures().receivesSupport()))
			return false;
		return getSystemGlobals().getChar(showWebDebugToUsers) != 'N';
	}

	/**
	 * @param show Whether to add a link to the web debug page to all pages
	 */
	public void setShowWebDebugToUsers(boolean show) {
		globals.setChar(showWebDebugToUsers, show ? 'Y' : 'N');
	}
	
	public boolean getEnableAllSearchFeatures() {
		return getSystemGlobals().getChar(enableAllSearchFeatures) != 'N';
	}
	
	public void setEnableAllSearchFeatures(boolean restrict){
		globals.setChar(enableAllSearchFeatures, restrict ? 'Y' : 'N');
	}
	
	public boolean getShowCompanyLoginLogo() {
		return getSystemGlobals().getChar(showCompanyLoginLogo) == 'Y';
	}

	public boolean getShowCompanyLogo() {
		return getSystemGlobals().getChar(showCompanyLogo) == 'Y';
	}

	public boolean getEnableUserFileActivityLog() {
		return getSystemGlobals().getChar(enableUserFileActivityLog) != 'N';
	}
	
	public void setEnableUserFileActivityLog(boolean restrict){
		globals.setChar(enableUserFileActivityLog, restrict ? 'Y' : 'N');
	}
	
	public boolean getEnableJiraIntegration() {
		return getSystemGlobals().getChar(enableJiraIntegration) == 'Y';
	}
	
	public void setEnableJiraIntegration(boolean restrict){
		globals.setChar(enableJiraIntegration, restrict ? 'Y' : 'N');
	}
	
	public boolean getEnableGitHubIntegration() {
		return getSystemGlobals().getChar(enableGitHubIntegration) == 'Y';
	}
	
	public void setEnableGitHubIntegration(boolean restrict){
		globals.setChar(enableGitHubIntegration, restrict ? 'Y' : 'N');
	}

	/** @return whether the Bitbucket integration is enabled */
	public boolean getEnableBitbucketIntegration() {
		return getSystemGlobals().getChar(enableBitbucketIntegration) == 'Y';
	}

	/** @return whether the GitLab integration is enabled */
	public boolean getEnableGitLabIntegration() {
		return getSystemGlobals().getChar(enableGitLabIntegration) == 'Y';
	}

	/** @return whether the JiraLegacy integration is enabled */
	public boolean getEnableJiraLegacyIntegration() {
		return getSystemGlobals().getChar(enableJiraLegacyIntegration) == 'Y';
	}

	/** @return whether the Tfs integration is enabled */
	public boolean getEnableTfsIntegration() {
		return getSystemGlobals().getChar(enableTfsIntegration) == 'Y';
	}

	/** @return whether the AzureGit integration is enabled */
	public boolean getEnableAzureGitIntegration() {
		return getSystemGlobals().getChar(enableAzureGitIntegration) == 'Y';
	}

	/** @return whether remote system webhooks are handled by polling GitHub for events */
	public boolean getEnableGitHubPollingIntegration() {
		return getSystemGlobals().getChar(enableGitHubPollingIntegration) == 'Y';
	}

	/** @return whether remote system events are written to the remote system log */
	public boolean getRemoteSystemLoggingEnabled() {
		return getSystemGlobals().getChar(remoteSystemLoggingEnabled) == 'Y';
	}

	/** @return whether a review made for a pull request goes on to the inspection phase */
	public boolean getMovePullRequestReviewToInspection() {
		return getSystemGlobals().getChar(movePullRequestReviewToInspection) == 'Y';
	}

	/** @return whether remote systems' groups are synchronized */
	public boolean getRemoteSystemGroupsSyncEnabled() {
		return getSystemGlobals().getChar(remoteSystemGroupsSyncEnabled) == 'Y';
	}

	/** @return key of the web UI theme that users get unless they choose one, null if none set */
	public String getDefaultWebUIThemeKey() {
		return globals.getString(defaultWebUIThemeKey);
	}

	public void setDefaultWebUIThemeKey(String key) {
		globals.setString(defaultWebUIThemeKey, key);
	}
	
	public SubscriptionsAccess getSubscriptionsAccess() {
		// USER is passed as the value to use when nothing is stored.
		return globals.getEnum(SubscriptionsAccess.USER);
	}
	
	public void setSubscriptionsAccess(SubscriptionsAccess subscriptionsAccess) {
		globals.setEnum(subscriptionsAccess);
	}
	
	public SubscriptionsMode getSubscriptionsMode() {
		// MANDATORY is passed as the value to use when nothing is stored.
		return globals.getEnum(SubscriptionsMode.MANDATORY);
	}
	
	public void setSubscriptionsMode(SubscriptionsMode subscriptionsMode) {
		globals.setEnum(subscriptionsMode);
	}

	/**
	 * @return whether metrics data is to be collected (depending on product, default varies)
	 */
	public boolean getCollectMetrics() {
		// Without metrics in the product nothing is collected. Otherwise metrics are collected
		// unless 'N' is stored.
		if (!Product.getFeatures().collectsMetrics())
			return false;
		final char result = getSystemGlobals().getChar(collectMetrics);
		return result != 'N';
	}

	/**
	 * @param collect Whether to collect metrics
	 */
	public void setCollectMetrics(boolean collect) {
		globals.setChar(collectMetrics, collect ? 'Y' : 'N');
	}
	
	public UserAccess getShowReportsAccess() {
		// An unknown or missing stored value falls back to ANYONE.
		return SmartBearUtils.getEnumFromValue(
				UserAccess.class, globals.getString(showReportsAccess), UserAccess.ANYONE);
	}

	/**
	 * @param access Who which kinds of users can get access
	 */
	public void setShowReportsAccess(UserAccess access) {
		// null is ignored and the stored value is kept.
		if (access != null) {
			globals.setString(showReportsAccess, access.name());
		}
	}
	
	public ESigEnableStatus getESignatureEnableStatus() {
		// An unknown or missing character gives null from fromCharCode, which becomes NO below.
		final ESigEnableStatus savedValue = ESigEnableStatus.fromCharCode(getSystemGlobals().getChar(eSigsEnableStatus));
		if (savedValue == null) {
			return ESigEnableStatus.NO; // no value in the DB, so the default value is NO
		}
		return savedValue;
	}
	
	public void setESignatureEnableStatus(ESigEnableStatus status) {
		if (status != null) {
			globals.setChar(eSigsEnableStatus, status.charValue);
		}
	}
	

	/**
	 * @return Whether fun facts are automatically shown when users log in
	 */
	public boolean getFunFactsAutoEnabled() {
		return getSystemGlobals().getChar(funFactAutoEnabled) != 'N';
	}

	/**
	 * @param autoEnabled Whether to automatically show fun facts to users
	 */
	public void setFunFactsAutoEnabled(boolean autoEnabled) {
		globals.setChar(funFactAutoEnabled, autoEnabled ? 'Y' : 'N');
	}
	
	/**
	 * @return The tab width to display during diffs
	 */
	@Override 
	public int getDefaultTabWidth() {
		int result = globals.getInt(defaultTabWidth);
		// A zero or negative width falls back to 4. The setter stores its argument unchecked; the
		// meta-data allows 1 to 80.
		if (result <= 0) {
			result = 4;
		}
		return result;
	}

	/**
	 * @param width Sets the tab width to display during diffs
	 */
	public void setDefaultTabWidth(int width) {
		globals.setInt(defaultTabWidth, width);
	}

	/**
	 * @return the Java Client Build currently expected of connecting clients
	 */
	public int getMinimumJavaClientBuild() {
		// When nothing is stored, this falls back to the build that the current product declares.
		return globals.getInt(minJavaClientBuild, Product.current.getMinimumJavaClientBuild());
	}

	/**
	 * @param build the java Client Build currently expected of connecting clients
	 */
	public void setMinimumJavaClientBuild(int build) {
		globals.setInt(minJavaClientBuild, build);
	}

	/**
	 * @return the Login Ticket TTL (time to live) currently in force
	 */
	public int getLoginTicketTtlSeconds() {
		return globals.getInt(loginTicketTtlSeconds, 0);
	}

	/**
	 * @param seconds the Login Ticket TTL
	 */
	public void setLoginTicketTtlSeconds(int seconds) {
		globals.setInt(loginTicketTtlSeconds, seconds);
	}	
	/**
	 * @param x Whether to make review emails appear to be from the review
	 *        creator, per user
	 */
	public void setSendEmailFromUser(boolean x) {
		globals.setChar(sendEmailFromUser, x ? 'Y' : 'N');
	}

	/**
	 * Returns true if e-mails will be "From" the review creator, if possible.
	 * 
	 * @return Whether to make review emails appear to be from the review
	 *         creator, per user
	 */
	@Override 
	public boolean getSendEmailFromUser() {
		return getSystemGlobals().getChar(sendEmailFromUser) == 'Y';
	}

	/**
	 * @param address Mail from address
	 */
	public void setDefaultFromAddress(String address) {
		globals.setString(mailFrom, address);
	}

	/**
	 * @return Default from address. Note that if this is null, then the system
	 *         user's e-mail address is used.
	 */
	@Override 
	public String getDefaultFromAddress() {
		final String email = globals.getString(mailFrom);
		// Only null falls back to the system user's address; an empty string is returned as it is.
		if (email == null) {
			return getEngine().userGetSystem().getEmail();
		}
		return email;
	}

	/**
	 * @param prefix A prefix to add to e-mail subjects
	 */
	public void setMailSubjectPrefix(String prefix) {
		globals.setString(mailPrefix, prefix);
	}

	/**
	 * @return The prefix added to e-mail subjects; by default the product name in brackets
	 */
	public String getMailSubjectPrefix() {
		final String prefix = globals.getString(mailPrefix);

		// A product name "X" gives "[X]". An empty stored prefix is not null, so it is kept and
		// the default is not used.
		if (prefix == null)
			return '[' + Product.current.getProductName() + ']';

		return prefix;
	}
	
	/**
	 * @return The user-configurable default stalled inspection interval in hours
	 */
	public int getStalledInspectionHours() {
		return globals.getInt(stalledInspectionHours, DEFAULT_STALLED_INSPECTION_HOURS);
	}
	
	/**
	 * @param hours A user-configured stalled inspection interval in hours
	 */
	public void setStalledInspectionHours(int hours) {
		globals.setInt(stalledInspectionHours, hours);
	}
	
	/**
	 * @return The user-configurable repeat stalled inspection interval in hours
	 */
	public int getStalledInspectionRepeatHours() {
		return globals.getInt(stalledInspectionRepeatHours, DEFAULT_STALLED_INSPECTION_REPEAT_HOURS);
	}

	/**
	 * @param hours A user-configured repeat stalled inspection interval in hours
	 */
	public void setStalledInspectionRepeatHours(int hours) {
		globals.setInt(stalledInspectionRepeatHours, hours);
	}
	
	/**
	 * @return hours before a review's deadline from which its participants are reminded; 0 for none
	 */
	public int getDeadlineInspectionHours() {
		return globals.getInt(deadlineInspectionHours, DEFAULT_DEADLINE_INSPECTION_HOURS);
	}

	/**
	 * @return hours between two reminders of the same approaching deadline
	 */
	public int getDeadlineInspectionRepeatHours() {
		return globals.getInt(deadlineInspectionRepeatHours, DEFAULT_DEADLINE_INSPECTION_REPEAT_HOURS);
	}

	/**
	 * @return minutes between two checks for approaching deadlines
	 */
	public int getDeadlineInspectionCheckInterval() {
		return globals.getInt(deadlineInspectionCheckInterval, DEFAULT_DEADLINE_INSPECTION_CHECK_INTERVAL);
	}

	/**
	 * @return The user-configurable default stalled inspection check interval in minutes.
	 */
	public int getStalledInspectionCheckInterval() {
		return globals.getInt(stalledInspectionCheckInterval, DEFAULT_STALLED_INSPECTION_CHECK_INTERVAL);
	}

	/**
	 * @param minutes A user-configured stalled inspection interval in minutes
	 */
	public void setStalledInspectionCheckInterval(int minutes) {
		globals.setInt(stalledInspectionCheckInterval, minutes);
	}
	
	/**
	 * @return The name of the company using this site
	 */
	public String getCompanyName() {
		return globals.getString(companyName, "");
	}

	public void setCompanyName(String company) {
		globals.setString(companyName, company);
	}
	
	/**
	 * @return Text presented on login screens when prompting for the user's Username
	 */
	public String getUserLoginPromptText() {
		return globals.getString(userLoginPromptText, DEFAULT_USERNAME_LOGIN_PROMPT_TEXT);
	}

	/**
	 * @param prompt Text presented on the login screens when prompting for the user's Username
	 */
	public void setUserLoginPromptText(String prompt) {
		globals.setString(userLoginPromptText, prompt);
	}

	/**
	 * @return The e-mail address options are mailed to
	 */
	public String getSupportEmailAddress() {
		return globals.getString(supportEmailAddress, Product.current.getProductSupportEmail());
	}

	/**
	 * @param x The e-mail address options are mailed to
	 */
	public void setSupportEmailAddress(String x) {
		// A value without '@', null included, is replaced by the product's support address, so
		// this method never stores an empty value.
		if (x==null || x.indexOf('@') < 0)
			x = Product.current.getProductSupportEmail();
		globals.setString(supportEmailAddress, x);
	}

	/**
	 * @return Comma separated list of notification e-mails
	 */
	@Override
	public String getNotificationEmailList() {
		return globals.getString(mailList, "");
	}

	/**
	 * @param list Comma separated list of notification e-mails
	 */
	public void setNotificationEmailList(String list) {
		// Input without '@', null included, is stored as "", which clears the list.
		if (list==null || list.indexOf('@') < 0) {
			list = "";
		}
		globals.setString(mailList, list);
	}

	/**
	 * Should the engine attempt to send e-mails?
	 * 
	 * @return True if the engine should attempt to send e-mails, false otherwise
	 */
	public boolean isEmailEnabled() {
		return !Engine.CHAR_N.equals(globals.getChar(emailEnabled));
	}

	/**
	 * Should the engine attempt to send e-mails?
	 * 
	 * @param enabled True if the engine should attempt to send e-mails
	 */
	public void setEmailEnabled(boolean enabled) {
		globals.setChar(emailEnabled, enabled ? Engine.CHAR_Y : Engine.CHAR_N);
	}

	/**
	 * @return The e-mail server host name
	 */
	public String getSmtpHost() {
		return globals.getString(smtpHost, "localhost");
	}

	/**
	 * @param x The e-mail server host name
	 */
	public void setSmtpHost(String x) {
		globals.setString(smtpHost, x);
	}

	/**
	 * @return The e-mail server port
	 */
	public int getSmtpPort() {
		return globals.getInt(smtpPort, 25);
	}

	/**
	 * @param p The e-mail server port
	 */
	public void setSmtpPort(int p) {
		globals.setInt(smtpPort, p);
	}

	public String getSmtpUserName() {
		return globals.getString(smtpUserName, "");
	}

	public void setSmtpUserName(String x) {
		globals.setString(smtpUserName, x);
	}

	public String getSmtpPassword() {
		return globals.getString(smtpPassword, "");
	}

	public void setSmtpPassword(String x) {
		globals.setString(smtpPassword, x);
	}

	public String getBugCreateUrlTemplate() {
		return globals.getString(bugCreateUrl, null);
	}
	
	/**
	 * @param bugSubject The bug subject
	 * @return The URL for creating a bug
	 */
	@Override 
	public String getBugCreateUrl(String bugSubject) {
		// Every occurrence of the token is replaced. The template "new?s=BUGSUBJECT" with subject
		// "Crash" gives "new?s=Crash". A null template gives null, and a null subject leaves the
		// template unchanged.
		return StringUtils.replace(getBugCreateUrlTemplate(), CREATE_DEFECT_BUG_SUBJECT_TOKEN, bugSubject);
	}

	/**
	 * Sets whether e-sigs are to be used on the entire system.
	 * 
	 * @param enable true if enabled, false otherwise.
	 */
	public void setEnableESigs(boolean enable) {
		if (Product.getFeatures().supportsElectronicSignatures()) {
			// true stores 'Y', the global mode, so enabling through this method replaces a stored
			// 'T'. Template mode can only be chosen through setESignatureEnableStatus.
			globals.setChar(eSigsEnableStatus, enable ? 'Y' : 'N');
		}
	}
	
	/**
	 *  Retrieves whether or not e-sigs are to be used on the entire system.
	 * @return true if enabled, false otherwise.
	 */
	public boolean getEnableESigs() {
		// Without e-signature support the stored value is ignored and 'N' is used. Both 'T'
		// (template based) and 'Y' (global) count as enabled; any other character counts as
		// disabled.
		char c = 'N';
		if (Product.getFeatures().supportsElectronicSignatures()) {
			c = globals.getChar(eSigsEnableStatus);
		}
		switch (c) {
			case 'T':
			case 'Y':
				return true;
			default:
			case 'N':
				return false;
		}
	}
	
	/**
	 * Unlike getEnableESigs, this method and getEnableGlobalBasedESigs read the stored character
	 * without checking product support.
	 */
	public boolean getEnableTemplateBasedESigs() {
		char c = 'N';
		c = globals.getChar(eSigsEnableStatus);
		return c == 'T';
	}
	
	public boolean getEnableGlobalBasedESigs() {
		char c = 'N';
		c = globals.getChar(eSigsEnableStatus);
		return c == 'Y';
	}
	
	/**
	 * The methods used to deal with e-signatures will be called excessively.  Rather than making a new database call for these
	 * 4 little letters every time, we simply cache them once after the first read of the data.
	 */
	private Set<ESigRole> cachedSignatureRoles = null;
	
	/**
	 * @param roles A Set containing the roles that must sign the review.
	 */
	public void setESigsRoles(Set<ESigRole> roles){
		// Without e-signature support this does nothing, leaving both the store and the cache as
		// they were.
		if(Product.getFeatures().supportsElectronicSignatures()){
			StringBuilder sb = new StringBuilder();
			
			// The stored string has one character per role, in the set's iteration order, so
			// {AUTHOR, MODERATOR} may be stored as "AM" or "MA". Reading it back does not depend
			// on that order.
			for(ESigRole r : roles)
			{
				sb.append(r.charValue);
			}
			
			globals.setString(eSigsRoles, sb.toString());
			// The cache holds its own immutable copy, so later changes to the caller's set do not
			// reach it.
			cachedSignatureRoles = ImmutableSet.copyOf(roles);
		}
	}
	
	public Set<ESigRole> getESigRoles(){
		if(Product.getFeatures().supportsElectronicSignatures()){
			// The cache is filled on the first read of each SystemGlobals instance. After that
			// only setESigsRoles changes it, so a value written to the store by any other route is
			// not seen until a new instance is built.
			Set<ESigRole> roles = cachedSignatureRoles;
			if(roles == null){
				final String eSigRoles = globals.getString(SystemGlobals.eSigsRoles);
				roles = new HashSet<ESigRole>();
				
				if(eSigRoles != null)
				{
					for(char c : eSigRoles.toCharArray())
					{
						roles.add(ESigRole.fromCharCode(c));
					}
				}
				cachedSignatureRoles = ImmutableSet.copyOf(roles);
			}
			// The first call returns the freshly built set, while later calls return the immutable
			// cached copy. Callers must not modify the result.
			return roles;
		}
		else{
			// Without e-signature support the stored roles are ignored, and a new empty set comes
			// back on each call.
			return new HashSet<ESigRole>();
		}
	}
	
	/**
	 * Sets the text prompt to be displayed on the Sign Review button requiring
	 * signature.
	 * 
	 * @param prompt the prompt to be displayed
	 */
	public void setESigsSignPrompt(String prompt) {
		globals.setString(eSigsSignPrompt, prompt);
	}
	
	/**
	 * Sets the text prompt to be displayed on the Decline Review button requiring
	 * signature.
	 * 
	 * @param prompt the prompt to be displayed
	 */
	public void setESigsDeclinePrompt(String prompt) {
		globals.setString(eSigsDeclinePrompt, prompt);
	}
	
	public String getESigsSignPrompt() {
		return globals.getString(eSigsSignPrompt, DEFAULT_ESIG_SIGNATURE_PROMPT);
	}
	
	public String getESigsDeclinePrompt() {
		return globals.getString(eSigsDeclinePrompt, DEFAULT_ESIG_DECLINE_PROMPT);
	}
	
	/**
	 * This is a generic method for determining if a user will be required to sign the review upon finishing
	 * under the current configuration.
	 * @param e The engine - must not be null.
	 * @param role The role in question
	 * @return True if signature is necessary, false otherwise.
	 */
	public static boolean isRequiredToSign(Engine e, Role role)
	{
		// Template mode asks the role itself, while global mode compares the role against the
		// configured role set. When the stored status is 'N', both flags are false and nobody is
		// required to sign.
		if(e.getSystemGlobals().getEnableTemplateBasedESigs() && role
				.isRequiredElectronicSignature()) {
			return true;
		}
		else if (e.getSystemGlobals().getEnableGlobalBasedESigs()) {
			// i.equals(role) resolves to the equals(Role) overload because role is declared as
			// Role. The match is by id modulo 4, not by identity.
			for (ESigRole i : e.getSystemGlobals().getESigRoles()) {
				if(i.equals(role))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Sets the URL template for creating a new bug.  This string must contain
	 * SystemGlobals.CREATE_DEFECT_BUG_SUBJECT_TOKEN to signify where the bug
	 * subject should go.  Setting this value to null disables the create bug
	 * link.
	 * 
	 * @param url The URL template for creating the bug.
	 */
	public void setBugCreateUrl(String url) {
		globals.setString(bugCreateUrl, url);
	}

	/**
	 * @return A system-wide error/warning/message to display to administrators
	 */
	public String getSystemWideWarnings() {
		// warn if the user is running on an unsupported JVM
		if (!Boolean.valueOf(System.getProperty("smartbear.ignore.jvm")) && !SmartBearUtils.isJvmSupported()) {
			// This warning is skipped when the JVM-ignore system property is "true".
			return "This server is running on an unsupported Java Virtual Machine.";
		}
		return "";
	}

	/**
	 * @return A system-wide error/warning/message to display to all users
	 */
	public String getSystemWideMessage() {
		return globals.getString(systemWideMessage, "");
	}

	/**
	 * @param message A system-wide error/warning/message to display to all users
	 */
	public void setSystemWideMessage(String message) {
		globals.setString(systemWideMessage, message);
	}

	/**
	 * @return A comma-delimited list of patterns which identify binary files
	 */
	public String getBinaryFilePatterns() {
		return globals.getString(binaryFilePatternsBig, Product.getDefaultBinaryFilePatterns());
	}

	/**
	 * @param pattern A comma-delimited list of patterns which identify binary files
	 */
	public void setBinaryFilePatterns(String pattern) {
		globals.setString(binaryFilePatternsBig, pattern);
	}

	public void updateBinaryFilePattern() {
		String binaryFilePatterns;
		binaryFilePatterns = this.getBinaryFilePatterns();
		// With document review, PDF and spreadsheet patterns leave the binary list; without it,
		// they are put back. Both directions are idempotent, so this can run on every feature
		// change.
		if (Product.getFeatures().supportsDocumentReview()) {
			binaryFilePatterns = removePattern(binaryFilePatterns, ',', "*.pdf");
			binaryFilePatterns = removePattern(binaryFilePatterns, ',', "*.xls");
			binaryFilePatterns = removePattern(binaryFilePatterns, ',', "*.xlsx");
		} else {
			binaryFilePatterns = addPattern(binaryFilePatterns, ',', "*.pdf");
			binaryFilePatterns = addPattern(binaryFilePatterns, ',', "*.xls");
			binaryFilePatterns = addPattern(binaryFilePatterns, ',', "*.xlsx");
		}
		this.setBinaryFilePatterns(binaryFilePatterns);
	}
	/**
	 * Takes a list of "file-name-patterns" that represent binary files
	 * and removes the entries that match the patternToRemove.
	 *
	 * @param listOfPatterns string containing  patterns
	 * @param separator character delimiting the patterns
	 * @param patternToRemove the pattern to remove, compared ignoring case
	 * @return the new list without the patternToRemove (String).
	 */
	public static String removePattern(String listOfPatterns, final char separator, final String patternToRemove) {
		String[] patterns = StringUtils.split(listOfPatterns, separator);
		
		// The loop walks from the end, so removing index i does not shift entries still to be
		// checked. Every case-insensitive match is removed, and the split drops empty entries:
		// removePattern("*.exe,,*.PDF", ',', "*.pdf") gives "*.exe".
		for (int i = patterns.length; --i >= 0; ) {
			if (patterns[i].equalsIgnoreCase(patternToRemove)) {
				patterns = ArrayUtils.remove(patterns, i);
			} 
		}
		listOfPatterns = StringUtils.join(patterns, separator);
		
		return listOfPatterns;		
	}
	/**
	 * Takes a list of "file-name-patterns" that represent binary files
	 * and adds the patternToAdd, if it doesn't exist yet.
	 *
	 * @param listOfPatterns string containing patterns
	 * @param separator character delimiting the patterns
	 * @param patternToAdd the pattern to add, compared ignoring case
	 * @return the list including the added pattern (String).
	 */
	public static String addPattern(String listOfPatterns, final char separator, final String patternToAdd) {
		String[] patterns = StringUtils.split(listOfPatterns, separator);
		boolean patternPresent = false;
		for (int i = patterns.length; --i >= 0; ) {
			if (patterns[i].equalsIgnoreCase(patternToAdd)) {
				patternPresent = true;
				break;
			} 
		}
		// A blank pattern is never added, and an existing match is left where it is.
		// addPattern("*.exe", ',', "*.pdf") gives "*.exe,*.pdf", while addPattern("*.PDF", ',',
		// "*.pdf") returns "*.PDF".
		if (!patternPresent && StringUtils.isNotBlank(patternToAdd)) {
			patterns = ArrayUtils.add(patterns, patternToAdd);
		}
		listOfPatterns = StringUtils.join(patterns, separator);
		
		return listOfPatterns;		
	}

	/**
	 * @return A comma-delimited list of patterns which identify image files
	 */
	public String getImageFilePatterns() {
		return globals.getString(imageFilePatternsBig, "*.gif,*.jpg,*.jpeg,*.png,*.bmp");
	}

	/**
	 * @param pattern A comma-delimited list of patterns which identify image files
	 */
	public void setImageFilePatterns(String pattern) {
		globals.setString(imageFilePatternsBig, pattern);
	}

	/**
	 * @return A comma-delimited list of patterns which identify restricted file types
	 */
	public String getRestrictedFilePatterns()   {
		return globals.getString(restrictedFilePatternsBig, "*.exe,*.bat,*.msi,*.dmg,*.sh");
	}

	/**
	 * @param pattern A comma-delimited list of patterns which identify restricted file types
	 */
	public void setRestrictedFilePatterns(String pattern) {
		globals.setString(restrictedFilePatternsBig, pattern);
	}

	/**
	 * @return The location of the client installer
	 */
	public String getClientInstallerLink()	{
		return globals.getString(clientInstallerLink, DEFAULT_CLIENT_INSTALLER_LINK);
	}

	/**
	 * @param url the location to use for the client installer
	 */
	public void setClientInstallerLink(String url) {
		globals.setString(clientInstallerLink, url);
	}

	public String getLicenseCompanyKey() {
		String result = globals.getString(licenseCompanyKey, "");
		// An empty stored key reads as "trial".
		if (result.length() == 0) {
			result = "trial";
		}
		return result;
	}

	public void setLicenseCompanyKey(String key) {
		globals.setString(licenseCompanyKey, key);
	}

	public String getLicenseHostname() {
		return globals.getString(licenseHostname, "");
	}

	public void setLicenseHostname(String key) {
		globals.setString(licenseHostname, key);
	}

	public String getLicenseSystem() {
		return globals.getString(licenseSystem, "");
	}

	public void setLicenseSystem(String key) {
		globals.setString(licenseSystem, key);
	}

	public String getLicenseSignature() {
		return globals.getString(licenseSignature, "");
	}

	public void setLicenseSignature(String key) {
		globals.setString(licenseSignature, key);
	}

	public String getLicenseIssueDate() {
		return globals.getString(licenseIssueDate, "");
	}

	public void setLicenseIssueDate(String key) {
		globals.setString(licenseIssueDate, key);
	}

	public String getLicenseExpirationDate() {
		return globals.getString(licenseExpirationDate, "0");
	}

	public void setLicenseExpirationDate(String key) {
		globals.setString(licenseExpirationDate, key);
	}

	public String getLicenseList() {
		return globals.getString(licenseList, "");
	}
	
	public void setLicenseList(String list) {
		globals.setString(licenseList, list);
	}
	
	public String getLicenseProductToken() {
		return globals.getString(licenseProduct, "");
	}
	
	public void setLicenseProductToken(String productToken) {
		globals.setString(licenseProduct, productToken);
	}

	public String getLicenseOrigin() {
		return globals.getString(licenseOrigin, "Currently installed license code");
	}

	public void setLicenseOrigin(String origin) {
		globals.setString(licenseOrigin, origin);
	}

	public int getLicenseFixedUsers()	{
		return globals.getInt(licenseFixedUsers, -1);
	}

	public void setLicenseFixedUsers(int x) {
		globals.setInt(licenseFixedUsers, x);
	}

	public int getLicenseFloatingUsers() {
		return globals.getInt(licenseFloatingUsers, -1);
	}

	public void setLicenseFloatingUsers(int x) {
		globals.setInt(licenseFloatingUsers, x);
	}

	public int getLicenseFixedUsersGrace() {
		return globals.getInt(licenseFixedUsersGrace, 0);
	}

	public void setLicenseFixedUsersGrace(int x) {
		globals.setInt(licenseFixedUsersGrace, x);
	}
	
	public int getLicenseFloatingUsersGrace() {
		return globals.getInt(licenseFloatingUsersGrace, 0);
	}

	public void setLicenseFloatingUsersGrace(int x) {
		globals.setInt(licenseFloatingUsersGrace, x);
	}


	public String getServerGuid() {
		return globals.getString(serverGuid, "1234");
	}

	public void regenerateServerGuid() {
		// A new GUID also changes the node ID that getServerLicenseNodeID derives from it.
		globals.setString(serverGuid, Hashing.getGuid());
	}
	
	/**
	 * @return The node ID computed from this server's GUID
	 */
	public int getServerLicenseNodeID() {
		// The node ID is derived from the hex-decoded server GUID, so regenerateServerGuid changes
		// it.
		return LicenseCode40.getNodeIdFromBytes(Hashing.getBytesFromHex(getServerGuid()));
	}
	
	/**
	 * @return The hex-encoding of the node ID as a String
	 */
	public String getServerLicenseNodeIDString() {
		// Integer.toHexString treats the int as unsigned: 255 gives "FF" and -1 gives "FFFFFFFF".
		return Integer.toHexString(getServerLicenseNodeID()).toUpperCase(); 
	}
	
	public int getMinimumRefreshInterval() {
		return globals.getInt(minimumRefreshInterval, 15);
	}
	
	public void setMinimumRefreshInterval(int seconds) {
		globals.setInt(minimumRefreshInterval, seconds);
	}
	
	public int getMinimumAbbreviationLength() {
		return globals.getInt(minimumAbbreviationLength, DEFAULT_MINIMUM_ABBREVIATION_LENGTH);
	}
	
	public void setMinimumAbbreviationLength(int n) {
		globals.setInt(minimumAbbreviationLength, n);
	}
	
	/**
	 * Gets the name we use to refer to a single defect.  By default, this will be "defect".
	 * 
	 * @return The defect label.
	 */
	public String getDefectLabelSingular() {
		return globals.getString(defectLabelSingular, "defect");		//	lower case so human can capitalize
	}
	
	public void setDefectLabelSingular(String label) {
		globals.setString(defectLabelSingular, label);
	}

	/**
	 * Gets the name we use to refer to multiple defects.  By default, this will be "defects".
	 * 
	 * @return The defectS label.
	 */
	public String getDefectsLabelPlural() {
		return globals.getString(defectsLabelPlural, "defects");		//	lower case so human can capitalize
	}
	
	public void setDefectsLabelPlural(String label) {
		globals.setString(defectsLabelPlural, label);
	}

	/**
	 * Gets the text used to prompt the user for the Group name.  By default, this will be "Select a Group to associate with 
	 * this Review.  The Group is used to filter the users in the participant drop-down lists, and to organize 
	 * Reviews later for reporting."
	 * 
	 * @return The Group selection prompt.
	 */
	public String getSelectGroupPrompt() {
		return globals.getString(selectGroupPrompt, DEFAULT_SELECT_GROUP_PROMPT);
	}
	
	public void setSelectGroupPrompt(String prompt) {
		globals.setString(selectGroupPrompt, prompt);
	}

	/**
	 * Gets the name we use to refer to a single group.  By default, this will be "Group".
	 * 
	 * @return The group label.
	 */
	public String getGroupLabelSingular() {
		return globals.getString(groupLabelSingular, "Group");
	}
	
	public void setGroupLabelSingular(String label) {
		globals.setString(groupLabelSingular, label);
	}

	/**
	 * Gets the name we use to refer to groups.  By default, this will be "Groups".
	 * 
	 * @return The group label.
	 */
	public String getGroupsLabelPlural() {
		return globals.getString(groupsLabelPlural, "Groups");
	}
	
	public void setGroupsLabelPlural(String label) {
		globals.setString(groupsLabelPlural, label);
	}
	
	public String generateInstanceId(final String info) {
		// Each call makes a new id and overwrites both the stored id and the info.
		final String id = Hashing.getGuid();
		globals.setString(instanceId, id);
		globals.setString(instanceInfo, info);
		return id;
	}
	
	public String getInstanceId() {
		return globals.getString(instanceId);
	}
	
	public String getInstanceInfo() {
		return globals.getString(instanceInfo);
	}

	/**
	 * Gets the list of Supported Encodings for Open SCM Diffs
	 * @return Array of Strings of Encodings
	 */
	public String[] getDiffCharsets() {
		String allCharsets = globals.getString(diffCharsets, DEFAULT_DIFF_CHARSETS);
		// Splitting on either '\r' or '\n' accepts CRLF and LF lines alike and drops blank lines.
		String[] charsets = StringUtils.split(allCharsets, "\r\n");
		//	verify each encoding is actually valid before returning the list
		for (int i = charsets.length; i-- > 0; ) {
			// Charsets this JVM does not support are left out of the result but stay in the store.
			// The backwards loop keeps removals from shifting entries not yet checked.
			if (!SmartBearUtils.isCharsetSupported(charsets[i])) {
				charsets = ArrayUtils.remove(charsets, i);
			}
		}
		return charsets;
	}

	public void setDiffCharsets(String[] charsets) {
		globals.setString(diffCharsets, StringUtils.join(charsets, '\n'));
	}
	
	/**
	 *	Set the boolean flag for "compact view" displays
	 *
	 *	@param valueBoolean	To use compact view set true, to use normal view set false
	 */
	public void setCompactView(boolean valueBoolean) {
		globals.setChar(compactView, valueBoolean? Engine.CHAR_Y: Engine.CHAR_N);
	}

	/**
	 *	Get the boolean flag for "compact view" displays
	 *
	 *	@return	Returns true if compact view is used
	 */
	public boolean useCompactView() {
		final char val = globals.getChar(compactView);
		return val == 'Y';
	}
	
	/**
	 *	Set the boolean flag for "allow moving comments" displays
	 *
	 *	@param allowMoving	If comments should be allowed to move, set to true. Otherwise, false.
	 */
	public void setAllowMovingComments(boolean allowMoving) {
		globals.setChar(allowMovingComments, allowMoving? Engine.CHAR_Y: Engine.CHAR_N);
	}

	/**
	 *	Get the boolean flag for "allow moving comments" displays
	 *
	 *	@return	Returns true if comments should be allowed to move.
	 */
	public boolean getAllowMovingComments() {
		final char val = globals.getChar(allowMovingComments);
		return val == 'Y';
	}
	
	
	
	public String getNewsTickerRssURL() {
		// Boolean.getBoolean reads a JVM system property. When it is "true", the feed is hidden
		// without touching the stored URL.
		final boolean newsDisabled = Boolean.getBoolean("smartbear.news.disable");
		return newsDisabled ? "" : globals.getString(newsTickerRssURL);
	}

	public void setNewsTickerRssURL(String url) {
		globals.setString(newsTickerRssURL, url);
	}
	
	@SuppressWarnings("deprecation")
	SystemGlobals(Engine engine) {
		// The object is bound to the "System" category, and every accessor here reads and writes
		// this one object.
		globals = MetaDataObject.createFromCategory(engine, systemSettings, null);
	}
	
	private static final Object UPGRADE_LOCK = new Object();

	/**
	 * Upgrades the system data to the latest version. This function should be called on every server startup.
	 * @param engine Engine to use for the upgrade
	 * @return true if upgrades were applied to the database, false otherwise
	 * @throws Exception when an exception is encountered during an upgrade
	 */
	static boolean upgradeSystem(final Engine engine, final boolean fromScratch) throws Exception {
	
		// All upgrade work runs under UPGRADE_LOCK, so two callers can neither apply the same step
		// twice nor interleave steps. The private onServerStart(boolean) called below also assumes
		// this lock is held.
		synchronized (UPGRADE_LOCK) {
		boolean neededUpgrade = false;
		
		final ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
		
		int currDataVersion = getDataVersion(engine);
		
		engine.getLog().info("Upgrading database from "+currDataVersion+" to "+MOST_RECENT_DATABASE_VERSION);
		// A stored version below 1 is treated as an empty database, and fromScratch forces the
		// same path whatever is stored. This branch builds the whole store at the most recent
		// format, so none of the step-by-step cases run afterwards.
		if( currDataVersion < 1 || fromScratch){
			if (engine.getImplData() instanceof IHasDatabaseConnection) {
				final IHasDatabaseConnection dbImpl = (IHasDatabaseConnection)engine.getImplData();
	        	// This check comes before initializeDataStore. An older MySQL layout, recognised
	        	// by its "site" table, is rejected before any new tables are created beside it.
	        	if (dbImpl.getDatabaseConnection().getDialect() instanceof DatabaseDialectMySQL && dbImpl.getDatabaseConnection().tableExists("site")) {
	        		throw new IllegalStateException("Upgrading from Code Collaborator 1.0 to 1.2 directly is not supported.  First upgrade to Code Collaborator 1.1.");
	        	}
	        }
			
			engine.getImplData().initializeDataStore();
			// This receives the version read before initialization, for example 0, because
			// currDataVersion only becomes the most recent version on the next line.
			storedProcedures.createComplexIndexes(currDataVersion);
			
			currDataVersion = MOST_RECENT_DATABASE_VERSION;
			
			// Create the system meta-data before inserting the default data
			engine.getSystemGlobals().onServerStart(true);
			
			insertDefaultData(engine);
			
			
			setDataVersion(engine, currDataVersion);
			
			neededUpgrade = true;
		}
		
		// This check comes after the from-scratch branch, which has already set the version to the
		// most recent, so only an existing database written by a newer release fails here. For an
		// existing database nothing has been changed yet when this throws.
		if (currDataVersion > MOST_RECENT_DATABASE_VERSION) {
			throw new IllegalStateException(MessageFormat.format("Database Too Recent: This version of {0} ({1}) expects database format {2} or below, however the current database format is {3}.\n\nPossible cause: You downgraded your {0} server or you are pointing to the wrong database.\n\nPossible fix: Upgrade to a newer version of {0}.",
					Product.current.getProductName(), Product.current.getProductVersion(), MOST_RECENT_DATABASE_VERSION, currDataVersion));
		}
		
		// Each pass applies exactly one step, from the stored version to the next number, until
		// the most recent version is reached. The switch is keyed on the version being left, so
		// case N upgrades N to N+1. A new schema step therefore needs a case for the old
		// MOST_RECENT_DATABASE_VERSION as well as a higher value for that constant.
		while (currDataVersion < MOST_RECENT_DATABASE_VERSION) {
			engine.getLog().info("Database version now "+currDataVersion+"; continuing towards " + MOST_RECENT_DATABASE_VERSION);
			switch (currDataVersion) {
				// Steps with no work still pass through the increment and the version write.
				// Version 1 becomes 2, and 5 becomes 6, without touching the data.
				case 1:
					// do nothing
					break;
				case 2:
					storedProcedures.upgradeDatabaseVersion2ToVersion3();
					break;
				case 3:
					storedProcedures.upgradeDatabaseVersion3ToVersion4(engine);
					break;
				case 4:
					storedProcedures.upgradeDatabaseVersion4ToVersion5();
					break;
				case 5:
					// do nothing
					break;
				case 6:
					storedProcedures.upgradeDatabaseVersion6ToVersion7();
					break;
				case 7:
					storedProcedures.upgradeDatabaseVersion7ToVersion8();
					break;
				case 8:
					storedProcedures.upgradeDatabaseVersion8ToVersion9();
					break;
				case 9:
					// The data classes are created for the target version, currDataVersion + 1,
					// which is 10 here.
					engine.getImplData().createDataClass(DiffElData.class.getName(), currDataVersion+1);
					engine.getImplData().createDataClass(DiffPairData.class.getName(), currDataVersion+1);
					break;
				case 10:
					DataModelUtils.delete(engine.metaDataDescriptionsForCategory("AdminTriggerFields"));
					break;
				case 11:
					engine.getImplData().createDataClass(ReviewTemplateData.class.getName(), currDataVersion+1);
					storedProcedures.upgradeDatabaseVersion11ToVersion12();
					break;
				case 12:
					// When upgrading from 1.1 to 1.2, create a "Default" Review Template.
					engine.reviewTemplateCreate("Default", "The default template.");
					
					// Also change the description of the Formal Inspection template.
					// Do this on a per role basis, because at this time, the Fagan role names may not exist.
					final List<Role> faganRoles = engine.rolesFind("Fagan", false);
					for (Role role : faganRoles) {
						final String systemName = role.getSystemName();
						if ("Moderator".equals(systemName)) {
							role.setDescription(FORMAL_INSPECTION_MODERATOR_DESCRIPTION);
						} else if ("Author".equals(systemName)) {
							role.setDescription(FORMAL_INSPECTION_AUTHOR_DESCRIPTION);	
						} else if ("Reader".equals(systemName)) {
							role.setDescription(FORMAL_INSPECTION_READER_DESCRIPTION);	
						} else if ("Tester".equals(systemName)) {
							role.setDescription(FORMAL_INSPECTION_TESTER_DESCRIPTION);	
						}
					}
					// The roles were looked up under the old template name above, so the rename
					// must come after that lookup.
					engine.roleTemplateRename("Fagan", "Formal Inspection");
					break;
				case 13:
					storedProcedures.upgradeDatabaseVersion13ToVersion14();
					break;
				case 14:
					ReviewTemplate.purgeDefectFieldsFromReviewTemplates(engine);
					break;
				case 15:
					storedProcedures.upgradeDatabaseVersion15ToVersion16();
					break;
				case 16:
					storedProcedures.upgradeDatabaseVersion16ToVersion17();
					break;
				case 17:
					storedProcedures.upgradeDatabaseVersion17ToVersion18();
					break;
				case 18:
					storedProcedures.upgradeDatabaseVersion18ToVersion19();
					break;
				case 19:
					storedProcedures.upgradeDatabaseVersion19ToVersion20();
					break;
				case 20:
					storedProcedures.upgradeDatabaseVersion20ToVersion21();
					break;
				case 21:
					engine.getImplData().createDataClass(FunFactData.class.getName(), currDataVersion+1);
					break;
				case 22:
					engine.getImplData().createDataClass(SubscriptionData.class.getName(), currDataVersion+1);
					break;
				case 23:
					storedProcedures.upgradeDatabaseVersion23ToVersion24();
					break;
				case 24:
					storedProcedures.upgradeDatabaseVersion24ToVersion25();
					break;
				case 25:
					storedProcedures.upgradeDatabaseVersion25ToVersion26();
					break;
				case 26:
					storedProcedures.upgradeDatabaseVersion26ToVersion27();
					// Using the total user count as the limit fetches every user in one call. Only
					// blank GUIDs are filled in, so rerunning this step keeps GUIDs that are
					// already assigned.
					final int numUsersInSystem = engine.usersNumTotal();
					final List<User> users = engine.usersFind(numUsersInSystem);
					for (final User u : users) {
						if (StringUtils.isBlank(u.getGuid())) {
							u.setGuid(Hashing.getGuid());
						}
					}
					break;
				case 27:
					storedProcedures.upgradeDatabaseVersion27ToVersion28();
					break;
				case 28:
					storedProcedures.upgradeDatabaseVersion28ToVersion29();
					break;
				case 29:
					storedProcedures.upgradeDatabaseVersion29ToVersion30();
					break;
				case 30:
					storedProcedures.upgradeDatabaseVersion30ToVersion31();
					break;
				case 31:
					storedProcedures.upgradeDatabaseVersion31ToVersion32();
					break;
				case 32:
					storedProcedures.upgradeDatabaseVersion32ToVersion33();
					break;
				case 33:
					storedProcedures.upgradeDatabaseVersion33ToVersion34();
					break;
				case 34:
					storedProcedures.upgradeDatabaseVersion34ToVersion35();
					break;
				case 35:
					storedProcedures.upgradeDatabaseVersion35ToVersion36();
					break;
				case 36:
					storedProcedures.upgradeDatabaseVersion36ToVersion37();
					break;
				case 37:
					storedProcedures.upgradeDatabaseVersion37ToVersion38();
					break;
				case 38:
					storedProcedures.upgradeDatabaseVersion38ToVersion39();
					break;
				case 39:
					storedProcedures.upgradeDatabaseVersion39ToVersion40();
					break;
				case 40:
					storedProcedures.upgradeDatabaseVersion40ToVersion41();
					break;
				case 41:
					storedProcedures.upgradeDatabaseVersion41ToVersion42();
					break;
				case LAST_COMBINED_V4V5_DATABASE_VERSION:
					engine.getLog().info("Skipping database numbers to 5.0 database versions");
					// This is set one below the target because the common increment after the
					// switch adds one. 42 becomes 499 here and 500 after the increment, so the
					// next pass runs the case for FIRST_BRANCHED_V5_DATABASE_VERSION. Versions 43
					// to 499 are never visited.
					currDataVersion = FIRST_BRANCHED_V5_DATABASE_VERSION - 1;
					break;
				case FIRST_BRANCHED_V5_DATABASE_VERSION:
					storedProcedures.upgradeDatabaseVersion500ToVersion501();
					break;
				case 501:
					storedProcedures.upgradeDatabaseVersion501ToVersion502();
					break;
				case 502:
					storedProcedures.upgradeDatabaseVersion502ToVersion503();
					break;
				case 503:
					storedProcedures.upgradeDatabaseVersion503ToVersion504();
					break;
				case 504:
					storedProcedures.upgradeDatabaseVersion504ToVersion505();
					break;
				case 505:
					storedProcedures.upgradeDatabaseVersion505ToVersion506();
					break;
				case 506:
					storedProcedures.upgradeDatabaseVersion506ToVersion507();
					break;
				case 507:
					storedProcedures.upgradeDatabaseVersion507ToVersion508();
					break;
				case 508:
					storedProcedures.upgradeDatabaseVersion508ToVersion509();
					break;
				case 509:
					storedProcedures.upgradeDatabaseVersion509ToVersion510();
					break;
				case 510:
					storedProcedures.upgradeDatabaseVersion510ToVersion511();
					break;
				case 511:
					storedProcedures.upgradeDatabaseVersion511ToVersion512();
					break;
				case 512:
					storedProcedures.upgradeDatabaseVersion512ToVersion513();
					break;
				case 513:
					storedProcedures.upgradeDatabaseVersion513ToVersion514();
					break;
				case 514:
					storedProcedures.upgradeDatabaseVersion514ToVersion515();
					break;
				case 515:
					storedProcedures.upgradeDatabaseVersion515ToVersion516();
					break;
				case 516:
					storedProcedures.upgradeDatabaseVersion516ToVersion517();
					break;
				case 517:
					storedProcedures.upgradeDatabaseVersion517ToVersion518();
					break;
				case 518:
					storedProcedures.upgradeDatabaseVersion518ToVersion519();
					break;
				case 519:
					storedProcedures.upgradeDatabaseVersion519ToVersion520();
					break;
				case 520:
					storedProcedures.upgradeDatabaseVersion520ToVersion521();
					break;
				case 521:
					storedProcedures.upgradeDatabaseVersion521ToVersion522();
					break;
				case 522:
					storedProcedures.upgradeDatabaseVersion522ToVersion523();
					break;
				case 523:
					storedProcedures.upgradeDatabaseVersion523ToVersion524();
					break;
				case 524:
					storedProcedures.upgradeDatabaseVersion524ToVersion525();
					break;
				case 525:
					storedProcedures.upgradeDatabaseVersion525ToVersion526();
					break;
				case 526:
					storedProcedures.upgradeDatabaseVersion526ToVersion527();
					break;
				case 527:
					storedProcedures.upgradeDatabaseVersion527ToVersion528();
					break;
				case 528:
					storedProcedures.upgradeDatabaseVersion528ToVersion529();
					break;
				case 529:
					storedProcedures.upgradeDatabaseVersion529ToVersion530();
					break;
				case 530:
					storedProcedures.upgradeDatabaseVersion530ToVersion531();
					break;
				case 531:
					storedProcedures.upgradeDatabaseVersion531ToVersion532();
					break;
				case 532:
					storedProcedures.upgradeDatabaseVersion532ToVersion533();
					break;
				case 533:
					storedProcedures.upgradeDatabaseVersion533ToVersion534();
					break;
				case 534:
					storedProcedures.upgradeDatabaseVersion534ToVersion535();
					break;
				case 535:
					storedProcedures.upgradeDatabaseVersion535ToVersion536();
					break;
				case 536:
					storedProcedures.upgradeDatabaseVersion536ToVersion537();
					break;
				case 537:
					storedProcedures.upgradeDatabaseVersion537ToVersion538();
					break;
				case 538:
					storedProcedures.upgradeDatabaseVersion538ToVersion539();
					break;
				case 539:
					storedProcedures.upgradeDatabaseVersion539ToVersion540();
					break;
				// Every version from 540 through 560 jumps to 600 in the same way: it is set to
				// 599 and then incremented. A stored version between 561 and 599 has no case and
				// reaches the default branch.
				case 540:
				case 541:
				case 542:
				case 543:
				case 544:
				case 545:
				case 546:
				case 547:
				case 548:
				case 549:
				case 550:
				case 551:
				case 552:
				case 553:
				case 554:
				case 555:
				case 556:
				case 557:
				case 558:
				case 559:
				case 560:
					engine.getLog().info("Skipping database numbers to 6.0 database versions");
					currDataVersion = FIRST_BRANCHED_V6_DATABASE_VERSION - 1;
					break;
				case FIRST_BRANCHED_V6_DATABASE_VERSION:
					storedProcedures.upgradeDatabaseVersion600ToVersion601();
					break;
				case 601:
					storedProcedures.upgradeDatabaseVersion601ToVersion602();
					break;
				case 602:
					storedProcedures.upgradeDatabaseVersion602ToVersion603();
					break;
				case 603:
					storedProcedures.upgradeDatabaseVersion603ToVersion604();
					break;
				case 604:
					storedProcedures.upgradeDatabaseVersion604ToVersion605();
					break;
				case 605:
					storedProcedures.upgradeDatabaseVersion605ToVersion606();
					break;
				case 606:
					storedProcedures.upgradeDatabaseVersion606ToVersion607();
					break;
				case 607:
					storedProcedures.upgradeDatabaseVersion607ToVersion608();
					break;
				case 608:
					storedProcedures.upgradeDatabaseVersion608ToVersion609();
					break;
				case 609:
					storedProcedures.upgradeDatabaseVersion609ToVersion610();
					break;
				case 610:
					storedProcedures.upgradeDatabaseVersion610ToVersion611();
					break;
				case 611:
					storedProcedures.upgradeDatabaseVersion611ToVersion612();
					break;
				case 612:
					storedProcedures.upgradeDatabaseVersion612ToVersion613();
					break;
				case 613:
					storedProcedures.upgradeDatabaseVersion613ToVersion614();
					break;
				case 614:
					engine.getLog().info("Skipping database numbers to 7.2 database versions");
					// 614 jumps to 720 (719 plus the increment). Versions 615 through 719 have no
					// case of their own.
					currDataVersion = FIRST_BRANCHED_V7_DATABASE_VERSION - 1;
					break;
				case FIRST_BRANCHED_V7_DATABASE_VERSION:
					storedProcedures.upgradeDatabaseVersion720ToVersion721();
					break;
				case 721:
					storedProcedures.upgradeDatabaseVersion721ToVersion722();
					break;
				case 722:
					storedProcedures.upgradeDatabaseVersion722ToVersion723();
					break;
				case 723:
					storedProcedures.upgradeDatabaseVersion723ToVersion724();
					break;
				case 724:
					storedProcedures.upgradeDatabaseVersion724ToVersion725();
					break;
				case 725:
					storedProcedures.upgradeDatabaseVersion725ToVersion726();
					break;
				case 726:
					storedProcedures.upgradeDatabaseVersion726ToVersion727();
					break;
				case 727:
					engine.getLog().info("Skipping database numbers to 8.1 database versions");
					// 727 jumps to 810 (809 plus the increment). Versions 728 through 809 have no
					// case of their own.
					currDataVersion = FIRST_BRANCHED_V8_1_DATABASE_VERSION - 1;				
					break;
				case FIRST_BRANCHED_V8_1_DATABASE_VERSION:
					storedProcedures.upgradeDatabaseVersion810ToVersion811();
					break;
				case 811:
					storedProcedures.upgradeDatabaseVersion811ToVersion812();
					break;
				case 812:
					storedProcedures.upgradeDatabaseVersion812ToVersion813();
					break;
				case 813:
					storedProcedures.upgradeDatabaseVersion813ToVersion814();
					break;
				case 814:
					storedProcedures.upgradeDatabaseVersion814ToVersion815();
					break;
				case 815:
					storedProcedures.upgradeDatabaseVersion815ToVersion816();
					break;
				case 816:
					storedProcedures.upgradeDatabaseVersion816ToVersion817();
					break;
				case 817:
					storedProcedures.upgradeDatabaseVersion817ToVersion818();
					break;
				case 818:
					storedProcedures.upgradeDatabaseVersion818ToVersion819();
					break;
				case 819:
					storedProcedures.upgradeDatabaseVersion819ToVersion820();
					break;
				case 820:
					storedProcedures.upgradeDatabaseVersion820ToVersion821();
					break;
				case 821:
					storedProcedures.upgradeDatabaseVersion821ToVersion822();
					break;
				case 822:
					storedProcedures.upgradeDatabaseVersion822ToVersion823();
					break;
				case 823:
					storedProcedures.upgradeDatabaseVersion823ToVersion824();
					break;
				case 824:
					storedProcedures.upgradeDatabaseVersion824ToVersion825();
					break;
				case 825:
					storedProcedures.upgradeDatabaseVersion825ToVersion826();
					break;
				case 826:
					storedProcedures.upgradeDatabaseVersion826ToVersion827();
					break;
				case 827:
					storedProcedures.upgradeDatabaseVersion827ToVersion828();
					break;
				case 828:
					storedProcedures.upgradeDatabaseVersion828ToVersion829();
					break;
				// A version with no case stops the upgrade. The message names the version being
				// upgraded to, one above the stored one, so a stored 561 reports 562. The
				// exception leaves the loop before setDataVersion, so the stored version stays
				// where it was.
				default:
					throw new IllegalStateException("unknown database version: " + (currDataVersion + 1));
			}

			// increment the version
			currDataVersion++;

			// The version is written after every single step, not once at the end. If a later step
			// throws, the next start resumes after the last step that completed instead of running
			// finished steps again.
			setDataVersion(engine, currDataVersion);
			
			// save any changes resulting from the upgrade
			engine.saveAll();
			

			// we just changed the DB
			neededUpgrade = true;
		}

		engine.getLog().info("Database version now "+currDataVersion+". Database upgrade complete.");
		
		// clear caches now that the data has been upgraded
		engine.purgeCaches(true);
		
		// Load system triggers (which is now allowed since the data upgrade is complete).
		engine.getSystemGlobals().onServerStart(true);
		
		// save and clear caches again if anything was upgraded
		if (neededUpgrade) {
			// The second save and purge happen only when the database changed, so a start with
			// nothing to upgrade does no extra writes here.
			engine.saveAll();
			
			engine.purgeCaches(true);
		}
		
		// This is true when either the from-scratch branch or at least one upgrade step ran.
		return neededUpgrade;
	}
	}

	/**
	 * Generates (and saves) data that is created when an the database is first initialized.
	 */
	private static void insertDefaultData(final Engine engine) {
		final boolean notForcedToReadAllComments = false;
		final boolean forcedToReadAllComments = true;
		final boolean allowedToModifyReviewData = true;
		final boolean requiredElectronicSignature = false;
		final boolean doesNotFinishReviews = false;
		final boolean finishesReviews = true;
		final boolean phaseChangeWaitsForFinish = true;
		final boolean phaseChangeDoesntWaitForFinish = false;
		final int noMinimumForRole = 0;
		// 99 is the cap used to mean no practical maximum for a role.
		final int noMaximumForRole = 99;
		final int oneMinimumForRole = 1;
		final int oneMaximumForRole = 1;
		final int roleNotAllowed = 0;
		final Role.DefectPrivilege fullPermissionOnOwnDefects = Role.DefectPrivilege.DELETE;
		final Role.DefectPrivilege fullPermissionOnOtherDefects = Role.DefectPrivilege.DELETE;
		final Role.DefectPrivilege noPermissionOnOtherDefects = Role.DefectPrivilege.NONE;

		// Create the standard default roles
		String standardRoleName = "Standard";
		// Minimum and maximum are both 0, so this Standard moderator role cannot be filled, and
		// its display name is blanked right after creation.
		Role roleUnusedModerator = engine.roleCreate(standardRoleName, "Moderator", "", noMinimumForRole, roleNotAllowed, doesNotFinishReviews, notForcedToReadAllComments, fullPermissionOnOwnDefects, fullPermissionOnOtherDefects, notForcedToReadAllComments, allowedToModifyReviewData, roleNotAllowed, requiredElectronicSignature);
		// all new roles get default display names.  The moderator one is never used, so we blank it so that it gets the blank string
		roleUnusedModerator.setDisplayName("");
		roleUnusedModerator.save();
		engine.roleCreate(standardRoleName, "Author", "Developer responsible for the content being reviewed.", oneMinimumForRole, noMaximumForRole, doesNotFinishReviews, notForcedToReadAllComments, fullPermissionOnOwnDefects, noPermissionOnOtherDefects, allowedToModifyReviewData, allowedToModifyReviewData, roleNotAllowed, requiredElectronicSignature);
		engine.roleCreate(standardRoleName, "Reviewer", "Someone actively involved in reviewing the materials.", oneMinimumForRole, noMaximumForRole, finishesReviews, forcedToReadAllComments, fullPermissionOnOwnDefects, fullPermissionOnOtherDefects, notForcedToReadAllComments, allowedToModifyReviewData, roleNotAllowed, requiredElectronicSignature);
		engine.roleCreate(standardRoleName, "Observer", "Someone participating but not necessarily passing accept/reject judgments.  Will not hold up the review if all other participants are finished.", noMinimumForRole, noMaximumForRole, finishesReviews, notForcedToReadAllComments, fullPermissionOnOwnDefects, fullPermissionOnOtherDefects, notForcedToReadAllComments, allowedToModifyReviewData, roleNotAllowed, requiredElectronicSignature);
		
		// Create the Formal Inspection default roles
		final String faganRoleName = "Formal Inspection";
		engine.roleCreate(faganRoleName, "Moderator", FORMAL_INSPECTION_MODERATOR_DESCRIPTION, oneMinimumForRole, oneMaximumForRole, phaseChangeWaitsForFinish, forcedToReadAllComments, fullPermissionOnOwnDefects, fullPermissionOnOtherDefects, allowedToModifyReviewData, allowedToModifyReviewData, roleNotAllowed, requiredElectronicSignature);
		engine.roleCreate(faganRoleName, "Author", FORMAL_INSPECTION_AUTHOR_DESCRIPTION, oneMinimumForRole, oneMaximumForRole, phaseChangeDoesntWaitForFinish, notForcedToReadAllComments, fullPermissionOnOwnDefects, noPermissionOnOtherDefects, allowedToModifyReviewData, allowedToModifyReviewData, roleNotAllowed, requiredElectronicSignature);
		engine.roleCreate(faganRoleName, "Reader", FORMAL_INSPECTION_READER_DESCRIPTION, oneMinimumForRole, oneMaximumForRole, phaseChangeDoesntWaitForFinish, notForcedToReadAllComments, fullPermissionOnOwnDefects, noPermissionOnOtherDefects, allowedToModifyReviewData, allowedToModifyReviewData, roleNotAllowed, requiredElectronicSignature);
		engine.roleCreate(faganRoleName, "Tester", FORMAL_INSPECTION_TESTER_DESCRIPTION, oneMinimumForRole, oneMaximumForRole, phaseChangeDoesntWaitForFinish, notForcedToReadAllComments, fullPermissionOnOwnDefects, noPermissionOnOtherDefects, allowedToModifyReviewData, allowedToModifyReviewData, roleNotAllowed, requiredElectronicSignature);
		
		// Create the default "All Users" group
		GroupDescription allUsers = engine.groupCreate(Hashing.getGuid(), GroupDescription.GroupType.ALL_USERS);
		allUsers.setTitle("All Users");
		allUsers.setDescription("Built-in Group containing all Users");
		allUsers.setReportingOnly(true);
		allUsers.setActive(true);
		allUsers.save();

		// Create the default administrator, "admin"
		User admin = engine.userCreate("admin");
		admin.setRealName("Administrator");
		admin.setIsAdministrator(true);
		admin.save();
		
		// create the default SCM, so that "No Source Control" is not the default
		Scm scmDefault = engine.scmCreate();
		scmDefault.setTitle("Default");
		scmDefault.setProvider(NoneSystem.INSTANCE.getToken());
		scmDefault.save();
		
		Scm scmExternal = engine.scmCreate();
		scmExternal.setTitle("External");
		scmExternal.setProvider("perforce");
		scmExternal.save();
		
		// Create the default reports
		ReportCategory listCategory = engine.reportCategoryCreate("Lists", "Lists of key items", 1);
		engine.reportCategoryCreate("Detailed Reports", "Detailed information about particular reviews", 2);
		engine.reportCategoryCreate("Defects", "Reports about defect metrics", 3);
		engine.reportCategoryCreate("Metrics", "Overall review metrics", 4);
		
		
		ReportTemplate userList = engine.reportTemplateCreate("User List", "List of users in the system and when they last accessed the server", listCategory, "userlist.jasper", Boolean.FALSE);
		
		ReportTemplate reviewsByChangelist = engine.reportTemplateCreate("Reviews by Changelist", "List of reviews in the system, organized by SCM changelists present in the review", listCategory, "reviewsbychangelist.jasper", Boolean.TRUE);
		
		engine.reportTemplateCreate("Changes List", "List of SCM changes in the system", listCategory, "changeslist.jasper", Boolean.TRUE);

		ReportTemplate unreviewedChanges = engine.reportTemplateCreate("Changes, Unreviewed", "List of SCM changes that have been submitted but not yet reviewed", listCategory, "unreviewedchanges.jasper", Boolean.TRUE);
		
		String comSmartbearCcollabReportFilterlike = "com.welvitro.ccollab.report.FilterLike";
		String comSmartbearCcollabReportFilterInteger = "com.welvitro.ccollab.report.FilterInteger";
		
		engine.reportFilterCreate(userList, "User Login", comSmartbearCcollabReportFilterlike, "", "UserLogin");
		engine.reportFilterCreate(userList, "User Full Name", comSmartbearCcollabReportFilterlike, "", "UserFullname");
		
		engine.reportFilterCreate(reviewsByChangelist, "Change List Author", comSmartbearCcollabReportFilterlike, "", "ChangelistAuthor");
		engine.reportFilterCreate(reviewsByChangelist, "Changelist ID", comSmartbearCcollabReportFilterInteger, "0", "ChangelistId");
		
		engine.reportFilterCreate(unreviewedChanges, "Author", comSmartbearCcollabReportFilterlike, "", "ChangelistAuthor");
		engine.reportFilterCreate(unreviewedChanges, "Changelist ID", comSmartbearCcollabReportFilterInteger, "0", "ChangelistId");

		// Finally, create the default Review Template.
		engine.reviewTemplateCreate("Default", "The default template.");
		
		// Add default notification templates
		NotificationTemplate.recreateDefaultNotificationTemplates(engine);
		
		// Views are refreshed last, so they cover all the default data created above.
		engine.refreshViews();
	}

	/**
	 * Creates the system meta-data, default notification templates and triggers, and applies the
	 * features of the stored license code. Does nothing unless forced or the data is up to date.
	 * 
	 * This function assumes that the thread holds UPGRADE_LOCK!
	 * 
	 * @throws IOException when initialization fails
	 */
	private void onServerStart(boolean serverStarting) throws IOException {
		final Engine engine = getEngine();
		
		// Outside server start this does nothing unless the data is at the most recent version, so
		// settings are never created on a schema that is only partly upgraded.
		if( !serverStarting && getDataVersion(engine) != MOST_RECENT_DATABASE_VERSION){
			return;
		}
		
		// This description is created first because the check on the next lines reads this key.
		engine.metaDataDescriptionCreate(systemSettings, dataVersion, MetaDataDescription.Type.INTEGER, 0, null);
		
		
		// Keep this after the data version meta data has been created.
		if(globals.getInt(dataVersion, 0) == 0){
			// A missing version is filled with the most recent one and saved at once.
			globals.setInt(dataVersion, MOST_RECENT_DATABASE_VERSION);
			engine.saveAll();
		}


		//	Create any uncreated settings
		createSystemMetaData(engine);
		
		
		// Only a blank GUID is replaced, so the license node ID derived from it stays the same
		// across restarts.
		if(StringUtils.isBlank(globals.getString(serverGuid)))
		{
			MetaDataObject serverSettings = MetaDataObject.createFromCategory(engine, systemSettings, null);
			serverSettings.setString(serverGuid, Hashing.getGuid());
		}
		
		// Only a blank URL gets the default, so an administrator's value survives restarts.
		if (StringUtils.isBlank(globals.getString(newsTickerRssURL))) {
			MetaDataObject serverSettings = MetaDataObject.createFromCategory(engine, systemSettings, null);
			serverSettings.setString(newsTickerRssURL, "http://news.vendor.example/news/rss.php");
		}
		
		// Create user meta-data.
		User.createSystemMetaData(engine);
		
		// Create defect meta-data.
		Defect.createSystemMetaData(engine);
		
		// Create review meta-data.
		Review.createSystemMetaData(engine);
		
		// Create review workflow meta-data.
		ReviewTemplate.createSystemMetaData(engine);
		
		// Create review custom field meta-data.
		ReviewCustomFieldProperties.createSystemMetaData(engine);
		SelectCustomFieldProperties.createSystemMetaData(engine);
		
		// Create SCM configuration meta-data.
		ScmConfigTemplate.createSystemMetaData(engine);
		
		{
			//	see if we are excluding the ability to comments w/o self-assigning.
			boolean allowComments = !StringUtils.equalsIgnoreCase("true", System.getProperty("com.welvitro.server.disable.comments", "false"));
			//	make sure the configured value matches what it should be
			if (allowComments != getAllowParticipantComments()) {
				// The comments setting follows the system property on every start. A property
				// value of "true", in any case, turns participant comments off. The setting is
				// written only when it differs from the property.
				setAllowParticipantComments(allowComments);
			}
		}
	
		//	Create notification templates for the review lifecycle
		NotificationTemplate.createDefaultNotificationTemplates(engine, false);


		// Initialize the large object store
		engine.getLargeObjectStore().initialize();
		
		// Be sure to save everything here because we use system globals that were created above and might have not been stored on disk
		engine.saveAll();
		
		// Ensure that any cached attributed field data is never out of date at startup
		engine.refreshViews();
		
		// Create default triggers for processing
		createTriggers(engine);
		
		// Apply the features of the stored license code.
		final LicenseCode code = LicenseManager.getStoredLicenseCode(engine);
		// With no stored license, the current product features stay in place. Otherwise the stored
		// features are applied, and feature-dependent defaults such as binary file patterns are
		// recomputed.
		if (code != null) {
			Product.setFeatures(code.getProductFeatures());
			onFeatureChanged();
		}

	}
	
	public void onServerStart() throws IOException {
		// The public entry point takes UPGRADE_LOCK, so it cannot run while upgradeSystem is
		// changing data.
		synchronized (UPGRADE_LOCK) {
			onServerStart(false);
		}
	}

	private static void createSystemMetaData(Engine engine) {
		engine.metaDataDescriptionCreate(systemSettings, baseUrl, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, allowMarkAllRead, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, allowSysadminReviews, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, allowReopenReviews, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, allowDeleteReviews, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, allowParticipantRejectReviews, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, allowParticipantComments, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, showIssuesInReviews, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, reviewFixDefectRestricted, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, reviewAccessRestricted, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, reviewArchiveAccessRestricted, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, reviewUploadRestricted, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, emailInviteEnabled, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, emailInviteRegex, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, reviewEditDetailsAfterComplete, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, createReviewCommitActionItem, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, showCreateUserOnFrontPage, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, showSystemDumpToUsers, MetaDataDescription.Type.CHARACTER, null);
		// The key for this setting is the enum's simple class name, "SubscriptionsAccess", not a
		// hyphenated name. SubscriptionsMode below is keyed the same way.
		engine.metaDataDescriptionCreate(systemSettings, SubscriptionsAccess.class.getSimpleName(), MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, disallowedSubRoles, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, SubscriptionsMode.class.getSimpleName(), MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, showReportsAccess, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, collectMetrics, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, funFactAutoEnabled, MetaDataDescription.Type.CHARACTER, null);
		// The numeric arguments give allowed ranges: tab width 1 to 80, client builds 0 to 100000,
		// deadline 0 to 365, SMTP port 1 to 65535 and abbreviation length 0 to 100. The TTL key
		// has only a lower bound, -1.
		engine.metaDataDescriptionCreate(systemSettings, defaultTabWidth, MetaDataDescription.Type.INTEGER, 1, 80, null);
		engine.metaDataDescriptionCreate(systemSettings, minJavaClientBuild, MetaDataDescription.Type.INTEGER, 0, 100000, null);
		engine.metaDataDescriptionCreate(systemSettings, loginTicketTtlSeconds, MetaDataDescription.Type.INTEGER, -1, null);
		engine.metaDataDescriptionCreate(systemSettings, minGordoBuild, MetaDataDescription.Type.INTEGER, 0, 100000, null);
		engine.metaDataDescriptionCreate(systemSettings, reviewDeadlineDefault, MetaDataDescription.Type.INTEGER, 0, 365, null);
		engine.metaDataDescriptionCreate(systemSettings, sendEmailFromUser, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, mailFrom, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, mailPrefix, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, supportEmailAddress, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, mailList, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, companyName, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, eSigsEnableStatus, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, eSigsRoles, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, eSigsSignPrompt, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, eSigsDeclinePrompt, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, bugCreateUrl, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, systemWideMessage, MetaDataDescription.Type.STRINGBIG, null);
		engine.metaDataDescriptionCreate(systemSettings, binaryFilePatternsBig, MetaDataDescription.Type.STRINGBIG, null);
		engine.metaDataDescriptionCreate(systemSettings, imageFilePatternsBig, MetaDataDescription.Type.STRINGBIG, null);
		engine.metaDataDescriptionCreate(systemSettings, restrictedFilePatternsBig, MetaDataDescription.Type.STRINGBIG, null);
		engine.metaDataDescriptionCreate(systemSettings, clientInstallerLink, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, emailEnabled, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, smtpHost, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, smtpPort, MetaDataDescription.Type.INTEGER, 1, 65535, null);
		engine.metaDataDescriptionCreate(systemSettings, smtpUserName, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, smtpPassword, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseFixedUsers, MetaDataDescription.Type.INTEGER, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseFloatingUsers, MetaDataDescription.Type.INTEGER, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseFixedUsersGrace, MetaDataDescription.Type.INTEGER, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseFloatingUsersGrace, MetaDataDescription.Type.INTEGER, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseSignature, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseHostname, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseSystem, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseIssueDate, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseCompanyKey, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseExpirationDate, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseOrigin, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseList, MetaDataDescription.Type.STRINGBIG, null);
		engine.metaDataDescriptionCreate(systemSettings, licenseProduct, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, minimumRefreshInterval, MetaDataDescription.Type.INTEGER, null);
		engine.metaDataDescriptionCreate(systemSettings, minimumAbbreviationLength, MetaDataDescription.Type.INTEGER, 0, 100, null);
		engine.metaDataDescriptionCreate(systemSettings, userLoginPromptText, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, stalledInspectionHours, MetaDataDescription.Type.INTEGER, null);
		engine.metaDataDescriptionCreate(systemSettings, stalledInspectionRepeatHours, MetaDataDescription.Type.INTEGER, null);
		engine.metaDataDescriptionCreate(systemSettings, stalledInspectionCheckInterval, MetaDataDescription.Type.INTEGER, null);
		engine.metaDataDescriptionCreate(systemSettings, deadlineInspectionHours, MetaDataDescription.Type.INTEGER, null);
		engine.metaDataDescriptionCreate(systemSettings, deadlineInspectionRepeatHours, MetaDataDescription.Type.INTEGER, null);
		engine.metaDataDescriptionCreate(systemSettings, deadlineInspectionCheckInterval, MetaDataDescription.Type.INTEGER, null);
		engine.metaDataDescriptionCreate(systemSettings, diffCharsets, MetaDataDescription.Type.STRINGBIG, null);
		engine.metaDataDescriptionCreate(systemSettings, reviewRejectReasonDescription, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, reviewRejectReasons, MetaDataDescription.Type.STRINGBIG, null);
		engine.metaDataDescriptionCreate(systemSettings, extraLinkName, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, extraDashboardLinks, MetaDataDescription.Type.STRINGBIG, null);
		engine.metaDataDescriptionCreate(systemSettings, defectLabelSingular, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, defectsLabelPlural, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, selectGroupPrompt, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, groupLabelSingular, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, groupsLabelPlural, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, compactView, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, allowMovingComments, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, instanceId, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, instanceInfo, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, serverGuid, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, showWebDebugToUsers, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, enableAllSearchFeatures, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, enableUserFileActivityLog, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, showCompanyLoginLogo, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, showCompanyLogo, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, enableJiraIntegration, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, enableGitHubIntegration, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, enableGitHubPollingIntegration, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, enableBitbucketIntegration, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, enableGitLabIntegration, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, enableJiraLegacyIntegration, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, enableTfsIntegration, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, enableAzureGitIntegration, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, remoteSystemLoggingEnabled, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, movePullRequestReviewToInspection, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, remoteSystemGroupsSyncEnabled, MetaDataDescription.Type.CHARACTER, null);
		engine.metaDataDescriptionCreate(systemSettings, defaultWebUIThemeKey, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, newsTickerRssURL, MetaDataDescription.Type.STRING, null);
		engine.metaDataDescriptionCreate(systemSettings, rssFeed, MetaDataDescription.Type.STRINGBIG, null);
		engine.metaDataDescriptionCreate(systemSettings, rssLastUpdateTime, MetaDataDescription.Type.STRING, null);
	}

	/**
	 * Called when the feature set is changed. Updates any default values in MetaDataObjects which may have changed based on the product.
	 */
	void onFeatureChanged() {
		if (!Product.getFeatures().supportsMultipleWorkflows()) {
			ReviewTemplate.getSimpleTemplate(getEngine());
		}
		updateBinaryFilePattern();
	}

	
	static int getDataVersion(Engine engine) {
		// 0 means the version has not been read yet. If the database itself reports 0, the query
		// runs again on the next call.
		int result = currentDataVersion.get();
		if (result == 0) {
			// read from the db then
			result = engine.getImplData().getStoredProcedures().queryDatabaseVersion();
			
			currentDataVersion.set(result);
		}
		
		return result;
	}
	
	public static void setDataVersion(final Engine engine, final int version) throws Exception {
		// The database is written before the cache, so if that write throws, the cached version
		// keeps its old value.
		engine.getImplData().getStoredProcedures().setDatabaseVersion(version);
		
		currentDataVersion.set(version);
	}
	
	public Engine getEngine() {
		return globals.getEngine();
	}

	
	private Log getLog() {
		return getEngine().getLog();
	}
	
	
	// Global settings
	public MetaDataObject getSystemGlobals() {
		return globals;
	}

	
	public long getRssLastUpdateTimeStamp() {
		// A missing value reads as 0, so a feed that was never fetched counts as expired. A
		// non-numeric stored value throws NumberFormatException.
		return Long.parseLong(globals.getString(SystemGlobals.rssLastUpdateTime, "0"));
	}

	
	public String getRssFeed() {
		return globals.getString(rssFeed, "");
	}

	
	public void setRssFeed(String rss) {
		globals.setString(rssFeed, rss);
		// Storing the feed also stamps it with the current time, which restarts the refresh
		// interval.
		setRssLastUpdateTimeStamp(System.currentTimeMillis());
	}

	
	public void setRssLastUpdateTimeStamp(long timestamp) {
		globals.setString(rssLastUpdateTime, new Long(timestamp).toString());
	}
	
	public boolean isRSSTimeStampExpired() {
		// A feed last updated at t milliseconds counts as expired from t + 3,600,001 on.
		return System.currentTimeMillis() > getRssLastUpdateTimeStamp() + RSS_REFRESH_INTERVAL;  
	}
	
	
	public Set<ReviewAccess> getAllowedReviewSpecificAccess() {
		final ReviewAccess minimumLimits = getReviewAccessRestricted();
		final SubscriptionsMode subscriptionsMode = getSubscriptionsMode();
		final Set<ReviewAccess> allowed = EnumSet.noneOf(ReviewAccess.class);
		for (ReviewAccess access : ReviewAccess.values()) {
			// Each option is combined with the system-wide minimum, so no offered choice is looser
			// than that minimum. Combinations that come out the same collapse into one entry in
			// the set.
			allowed.add(ReviewAccess.combineAccessLimits(minimumLimits, access));
		}
		// Options the product does not support are removed before the subscription filter runs.
		allowed.retainAll(Product.getSupportedReviewAccessSet());
		// Both mandatory subscription modes drop every group-based option.
		if (subscriptionsMode == SystemGlobals.SubscriptionsMode.MANDATORY 
				|| subscriptionsMode == SystemGlobals.SubscriptionsMode.MANDATORY_ALLOW_ROLE_CHANGE) {
			allowed.remove(ReviewAccess.GROUP_OR_PARTICIPANTS);
			allowed.remove(ReviewAccess.GROUP);
			allowed.remove(ReviewAccess.GROUP_PARTICIPANTS);
		}
		return allowed;
	}

	/**
	 * Installs the configured system triggers together with the built-in logging, SCM and remote system triggers.
	 */
	public static void createTriggers(Engine engine) {
		// A null engine leaves the current triggers untouched.
		if (engine == null) {
			return;
		}
		TriggerList triggers = new TriggerList();
		CollabTrigger[] systemTriggers = CollabTrigger.loadSystemTriggers(engine);
		for (int i = 0; i < systemTriggers.length; i++) {
			// Empty system triggers are skipped rather than installed.
			if (!systemTriggers[i].isEmpty()) {
				triggers.addTrigger(systemTriggers[i].getTrigger());
			}
		}
		// The built-in triggers are added after the configured ones.
		triggers.addTrigger(new LoggingTrigger(engine.getLog()));
		triggers.addTrigger(new ScmTriggers());
		triggers.addTrigger(new RemoteSystemTriggers());
		// This replaces the whole trigger list, so a call removes triggers installed by any
		// earlier call.
		TriggerFactory.setTriggers(triggers);
	}

	// The current system data version. This value will only be read/written by a single thread.
	private final static AtomicInteger currentDataVersion = new AtomicInteger(0);
	
	
	private final MetaDataObject globals;
	static final String systemSettings = "System";
	private static final String RSS_REFRESH_INTERVAL_HOURS = "1";
	/**
	 * One hour is 1 * 60 * 60 * 1000 = 3,600,000 milliseconds.
	 */
	private static final long RSS_REFRESH_INTERVAL = Long.parseLong(RSS_REFRESH_INTERVAL_HOURS) * 60 *60 * 1000; 
	/**
	 * The set holds lower-case singular and plural forms and cannot be modified.
	 */
	public static final Set<String> COLLAB_KEYWORDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {
		"review", "reviews",
		"chat", "chats",
		"comment", "comments",
		"defect", "defects",
		"changelist", "changelists",
		"file", "files",
		"diff", "diffs",
		"group", "groups",
		"role", "roles",
		"role configuration", "role configurations",
		"configuration", "configurations",
		"author", "authors",
		"reviewer", "reviewers",
		"observer", "observers", 
		"moderator", "moderators",
		"participant", "participants",
		"assignment", "assignments",
		"user", "users",
		"template", "templates",
		"review template", "review templates",
		"custom field", "custom fields",
		"review custom field", "review custom fields",
		"defect custom field", "defect custom fields",
		"action item", "action items",
		"automatic link", "automatic links",
		"accept", "accepts",
		"open", "opens",
		"closed",
		"externalized",
		"fixed",
		"notification", "notifications",
		"trigger", "triggers",
		"email", "emails",
		"e-mail", "e-mails",
		"enabled",
		"disabled",
		"url", "urls",
	})));
	
	
	
	private static final String dataVersion 					= "data-version";
	private static final String baseUrl 						= "base-url";
	private static final String allowMarkAllRead 				= "allow-mark-all-read";
	private static final String allowSysadminReviews			= "allow-sysadmin-reviews";
	private static final String allowReopenReviews 				= "allow-reopen-reviews";
	private static final String allowDeleteReviews 				= "allow-delete-reviews";
	private static final String allowParticipantRejectReviews 	= "allow-reject-reviews";
	private static final String allowParticipantComments        = "allow-participant-comments";
	private static final String showIssuesInReviews 			= "show_issues_in_reviews";
	private static final String showCreateUserOnFrontPage		= "show_create_user_on_home";
	private static final String showSystemDumpToUsers			= "show_system_dump_to_users";
	private static final String showWebDebugToUsers				= "show-web-debug-to-users";
	private static final String enableAllSearchFeatures			= "enable-all-search-features";
	private static final String showReportsAccess				= "show-reports-access";
	private static final String collectMetrics 					= "collect-metrics";
	private static final String funFactAutoEnabled 				= "fun-fact-auto-enabled";
	private static final String reviewFixDefectRestricted 		= "review_fix_defect_restricted";
	private static final String reviewAccessRestricted 			= "review_access_restricted";
	private static final String reviewArchiveAccessRestricted	= "review_archive_access_restricted";
	private static final String reviewUploadRestricted 			= "review_upload_restricted";
	private static final String emailInviteRegex				= "email_invite_pattern";
	private static final String emailInviteEnabled				= "email_invite_enabled";
	private static final String reviewDeadlineDefault 			= "review-deadline-default";
	private static final String reviewEditDetailsAfterComplete 	= "review-edit-details-after-complete";
	private static final String createReviewCommitActionItem 	= "create-review-commit-action-item";
	private static final String defaultTabWidth 				= "tab-width";
	private static final String disallowedSubRoles 				= "disallowed-sub-roles";
	private static final String minJavaClientBuild 				= "min-java-client-build";
	private static final String loginTicketTtlSeconds			= "login-ticket-ttl-seconds";
	private static final String minGordoBuild 					= "min-dotnet-client-build";
	private static final String sendEmailFromUser	 			= "send-email-from-user";
	private static final String mailFrom 						= "mail_from";
	private static final String mailPrefix 						= "mail_prefix";
	private static final String mailList 						= "mail-list";
	private static final String supportEmailAddress 			= "support-email-addr";
	private static final String companyName						= "company-name";
	private static final String emailEnabled       				= "email-enabled";
	private static final String smtpHost           				= "smtp-host";
	private static final String smtpPort           				= "smtp-port";
	private static final String smtpUserName           			= "smtp-user-name";
	private static final String smtpPassword           			= "smtp-password";
	private static final String eSigsEnableStatus				= "e_sigs_enable";
	private static final String eSigsRoles						= "e_sigs_roles";
	private static final String eSigsSignPrompt					= "e_sigs_sign_prompt";
	private static final String eSigsDeclinePrompt				= "e_sigs_decline_prompt";
	private static final String bugCreateUrl                    = "bug_create_url";
	private static final String systemWideMessage               = "system-wide-message";
	private static final String binaryFilePatternsBig 			= "binary-file-patterns-big";
	private static final String imageFilePatternsBig 			= "image-file-patterns-big";
	private static final String restrictedFilePatternsBig 		= "restricted-file-patterns-big";
	private static final String clientInstallerLink 			= "client-installer-link";
	public  static final String licenseCompanyKey 				= "license-company-key";
	private static final String licenseFixedUsers 				= "license-fixed-users";
	private static final String licenseFloatingUsers 			= "license-floating-users";
	private static final String licenseFixedUsersGrace 			= "license-fixed-users-grace";
	private static final String licenseFloatingUsersGrace 		= "license-floating-users-grace";
	private static final String licenseSignature 				= "license-signature";
	static final String licenseHostname 				= "license-hostname";
	static final String licenseSystem 					= "license-system";
	private static final String licenseIssueDate 				= "license-issue-date";
	private static final String licenseExpirationDate 			= "license-expiration-date";
	private static final String licenseOrigin 					= "license-origin";
	public  static final String licenseList 					= "license-list";
	private static final String licenseProduct 					= "license-product";
	static final String serverGuid 						= "server-guid";
	private static final String minimumRefreshInterval 			= "min-refresh-interval";
	private static final String minimumAbbreviationLength 		= "min-abbrev-length";
	private static final String userLoginPromptText 			= "user-login-prompt-text";
	private static final String stalledInspectionHours 			= "stalled-inspection-hours";
	private static final String stalledInspectionRepeatHours 	= "stalled-inspection-repeat-hours";
	private static final String stalledInspectionCheckInterval 	= "stalled-inspection-check-interval";
	private static final String deadlineInspectionHours 		= "deadline-inspection-hours";
	private static final String deadlineInspectionRepeatHours 	= "deadline-inspection-repeat-hours";
	private static final String deadlineInspectionCheckInterval = "deadline-inspection-check-interval";
	private static final String defectLabelSingular				= "defect-label-singular";
	private static final String diffCharsets                    = "diff-charsets";
	private static final String defectsLabelPlural				= "defects-label-plural";
	private static final String selectGroupPrompt				= "select-group-prompt";
	private static final String groupLabelSingular				= "group-label-singular";
	private static final String groupsLabelPlural				= "groups-label-plural";
	private static final String reviewRejectReasonDescription	= "review-reject-reason-description";
	public static final String reviewRejectReasons				= "review-reject-reasons";
	private static final String extraDashboardLinks				= "extra-Dashboard-Links";
	private static final String extraLinkName					= "extra-Link-Name";
	private static final String compactView						= "compact-view";
	private static final String allowMovingComments				= "allow-moving-comments";
	private static final String enableUserFileActivityLog		= "enable-user-file-activity-log";
	private static final String showCompanyLoginLogo			= "show-company-login-logo";
	private static final String showCompanyLogo					= "show-company-logo";
	private static final String enableJiraIntegration			= "enable-jira-integration";
	private static final String enableGitHubIntegration			= "enable-github-integration";
	private static final String enableGitHubPollingIntegration	= "enable-github-polling-integration";
	private static final String enableBitbucketIntegration	= "enable-bitbucket-integration";
	private static final String enableGitLabIntegration	= "enable-gitlab-integration";
	private static final String enableJiraLegacyIntegration	= "enable-jira-legacy-integration";
	private static final String enableTfsIntegration	= "enable-tfs-integration";
	private static final String enableAzureGitIntegration	= "enable-azure-git-integration";
	private static final String remoteSystemLoggingEnabled		= "remote-system-logging-enabled";
	private static final String movePullRequestReviewToInspection	= "move-pull-request-review-to-inspection";
	private static final String remoteSystemGroupsSyncEnabled	= "remote-system-groups-sync-enabled";
	private static final String defaultWebUIThemeKey			= "default-web-ui-theme-key";
	public static final String newsTickerRssURL					= "newsticker-rss-url";
	public static final String rssFeed 							= "rss-feed";
	public static final String rssLastUpdateTime 				= "rss-last-update-time";
	private static final String instanceId = "instance-id";
	private static final String instanceInfo = "instance-info";

	// Placeholder in the bug-creation URL template that is replaced by the bug subject.
	public static final String CREATE_DEFECT_BUG_SUBJECT_TOKEN = "BUGSUBJECT";
	public static final String DEFAULT_CLIENT_INSTALLER_LINK = 
		"http://downloads.vendor.example/client-installers";
	
	public static final int DEFAULT_MINIMUM_ABBREVIATION_LENGTH = 2;

	public static final String JIRA_PROJECT_CUSTOM_FIELD = "JIRA Project";
	private static final String DEFAULT_DIFF_CHARSETS = "UTF-8\nUTF-16LE\nUTF-16BE\nISO-8859-1\nISO-8859-15\nWindows-1252\nEUC-JP\nEUC-KR";
	private static final String DEFAULT_EXTRA_DASHBOARD_LINKS = "Agile Testing - http://www.vendor.example/agile-testing?ga_source=PRC&ga_campaign=agile\nAPI Testing - http://www.vendor.example/api-testing?ga_source=PRC&ga_campaign=API\nALM - http://www.vendor.example/products/software-development/application-lifecycle-management-tool?ga_source=PRC&ga_campaign=ALM";
	private static final String DEFAULT_EXTRA_LINK_NAME = "Try It";
	private static final String DEFAULT_REVIEW_REJECT_REASON_DESCRIPTION = "List of reasons to choose from when rejecting a review. Leave this list empty if providing a reason is not required.";
	private static final String DEFAULT_REVIEW_REJECT_REASONS = "";
}
