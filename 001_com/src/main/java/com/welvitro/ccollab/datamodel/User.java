/*
 * Wraps one user's stored record (the inherited `data` field) together with the engine that loaded
 * it. Raw fields, 'Y'/'N' flags and nullable strings become checked accessors and derived answers.
 * Login, logout and activity timestamps feed license accounting through ActiveUserCounterSingleton
 * and LicenseUtils, and isLoggedIn, getIdleTime and the seat tests are all computed from those
 * three dates. Permission getters turn a flag back on when they find it off for an administrator,
 * and the setters refuse to turn one off for the system user. Per-user preferences are read and
 * written through one metadata object keyed by SYSTEM_USER_PREFS, whose descriptions and defaults
 * createSystemMetaData has to register.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.VersionOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.ActionItemColumn;
import com.welvitro.ccollab.datamodel.group.IGroupsManager;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemesManager;
import com.welvitro.ccollab.html.diffviewer.DiffViewerCaptionItem;
import com.welvitro.collections.PathTree;
import com.welvitro.collections.SetByCompare;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.DateFormats;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.util.Workweek;
import com.welvitro.utils.Hashing;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A code Collaborator User. Users can log in and participate in Reviews.
 */
public final class User extends EngineObjectBase<User, UserData> implements IDropDownItem {
    /**
     * Pieces joined by getUserWarningMessages: the heading always comes first, then one line for
     * each missing setting, display name before email.
     */
    private static final String USER_EMPTY_PARAMETERS_WARNING = "You have not yet configured your basic preferences.  The following settings need particular attention:";
    private static final String USER_EMPTY_DISPLAY_NAME = "Your display name.";
    private static final String USER_EMPTY_EMAIL = "Your email address.";
    /**
     * Joins the message built so far and the next piece with one space; the message starts as "",
     * so the finished text begins with a space.
     */
    private static final String UNITE_TWO_MESSAGE_TEMPLATE = "%s %s";
    private static final String CLICK_LINK_MESSAGE = "Click to modify parameters";

    /**
     * Cap on the rows asked of each engine finder in getReviewsCanUploadChangelists. It is neither
     * final nor private, so code in this package can change it, and later calls use the new cap.
     */
    static int MAX_RESULTS = 1000;

    /**
     * True when the engine returns at least one group that this user administers; the argument
     * must not be null.
     */
    public static boolean isGroupAdmin(User user) {
        return !Iterables.isEmpty(user.getEngine().groupsByAdmin(user));
    }

    public static Comparator<User> getComparatorByDisplayName() {
        return COMPARATOR_BY_DISPLAY_NAME;
    }

    /**
     * Case-insensitive order on getDisplayName, so a user without a real name sorts by login, and
     * user 1 sorts as "Administrator".
     */
    private static final Comparator<User> COMPARATOR_BY_DISPLAY_NAME = new Comparator<User>() {
        @Override
        public int compare(User x, User y) {
            return x.getDisplayName().compareToIgnoreCase(y.getDisplayName());
        }
    };

    public static Comparator<User> getComparatorByRealName() {
        return COMPARATOR_BY_NAME;
    }

    /**
     * Case-insensitive order on the raw real name; a null name is read as "", so it sorts before
     * every non-empty name instead of throwing.
     */
    private static final Comparator<User> COMPARATOR_BY_NAME = new Comparator<User>() {
        @Override
        public int compare(User x, User y) {
            return StringUtils.defaultString(x.getRealName()).compareToIgnoreCase(
                    StringUtils.defaultString(y.getRealName()));
        }
    };

    private ActionItemsManager actionItemsManager;

    /**
     * Groups that the user can associate with a review. Because this is not immediately changed in response to a
     * change to a group, it might be a bit out of date.
     */
    private Set<GroupDescription> groupsCanAssociateWithReviewsCache;

    /**
     * Every accessor below reads or writes the `data` record handed to EngineObjectBase here, so
     * changes land directly in that shared record.
     */
    public User(Engine engine, UserData data) {
        super(engine, data);
    }

    /**
     * Tests each UTF-16 char on its own, so an empty sequence gives true and a character outside
     * the Basic Multilingual Plane is judged by its two surrogate halves. getAbbreviation uses it
     * on the first three chars of a name.
     */
    private static boolean allCharactersInBlocks(CharSequence cs, Collection<Character.UnicodeBlock> blocks) {
        for (int idx = 0; idx < cs.length(); idx++) {
            final char c = cs.charAt(idx);
            if (!blocks.contains(Character.UnicodeBlock.of(c)))
                return false;
        }
        return true;
    }

    /**
     * Returns "" for null, for ids 1 and below, and for users whose email and real name are both
     * set. Otherwise it builds the heading, adds a line for each missing setting and appends an
     * HTML link to the preferences page. Example: user 7 with email "x" and no name gets the
     * heading, the display-name line, the email line and then the link.
     */
    public static String getUserWarningMessages(User user) {
        String resultMessage = "";
        if(user == null)
            return resultMessage;
        String userEmail = user.getEmail();
        // An address counts only when it holds data and has '@' after the first character, so both
        // "@host" and "name" count as missing.
        boolean userHasEmail = Strings.containsData(userEmail) && userEmail.indexOf('@') > 0;
        boolean userHasFullName = user.isRealNameConfigured();

        // The id test exempts user 1, which getDisplayName treats as the built-in administrator,
        // from this prompt.
        if (user.getId() > 1 && (!userHasEmail || !userHasFullName)) {
            resultMessage = String.format(UNITE_TWO_MESSAGE_TEMPLATE, resultMessage, USER_EMPTY_PARAMETERS_WARNING);
            if(!userHasFullName)
                resultMessage = String.format(UNITE_TWO_MESSAGE_TEMPLATE, resultMessage, USER_EMPTY_DISPLAY_NAME);
            if(!userHasEmail)
                resultMessage = String.format(UNITE_TWO_MESSAGE_TEMPLATE, resultMessage, USER_EMPTY_EMAIL);
            String preferenciesLink =  WebUi.getUserPreferenciesLink(user.getId());
            // The link is concatenated directly, without the space the template puts between the
            // other pieces.
            resultMessage += WebUi.getHtmlLinkTag(preferenciesLink, CLICK_LINK_MESSAGE);
        }

        return resultMessage;
    }

    @Override
    public String toString() {
        // Example output: "[user:42:jdoe]".
        return "[user:" + getId() + ":" + getLogin() + "]";
    }

    public String getLogin() {
        return data.login;
    }

    /**
     * Returns false for a null or empty login and for user 1, whose login cannot change. An
     * unchanged login returns true at once. Otherwise the engine is asked who holds the new login,
     * and the value is stored only when nobody holds it or the holder is this user. A login taken
     * by another user leaves data untouched and returns false.
     */
    public boolean setLogin(String login) {
        if (login == null || login.length() <= 0 || getId() == 1)
            return false;

        if (login.equals(data.login))
            return true;

        final User userWithLogin = getEngine().userByLogin(login);
        // Equality with this covers the case where the engine lookup resolves to this same user.
        if (userWithLogin == null || this.equals(userWithLogin)) {
            data.login = login;
            return true;
        }
        return false;
    }

    public String getPasswordHash() {
        return (data.password);
    }

    /**
     * Stores the string as the hash without change; null becomes Hashing.MD5_EMPTY, so the stored
     * value is never null.
     */
    public void setPasswordHash(String password) {
        data.password = (password == null ? Hashing.MD5_EMPTY : password);
    }

    /**
     * Hashes the plain text with Hashing.getPasswordHash before storing it; a null password maps
     * to the same Hashing.MD5_EMPTY value that setPasswordHash(null) stores.
     */
    public void setPasswordPlainText(String password) {
        setPasswordHash(password == null ? Hashing.MD5_EMPTY : Hashing.getPasswordHash(password));
    }

    @Override
    public String getDisplayName() {
        // User 1 always shows as "Administrator", whatever name it has stored. Other users show
        // their real name, or their login when the name is null or only whitespace.
        if (getId() == 1)
            return "Administrator";
        if (!isRealNameConfigured())
            return getLogin();
        return data.name;
    }

    public boolean isRealNameConfigured() {
        // Uses isNotBlank, so a name made only of spaces counts as not configured, even though
        // setRealName accepts it.
        return StringUtils.isNotBlank(data.name);
    }

    public String getRealName() {
        return (data.name);
    }

    public void setRealName(String name) {
        // Null and "" are ignored, so this setter cannot clear a stored name.
        if (name != null && name.length() > 0)
            data.name = name;
    }

    public String getEmail() {
        // Never returns null; an unset address reads as "".
        return (data.email == null ? "" : data.email);
    }

    public void setEmail(String email) {
        // Only null is ignored; an empty string is stored, which is how an address is cleared,
        // unlike setRealName.
        if (email != null) {
            data.email = email;
        }
    }

    public String getPhone() {
        return (data.phone == null ? "" : data.phone);
    }

    /**
     * Null and empty input both store "", so after any call the field is non-null and the value
     * can be cleared. setDepartment, setFirstName and setLastName follow the same rule.
     */
    public void setPhone(String phone) {
        if (phone != null && phone.length() != 0)
            data.phone = phone;
        else
            data.phone = "";
    }

    public String getDepartment() {
        return (data.department == null ? "" : data.department);
    }

    public void setDepartment(String department) {
        if (department != null && department.length() != 0)
            data.department = department;
        else
            data.department = "";
    }

    public String getFirstName() {
        return (data.firstName == null ? "" : data.firstName);
    }

    public void setFirstName(String firstName) {
        if (firstName != null && firstName.length() != 0)
            data.firstName = firstName;
        else
            data.firstName = "";
    }

    public String getLastName() {
        return (data.lastName == null ? "" : data.lastName);
    }

    public void setLastName(String lastName) {
        if (lastName != null && lastName.length() != 0)
            data.lastName = lastName;
        else
            data.lastName = "";
    }

    public Date getLastLogin() {
        return data.lastLogin;
    }

    /**
     * Specifies that the user has logged in via the given source, releasing an activity on their license.
     */
    public void setLastLogin(String source) {
        setLastLogin(source, true);
    }

    /**
     * Specifies that the user has logged in via the given source, optionally releasing an activity on their license.
     *
     * @param releaseLicense
     *            pass <code>true</code> unless there is another activity to report in the same action
     */
    public void setLastLogin(String source, boolean releaseLicense) {
        // Works in three steps: store the current UTC time, optionally report the activity and a
        // "login" license event, then stop lastLogout from being later than the new login.
        // Example: now is 12:00:00.000 and lastLogout is 12:00:05.000, so lastLogout is rewritten
        // to 11:59:59.999 and isLoggedIn then sees the login after the logout.
        Date now = UtcDateUtils.UTC();
        setLastLogin(now);

        // With false, only the timestamp moves; the active-user counter and the license log are
        // not touched for this login.
        if (releaseLicense) {
            ActiveUserCounterSingleton.getInstance().updateUserActivity(this, true, source);
            LicenseUtils.logLicenseEvent(this, "login", source);
        }

        // Don't let login be behind logout time!
        Date lastLogout = getLastLogout();
        if (CompareUtils.compareDates(now, lastLogout) < 0) {
            // One millisecond earlier rather than equal, because isLoggedIn treats equal login and
            // logout times as logged out.
            Date justNow = new Date(now.getTime() - 1L);
            log.warn("Set last login, but last logout is in the future (" + lastLogout + ")!  Overwriting to just now.");
            setLastLogout(justNow);
        }
    }

    /**
     * Raw setter with no license reporting and no clamping; setLastActivity and the clamps in the
     * two public timestamp methods call it.
     */
    void setLastLogin(Date date) {
        data.lastLogin = date;
    }

    public Date getLastLogout() {
        return data.lastLogout;
    }

    void setLastLogout(Date date) {
        data.lastLogout = date;
    }

    /**
     * Logs a "logout" license event, stores the current UTC time and tells the active-user
     * counter. Then, when the stored login is later than now, it moves the login to now minus 1 ms
     * so the user reads as logged out. Example: login 12:00:05.000 and logout at 12:00:00.000 give
     * a login of 11:59:59.999.
     */
    public void setLastLogout(String source) {
        Date now = UtcDateUtils.UTC();
        LicenseUtils.logLicenseEvent(this, "logout", source);
        setLastLogout(now);

        // Don't let logout be behind login time!
        Date lastLogin = getLastLogin();

        // The login time compared below was read before this call, so it is the value as it stood
        // when the logout was stored.
        ActiveUserCounterSingleton.getInstance().logout(this);

        if (CompareUtils.compareDates(now, lastLogin) < 0) {
            Date justNow = new Date(now.getTime() - 1L);
            log.warn("Set last logout, but last login is in the future (" + lastLogin + ")!  Overwriting to just now.");
            setLastLogin(justNow);
        }
    }

    public Date getLastActivity() {
        return data.lastActivity;
    }

    /**
     * Stores the activity time and, when the user does not read as logged in, copies it to
     * lastLogin as well. If that date is later than the stored logout, the user then reads as
     * logged in again. This path changes only timestamps and reports nothing to the active-user
     * counter.
     */
    void setLastActivity(Date date) {
        data.lastActivity = date;
        if (!isLoggedIn())
            setLastLogin(data.lastActivity);
    }

    /*
     * Prevent spamming the db with last activity updates.
     */
    public static final long LAST_ACTIVITY_UPDATE_THRESHOLD_MS = 1000 * 60 * 5;

    /**
     * Updates user activity using given source. Will not update activity more often than once every
     * LAST_ACTIVITY_UPDATE_THRESHOLD_MS (unless {@code forceUpdate} is {@code true}.).
     *
     * @param forceUpdate
     *            {@code true} to force update activity time
     * @param source
     *            source of activity update; used for license auditing
     */
    public void updateLastActivity(boolean forceUpdate, String source) {
        // While the user is logged in, updates at most once per LAST_ACTIVITY_UPDATE_THRESHOLD_MS
        // (300,000 ms) unless forced. A user who is not logged in is always updated, which through
        // setLastActivity also sets lastLogin. Each update logs a "renew" license event. Example:
        // last activity at 10:00:00 and now 10:04:59 gives no update; 10:05:01 gives one. When
        // logged in and not forced, the stored last activity must be non-null because its time is
        // read.
        Date now = UtcDateUtils.UTC();
        // update our activity only once per threshold period unless forced to update
        if (forceUpdate || !isLoggedIn() || (now.getTime() - this.getLastActivity().getTime() > LAST_ACTIVITY_UPDATE_THRESHOLD_MS)) {
            setLastActivity(now);
            LicenseUtils.logLicenseEvent(this, "renew", source);
        }
    }

    /**
     * Does the user have a recorded login event?
     */
    public boolean hasLoggedInBefore() {
        // The login must be strictly after Engine.MIN_DATABASE_DATE, so a lastLogin equal to that
        // floor value counts as never logged in.
        return CompareUtils.compareDates(getLastLogin(), Engine.MIN_DATABASE_DATE) > 0;
    }

    /**
     * Does it appear the user is still logged in?
     */
    public boolean isLoggedIn() {
        // Logged in means: a login is recorded, and either no logout after the floor date exists
        // or the login is later than the last logout. Examples: login 09:00 with logout 08:00
        // gives true; with logout 10:00 it gives false.
        if (!hasLoggedInBefore())
            return false;
        if (CompareUtils.compareDates(getLastLogout(), Engine.MIN_DATABASE_DATE) <= 0)
            return true;
        // Equal login and logout times give false, which is why the timestamp clamps move the
        // other value by a whole millisecond.
        return CompareUtils.compareDates(getLastLogin(), getLastLogout()) > 0;
    }

    /**
     * @return {@code -1} if the user hasn't logged in, otherwise the user's idle time in milliseconds
     */
    public long getIdleTime() {
        // Milliseconds between the current clock and lastActivity, or -1 as a sentinel before any
        // login; once a login is recorded, lastActivity must be non-null.
        if (!hasLoggedInBefore())
            return -1;
        return System.currentTimeMillis() - getLastActivity().getTime();
    }

    /**
     * Is the user a fixed seat user? I.e. Has the user tried to connect in the last 30 days?
     */
    public boolean isFixedSeat() {
        // A fixed seat needs an active user, other than the system user, who has logged in and has
        // been idle at most 30 days, which is 2,592,000,000 ms. The 1000L literal keeps the
        // product in long arithmetic, since that value exceeds Integer.MAX_VALUE (2,147,483,647)
        // and would overflow as an int.
        if (isSystemAdministrator())
            return false;
        if (!hasLoggedInBefore())
            return false;
        if (!isActive())
            return false;
        if (getIdleTime() > 1000L * 60 * 60 * 24 * 30)
            return false;
        return true;
    }

    /**
     * Is the user a floating seat user? I.e. Has the user tried to connect in the last hour?
     */
    public boolean isFloatingSeat() {
        // A floating seat is a fixed seat that also reads as logged in and has been idle at most
        // one hour (3,600,000 ms), so every floating seat is also a fixed seat.
        if (!isFixedSeat())
            return false;
        if (!isLoggedIn())
            return false;
        if (getIdleTime() > 1000L * 60 * 60)
            return false;
        return true;
    }

    /**
     * Does this user have to confirm that they are logged in before allowing actions?
     */
    public boolean isLicenseCheckNeeded() {
        // True only for an active, logged-in user other than the system user who has been idle for
        // more than an hour: 61 idle minutes give true, 59 give false. isLoggedIn implies a
        // recorded login, so getIdleTime's -1 sentinel never reaches the comparison.
        if (isSystemAdministrator())
            return false;
        if (!isActive())
            return false;
        if (!isLoggedIn())
            return false;
        if (getIdleTime() <= 1000L * 60 * 60)
            return false;
        return true;
    }

    public boolean isAdministrator() {
        // The null check comes before the comparison, so a record without the flag reads as
        // non-admin instead of failing on unboxing. The system user counts as an administrator
        // regardless of the flag.
        if (data.admin != null && data.admin == 'Y')
            return true;
        return (isSystemAdministrator());
    }

    public void setIsAdministrator(boolean admin) {
        data.admin = (admin ? Engine.CHAR_Y : Engine.CHAR_N);
    }

    public boolean isSystemAdministrator() {
        // Identity is decided by equality with the engine's system user, not by id or flags; the
        // permission getters and setters below call this on every use.
        return this.equals(getEngine().userGetSystem());
    }

    /**
     * Returns {@code true} iff this user is a remote system user administrator.
     */
    public boolean isRemoteSystemsAdmin() {
        // Needs both the global remote-user-admin switch and canCreateRemoteSystems; the second
        // call can write 'Y' into the flag for an administrator.
        SystemGlobals systemGlobals = getEngine().getSystemGlobals();
        return systemGlobals.getRemoteSystemUserAdminsEnabled() && canCreateRemoteSystems();
    }

    /**
     * Returns {@code true} iff this user is allowed to be part of a review.
     */
    public boolean isAllowedToReview() {
        // An empty reason is treated the same as null, so only a non-empty reason blocks the user.
        return com.google.common.base.Strings.isNullOrEmpty(getWhyNotAllowedToReview());
    }

    /**
     * Returns a string explaining why this user is not allowed to participate in a review. Returns {@code null} if the
     * user is allowed.
     */
    public String getWhyNotAllowedToReview() {
        // Checks in order and returns the first failing reason. The checks are: an inactive user;
        // the system user when sysadmin reviews are off; and, only when global review creation is
        // off, a user with no group other than ALL_USERS. isActive can re-enable the system user
        // as a side effect of this call.
        SystemGlobals systemGlobals = getEngine().getSystemGlobals();
        if (!isActive())
            return "User is not active";
        if (isSystemAdministrator() && !systemGlobals.getAllowSysadminReviews())
            return "The system administrator is not allowed to perform Reviews";

        if (!systemGlobals.getAllowCreateReviews()) {
            boolean isUserInGroup = false;
            Iterable<GroupDescription> groupDescriptions = getEngine().groupsByUser(this);
            for (GroupDescription groupDescription : groupDescriptions) {
                // Null entries and groups of type ALL_USERS do not count as membership.
                if (groupDescription != null && groupDescription.getType() != GroupDescription.GroupType.ALL_USERS) {
                    isUserInGroup = true;
                    break;
                }
            }
            if (!isUserInGroup) {
                return "To create a review you need to be a member of a Group. Contact your system administrator and ask to be assigned to a Group.";
            }
        }
        return null;
    }

    public boolean isEnabled() {
        // Gives the same answer as isActive, including its side effect of re-enabling the system
        // user.
        return isActive();
    }

    /**
     * A getter that can write. When the system user is found with a flag other than 'Y', it logs
     * an error, stores 'Y' through setActive(true) and reports active. Any other user with a null
     * or non-'Y' flag is inactive.
     */
    public boolean isActive() {
        if (data.active != null && data.active == 'Y')
            return true;
        if (isSystemAdministrator()) {
            // Something has gone horribly wrong and the system-level admin account has been disabled.
            // We have to re-enabled this account.
            log.error("System Administrator account was found disabled and has been re-enabled");
            setActive(true);
            return true;
        } else {
            return false;
        }
    }

    public void setActive(boolean active) {
        // The exception is thrown before the flag is written, so a failed call leaves the system
        // user's stored value unchanged; enabling is always allowed.
        if (!active && isSystemAdministrator()) {
            log.error("Error: Cannot disable System Admin account");
            throw new DataModelException("Error: Cannot disable System Admin account");
        }

        data.active = (active ? Engine.CHAR_Y : Engine.CHAR_N);
    }

    /**
     * Returns true when the stored flag is 'Y'. Otherwise, for the system user or any
     * administrator, it logs an error, writes 'Y' through the setter and returns true, so calling
     * this getter can change stored data. Other users get false. As a result, an 'N' written for
     * an administrator lasts only until the next read.
     */
    public boolean canCreateChildGroups() {
        if (data.createChildGroups != null && data.createChildGroups == 'Y')
            return true;
        else if (isSystemAdministrator() || isAdministrator()) {
            // Administrators always keep this permission; re-enable it if it was found disabled.
            log.error("System Administrator "
                    + " Or Admin account was found disabled to create child group and has been re-enabled");
            setCreateChildGroups(true);
            return true;
        } else {
            return false;
        }
    }

    public void setCreateChildGroups(boolean createChildGroups) {
        // Only the system user is protected here; an ordinary administrator may be set to 'N',
        // which canCreateChildGroups turns back to 'Y' on its next call.
        if (!createChildGroups && isSystemAdministrator()) {
            log.error("Error: System Admin account could not create child groups");
            throw new DataModelException("Error: System Admin account could not  create child  groups");
        }

        data.createChildGroups = (createChildGroups ? Engine.CHAR_Y : Engine.CHAR_N);
    }

    /**
     * Same read-and-re-enable rule as canCreateChildGroups, applied to the template flag.
     */
    public boolean canEditTemplates() {
        if (data.editTemplates != null && data.editTemplates == 'Y')
            return true;
        else if (isSystemAdministrator() || isAdministrator()) {
            log.error("System Administrator "
                    + "Or Admin account was found disabled to edit template and has been re-enabled");
            setEditTemplates(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws only for the system user, leaving the flag as it was.
     */
    public void setEditTemplates(boolean editTemplates) {
        if (!editTemplates && isSystemAdministrator()) {
            log.error("Error: System Admin account could not edit template");
            throw new DataModelException("Error: System Admin account could not edit template");
        }

        data.editTemplates = (editTemplates ? Engine.CHAR_Y : Engine.CHAR_N);
    }

    /**
     * Same rule for the custom field flag; administrators read true and get 'Y' written back.
     */
    public boolean canEditCustomFields() {
        if (data.editCustomFields != null && data.editCustomFields == 'Y')
            return true;
        else if (isSystemAdministrator() || isAdministrator()) {
            log.error("System Administrator " + "or Admin account was found disabled to edit custom field"
                    + " and has been re-enabled");
            setEditCustomFields(true);
            return true;
        } else {
            return false;
        }
    }

    public void setEditCustomFields(boolean editCustomFields) {
        if (!editCustomFields && isSystemAdministrator()) {
            log.error("Error: System Admin account could not edit custom field");
            throw new DataModelException("Error: System Admin account could not edit custom field");
        }
        data.editCustomFields = (editCustomFields ? Engine.CHAR_Y : Engine.CHAR_N);
    }

    /**
     * Same rule for the checklist flag.
     */
    public boolean canEditChecklists() {
        if (data.editChecklists != null && data.editChecklists == 'Y')
            return true;
        else if (isSystemAdministrator() || isAdministrator()) {
            log.error("System Administrator " + "or Admin account was found disabled to edit checklists"
                    + " and has been re-enabled");
            setEditChecklists(true);
            return true;
        } else {
            return false;
        }
    }

    public void setEditChecklists(boolean editChecklists) {
        if (!editChecklists && isSystemAdministrator()) {
            log.error("Error: System Admin account could not edit checklists");
            throw new DataModelException("Error: System Admin account could not edit checklists");
        }

        data.editChecklists = (editChecklists ? Engine.CHAR_Y : Engine.CHAR_N);
    }

    /**
     * Same rule for the role flag.
     */
    public boolean canEditRoles() {
        if (data.editRoles != null && data.editRoles == 'Y')
            return true;
        else if (isSystemAdministrator() || isAdministrator()) {
            log.error("System Administrator " + "Or Admin account was found disabled to edit roles"
                    + " and has been re-enabled");
            setEditRoles(true);
            return true;
        } else {
            return false;
        }
    }

    public void setEditRoles(boolean editRoles) {
        if (!editRoles && isSystemAdministrator()) {
            log.error("Error: System Admin account could not edit roles");
            throw new DataModelException("Error: System Admin account could not edit roles");
        }

        data.editRoles = (editRoles ? Engine.CHAR_Y : Engine.CHAR_N);
    }

    /**
     * Same rule for the automatic link flag.
     */
    public boolean canEditAutomaticLinks() {
        if (data.editAutomaticLinks != null && data.editAutomaticLinks == 'Y')
            return true;
        else if (isSystemAdministrator() || isAdministrator()) {
            log.error("System Administrator " + "Or Admin account was found disabled to edit roles"
                    + " and has been re-enabled");
            setEditAutomaticLinks(true);
            return true;
        } else {
            return false;
        }
    }

    public void setEditAutomaticLinks(boolean editAutomaticLinks) {
        if (!editAutomaticLinks && isSystemAdministrator()) {
            log.error("Error: System Admin account could not edit roles");
            throw new DataModelException("Error: System Admin account could not edit roles");
        }

        data.editAutomaticLinks = (editAutomaticLinks ? Engine.CHAR_Y : Engine.CHAR_N);
    }

    /**
     * Same rule for the remote system flag, which isRemoteSystemsAdmin also reads; unlike the
     * other five permission flags, it is not part of isSiteManager.
     */
    public boolean canCreateRemoteSystems() {
        if (data.createRemoteSystems != null && data.createRemoteSystems == 'Y')
            return true;
        else if (isSystemAdministrator() || isAdministrator()) {
            log.error("System Administrator Or Admin account was found disabled to configure remote systems"
                    + " and has been re-enabled");
            setCreateRemoteSystems(true);
            return true;
        } else {
            return false;
        }
    }

    public void setCreateRemoteSystems(boolean createRemoteSystems) {
        if (!createRemoteSystems && isSystemAdministrator()) {
            log.error("Error: System Admin account could not configure remote systems");
            throw new DataModelException("Error: System Admin account could not configure remote systems");
        }
        data.createRemoteSystems = (createRemoteSystems ? Engine.CHAR_Y : Engine.CHAR_N);
    }

    /**
     * True if any of the six permissions holds. Evaluation stops at the first true, so for an
     * administrator only canCreateChildGroups runs and re-enables its flag during this call; the
     * other flags wait for their own getters.
     */
    public boolean isSiteManager() {
        return canCreateChildGroups() || canEditTemplates() || canEditCustomFields() || canEditChecklists()
                || canEditAutomaticLinks() || canEditRoles();
    }

    public boolean wantTutorials() {
        return data.tutorials == 'Y';
    }

    public void setTutorialMode(boolean yes) {
        data.tutorials = yes ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    public boolean isNextPageScrollMode() {
        return data.nextPageScroll == 'Y';
    }

    public void setNextPageScrollMode(boolean yes) {
        data.nextPageScroll = yes ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    public String getGuid() {
        return data.guid;
    }

    public void setGuid(String guid) {
        data.guid = guid;
    }

    public VersionOrder getPreferredVersionOrder() {
        // The order is stored as a single character under the key "versionOrder", the same text as
        // VERSION_ORDER, and decoded by VersionOrder.getEnumeration.
        return VersionOrder.getEnumeration(getPrefs().getChar("versionOrder"));
    }

    public ScmConsolidationMethod getPreferredScmConsolidationMethod() {
        // The stored character becomes a one-character string through "" + c so getFromCode can
        // match it. setPreferredScmConsolidationMethod stores only the code's first character, so
        // the round trip holds only for one-character codes.
        return ScmConsolidationMethod.getFromCode("" + getPrefs().getChar("scmConsolidationMethod"));
    }

    public Comparator<Version> getVersionComparator() {
        // The visitor maps the alphabetical order to the path comparator and the upload order to
        // the date comparator.
        return getPreferredVersionOrder().accept(new VersionOrder.IVersionOrderVisitor<Comparator<Version>>() {
            @Override
            public Comparator<Version> visitAlphabetical() {
                return Version.getComparatorByPath();
            }

            @Override
            public Comparator<Version> visitUpload() {
                return Version.getComparatorByDate();
            }
        });
    }

    public Comparator<Version> getEffectiveVersionComparator() {
        // Only the flat view follows the preferred order; every other view sorts by path,
        // shallower entries first, whatever the preference says.
        if (PathTree.ChildrenStyle.FLAT.equals(getPreferredView())) {
            return getVersionComparator();
        } else {
            return Version.getComparatorByPathShallowFirst();
        }
    }

    public void setPreferredVersionOrder(VersionOrder versionOrder) {
        getPrefs().setChar("versionOrder", versionOrder.getValue());
    }

    public void setPreferredScmConsolidationMethod(ScmConsolidationMethod method) {
        getPrefs().setChar("scmConsolidationMethod", method.getCode().charAt(0));
    }

    public PathTree.ChildrenStyle getPreferredView() {
        return getPrefs().getEnum(PathTree.ChildrenStyle.COMPRESSED_TREE);
    }

    public void setPreferredView(PathTree.ChildrenStyle view) {
        getPrefs().setEnum(view);
    }

    public List<Notification> getNotifications(int maxResults) {
        // Iterators.limit stops the copy after maxResults items, so at most that many
        // notifications are materialised; Guava rejects a negative limit with
        // IllegalArgumentException.
        Iterator<Notification> iter = getEngine().notificationsFind(null, this, null);
        return Lists.newArrayList(Iterators.limit(iter, maxResults));
    }

    public List<Subscription> getSubscriptions() {
        return getEngine().findSubscriptionsBySubscribedUser(this);
    }

    /**
     * Returns the first author subscription whose author equals the argument under Objects.equals,
     * so a null author matches a subscription with no author; returns null when nothing matches.
     */
    public Subscription getSubscriptionForAuthor(final User author) {
        for (Subscription subscription : getSubscriptions()) {
            if (subscription.isAuthorSubscription() && Objects.equals(author, subscription.getAuthor()))
                return subscription;
        }
        return null;
    }

    /**
     * When the engine has no implementation data, the server is asked first through the proxy for
     * review ids, and each one is loaded; any exception there is logged and the local search runs
     * instead. The local search collects reviews from the user's action items and action-item
     * assignments. When implementation data exists, it also adds reviews in planning or
     * annotating, plus reviews created in the last three weeks (1,814,400,000 ms). A review is
     * kept when getNoChangelistAttachMessage returns null for it.
     */
    public List<Review> getReviewsCanUploadChangelists(String scmChangelistId) {
        if (getEngine().getImplData() == null) {
            try {
                // Each element is cast to Integer; a ClassCastException here is caught like any
                // other failure, and the local search runs instead.
                List result = getEngine().getImplProxy().reviewsCanUploadChangelists(this, scmChangelistId);
                List<Review> reviews = new ArrayList<Review>(result.size());
                for (int k = 0; k < result.size(); k++) {
                    reviews.add(getEngine().loadEngineObjectById(Review.class, (Integer) result.get(k)));
                }
                return reviews;
            } catch (Exception e) {
                // Default to original method on error. We don't know the cause of this failure.
                getEngine().getLog().warn(
                        "server-side reviewsCanUploadChangelists() not available; using local implementation.", e);
            }
        }

        // We explicitly take a Set rather than a List because the set guarantees me uniqueness.
        // This is the easiest way to avoid duplications coming from the API calls
        // getActionItems() and assignmentsFindForActionItems() calls below.
        SetByCompare<Review> candidates = new SetByCompare<Review>();

        List<ActionItem> actionItems = getActionItems();
        for (ActionItem item : actionItems)
            if (item.getReview() != null) {
                candidates.add(item.getReview());
            }

        List<Assignment> assignmentsForActionItems = getEngine().assignmentsFindForActionItems(MAX_RESULTS, this);
        for (Assignment assignment : assignmentsForActionItems)
            if (assignment.getReview() != null) {
                candidates.add(assignment.getReview());
            }

        // This information is useful if this user is a sysadmin and therefore part of a different
        // group than the Review, which would otherwise hide it from him.
        if (getEngine().getImplData() != null) {
            // For administrators, null is passed in place of this, so the finder is not limited to
            // this user.
            candidates.addAll(getEngine().reviewsFind(MAX_RESULTS, null, null, null,
                    isAdministrator() ? null : this, Phase.PLANNING));
            candidates.addAll(getEngine().reviewsFind(MAX_RESULTS, null, null, null,
                    isAdministrator() ? null : this, Phase.ANNOTATING));

            // Add all reviews created no more than 3 weeks ago
            candidates.addAll(Arrays.asList(getEngine().reviewsFind(MAX_RESULTS,
                    UtcDateUtils.UTC(System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 7 * 3)), null, getDisplayName())));
        }

        ArrayList<Review> reviews = new ArrayList<Review>(candidates.size());
        for (Review review : candidates) {
            // Caches are cleared before the check so getNoChangelistAttachMessage works from
            // current review state, not from values cached by an earlier call.
            review.purgeInternalCaches();
            if (review.getNoChangelistAttachMessage(this, scmChangelistId) == null)
                reviews.add(review);
        }

        // Sorts with Review's own natural order, so the result does not keep the candidate set's
        // order.
        Collections.sort(reviews);
        return reviews;
    }

    public List<ActionItem> getActionItems(boolean checkConvos) {
        // A new manager is built on every call, so nothing is cached between calls; checkConvos is
        // passed straight to it.
        ActionItemsManager actionItemsManager = new ActionItemsManager(this, checkConvos);
        final List<ActionItem> actionItems = actionItemsManager.getActionItems();
        return actionItems;
    }

    public List<ActionItem> getActionItems() {
        // The no-argument form always passes true.
        return getActionItems(true);
    }

    public Review getLastReview(ReviewTemplate template) {
        // Asks the engine for at most one recent review of this user for the given template, with
        // the flag false, and returns the first one, or null when there is none.
        final List<Review> recentReviews = getEngine().reviewsFindRecent(1, this, template, false);
        return (Review) SmartBearUtils.getFirstObject(recentReviews);
    }

    public ReviewTemplate getDefaultTemplate() {
        // With a single workflow, the simple template is used. Otherwise the template of the
        // user's last review wins if it is still active, and the engine default is used in every
        // other case.
        if (!Product.getFeatures().supportsMultipleWorkflows())
            return ReviewTemplate.getSimpleTemplate(getEngine());

        // Default template is the same as the last used template
        Review lastReview = getLastReview(null);
        if (lastReview != null) {
            ReviewTemplate lastTemplate = lastReview.getTemplate();
            if (lastTemplate.isActive())
                return lastTemplate;
        }

        return getEngine().reviewTemplateGetDefault();
    }

    /**
     *
     * @return a set of groups that the user can assign reviews to.
     */
    public Set<GroupDescription> getGroupsCanAssociateWithReviews() {
        // Computed from the groups manager on the first call and then kept for the life of this
        // object. The field is assigned only here, so later group changes are not reflected, and
        // callers receive the cached set itself.
        IGroupsManager groupsManager = getEngine().getGroupsManager();;
        if (groupsCanAssociateWithReviewsCache == null) {
            groupsCanAssociateWithReviewsCache = groupsManager.groupsUserCanAssociateWithReviews(this);
        }

        return groupsCanAssociateWithReviewsCache;
    }

    /**
     * @return if possible, the group that the user last started a new review with. If the user hasn't any new reviews
     *         or the review they last started isn't one the user can associate with reviews, then we return the
     *         alphabetically first usable group.
     */
    public GroupDescription getDefaultGroupToAssociateWithReview() {
        // Reuses the group of the user's most recent review when that group is in the associable
        // set, active, not reporting-only and not synced from a remote system. Otherwise the
        // associable groups are sorted by title, and the first one passing the same three tests is
        // returned, or null when none passes. Example: last review in an inactive group, with
        // associable groups "Core" and "Apps" where "Apps" is reporting-only, gives "Core".
        Review recentReview = (Review) SmartBearUtils.getFirstObject(getEngine().reviewsFindRecent(1, this, null, true));
        Set<GroupDescription> groups = getGroupsCanAssociateWithReviews();
        GroupDescription defaultGroup = null;
        if (recentReview == null || !groups.contains(recentReview.getGroup()) || recentReview.getGroup().isReportingOnly()
                || !recentReview.getGroup().isActive() || recentReview.getGroup().syncedFromRemoteSystem()) {
            List<GroupDescription> groupsList = new ArrayList<GroupDescription>(groups);
            Collections.sort(groupsList, GroupDescription.ALPHA_BY_TITLE);
            for (GroupDescription group : groupsList) {
                if (!group.isReportingOnly() && group.isActive() && !group.syncedFromRemoteSystem()) {
                    defaultGroup = group;
                    break;
                }
            }
        } else {
            defaultGroup = recentReview.getGroup();
        }

        return defaultGroup;
    }

    public String getFormattedDate(Date date) {
        // A null date prints "N/A" instead of throwing.
        if (date == null) {
            return "N/A";
        }

        // A new SimpleDateFormat is made on each call because that class is not thread-safe, so
        // none is shared between calls; an invalid stored pattern makes the constructor throw
        // IllegalArgumentException.
        DateFormat dateFormat = new SimpleDateFormat(getDateFormatPattern());
        // Formatting uses the user's own zone, so the same instant can print as different dates
        // for users in different zones.
        dateFormat.setTimeZone(getTimeZone());

        return dateFormat.format(date);
    }

    public String getFormattedTime(Date date) {
        if (date == null) {
            return "N/A";
        }

        DateFormat timeFormat = new SimpleDateFormat(getTimeFormatPattern());
        timeFormat.setTimeZone(getTimeZone());

        return timeFormat.format(date);
    }

    /**
     * The null check here keeps the output a single "N/A" instead of "N/A N/A"; otherwise the
     * output is the date text, one space, then the time text.
     */
    public String getFormattedDateTime(Date date) {
        if (date == null) {
            return "N/A";
        }

        final String formattedDate = getFormattedDate(date);
        final String formattedTime = getFormattedTime(date);

        return formattedDate + " " + formattedTime;
    }

    public String getDateFormatPattern() {
        // A null, empty or whitespace-only preference falls back to DateFormats.DATE, so storing
        // "" through setDateFormatPattern restores the default. The key text equals
        // DATE_FORMAT_PATTERN.
        String dateFormatPattern = getPrefs().getString("dateFormatPattern");
        if (StringUtils.isBlank(dateFormatPattern)) {
            dateFormatPattern = DateFormats.DATE.getPattern();
        }

        return dateFormatPattern;
    }

    public void setDateFormatPattern(String dateFormatPattern) {
        getPrefs().setString("dateFormatPattern", dateFormatPattern);
    }

    public String getTimeFormatPattern() {
        // Same fallback for the time pattern, to DateFormats.TIME; the key text equals
        // TIME_FORMAT_PATTERN.
        String timeFormatPattern = getPrefs().getString("timeFormatPattern");
        if (StringUtils.isBlank(timeFormatPattern)) {
            timeFormatPattern = DateFormats.TIME.getPattern();
        }

        return timeFormatPattern;
    }

    public void setTimeFormatPattern(String timeFormatPattern) {
        getPrefs().setString("timeFormatPattern", timeFormatPattern);
    }

    public String getWebUIThemeKey() {
        return getPrefs().getString(WEB_UI_THEME);
    }

    /**
     * Uses the stored theme only when the key is not blank and the themes manager knows it. The
     * registered empty default, a blank key or an unknown key all give the manager's default
     * theme.
     */
    public IWebUITheme getWebUITheme() {
        String webUIThemeKey = getWebUIThemeKey();
        final IWebUIThemesManager webUIThemesManager = getEngine().getWebUIThemesManager();
        if (StringUtils.isNotBlank(webUIThemeKey)) {
            IWebUITheme webUITheme = webUIThemesManager.getTheme(webUIThemeKey);
            if (webUITheme != null) {
                return webUITheme;
            }
        }

        final IWebUITheme defaultTheme = webUIThemesManager.getDefaultTheme();
        return defaultTheme;
    }

    public void setWebUIThemeKey(String webUIThemeKey) {
        getPrefs().setString(WEB_UI_THEME, webUIThemeKey);
    }

    public TimeZone getTimeZone() {
        // A blank preference gives the JVM default zone, and an unrecognised ID gives GMT, as
        // TimeZone.getTimeZone does for unknown IDs. The registered default is the zone from
        // UtcDateUtils.getSystemTimeZone.
        final String tzString = getPrefs().getString(TIME_ZONE);
        if (StringUtils.isNotBlank(tzString)) {
            return TimeZone.getTimeZone(tzString);
        }

        return TimeZone.getDefault();
    }

    public void setTimeZone(TimeZone preference) {
        // Stores the zone's ID string; a null zone throws NullPointerException.
        getPrefs().setString(TIME_ZONE, preference.getID());
    }

    public String getDisplayDate(Date date) {
        return UtcDateUtils.getDateString(date, getTimeZone());
    }

    public Workweek getWorkweek() {
        // Workday bounds are fixed, not per-user: 9 h gives 32,400,000 ms and 17 h gives
        // 61,200,000 ms, passed with the user's zone. The L suffix keeps the product in long
        // arithmetic.
        return new Workweek(getTimeZone(), DEFAULT_WORKDAY_START_HOUR * 3600000L, DEFAULT_WORKDAY_END_HOUR
                * 3600000L);
    }

    public NotificationLevel getNotificationPreference() {
        // The stored Integer is unboxed for fromValue, so a null would fail here;
        // createSystemMetaData registers a default for this key. Values that match no level map to
        // NOTIFICATION_NONE.
        return NotificationLevel.fromValue(getPrefs().getInteger(NOTIFICATION));
    }

    public void setNotificationPreference(NotificationLevel notificationLevel) {
        final int preference = notificationLevel.getValue();
        getPrefs().setInteger(NOTIFICATION, preference);
    }

    public NotificationWaitSendToLevel getNotificationPreferenceWait() {
        // Unknown values map to NOTIFICATION_WAIT_SENDTO_ANY, which is also the registered
        // default.
        return NotificationWaitSendToLevel.fromValue(getPrefs().getInteger(NOTIFICATION_WAIT));
    }

    public void setNotificationPreferenceWait(NotificationWaitSendToLevel notificationWaitSendToLevel) {
        final int preference = notificationWaitSendToLevel.getValue();
        getPrefs().setInteger(NOTIFICATION_WAIT, preference);
    }

    public NotificationWaitSendToLevel getNotificationPreferenceSendTo() {
        // Uses the same enum as the wait preference but its own key, whose registered default is
        // NOTIFICATION_WAIT_SENDTO_FILE.
        return NotificationWaitSendToLevel.fromValue(getPrefs().getInteger(NOTIFICATION_SENDTO));
    }

    public void setNotificationPreferenceSendTo(NotificationWaitSendToLevel notificationWaitSendToLevel) {
        final int preference = notificationWaitSendToLevel.getValue();
        getPrefs().setInteger(NOTIFICATION_SENDTO, preference);
    }

    public Integer getJiraDefaultProject() {
        return getPrefs().getInteger(JIRA_DEFAULT_PROJECT);
    }

    public void setJiraDefaultProject(Integer proj) {
        getPrefs().setInteger(JIRA_DEFAULT_PROJECT, proj);
    }

    /**
     * Parses the stored comma-separated text into a new mutable list, in stored order; entries
     * that are not integers are logged and skipped. Example: "12,7,x,3" gives [12, 7, 3], and a
     * null or empty value gives an empty list.
     */
    public List<Integer> getRecentReviewIds() {
        final String idsStr = getPrefs().getString(RECENT_REVIEW_IDS);
        final List<Integer> idsList = new ArrayList<Integer>();
        if (!StringUtils.isEmpty(idsStr)) {
            // Splitter keeps empty pieces, so "1,,2" logs one warning for the empty entry and
            // gives [1, 2].
            for (String idStr : Splitter.on(",").split(idsStr)) {
                try {
                    idsList.add(Integer.valueOf(idStr));
                } catch (NumberFormatException e) {
                    log.warn("Can't convert recent review id " + idStr + " to Integer");
                }
            }
        }

        return idsList;
    }

    /**
     * Moves the id to the front, dropping any earlier copy, then keeps at most
     * NUMBER_OF_RECENT_REVIEWS + 1 = 11 entries. Example: adding 9 to [5, 9, 2] gives [9, 5, 2]; a
     * null id changes nothing.
     */
    public void addRecentReviewId(Integer reviewId) {
        if (reviewId == null) {
            return;
        }

        List<Integer> reviewIds = getRecentReviewIds();
        // reviewId is an Integer, so this calls List.remove(Object) and removes the matching
        // value, not the element at that index.
        reviewIds.remove(reviewId);
        reviewIds.add(0, reviewId);

        if (reviewIds.size() > NUMBER_OF_RECENT_REVIEWS + 1) {
            // Example: 12 ids after the insert keep the first 11, dropping the oldest; the
            // sub-list view is joined at once, before its backing list can change.
            reviewIds = reviewIds.subList(0, NUMBER_OF_RECENT_REVIEWS + 1);
        }

        final String idsStr = Joiner.on(",").join(reviewIds);
        getPrefs().setString(RECENT_REVIEW_IDS, idsStr);
    }

    public void removeRecentReviewId(Integer reviewId) {
        if (reviewId == null) {
            return;
        }

        List<Integer> reviewIds = getRecentReviewIds();
        // Also remove(Object); only the first match is removed, which is enough because
        // addRecentReviewId never stores an id twice.
        reviewIds.remove(reviewId);

        final String idsStr = Joiner.on(",").join(reviewIds);
        getPrefs().setString(RECENT_REVIEW_IDS, idsStr);
    }

    /**
     * @return Return null if columns for Unified Dashboard preference was not initialized.
     */
    public List<String> getDashboardColumns() {
        // Null means the preference was never set, which differs from "" (set but empty);
        // addDashboardColumn and removeDashboardColumn start from the default columns on null.
        // Example: "Id,Title" gives [Id, Title]. Pieces are not trimmed, and titles must not
        // contain commas.
        final String dashboardColumnsStr = getPrefs().getString(DASHBOARD_COLUMNS);
        if (dashboardColumnsStr == null) {
            return null;
        }

        final List<String> dashboardColumnsList = new ArrayList<String>();
        if (!StringUtils.isEmpty(dashboardColumnsStr)) {
            for (String dashboardColumnStr : Splitter.on(",").split(dashboardColumnsStr)) {
                dashboardColumnsList.add(dashboardColumnStr);
            }
        }

        return dashboardColumnsList;
    }

    /**
     * Ignores null or empty titles. An unset preference starts from ActionItemColumn's default
     * columns. The title is appended only when absent, and the whole list is written back, so the
     * first call also stores the defaults.
     */
    public void addDashboardColumn(String columnTitle) {
        if (StringUtils.isEmpty(columnTitle)) {
            return;
        }

        List<String> dashboardColumns = getDashboardColumns();
        if (dashboardColumns == null) {
            // The title is added to this list below, so the defaults method has to return a
            // mutable list.
            dashboardColumns = ActionItemColumn.getDefaultConfigurableColumns();
        }

        if (!dashboardColumns.contains(columnTitle)) {
            dashboardColumns.add(columnTitle);
        }

        final String dashboardColumnsStr = Joiner.on(",").join(dashboardColumns);
        getPrefs().setString(DASHBOARD_COLUMNS, dashboardColumnsStr);
    }

    /**
     * An unset preference is first filled with the defaults, so removing from it stores the
     * defaults minus this title; a title that is not present leaves the list unchanged but still
     * writes it.
     */
    public void removeDashboardColumn(String columnTitle) {
        if (StringUtils.isEmpty(columnTitle)) {
            return;
        }

        List<String> dashboardColumns = getDashboardColumns();
        if (dashboardColumns == null) {
            dashboardColumns = ActionItemColumn.getDefaultConfigurableColumns();
        }

        dashboardColumns.remove(columnTitle);

        final String dashboardColumnsStr = Joiner.on(",").join(dashboardColumns);
        getPrefs().setString(DASHBOARD_COLUMNS, dashboardColumnsStr);
    }

    public CopyType getCopyPreference() {
        // Unknown stored values map to REJECTED, which is also the registered default.
        return CopyType.getEnumeration(getPrefs().getInteger(COPY_AUTHOR));
    }

    public void setCopyPreference(CopyType preference) {
        getPrefs().setInteger(COPY_AUTHOR, preference.getValue());
    }

    public DiffViewerDisplayMode getDefaultVersionPreference() {
        // ALL is passed as the second argument of fromValue, matching the DEFAULT_VERSION value
        // registered in createSystemMetaData.
        return DiffViewerDisplayMode.fromValue(getPrefs().getInteger(DEFAULT_VERSION), DiffViewerDisplayMode.ALL);
    }

    public void setDefaultVersionPreference(DiffViewerDisplayMode preference) {
        getPrefs().setInteger(DEFAULT_VERSION, preference.getValue());
    }

    public boolean getDefaultVersionCompareCommentLocationLinks() {
        final char value = getPrefs().getChar(DEFAULT_VERSION_COMMENT_LOCATION_LINKS);
        return BooleanOption.getBooleanFromChar(value, false);
    }

    public void setDefaultVersionCompareCommentLocationLinks(boolean defaultVersionCompareCommentLocationLinks) {
        final char value = BooleanOption.getValue(defaultVersionCompareCommentLocationLinks);
        getPrefs().setChar(DEFAULT_VERSION_COMMENT_LOCATION_LINKS, value);
    }

    public PagedImageDiffZoomLevel getDiffViewerDefaultScale() {
        return PagedImageDiffZoomLevel.fromValue(getPrefs().getInteger(DIFF_VIEWER_DEFAULT_SCALE));
    }

    public void setDiffViewerDefaultScale(PagedImageDiffZoomLevel defaultScale) {
        getPrefs().setInteger(DIFF_VIEWER_DEFAULT_SCALE, defaultScale.getValue());
    }

    public Integer getDiffViewerCaptionItemContent() {
        // The value combines DiffViewerCaptionItem database bits; the registered default is the
        // sum of the CREATION_TIME and DESCRIPTION values.
        return getPrefs().getInteger(DIFF_VIEWER_CAPTION_CONTENT);
    }

    public void setDiffViewerCaptionItemContent(int itemContent) {
        getPrefs().setInteger(DIFF_VIEWER_CAPTION_CONTENT, itemContent);
    }

    public boolean getIgnoreWhitespace() {
        // The whitespace, capitalisation and sequence-number options work the same way: one
        // character written through BooleanOption, with the first character of DISABLED's value as
        // the registered default.
        final char value = getPrefs().getChar(DIFF_VIEWER_IGNORE_WHITESPACE);
        return BooleanOption.getBooleanFromChar(value, false);
    }

    public void setIgnoreWhitespace(boolean ignoreWhitespace) {
        final char value = BooleanOption.getValue(ignoreWhitespace);
        getPrefs().setChar(DIFF_VIEWER_IGNORE_WHITESPACE, value);
    }

    public boolean getIgnoreCapitalization() {
        final char value = getPrefs().getChar(DIFF_VIEWER_IGNORE_CAPITALIZATION);
        return BooleanOption.getBooleanFromChar(value, false);
    }

    public void setIgnoreCapitalization(boolean ignoreCapitalization) {
        final char value = BooleanOption.getValue(ignoreCapitalization);
        getPrefs().setChar(DIFF_VIEWER_IGNORE_CAPITALIZATION, value);
    }

    public boolean getIgnoreSequenceNumber() {
        final char value = getPrefs().getChar(DIFF_VIEWER_IGNORE_SEQUENCE_NUMBER);
        return BooleanOption.getBooleanFromChar(value, false);
    }

    public void setIgnoreSequenceNumber(boolean ignoreSequenceNumber) {
        final char value = BooleanOption.getValue(ignoreSequenceNumber);
        getPrefs().setChar(DIFF_VIEWER_IGNORE_SEQUENCE_NUMBER, value);
    }

    public void setCompactView(BooleanOption setting) {
        // Stored as BooleanOption's string value, so DEFAULT can be kept as well as on and off.
        getPrefs().setString(COMPACT_VIEW, setting.getValue());
    }

    public BooleanOption getCompactViewSetting() {
        return BooleanOption.fromString(getPrefs().getString(COMPACT_VIEW));
    }

    public boolean useCompactView() {
        // DEFAULT defers to the system-wide setting; otherwise only ENABLED gives true, and every
        // other value gives false.
        BooleanOption setting = getCompactViewSetting();
        if (BooleanOption.DEFAULT == setting) {
            return getEngine().getSystemGlobals().useCompactView();
        }
        return BooleanOption.ENABLED == setting;
    }

    /**
     * Returns, for each user in the given list, the shortest abbreviation of length at least 'minLength' that is unique
     * among the other abbreviations. If no such length up to MAX_INITIALS_LENGTH exists, this method uses numerical
     * suffixes to make the abbreviations unique.
     * <p>
     * If minLength is less than MIN_INITIALS_LENGTH, it is assumed to be MIN_INITIALS_LENGTH. If minLength is more than
     * MAX_INITIALS_LENGTH, it is assumed to be MAX_INITIALS_LENGTH.
     * <p>
     * The algorithm for computing these abbreviations is subtle and expensive. If you need them for more than a single
     * user, use this method.
     */
    public static Map<User, String> getAbbreviations(List<User> users, int minLength) {
        // Far above MAX_INITIALS_LENGTH, so getAbbreviation keeps whole words of up to 5,000
        // characters. Two users whose untruncated forms are equal cannot be told apart by length,
        // so the search below does not count them as a duplicate.
        final int MAX_CHECK_LENGTH = 10000;

        String[] initials = new String[users.size()];
        // Example: minLength 0 becomes 2, and minLength 12 becomes 8.
        minLength = Math.min(MAX_INITIALS_LENGTH, Math.max(MIN_INITIALS_LENGTH, minLength));
        boolean haveDup = false;
        // Tries each length from minLength up to MAX_INITIALS_LENGTH and stops at the first where
        // no distinguishable pair collides. Example: "Ann Lee" and "Ann Lewis" give "AL" at 2,
        // "AnL" at 3, "AnLe" at 4 and "AnnLe" at 5, then "AnnLee" versus "AnnLew" at 6, so the
        // loop stops at 6.
        for (int len = minLength; len <= MAX_INITIALS_LENGTH; ++len) {
            for (int k = 0; k < initials.length; ++k)
                initials[k] = getAbbreviation(users.get(k), len);

            haveDup = false;
            // Compares every pair at each length; the !haveDup conditions end both loops at the
            // first collision.
            for (int k = 0; k < initials.length && !haveDup; ++k)
                for (int j = k + 1; j < initials.length && !haveDup; ++j)
                    if (initials[k].equals(initials[j])) {
                        if (!getAbbreviation(users.get(k), MAX_CHECK_LENGTH).equals(
                                getAbbreviation(users.get(j), MAX_CHECK_LENGTH))) {
                            haveDup = true;
                        }
                    }

            if (!haveDup)
                break;
        }

        // If a distinguishable collision is still there at the maximum length, numeric suffixes
        // are added to those strings. Each later string equal to an earlier one gets that string
        // plus 1, 2 and so on. Example: three equal strings S and one other T become S, S1, S2 and
        // T, so a result can be longer than MAX_INITIALS_LENGTH.
        if (haveDup) {
            // Use numeric suffixes.
            for (int k = 0; k < initials.length; ++k) {
                int dupCounter = 1;
                for (int j = k + 1; j < initials.length; ++j) {
                    if (initials[j].equals(initials[k]))
                        initials[j] = initials[k] + (dupCounter++);
                }
            }
        }

        // Keyed by User, so a user listed twice keeps only the abbreviation from its last
        // position.
        HashMap<User, String> result = new HashMap<User, String>();
        for (int k = 0; k < initials.length; ++k)
            result.put(users.get(k), initials[k]);
        return result;
    }

    /**
     * Builds an abbreviation of about numChars characters from the real name, or from the login
     * when the name is empty. It puts "Last, First" into first-last order, strips apostrophes and
     * hyphens, splits on punctuation and spaces, then takes characters from the first and last
     * words. A first word starting with three Hangul characters returns just those three, whatever
     * numChars is.
     */
    static String getAbbreviation(User user, int numChars) {
        // Without a name, the login is cut to numChars and passed through capitalizeFully; for
        // example "jdoe" at 3 gives "Jdo".
        if (StringUtils.isEmpty(user.data.name))
            return WordUtils.capitalizeFully(Strings.substringClamped(user.data.login, 0, numChars));

        String name = user.data.name;
        // Only a comma after the first character triggers the swap: "Lee, Ann" becomes "Ann Lee".
        int commaPos = name.indexOf(',');
        if (commaPos > 0)
            name = name.substring(commaPos + 1).trim() + " " + name.substring(0, commaPos).trim();
        // Done before splitting, so "O'Neil" becomes "ONeil" and "Jean-Luc" stays one word,
        // "JeanLuc", instead of being split at the hyphen.
        name = name.replaceAll("['-]", "");

        String[] words = NAME_SPLIT_PATTERN.split(name);
        // A name made only of separators splits into no words, so the login is used instead.
        if (words.length == 0)
            return Strings.substringClamped(canonicalizeForAbbreviation(user.data.login), 0, numChars);
        // Tested on the raw first word, before canonicalisation; a first word shorter than three
        // characters skips this branch.
        if (words[0].length() >= 3 && allCharactersInBlocks(words[0].substring(0, 3), KOREAN_UNICODE_BLOCKS)) {
            return words[0].substring(0, 3);
        }
        // A single word is canonicalised and then cut to numChars.
        if (words.length == 1)
            return Strings.substringClamped(canonicalizeForAbbreviation(words[0]), 0, numChars);
        String firstWord = words[0];
        String lastWord = words[words.length - 1];

        // Take about half of numChars from each of the first and last words. If a word is too short, the
        // remaining characters are taken from the other word so that, together, they fill up numChars.
        int nFromFirst = Math.min((numChars + 1) / 2, firstWord.length());
        int nFromLast = Math.min(numChars / 2, lastWord.length());
        // Each word first gets about half of numChars, (numChars+1)/2 from the first and
        // numChars/2 from the last, each capped by the word's length; when the caps leave a gap,
        // both shares grow by the shortfall. Example: "Al Johnson" at 5 gives shares 2 and 2 and a
        // shortfall of 1, so the first share becomes 3, which "Al" clamps to 2.
        if (nFromFirst + nFromLast < numChars) {
            int shortfall = numChars - (nFromFirst + nFromLast);
            nFromFirst += shortfall;
            nFromLast += shortfall;
        }
        String firstPart = Strings.substringClamped(canonicalizeForAbbreviation(firstWord), 0, nFromFirst);
        // The last share is recomputed from the real length of the first part, so the total
        // reaches numChars whenever the last word is long enough: "Al Johnson" at 5 ends as "Al"
        // plus "Joh", giving "AlJoh".
        nFromLast = numChars - firstPart.length();
        String secondPart = Strings.substringClamped(canonicalizeForAbbreviation(words[words.length - 1]), 0,
                nFromLast);
        return firstPart + secondPart;
    }

    static String canonicalizeForAbbreviation(String name) {
        // Mixed-case text is kept as typed, such as "McNeil"; text all in one case is capitalised,
        // so "SMITH" and "smith" both give "Smith".
        if (isMixedCase(name))
            return name;
        return WordUtils.capitalizeFully(name);
    }

    static boolean isMixedCase(CharSequence cs) {
        // Finds the case type of the first cased letter, then returns true as soon as a later
        // cased letter has a different type. By this test "Smith" is mixed (upper then lower),
        // "SMITH" and "smith" are not, and nothing shorter than two characters is.
        if (cs.length() < 2)
            return false;
        int type = Character.getType(cs.charAt(0));
        int idx = 1;
        // Skip leading characters that are not cased letters.
        while (idx < cs.length() && type != Character.UPPERCASE_LETTER && type != Character.LOWERCASE_LETTER
                && type != Character.TITLECASE_LETTER) {
            // Leading characters that are not cased letters, such as digits or quotes, are skipped
            // before the reference type is fixed.
            type = Character.getType(cs.charAt(idx++));
        }
        while (idx < cs.length()) {
            int currType = Character.getType(cs.charAt(idx++));
            if (currType != type) {
                if (currType == Character.UPPERCASE_LETTER || currType == Character.LOWERCASE_LETTER
                        || currType == Character.TITLECASE_LETTER)
                    return true;
            }
        }

        return false;
    }

    private MetaDataObject getPrefs() {
        // Every preference accessor goes through this one metadata object keyed by
        // SYSTEM_USER_PREFS, so the keys read here must match those registered in
        // createSystemMetaData.
        return getMetaData(SYSTEM_USER_PREFS);
    }

    @Override
    public String getValue() {
        // The drop-down value is the user id as text, such as "42".
        return Integer.toString(getId());
    }

    @Override
    public String getHelpText() {
        return null;
    }

    /**
     * Registers one typed description for each preference key under SYSTEM_USER_PREFS, then writes
     * default values into a defaults object; getters that unbox integers rely on those defaults.
     * Some getters use literal keys, such as "versionOrder" and "dateFormatPattern", that equal
     * the constants here, so renaming a constant means changing both places.
     */
    static void createSystemMetaData(Engine engine) {
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, NOTIFICATION, MetaDataDescription.Type.INTEGER, 0,
                User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, NOTIFICATION_WAIT, MetaDataDescription.Type.INTEGER, 0,
                User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, NOTIFICATION_SENDTO, MetaDataDescription.Type.INTEGER, 0,
                User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, TIME_ZONE, MetaDataDescription.Type.STRING, User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, COPY_AUTHOR, MetaDataDescription.Type.INTEGER,
                CopyType.REJECTED.getValue(), User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, DEFAULT_VERSION, MetaDataDescription.Type.INTEGER, 0,
                User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, DEFAULT_VERSION_COMMENT_LOCATION_LINKS,
                MetaDataDescription.Type.CHARACTER, User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, DIFF_VIEWER_DEFAULT_SCALE, MetaDataDescription.Type.INTEGER,
                0, User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, DIFF_VIEWER_CAPTION_CONTENT,
                MetaDataDescription.Type.INTEGER, 0, User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, VERSION_ORDER, MetaDataDescription.Type.CHARACTER,
                User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, DIFF_VIEWER_IGNORE_WHITESPACE,
                MetaDataDescription.Type.CHARACTER, User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, DIFF_VIEWER_IGNORE_CAPITALIZATION,
                MetaDataDescription.Type.CHARACTER, User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, DIFF_VIEWER_IGNORE_SEQUENCE_NUMBER,
                MetaDataDescription.Type.CHARACTER, User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, SCM_CONSOLIDATION_METHOD,
                MetaDataDescription.Type.CHARACTER, User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, COMPACT_VIEW, MetaDataDescription.Type.STRING, User.class);
        // The view preference is registered under the simple name of PathTree.ChildrenStyle and
        // gets no value in the defaults below.
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, PathTree.ChildrenStyle.class.getSimpleName(),
                MetaDataDescription.Type.STRING, User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, JIRA_DEFAULT_PROJECT, MetaDataDescription.Type.INTEGER,
                User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, DATE_FORMAT_PATTERN, MetaDataDescription.Type.STRING,
                User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, TIME_FORMAT_PATTERN, MetaDataDescription.Type.STRING,
                User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, WEB_UI_THEME, MetaDataDescription.Type.STRING, User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, RECENT_REVIEW_IDS, MetaDataDescription.Type.STRINGBIG,
                User.class);
        engine.metaDataDescriptionCreate(SYSTEM_USER_PREFS, DASHBOARD_COLUMNS, MetaDataDescription.Type.STRINGBIG,
                User.class);

        // Default values for the descriptions above; keys with no line below, such as the view,
        // the scm consolidation method and the recent and dashboard lists, get no default here.
        MetaDataObject defaults = MetaDataObject.createForDefaults(engine, SYSTEM_USER_PREFS);
        defaults.setInt(NOTIFICATION, NotificationLevel.NOTIFICATION_MINIMAL.getValue());
        defaults.setInt(NOTIFICATION_WAIT, NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_ANY.getValue());
        defaults.setInt(NOTIFICATION_SENDTO, NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_FILE.getValue());
        defaults.setString(TIME_ZONE, UtcDateUtils.getSystemTimeZone().getID());
        defaults.setInt(COPY_AUTHOR, CopyType.REJECTED.getValue());
        defaults.setInt(DEFAULT_VERSION, DiffViewerDisplayMode.ALL.getValue());
        defaults.setInt(DIFF_VIEWER_DEFAULT_SCALE, PagedImageDiffZoomLevel.DEFAULT_ZOOM_LEVEL.getValue());
        // Adds the database bit values of the two caption items.
        final int diffViewerCaptionContent = DiffViewerCaptionItem.CREATION_TIME.getDatabaseBitsValue()
                + DiffViewerCaptionItem.DESCRIPTION.getDatabaseBitsValue();
        defaults.setInt(DIFF_VIEWER_CAPTION_CONTENT, diffViewerCaptionContent);
        defaults.setChar(VERSION_ORDER, VersionOrder.ALPHABETICAL.getValue());
        // The CHARACTER preferences store the first character of DISABLED's string value.
        final char disableValue = BooleanOption.DISABLED.getValue().charAt(0);
        defaults.setChar(DIFF_VIEWER_IGNORE_WHITESPACE, disableValue);
        defaults.setChar(DIFF_VIEWER_IGNORE_CAPITALIZATION, disableValue);
        defaults.setChar(DIFF_VIEWER_IGNORE_SEQUENCE_NUMBER, disableValue);
        defaults.setString(COMPACT_VIEW, BooleanOption.DEFAULT.getValue());
        defaults.setString(DATE_FORMAT_PATTERN, DateFormats.DATE.getPattern());
        defaults.setString(WEB_UI_THEME, "");
        defaults.setString(TIME_FORMAT_PATTERN, DateFormats.TIME.getPattern());
    }

    public static final Character DIFF_TYPE_SIDE_BY_SIDE = 'S';
    public static final Character DIFF_TYPE_OVER_UNDER = '0';

    private static final Log log = LogFactory.getLog(User.class);
    static final Log licenseLog = LogFactory.getLog("com.welvitro.ccollab.license");
    public static final User[] EMPTY_ARRAY = new User[0];

    private static final String NOT_AVAILABLE_STATUS = "N/A";
    /**
     * Bounds on the length search in getAbbreviations.
     */
    public static final int MIN_INITIALS_LENGTH = 2;
    public static final int MAX_INITIALS_LENGTH = 8;

    public static final int MIN_TAB_WIDTH = 1;
    public static final int MAX_TAB_WIDTH = 80;
    public static final int DEFAULT_TAB_WIDTH = 4;

    /**
     * Workday hours that getWorkweek converts to milliseconds.
     */
    static final int DEFAULT_WORKDAY_START_HOUR = 9;
    static final int DEFAULT_WORKDAY_END_HOUR = 17;
    /**
     * addRecentReviewId keeps this many ids plus one.
     */
    static final int NUMBER_OF_RECENT_REVIEWS = 10;


    /**
     * Label passed to ActivityType.getDisplayName when NotificationWaitSendToLevel builds and
     * matches its strings.
     */
    public static final String ACTIVITY_AUTHOR = "Author";

    // Accepts most dash and punctuation characters as separators for names.
    private static final Pattern NAME_SPLIT_PATTERN = Pattern
            .compile("(?:\\p{Pd}|\\p{Ps}|\\p{Pe}|\\p{Po}|\\p{Zs}|\\p{Zl}|\\p{Zp})+");
    /**
     * Blocks getAbbreviation tests to return three Hangul characters instead of a split
     * abbreviation.
     */
    public static final Set<Character.UnicodeBlock> KOREAN_UNICODE_BLOCKS = ImmutableSet.of(
            Character.UnicodeBlock.HANGUL_SYLLABLES, Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO,
            Character.UnicodeBlock.HANGUL_JAMO);

    /**
     * Name of the metadata object that holds all per-user preferences; the keys below are its
     * entries.
     */
    static final String SYSTEM_USER_PREFS = "SystemUserPrefs";
    private static final String TIME_ZONE = "timeZone";
    private static final String NOTIFICATION = "notification";
    private static final String NOTIFICATION_WAIT = "notification_wait";
    private static final String NOTIFICATION_SENDTO = "notification_sendto";
    private static final String COPY_AUTHOR = "copyAuthor";
    private static final String DEFAULT_VERSION = "defaultVersion";
    private static final String DEFAULT_VERSION_COMMENT_LOCATION_LINKS = "defaultVersionCommentLocationLinks";
    private static final String DIFF_VIEWER_DEFAULT_SCALE = "defaultScale";
    private static final String DIFF_VIEWER_CAPTION_CONTENT = "itemCaptionContent";
    private static final String DIFF_VIEWER_IGNORE_WHITESPACE = "ignoreWhitespace";
    private static final String DIFF_VIEWER_IGNORE_CAPITALIZATION = "ignoreCapitalization";
    private static final String DIFF_VIEWER_IGNORE_SEQUENCE_NUMBER = "ignoreSequenceNumber";
    private static final String VERSION_ORDER = "versionOrder";
    private static final String SCM_CONSOLIDATION_METHOD = "scmConsolidationMethod";
    private static final String COMPACT_VIEW = "compactView";
    private static final String JIRA_DEFAULT_PROJECT = "jiraDefaultProject";
    private static final String DATE_FORMAT_PATTERN = "dateFormatPattern";
    private static final String TIME_FORMAT_PATTERN = "timeFormatPattern";
    private static final String WEB_UI_THEME = "webUITheme";
    private static final String RECENT_REVIEW_IDS = "recentReviewIds";
    private static final String DASHBOARD_COLUMNS = "dashboardColumns";

    /**
     * Stored as 0 or 1; getDisplayName and getPreference both return that number as text, such as
     * "1" for DESIRED, and getEnumeration maps unknown numbers to REJECTED.
     */
    public enum CopyType {
        REJECTED(0), DESIRED(1);

        private final int preference;

        CopyType(int preference) {
            this.preference = preference;
        }

        public int getValue() {
            return preference;
        }

        public String getDisplayName() {
            return getPreference();
        }

        public String getPreference() {
            return Integer.toString(preference);
        }

        public static CopyType getEnumeration(int number) {
            for (CopyType type : values()) {
                if (type.getValue() == number) {
                    return type;
                }
            }

            return REJECTED;
        }
    }

    /**
     * Each level keeps the ActivityType display text computed once when the enum is initialised.
     * fromValue and fromLevel fall back to NOTIFICATION_WAIT_SENDTO_ANY, and getActivityType maps
     * the text back to an ActivityType by case-insensitive match, falling back to Any.
     */
    public enum NotificationWaitSendToLevel {
        NOTIFICATION_WAIT_SENDTO_ANY(0, ActivityType.Any.getDisplayName(ACTIVITY_AUTHOR)),
        NOTIFICATION_WAIT_SENDTO_AUTHOR(1, ActivityType.Author.getDisplayName(ACTIVITY_AUTHOR)),
        NOTIFICATION_WAIT_SENDTO_FILE(2, ActivityType.File.getDisplayName(ACTIVITY_AUTHOR)),
        NOTIFICATION_WAIT_SENDTO_POKE(3, ActivityType.Poke.getDisplayName(ACTIVITY_AUTHOR));

        private int value;
        private String activityTypeString;

        NotificationWaitSendToLevel(int value, String activityTypeString) {
            this.value = value;
            this.activityTypeString = activityTypeString;
        }

        public int getValue() {
            return value;
        }

        public String getActivityTypeString() {
            return activityTypeString;
        }

        public static NotificationWaitSendToLevel fromValue(int value) {
            for (NotificationWaitSendToLevel notitficationWaitSendToLevel : values()) {
                if (notitficationWaitSendToLevel.getValue() == value) {
                    return notitficationWaitSendToLevel;
                }
            }
            return NOTIFICATION_WAIT_SENDTO_ANY;
        }

        public static NotificationWaitSendToLevel fromLevel(String level) {
            for (NotificationWaitSendToLevel notificationWaitSendToLevel : values()) {
                // equalsIgnoreCase returns false for null, so a null level gives
                // NOTIFICATION_WAIT_SENDTO_ANY instead of an exception.
                if (notificationWaitSendToLevel.getActivityTypeString().equalsIgnoreCase(level)) {
                    return notificationWaitSendToLevel;
                }
            }
            return NOTIFICATION_WAIT_SENDTO_ANY;
        }

        public ActivityType getActivityType() {
            for (ActivityType activityType : ActivityType.values()) {
                if (activityType.getDisplayName(ACTIVITY_AUTHOR).equalsIgnoreCase(activityTypeString)) {
                    return activityType;
                }
            }
            return ActivityType.Any;
        }

    }

    /**
     * ALL is stored as -1, not 2. fromLevel matches case-insensitively, so "minimal" gives
     * NOTIFICATION_MINIMAL, and both lookups fall back to NOTIFICATION_NONE. So
     * getPreference("All") is -1, and getPreference of unknown text is 0.
     */
    public enum NotificationLevel {
        NOTIFICATION_NONE(0, "None"), NOTIFICATION_MINIMAL(1, "Minimal"), NOTIFICATION_ALL(-1, "All");

        private int value;
        private String level;

        NotificationLevel(int value, String level) {
            this.value = value;
            this.level = level;
        }

        public String getLevel() {
            return level;
        }

        public int getValue() {
            return value;
        }

        public static NotificationLevel fromLevel(String level) {
            for (NotificationLevel notificationLevel : values()) {
                if (notificationLevel.getLevel().equalsIgnoreCase(level)) {
                    return notificationLevel;
                }
            }
            return NOTIFICATION_NONE;
        }

        public static int getPreference(String level) {
            return fromLevel(level).getValue();
        }

        public static NotificationLevel fromValue(int value) {
            for (NotificationLevel notificationLevel : values()) {
                if (notificationLevel.getValue() == value) {
                    return notificationLevel;
                }
            }
            return NOTIFICATION_NONE;
        }
    }
}
