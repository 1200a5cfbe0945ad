/*
 * Stores and reads the server-wide settings as typed values on one MetaDataObject for the "System"
 * category. Getters supply defaults, clamp ranges and consult Product feature flags before
 * trusting a stored value. The static upgradeSystem path runs under a single lock. It either
 * builds a fresh data store with default roles, groups, phases, SCMs, reports and templates, or it
 * advances the stored version one number at a time until it reaches MOST_RECENT_DATABASE_VERSION,
 * saving after each step. onServerStart runs after the store is current: it registers the metadata
 * description for each key the accessors use, ensures a server GUID, installs triggers and
 * reapplies license features. A static counter caches the data version, and getDataVersion and
 * setDataVersion keep it in step with the store.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.api.IMetaDataDescription;
import com.welvitro.ccollab.datamodel.triggers.CollabTrigger;
import com.welvitro.ccollab.datamodel.triggers.LoggingTrigger;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.ccollab.datamodel.triggers.TriggerList;
import com.welvitro.database.DatabaseDialectMySQL;
import com.welvitro.database.IHasDatabaseConnection;
import com.welvitro.license.LicenseCode40;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.Hashing;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Wrapper for the System-wide Global Settings.  Syntactic convenience.
 */
public final class SystemGlobals implements IReviewSettings
{
    /**
     * Target of the upgrade loop in upgradeSystem. A store reporting a higher number is refused, a
     * fresh install is stamped with this value directly instead of running the per-version cases,
     * and onServerStart(false) does nothing unless the stored version equals it.
     */
    public static final int MOST_RECENT_DATABASE_VERSION = 539;

    /**
     * The very last database change from the 4.0 line
     */
    private static final int LAST_COMBINED_V4V5_DATABASE_VERSION = 42;

    /**
     * The first branched database change for 5.0
     */
    private static final int FIRST_BRANCHED_V5_DATABASE_VERSION = 500;

    /**
     * Fallback for getStalledInspectionHours when no value is stored; the setter stores whatever
     * it is given without range checks.
     */
    private static final int DEFAULT_STALLED_INSPECTION_HOURS = 72;

    /**
     * Fallback for getStalledInspectionRepeatHours when no value is stored.
     */
    private static final int DEFAULT_STALLED_INSPECTION_REPEAT_HOURS = 24;

    /**
     * Description of the 'Tester' role for Formal Inspections
     */
    private static final String FORMAL_INSPECTION_TESTER_DESCRIPTION = "The Tester considers testability, traceability, requirements, standards, and external interactions.";

    /**
     * Description of the 'Reader' role for Formal Inspections
     */
    private static final String FORMAL_INSPECTION_READER_DESCRIPTION = "The Reader paraphrases and interprets the materials and expresses his/her understanding of what has been done.";

    /**
     * Description of the 'Author' role for Formal Inspections
     */
    private static final String FORMAL_INSPECTION_AUTHOR_DESCRIPTION = "The Author is the originator of the inspection materials.";

    /**
     * Description of the 'Moderator' role for Formal Inspections
     */
    private static final String FORMAL_INSPECTION_MODERATOR_DESCRIPTION = "The Moderator controls the flow of the inspection and ensures all are doing their jobs properly.";

    /**
     * Returned by getUserLoginPromptText until an administrator stores a different prompt.
     */
    private static final String DEFAULT_USERNAME_LOGIN_PROMPT_TEXT = "Should be the same as your version control login.";

    /**
     * Returned by getSelectGroupPrompt until a custom prompt is stored; the two literals are
     * concatenated at compile time into one sentence pair.
     */
    private static final String DEFAULT_SELECT_GROUP_PROMPT = "Select a Group to associate with this Review." +
            "  The Group is used to filter the users in the participant drop-down lists, and to organize Reviews later for reporting.";

    /**
     * Fallback for getClientInstallerLink; public so other code can compare a stored link against
     * the default.
     */
    public static final String DEFAULT_CLIENT_INSTALLER_LINK = "http://codecollab.com/downloads";

    /**
     * Fallback for getMinimumAbbreviationLength; onServerStart registers that setting with a range
     * of 0 to 100.
     */
    public static final int DEFAULT_MINIMUM_ABBREVIATION_LENGTH = 2;

    /**
     * Reserved keywords.  The set is unmodifiable.
     */
    public static final Set<String> COLLAB_KEYWORDS = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList("review", "reviews", "chat", "chats", "comment",
                    "comments", "defect", "defects", "changelist", "changelists", "file", "files", "diff", "diffs",
                    "group", "groups", "role", "roles", "role configuration", "role configurations", "configuration",
                    "configurations", "author", "authors", "reviewer", "reviewers", "observer", "observers",
                    "moderator", "moderators", "participant", "participants", "assignment", "assignments", "user",
                    "users", "template", "templates", "review template", "review templates", "custom field",
                    "custom fields", "review custom field", "review custom fields", "defect custom field",
                    "defect custom fields", "action item", "action items", "automatic link", "automatic links",
                    "accept", "accepts", "open", "opens", "closed", "externalized", "fixed", "notification",
                    "notifications", "trigger", "triggers", "email", "emails", "e-mail", "e-mails", "enabled",
                    "disabled", "url", "urls")));

    /**
     * Token to insert into the URL when generating a URL to create a new bug report.
     */
    public static final String CREATE_DEFECT_BUG_SUBJECT_TOKEN = "BUGSUBJECT";

    /**
     * Default list of charsets offered for diffs
     */
    private static final String DEFAULT_DIFF_CHARSETS = "UTF-8\n" +
            "UTF-16LE\n" +
            "UTF-16BE\n" +
            "ISO-8859-1\n" +
            "ISO-8859-15\n" +
            "Windows-1252\n" +
            "EUC-JP\n" +
            "EUC-KR";

    /**
     * Serializes database upgrades
     */
    private static final Object UPGRADE_LOCK = new Object();

    /**
     * Three-way access switch offered as a drop-down. getShowReportsAccess stores and parses it by
     * constant name, and each constant decides through hasAccess whether a given user passes.
     */
    public enum UserAccess implements IDropDownItem {


        ANYONE("Enabled for everyone") {
            @Override
            public boolean hasAccess(User currentUser) {
                return true;
            }
        },
        /**
         * Dereferences currentUser, so this constant needs a non-null user, while ANYONE and
         * DISABLED ignore the argument entirely.
         */
        ADMIN_ONLY("Administrators only") {
            @Override
            public boolean hasAccess(User currentUser) {
                return currentUser.isAdministrator();
            }
        },
        DISABLED("Disabled") {
            @Override
            public boolean hasAccess(User currentUser) {
                return false;
            }
        };

        /**
         * Each constant supplies its own body, so adding a constant forces a decision about who
         * gets access.
         */
        public abstract boolean hasAccess(User currentUser);

        /**
         * Human-readable label returned by getDisplayName; the persisted form is the constant name
         * instead.
         */
        private String title;

        UserAccess(String title) {this.title = title;}

        /**
         * Returns the constant name, the same string setShowReportsAccess writes, so a stored
         * value parses back to the same constant.
         */
        public String getValue() {return name();}

        public String getDisplayName() {return title;}

        /**
         * No help text is offered for any option.
         */
        public String getHelpText() {return null;}
    }

    /**
     * Who may manage subscriptions. It is stored through globals.setEnum, and when nothing is
     * stored getSubscriptionsAccess falls back to USER.
     */
    public enum SubscriptionsAccess implements IDropDownItem {

        ADMINISTRATOR("Administrators"),
        USER("Users");

        private String name;

        SubscriptionsAccess(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * toString is not overridden here, so this is the constant name ("ADMINISTRATOR" or
         * "USER"), not the display label held in name.
         */
        public String getValue() {
            return toString();
        }

        public String getDisplayName() {
            return getName();
        }

        public String getHelpText() {
            return null;
        }
    }

    /**
     * How subscriptions behave system-wide. It is persisted the same way as SubscriptionsAccess,
     * and when nothing is stored the getter falls back to MANDATORY.
     */
    public enum SubscriptionsMode implements IDropDownItem {

        MANDATORY("Mandatory"),
        REQUESTED("Requested"),
        DISABLED("Disabled");

        private String name;

        SubscriptionsMode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * As in SubscriptionsAccess, the value is the constant name while getDisplayName gives the
         * label.
         */
        public String getValue() {
            return toString();
        }

        public String getDisplayName() {
            return getName();
        }

        public String getHelpText() {
            return null;
        }
    }

    //
    // Access only to Global Settings
    //

    /**
     * Returns the publicly-accessible URL that should be used for CC to generate links, and to communicate with Bugzilla, etc.
     *
     * @param reread true to prefer the engine's external URL over the stored setting
     * @return the string
     */
    public String getUrlExternal(boolean reread) {
        // With reread set, the engine's own external URL is tried first; otherwise result starts
        // as null and the stored setting is used.
        String result = reread ? globals.getEngine().getExternalUrl() : null;
        // A blank engine URL also falls back to the stored base-url, which reads as "" when unset,
        // so the method never returns null.
        if (StringUtils.isBlank(result))
            result = globals.getString(baseUrl, "");
        return result;
    }

    /**
     * @param url Public-facing URL of this instance, e.g. "http://host.example:8082" or even "http://host.example:8082/sample"
     */
    public void setUrlExternal(String url) {
        // Null and very short inputs are ignored silently, leaving the previous value in place; a
        // string under four characters cannot hold a usable URL.
        if ((url == null) || (url.length() < 4))
            return;
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);

        //validate URL before storing it
        try {
            // Constructed only to trigger MalformedURLException; the object is discarded and the
            // string form is what gets stored.
            new URL(url);
        }
        catch (MalformedURLException e) {
            // A malformed URL is logged and dropped, so callers get no exception and the old
            // setting survives.
            getLog().error("setUrlExternal: invalid URL: " + url + ": " + e.getMessage());
            return;
        }

        globals.setString(baseUrl, url);
    }

    public URL getUrlExternalObject(boolean fromDb) {
        // Passes fromDb straight through as the reread flag of getUrlExternal, so true prefers the
        // engine URL over the stored one.
        final String url = getUrlExternal(fromDb);
        try {
            return new URL(url);
        }
        catch (MalformedURLException e) {
            // Covers the unset case as well: getUrlExternal then yields "", which the URL
            // constructor rejects, so callers must handle null.
            return null;
        }
    }

    public URL getUrlExternalObject(String relativeUrl, boolean ifFromDb) {
        try {
            // An empty or null relative part means the bare base URL, taking the same route as the
            // single-argument overload.
            if (StringUtils.isEmpty(relativeUrl))
                return getUrlExternalObject(ifFromDb);
            if (relativeUrl.charAt(0) != '/')
                relativeUrl = '/' + relativeUrl;
            return new URL(getUrlExternal(ifFromDb) + relativeUrl);
        }
        catch (MalformedURLException e) {
            return null;
        }
    }

    public String getUrlRelative(String absoluteUrl, boolean reread) {
        // Unlike getUrlExternal, reread here uses the engine URL even when it is blank, with no
        // fallback to the stored setting.
        String urlPrepend = reread ? globals.getEngine().getExternalUrl() : globals.getString(baseUrl, "");
        // removeStart leaves the input untouched when it does not begin with the prefix, or when
        // the prefix is null or empty.
        String result = StringUtils.removeStart(absoluteUrl, urlPrepend);
        result = StringUtils.stripStart(result, "/");
        return result;
    }

    public boolean getAllowMarkAllRead() {
        // Any stored character other than 'N' counts as allowed, so the feature is on until
        // explicitly turned off.
        return globals.getChar(allowMarkAllRead) != 'N';
    }

    public void setAllowMarkAllRead(boolean x) {
        globals.setChar(allowMarkAllRead, x ? 'Y' : 'N');
    }

    public boolean getAllowMarkEverythingRead() {
        // Reads and writes the same allow-mark-all-read key as getAllowMarkAllRead, so both
        // accessor pairs always agree.
        return globals.getChar(allowMarkAllRead) != 'N';
    }

    public void setAllowMarkEverythingRead(boolean x) {
        globals.setChar(allowMarkAllRead, x ? 'Y' : 'N');
    }

    public boolean getAllowReopenReviews() {
        // Only an explicit 'Y' allows reopening; unlike the mark-read flags, this one is off by
        // default.
        return globals.getChar(allowReopenReviews) == 'Y';
    }

    public void setAllowReopenReviews(boolean x) {
        globals.setChar(allowReopenReviews, x ? 'Y' : 'N');
    }

    public boolean getAllowDeleteReviews() {
        // Anything but 'N' allows deletion, so deletion is permitted until explicitly disabled.
        return globals.getChar(allowDeleteReviews) != 'N';
    }

    public void setAllowDeleteReviews(boolean x) {
        globals.setChar(allowDeleteReviews, x ? 'Y' : 'N');
    }

    /**
     * Whether issues are shown in reviews.
     *
     * @return true to show issues in reviews
     */
    public boolean getShowIssuesInReviews() {
        // Off unless the stored character is exactly 'Y'.
        return globals.getChar(showIssuesInReviews) == 'Y';
    }

    public void setShowIssuesInReviews(boolean allow) {
        globals.setChar(showIssuesInReviews, allow ? 'Y' : 'N');
    }

    public boolean getAllowSysadminReviews() {
        char result = globals.getChar(allowSysadminReviews);
        // Accepts '1' as well as 'Y' for true, while the setter only ever writes 'Y' or 'N'.
        return result == 'Y' || result == '1';
    }

    public void setAllowSysadminReviews(boolean allow) {
        globals.setChar(allowSysadminReviews, allow ? 'Y' : 'N');
    }

    public boolean getFixDefectRestricted() {
        // When the product lacks this feature, the stored flag is ignored and access is
        // unrestricted whatever was saved.
        if (!Product.getFeatures().canRestrictAccessToFixDefect())
            return false;
        char result = globals.getChar(reviewFixDefectRestricted);
        return result == 'Y' || result == '1';
    }

    /**
     * Set whether access to the fix_defect call is restricted.  The default is unrestricted
     *
     * @param restricted true to restrict
     */
    public void setFixDefectRestricted(boolean restricted) {
        globals.setChar(reviewFixDefectRestricted, restricted ? 'Y' : 'N');
    }


    public ReviewAccess getReviewAccessRestricted() {
        // Without the feature, every review is treated as open to anyone regardless of the stored
        // code.
        if (!Product.getFeatures().canRestrictAccessToReviewContent())
            return ReviewAccess.ANYONE;
        char result = globals.getChar(reviewAccessRestricted);
        // Converts the stored character to a ReviewAccess value; the mapping, including for an
        // unset value, lives in ReviewAccess.fromCode.
        return ReviewAccess.fromCode(result);
    }

    public void setReviewAccessRestricted(ReviewAccess restricted) {
        // Stores the enum's code character, so a null argument fails with NullPointerException
        // before anything is written.
        globals.setChar(reviewAccessRestricted, restricted.code);
    }


    public boolean getReviewUploadRestricted() {
        // Feature gate first, then the stored flag, which accepts 'Y' or '1' as restricted.
        if (!Product.getFeatures().canRestrictUploadToReviewContent())
            return false;
        char result = globals.getChar(reviewUploadRestricted);
        return result == 'Y' || result == '1';
    }

    /**
     * Set whether uploading files to the system is restricted.  The default is unrestricted
     *
     * @param restricted true to restrict
     */
    public void setReviewUploadRestricted(boolean restricted) {
        globals.setChar(reviewUploadRestricted, restricted ? 'Y' : 'N');
    }

    /**
     * Determines whether to allow editing a review's details after it has been completed (default false)
     *
     * @return yes/no
     */
    public boolean getAllowEditReviewDetailsAfterComplete() {
        // Defaults to false for any value other than 'Y' or '1'.
        char result = globals.getChar(reviewEditDetailsAfterComplete);
        return result == 'Y' || result == '1';
    }

    public void setAllowEditReviewDetailsAfterComplete(boolean canEditAfterComplete) {
        globals.setChar(reviewEditDetailsAfterComplete, canEditAfterComplete ? 'Y' : 'N');
    }


    /**
     * @return the default number of days until a new review is due for completion.  0 means do not set.
     */
    public int getReviewDeadlineDefault() {
        // Products without deadline support always report 0, meaning no default deadline, whatever
        // is stored.
        if (!Product.getFeatures().supportsReviewDeadlines())
            return 0;
        int result = globals.getInt(reviewDeadlineDefault);
        // Negative stored values read as 0, e.g. -3 gives 0 and 7 gives 7. onServerStart registers
        // the setting with a range of 0 to 365.
        return (result > 0) ? result : 0;
    }

    public boolean getDeadlinesSupported() {
        // True only when the feature exists and a positive default is configured, so a product
        // with deadlines but a 0 default reports them as unsupported.
        return getReviewDeadlineDefault() > 0;
    }

    /**
     * @param n the default number of days until a new review is due for completion.  0 means do not set.
     */
    public void setReviewDeadlineDefault(int n) {
        // Clamps negatives to 0 on the way in as well as on the way out.
        globals.setInt(reviewDeadlineDefault, (n > 0) ? n : 0);
    }

    /**
     * Does the login screen let public users create new accounts?
     *
     * @return yes or no
     */
    public boolean getShowCreateUserOnFrontPage() {
        // When the product cannot hide the public form, it is always shown.
        if (!Product.getFeatures().canDisablePublicCreateUserForm())
            return true;
        final char result = globals.getChar(showCreateUserOnFrontPage);
        // Shown unless explicitly 'N' or '0', so an unset flag shows the form.
        return ((result != 'N') && (result != '0'));
    }

    public void setShowCreateUserOnFrontPage(boolean allow) {
        globals.setChar(showCreateUserOnFrontPage, allow ? 'Y' : 'N');
    }

    /**
     * @return whether to override the user preferred tab width.
     */
    public boolean getUseGlobalTabWidth() {
        final char result = globals.getChar(useGlobalTabWidth);
        // On unless 'N' or '0', so by default the global width overrides each user's preference in
        // getTabWidth.
        return ((result != 'N') && (result != '0'));
    }

    /**
     * @param allow whether to override the user preferred tab width.
     */
    public void setUseGlobalTabWidth(boolean allow) {
        globals.setChar(useGlobalTabWidth, allow ? 'Y' : 'N');
    }

    /**
     * @return is the consolidated review display option on the create and edit pages of reviews
     */
    public boolean getShowConglomeratedReviewDisplayOption() {
        // Hidden when the combined changelist view is not supported; otherwise shown only for an
        // explicit 'Y'.
        if (!Product.getFeatures().supportsCombinedChangelistView())
            return false;
        return globals.getChar(showConsolidatedReviewOption) == 'Y';
    }

    /**
     * @param allow Should we show the consolidated review display option
     */
    public void setShowConglomeratedReviewDisplayOption(boolean allow) {
        globals.setChar(showConsolidatedReviewOption, allow ? 'Y' : 'N');
    }

    public boolean getShowSystemDumpToUsers() {
        // If the product cannot restrict the system dump, it is shown to everyone; otherwise users
        // see it only when the flag is 'Y'.
        if (!Product.getFeatures().canRestrictAccessToSystemDump())
            return true;
        return globals.getChar(showSystemDumpToUsers) == 'Y';
    }

    /**
     * Determines whether users or only Administrators have access to the System Dump administrative command.
     *
     * @param show true to show to all users
     */
    public void setShowSystemDumpToUsers(boolean show) {
        globals.setChar(showSystemDumpToUsers, show ? 'Y' : 'N');
    }

    public SubscriptionsAccess getSubscriptionsAccess() {
        // The argument is the default returned when nothing is stored; the cast relies on getEnum
        // returning a constant of the same enum type.
        return (SubscriptionsAccess) globals.getEnum(SubscriptionsAccess.USER);
    }

    public void setSubscriptionsAccess(SubscriptionsAccess subscriptionsAccess) {
        globals.setEnum(subscriptionsAccess);
    }

    public SubscriptionsMode getSubscriptionsMode() {
        // Falls back to MANDATORY when no mode has been stored.
        return (SubscriptionsMode) globals.getEnum(SubscriptionsMode.MANDATORY);
    }

    public void setSubscriptionsMode(SubscriptionsMode subscriptionsMode) {
        globals.setEnum(subscriptionsMode);
    }


    /**
     * Determines whether to collect metrics data from this node.
     *
     * @return true to participate
     */
    public boolean getCollectMetrics() {
        // Products that do not collect metrics always opt out, ignoring the stored choice.
        if (!Product.getFeatures().collectsMetrics())
            return false;
        // Otherwise collection is on unless explicitly 'N'.
        return globals.getChar(collectMetrics) != 'N';
    }

    /**
     * Determines whether to collect metrics data from this node.
     *
     * @param collect true to opt in to the feature
     */
    public void setCollectMetrics(boolean collect) {
        globals.setChar(collectMetrics, collect ? 'Y' : 'N');
    }

    public UserAccess getShowReportsAccess() {
        // Parses the stored constant name, falling back to ANYONE for an absent or unrecognised
        // value.
        return (UserAccess) SmartBearUtils.getEnumFromValue(UserAccess.class, globals.getString(showReportsAccess), UserAccess.ANYONE);
    }

    public void setShowReportsAccess(UserAccess access) {
        // A null argument leaves the stored value unchanged instead of clearing it.
        if (access != null)
            globals.setString(showReportsAccess, access.name());
    }

    /**
     * @return whether the "automatic" option is selected in the global settings.
     */
    public boolean getFunFactsAutoEnabled() {
        // The automatic option counts as selected unless the flag is explicitly 'N'.
        return globals.getChar(funFactAutoEnabled) != 'N';
    }

    public void setFunFactsAutoEnabled(boolean enableAuto) {
        globals.setChar(funFactAutoEnabled, enableAuto ? 'Y' : 'N');
    }

    /**
     * @return the tab width to display, given the user, allowing for the system global settings.  If the global
     *         tab width is in use, it overrides the user preference.
     * @param user the user whose preferred tab width applies otherwise
     */
    public int getTabWidth(User user) {
        // Needs a non-null user only when the global width is not in use, since the user is
        // consulted only in that branch.
        return getUseGlobalTabWidth() ? getGlobalTabWidth() : user.getTabWidth();
    }

    public int getGlobalTabWidth() {
        final int result = globals.getInt(globalTabWidth);
        // Zero or negative reads as 4, e.g. an unset value of 0 gives 4 and 8 stays 8. The setter
        // itself stores any value, relying on the 1 to 80 range registered in onServerStart.
        return result <= 0 ? 4 : result;
    }

    public void setGlobalTabWidth(int x) {
        globals.setInt(globalTabWidth, x);
    }

    public int getMinimumJavaClientBuild() {
        // 0 when unset, so by default no client build is rejected for being too old.
        return globals.getInt(minJavaClientBuild, 0);
    }

    public void setMinimumJavaClientBuild(int build) {
        globals.setInt(minJavaClientBuild, build);
    }

    public boolean getSendEmailFromUser() {
        // Off unless explicitly 'Y'.
        return globals.getChar(sendEmailFromUser) == 'Y';
    }

    public void setSendEmailFromUser(boolean x) {
        globals.setChar(sendEmailFromUser, x ? 'Y' : 'N');
    }

    /**
     * @return the configured sender address, or the system user's email address if none is configured.
     */
    public String getDefaultFromAddress() {
        // A null result, meaning nothing is stored, falls back to the system user's address; a
        // stored empty string is returned as it is.
        final String email = globals.getString(mailFrom);
        if (email == null)
            return getEngine().userGetSystem().getEmail();
        return email;
    }

    public void setDefaultFromAddress(String address) {
        globals.setString(mailFrom, address);
    }

    public String getMailSubjectPrefix() {
        final String prefix = globals.getString(mailPrefix);
        // With no stored prefix, the product name in square brackets is used, e.g. "[Name]" for a
        // product called Name.
        if (prefix == null)
            return '[' + Product.current.getProductName() + ']';
        return prefix;
    }

    public void setMailSubjectPrefix(String prefix) {
        globals.setString(mailPrefix, prefix);
    }

    public int getStalledInspectionHours() {
        // Both stalled-inspection values are hours and fall back to the class constants when
        // unset.
        return globals.getInt(stalledInspectionHours, DEFAULT_STALLED_INSPECTION_HOURS);
    }

    public void setStalledInspectionHours(int hours) {
        globals.setInt(stalledInspectionHours, hours);
    }

    public int getStalledInspectionRepeatHours() {
        return globals.getInt(stalledInspectionRepeatHours, DEFAULT_STALLED_INSPECTION_REPEAT_HOURS);
    }

    public void setStalledInspectionRepeatHours(int hours) {
        globals.setInt(stalledInspectionRepeatHours, hours);
    }


    /**
     * @return the name associated with the CC installation
     */
    public String getCompanyName() {
        // Returns "" instead of null when no name is stored.
        return globals.getString(companyName, "");
    }

    /**
     * Saves the name associated with the CC installation
     */
    public void setCompanyName(String company) {
        globals.setString(companyName, company);
    }

    public String getUserLoginPromptText() {
        // The default applies only while nothing is stored; setting an empty prompt stores the
        // empty string.
        return globals.getString(userLoginPromptText, DEFAULT_USERNAME_LOGIN_PROMPT_TEXT);
    }

    public void setUserLoginPromptText(String prompt) {
        globals.setString(userLoginPromptText, prompt);
    }

    public String getSupportEmailAddress() {
        // Falls back to the product's built-in support address.
        return globals.getString(supportEmailAddress, Product.current.getProductSupportEmail());
    }

    public void setSupportEmailAddress(String x) {
        // Any value without an '@' is replaced by the product's support address, so the setting
        // always holds something address-like.
        if ((x == null) || (x.indexOf('@') < 0))
            x = Product.current.getProductSupportEmail();
        globals.setString(supportEmailAddress, x);
    }

    public String getNotificationEmailList() {
        return globals.getString(mailList, "");
    }

    public void setNotificationEmailList(String list) {
        // Lists with no '@' anywhere are stored as "", which disables the list rather than keeping
        // junk; a list with at least one '@' is stored unvalidated.
        if ((list == null) || (list.indexOf('@') < 0))
            list = "";
        globals.setString(mailList, list);
    }

    public boolean isEmailEnabled() {
        // The char is boxed for equals, so email counts as enabled for any stored value other than
        // Engine.CHAR_N, including unset.
        return Engine.CHAR_N.equals(globals.getChar(emailEnabled)) ? false : true;
    }

    public void setEmailEnabled(boolean enabled) {
        globals.setChar(emailEnabled, enabled ? Engine.CHAR_Y : Engine.CHAR_N);
    }

    public String getSmtpHost() {
        // Defaults to the local host and the standard SMTP port 25; onServerStart bounds the port
        // setting to 1 through 65535.
        return globals.getString(smtpHost, "localhost");
    }

    public void setSmtpHost(String x) {
        globals.setString(smtpHost, x);
    }

    public int getSmtpPort() {
        return globals.getInt(smtpPort, 25);
    }

    public void setSmtpPort(int p) {
        globals.setInt(smtpPort, p);
    }

    /**
     * @param bugSubject encoded text of the summary or subject line of the new bug report
     * @return the configured bug-creation URL with the subject token replaced by the given subject
     */
    public String getBugCreateUrl(String bugSubject) {
        // Every occurrence of CREATE_DEFECT_BUG_SUBJECT_TOKEN is replaced. With no URL configured,
        // StringUtils.replace returns null, so callers get null rather than an empty string.
        return StringUtils.replace(globals.getString(bugCreateUrl, null), CREATE_DEFECT_BUG_SUBJECT_TOKEN, bugSubject);
    }

    public void setBugCreateUrl(String url) {
        globals.setString(bugCreateUrl, url);
    }

    public String getSystemWideMessage() {
        return globals.getString(systemWideMessage, "");
    }

    public void setSystemWideMessage(String message) {
        globals.setString(systemWideMessage, message);
    }

    public String getBinaryFilePatterns() {
        // Comma-separated glob patterns; updateBinaryFilePattern adds or removes "*.pdf" in this
        // same list.
        return globals.getString(binaryFilePatternsBig, "*.doc,*.docx,*.xls,*.xlsx,*.ppt,*.pptx");
    }

    public void setBinaryFilePatterns(String pattern) {
        globals.setString(binaryFilePatternsBig, pattern);
    }

    /**
     * Treat PDFs as binary files unless document review is supported; controlled by feature flag
     */
    public void updateBinaryFilePattern() {
        // Rewrites the stored list so PDFs are binary exactly when document review is unsupported,
        // e.g. "*.doc,*.pdf" loses "*.pdf" once the feature appears. The list is always written
        // back, even when unchanged.
        String binaryFilePatterns = getBinaryFilePatterns();
        if (Product.getFeatures().supportsDocumentReview())
            binaryFilePatterns = SmartBearUtils.removePattern(binaryFilePatterns, ',', "*.pdf");
        else
            binaryFilePatterns = SmartBearUtils.addPattern(binaryFilePatterns, ',', "*.pdf");
        setBinaryFilePatterns(binaryFilePatterns);
    }

    public String getImageFilePatterns() {
        // Comma-separated like the binary list, with four common image extensions by default.
        return globals.getString(imageFilePatternsBig, "*.gif,*.jpg,*.jpeg,*.png");
    }

    public void setImageFilePatterns(String pattern) {
        globals.setString(imageFilePatternsBig, pattern);
    }

    public String getClientInstallerLink() {
        return globals.getString(clientInstallerLink, DEFAULT_CLIENT_INSTALLER_LINK);
    }

    public void setClientInstallerLink(String url) {
        globals.setString(clientInstallerLink, url);
    }

    public String getLicenseCompanyKey() {
        // An empty stored key is reported as "trial", so callers never see an empty company key.
        String result = globals.getString(licenseCompanyKey, "");
        if (result.length() == 0)
            result = "trial";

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
        // Defaults to "0" rather than "" for an unset expiration.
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

    public int getLicenseFixedUsers() {
        // -1 marks an unset user count, distinguishing it from a licensed count of 0.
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
        // Grace counts default to 0, unlike the base counts, which default to -1.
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
        // A fixed placeholder GUID is returned until one is stored; onServerStart stores a
        // generated GUID whenever the setting is blank.
        return globals.getString(serverGuid, "1234");
    }

    public void regenerateServerGuid() {
        // Replaces the server identity with a fresh GUID, which also changes the node ID derived
        // by getServerLicenseNodeID.
        globals.setString(serverGuid, Hashing.getGuid());
    }

    /**
     * @return the license node ID derived from the server GUID
     */
    public int getServerLicenseNodeID() {
        final int result;
        // Decodes the GUID's hex text into bytes and lets LicenseCode40 derive the node number
        // from them.
        result = LicenseCode40.getNodeIdFromBytes(Hashing.getBytesFromHex(getServerGuid()));
        return result;
    }

    public String getServerLicenseNodeIDString() {
        // Upper-case hexadecimal without padding, e.g. a node ID of 255 gives "FF".
        return Integer.toHexString(getServerLicenseNodeID()).toUpperCase();
    }

    public int getMinimumRefreshInterval() {
        // Seconds, defaulting to 15 when unset.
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
     * Get the word used as "defect" within the system.
     *
     * @return the default word used to describe defects in the system
     */
    public String getDefectLabelSingular() {
        return globals.getString(defectLabelSingular, "defect");
    }

    /**
     * Get the charsets offered for diffs, skipping any the runtime does not support
     *
     * @return the charsets used to display the files content
     */
    public String[] getDiffCharsets() {
        String allCharsets = globals.getString(diffCharsets, DEFAULT_DIFF_CHARSETS);
        // split treats "\r\n" as a set of separator characters and drops empty tokens, so either
        // line-ending style works and blank lines vanish.
        String[] charsets = StringUtils.split(allCharsets, "\r\n");

        // if some charsets information is damaged - shall not be included into result
        for (int i = charsets.length; i-- > 0; ) {
            // The loop walks from the end so that removing element i does not shift the entries it
            // has yet to visit.
            if (!SmartBearUtils.isCharsetSupported(charsets[i])) {
                charsets = (String[]) ArrayUtils.remove(charsets, i);
            }
        }
        return charsets;
    }

    public void setDiffCharsets(String[] charsets) {
        // Joins with '\n', the separator that getDiffCharsets splits on; a null array stores null
        // via StringUtils.join.
        globals.setString(diffCharsets, StringUtils.join(charsets, '\n'));
    }


    public void setDefectLabelSingular(String label) {
        globals.setString(defectLabelSingular, label);
    }

    /**
     * @return plural form of the word used for defect throughout the system, default "defects" (all lower case)
     */
    public String getDefectsLabelPlural() {
        // Label settings are all plain strings with fixed fallbacks; the group labels are
        // capitalised by default, the defect labels lower case.
        return globals.getString(defectsLabelPlural, "defects");
    }

    public void setDefectsLabelPlural(String label) {
        globals.setString(defectsLabelPlural, label);
    }

    /**
     * @return The prompt for selecting a group for a review (question presented to users)
     */
    public String getSelectGroupPrompt() {
        return globals.getString(selectGroupPrompt, DEFAULT_SELECT_GROUP_PROMPT);
    }

    public void setSelectGroupPrompt(String prompt) {
        globals.setString(selectGroupPrompt, prompt);
    }

    /**
     * @return The word "group" (Capitalized)
     */
    public String getGroupLabelSingular() {
        return globals.getString(groupLabelSingular, "Group");
    }

    public void setGroupLabelSingular(String label) {
        globals.setString(groupLabelSingular, label);
    }

    /**
     * @return The word "groups" (Capitalized)
     */
    public String getGroupsLabelPlural() {
        return globals.getString(groupsLabelPlural, "Groups");
    }

    public void setGroupsLabelPlural(String label) {
        globals.setString(groupsLabelPlural, label);
    }

    //
    // END OF: Access only to Global Settings
    //
    // Constructor for bootstrapping
    //

    SystemGlobals(Engine engine) {
        // Binds this wrapper to the System category object, through which every accessor reads and
        // writes. The constructor is package-private, so instances come from within the package.
        globals = MetaDataObject.createFromCategory(engine, systemSettings, null);
    }

    //
    // Database upgrade
    //

    static boolean upgradeSystem(Engine engine, boolean fromScratch) throws Exception {
        // One static lock per JVM, so concurrent upgrade attempts run one after another, and the
        // second sees the version the first stored.
        synchronized (UPGRADE_LOCK) {
            boolean neededUpgrade = false;
            // May be the cached value from an earlier call rather than a fresh read of the store.
            int currDataVersion = getDataVersion(engine);

            engine.getLog().info("Upgrading database from " + currDataVersion + " to " + MOST_RECENT_DATABASE_VERSION);

            // Values below 1, or an explicit fromScratch request, take the fresh-install route
            // even when a version is already stored.
            if (currDataVersion < 1 || fromScratch) {
                if (engine.getImplData() instanceof IHasDatabaseConnection) {
                    IHasDatabaseConnection dbImpl = (IHasDatabaseConnection) engine.getImplData();

                    // Alert the user that 1.0 -> 1.2 is not supported directly if we detect a MySQL table "site"
                    if (dbImpl.getDatabaseConnection().getDialect() instanceof DatabaseDialectMySQL) {
                        // A table named "site" under this dialect is taken as a store too old to
                        // upgrade directly, and the install is aborted before anything is
                        // initialised.
                        if (dbImpl.getDatabaseConnection().tableExists("site")) {
                            throw new IllegalStateException("Upgrading from Code Collaborator 1.0 to 1.2 directly is not supported.  First upgrade to Code Collaborator 1.1.");
                        }
                    }
                }

                // Order matters: the store must exist before onServerStart registers metadata, and
                // that metadata must exist before insertDefaultData writes roles and settings. The
                // version is stored last, so a failure beforehand leaves the store looking
                // uninitialised.
                engine.getImplData().initializeDataStore();
                // A freshly built store already has the latest layout, so it is stamped with the
                // latest version and the step loop below is skipped.
                currDataVersion = MOST_RECENT_DATABASE_VERSION;
                engine.getSystemGlobals().onServerStart(true);
                insertDefaultData(engine);
                setDataVersion(engine, currDataVersion);
                neededUpgrade = true;
            }

            // Refuses to run against a store newer than this build understands instead of
            // attempting a downgrade.
            if (currDataVersion > MOST_RECENT_DATABASE_VERSION) { // the database is newer than this build supports
                throw new IllegalStateException(MessageFormat.format("Database Too Recent: This version of {0} ({1}) expects database format {2} or below, however the current database format is {3}.\n\nPossible cause: You downgraded your {0} server or you are pointing to the wrong database.\n\nPossible fix: Upgrade to a newer version of {0}.", Product.current.getProductName(), Product.current.getProductVersion(), MOST_RECENT_DATABASE_VERSION, currDataVersion));
            }

            ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
            // Each pass performs the single step out of currDataVersion, then increments and
            // persists the new version. A failure partway leaves the last completed version
            // stored, so the next run resumes from there.
            while (currDataVersion < MOST_RECENT_DATABASE_VERSION) {
                engine.getLog().info("Database version now " + currDataVersion + "; continuing towards " + MOST_RECENT_DATABASE_VERSION);

                switch (currDataVersion) {
                // Versions 1 and 5 need no work, but the loop still advances and saves the version
                // for them.
                case 5:
                case 1:
                    break; // nothing to upgrade
                case 2:
                    storedProcedures.upgradeDatabaseVersion2ToVersion3();
                    break;
                case 3:
                    storedProcedures.upgradeDatabaseVersion3ToVersion4(engine);
                    break;
                case 4:
                    storedProcedures.upgradeDatabaseVersion4ToVersion5();
                    break;
                case 6:
                    // Adds the "Cancelled" phase, which insertDefaultData also creates directly on
                    // fresh installs.
                    engine.phaseCreate("Cancelled");
                    break;
                case 7:
                    storedProcedures.upgradeDatabaseVersion7ToVersion8();
                    break;
                case 8:
                    storedProcedures.upgradeDatabaseVersion8ToVersion9();
                    break;
                case 9:
                    // The version passed is the one this step produces, e.g. 10 when upgrading
                    // from 9.
                    engine.getImplData().createDataClass(DiffElData.class.getName(), currDataVersion + 1);
                    engine.getImplData().createDataClass(DiffPairData.class.getName(), currDataVersion + 1);
                    break;
                case 10:
                    // Removes every metadata description in the "AdminTriggerFields" category.
                    DataModelUtils.delete(engine.metaDataDescriptionsForCategory("AdminTriggerFields"));
                    break;
                case 11:
                    engine.getImplData().createDataClass(ReviewTemplateData.class.getName(), currDataVersion + 1);
                    storedProcedures.upgradeDatabaseVersion11ToVersion12();
                    break;
                case 12:
                    // Creates the default review template and then rewrites role descriptions in
                    // the "Fagan" template before renaming it. This leaves the same template name,
                    // "Formal Inspection", that insertDefaultData uses on fresh installs.
                    engine.reviewTemplateCreate("Default", "The default template.");
                    // Roles are matched by system name; any role not listed below gets its display
                    // name as its description.
                    Role[] faganRoles = engine.rolesFind("Fagan", false);
                    for (int r = 0; r < faganRoles.length; r++) {
                        Role role = faganRoles[r];
                        String systemName = role.getSystemName();
                        if ("Author".equals(systemName)) {
                            role.setDescription(FORMAL_INSPECTION_AUTHOR_DESCRIPTION);
                        }
                        else if ("Moderator".equals(systemName)) {
                            role.setDescription(FORMAL_INSPECTION_MODERATOR_DESCRIPTION);
                        }
                        else if ("Reader".equals(systemName)) {
                            role.setDescription(FORMAL_INSPECTION_READER_DESCRIPTION);
                        }
                        else if ("Tester".equals(systemName)) {
                            role.setDescription(FORMAL_INSPECTION_TESTER_DESCRIPTION);
                        }
                        else {
                            role.setDescription(role.getDisplayName());
                        }
                    }
                    // The rename comes after the description loop because that loop looks the
                    // roles up under the old template name.
                    engine.roleTemplateRename("Fagan", "Formal Inspection");
                    break;
                case 13:
                    storedProcedures.upgradeDatabaseVersion13ToVersion14();
                    break;
                case 14:
                    // Removes defect custom fields from review templates.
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
                    engine.getImplData().createDataClass(FunFactData.class.getName(), currDataVersion + 1);
                    break;
                case 22:
                    engine.getImplData().createDataClass(SubscriptionData.class.getName(), currDataVersion + 1);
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
                    // Backfills a GUID for each returned user that has none, leaving existing
                    // GUIDs untouched.
                    User[] users = engine.usersFind(10000);
                    for (User u : users) {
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
                    // Jumps from 42 to 499 so that the increment below lands on 500. Versions 43
                    // to 499 therefore never occur, and a store reporting one would reach the
                    // default case.
                    currDataVersion = FIRST_BRANCHED_V5_DATABASE_VERSION - 1;
                    break;
                case 500:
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
                // Any version without a case stops the upgrade; the message reports
                // currDataVersion + 1, the number that step would have produced.
                default:
                    throw new IllegalStateException("unknown database version: " + (currDataVersion + 1));
                }

                // Persisting and saving after every step, not once at the end, is what makes a
                // partial upgrade resumable.
                currDataVersion++;
                setDataVersion(engine, currDataVersion);
                engine.saveAll();

                neededUpgrade = true;
            }

            engine.getLog().info("Database version now " + currDataVersion + ". Database upgrade complete.");
            // Caches are purged before onServerStart so metadata registration and trigger loading
            // see the upgraded data. On a fresh install this is the second onServerStart call.
            engine.purgeCaches(true);
            engine.getSystemGlobals().onServerStart(true);
            // The extra save and purge happen only when something changed; the return value tells
            // the caller whether any upgrade or initialisation ran.
            if (neededUpgrade) {
                engine.saveAll();
                engine.purgeCaches(true);
            }
            return neededUpgrade;
        }
    }

    /**
     * Seeds a brand-new store. It runs only on the fresh-install route of upgradeSystem, after
     * metadata has been registered, and it creates data without checking for existing records.
     */
    private static void insertDefaultData(Engine engine) { // create system roles
        final String standardRoleName = "Standard";
        // The first Standard role is created with its own settings and then given an empty display
        // name, the only role here saved a second time.
        Role roleUnusedModerator = engine.roleCreate(standardRoleName, "Moderator", "", 0, 0, false, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.DELETE, Boolean.TRUE, Boolean.TRUE);
        roleUnusedModerator.setDisplayName("");
        roleUnusedModerator.save();
        engine.roleCreate(standardRoleName, "Author", "Developer responsible for the content being reviewed.", 1, 99, false, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.NONE, Boolean.TRUE, Boolean.TRUE);
        engine.roleCreate(standardRoleName, "Reviewer", "Someone actively involved in reviewing the materials.", 1, 99, true, true, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.DELETE, Boolean.TRUE, Boolean.TRUE);
        engine.roleCreate(standardRoleName, "Observer", "Someone participating but not necessarily passing accept/reject judgments.  Will not hold up the review if all other participants are finished.", 0, 99, true, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.DELETE, Boolean.TRUE, Boolean.TRUE);

        // Four single-seat roles share the role descriptions that upgrade step 12 applies to older
        // stores, so fresh and upgraded installs describe them alike.
        final String faganRoleName = "Formal Inspection";
        engine.roleCreate(faganRoleName, "Moderator", FORMAL_INSPECTION_MODERATOR_DESCRIPTION, 1, 1, true, true, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.DELETE, Boolean.TRUE, Boolean.TRUE);
        engine.roleCreate(faganRoleName, "Author", FORMAL_INSPECTION_AUTHOR_DESCRIPTION, 1, 1, false, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.NONE, Boolean.TRUE, Boolean.TRUE);
        engine.roleCreate(faganRoleName, "Reader", FORMAL_INSPECTION_READER_DESCRIPTION, 1, 1, false, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.NONE, Boolean.TRUE, Boolean.TRUE);
        engine.roleCreate(faganRoleName, "Tester", FORMAL_INSPECTION_TESTER_DESCRIPTION, 1, 1, false, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.NONE, Boolean.TRUE, Boolean.TRUE);

        //Set up built-in group for reporting
        GroupDescription allUsers = engine.groupCreate(Hashing.getGuid(), GroupDescription.GroupType.ALL_USERS);
        // The built-in all-users group is reporting-only and active, and it is identified by a
        // freshly generated GUID.
        allUsers.setTitle("All Users");
        allUsers.setDescription("Built-in Group containing all Users");
        allUsers.setReportingOnly(true);
        allUsers.setActive(true);
        allUsers.save();

        // create admin user
        final User admin = engine.userCreate("admin");
        // The initial account is an administrator; no password is set here.
        admin.setRealName("Administrator");
        admin.setIsAdministrator(true);
        admin.save();

        // create initial plan states
        engine.phaseCreate("Planning");
        // Phases are created in a fixed order right after "Planning": inspection, fix, an unused
        // slot, completion and cancellation.
        engine.phaseCreate("Inspection");
        engine.phaseCreate("Fix Defects");
        engine.phaseCreate("Unused");
        engine.phaseCreate("Completed");
        engine.phaseCreate("Cancelled");

        // create initial SCMs
        Scm scmDefault = engine.scmCreate();
        // Two SCM records are created: "Default" uses the provider token of NoneSystem, and
        // "External" uses a fixed provider token.
        scmDefault.setTitle("Default");
        scmDefault.setProvider(NoneSystem.INSTANCE.getToken());
        scmDefault.save();

        Scm scmExternal = engine.scmCreate();
        scmExternal.setTitle("External");
        scmExternal.setProvider("perforce");
        scmExternal.save();

        // Only the first category is kept, since every list report below belongs to it; the
        // numbers 1 to 4 are passed as each category's ordering value.
        ReportCategory listCategory = engine.reportCategoryCreate("Lists", "Lists of key items", 1);
        engine.reportCategoryCreate("Detailed Reports", "Detailed information about particular reviews", 2);
        engine.reportCategoryCreate("Defects", "Reports about defect metrics", 3);
        engine.reportCategoryCreate("Metrics", "Overall review metrics", 4);

        // Templates needed for filters are held in variables; "Changes List" gets no filters.
        ReportTemplate userList = engine.reportTemplateCreate("User List", "List of users in the system and when they last accessed the server", listCategory, "userlist.jasper", Boolean.FALSE);
        ReportTemplate reviewsByChangelist = engine.reportTemplateCreate("Reviews by Changelist", "List of reviews in the system, organized by SCM changelists present in the review", listCategory, "reviewsbychangelist.jasper", Boolean.TRUE);
        engine.reportTemplateCreate("Changes List", "List of SCM changes in the system", listCategory, "changeslist.jasper", Boolean.TRUE);
        ReportTemplate unreviewedChanges = engine.reportTemplateCreate("Changes, Unreviewed", "List of SCM changes that have been submitted but not yet reviewed", listCategory, "unreviewedchanges.jasper", Boolean.TRUE);

        // Fully qualified filter class names, passed as strings for each filter below.
        final String comSmartbearCcollabReportFilterlike = "com.welvitro.ccollab.report.FilterLike";
        final String comSmartbearCcollabReportFilterInteger = "com.welvitro.ccollab.report.FilterInteger";
        // Each filter names its report template, a label, its filter class, a default value (""
        // for text, "0" for integer) and the parameter name it feeds.
        engine.reportFilterCreate(userList, "User Login", comSmartbearCcollabReportFilterlike, "", "UserLogin");
        engine.reportFilterCreate(userList, "User Full Name", comSmartbearCcollabReportFilterlike, "", "UserFullname");
        engine.reportFilterCreate(reviewsByChangelist, "Change List Author", comSmartbearCcollabReportFilterlike, "", "ChangelistAuthor");
        engine.reportFilterCreate(reviewsByChangelist, "Changelist ID", comSmartbearCcollabReportFilterInteger, "0", "ChangelistId");
        engine.reportFilterCreate(unreviewedChanges, "Author", comSmartbearCcollabReportFilterlike, "", "ChangelistAuthor");
        engine.reportFilterCreate(unreviewedChanges, "Changelist ID", comSmartbearCcollabReportFilterInteger, "0", "ChangelistId");

        // Same default template that upgrade step 12 creates for older stores.
        engine.reviewTemplateCreate("Default", "The default template.");

        // No need to purge caches here because the caller will do so anyway
        NotificationTemplate.recreateDefaultNotificationTemplates(engine);
        // Views are refreshed last, after all seed data exists.
        engine.refreshViews();
    }


    /**
     * Registers every setting's metadata and brings runtime state in line with the stored license.
     * A duringUpgrade call skips the version check because upgradeSystem calls it while the store
     * is mid-upgrade.
     */
    private void onServerStart(boolean duringUpgrade) throws IOException {
        final Engine engine = getEngine();
        if (duringUpgrade == false) {
            // A normal startup against an outdated store does nothing, leaving it to upgradeSystem
            // to call this with true once the version is current.
            if (getDataVersion(engine) != MOST_RECENT_DATABASE_VERSION) {
                return; // We will call onServerStart at the right time after upgrades are complete.
            }
        }

        // The data-version setting gets a description first, so the check below can read it.
        engine.metaDataDescriptionCreate(systemSettings, dataVersion, IMetaDataDescription.Type.INTEGER, 0, null);
        // An unset version is stamped with the latest number and saved at once, before the rest of
        // the registrations.
        if (globals.getInt(dataVersion, 0) == 0) {
            globals.setInt(dataVersion, MOST_RECENT_DATABASE_VERSION);
            //immediately write this to disk
            engine.saveAll();
        }

        // Every key read by an accessor above is registered with its type. A setting without a
        // description here would have no type when read or written.
        engine.metaDataDescriptionCreate(systemSettings, baseUrl, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, allowMarkAllRead, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, allowSysadminReviews, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, allowReopenReviews, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, allowDeleteReviews, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, showIssuesInReviews, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, reviewFixDefectRestricted, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, reviewAccessRestricted, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, reviewUploadRestricted, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, reviewEditDetailsAfterComplete, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, showCreateUserOnFrontPage, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, useGlobalTabWidth, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, showConsolidatedReviewOption, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, showSystemDumpToUsers, IMetaDataDescription.Type.CHARACTER, null);
        // The two subscription enums are registered under their simple class names rather than
        // under a key constant.
        engine.metaDataDescriptionCreate(systemSettings, SubscriptionsAccess.class.getSimpleName(), IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, SubscriptionsMode.class.getSimpleName(), IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, showReportsAccess, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, collectMetrics, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, funFactAutoEnabled, IMetaDataDescription.Type.CHARACTER, null);

        // The numeric bounds registered here are the only range checks on these settings; their
        // setters store whatever they are given.
        engine.metaDataDescriptionCreate(systemSettings, globalTabWidth, IMetaDataDescription.Type.INTEGER, 1, 80, null);
        engine.metaDataDescriptionCreate(systemSettings, minJavaClientBuild, IMetaDataDescription.Type.INTEGER, 0, 100000, null);
        engine.metaDataDescriptionCreate(systemSettings, minGordoBuild, IMetaDataDescription.Type.INTEGER, 0, 100000, null);
        engine.metaDataDescriptionCreate(systemSettings, reviewDeadlineDefault, IMetaDataDescription.Type.INTEGER, 0, 365, null);

        engine.metaDataDescriptionCreate(systemSettings, sendEmailFromUser, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, mailFrom, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, mailPrefix, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, supportEmailAddress, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, mailList, IMetaDataDescription.Type.STRING, null);

        engine.metaDataDescriptionCreate(systemSettings, companyName, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, bugCreateUrl, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, systemWideMessage, IMetaDataDescription.Type.STRINGBIG, null);
        engine.metaDataDescriptionCreate(systemSettings, binaryFilePatternsBig, IMetaDataDescription.Type.STRINGBIG, null);
        engine.metaDataDescriptionCreate(systemSettings, imageFilePatternsBig, IMetaDataDescription.Type.STRINGBIG, null);
        engine.metaDataDescriptionCreate(systemSettings, clientInstallerLink, IMetaDataDescription.Type.STRING, null);

        engine.metaDataDescriptionCreate(systemSettings, emailEnabled, IMetaDataDescription.Type.CHARACTER, null);
        engine.metaDataDescriptionCreate(systemSettings, smtpHost, IMetaDataDescription.Type.STRING, null);
        // SMTP port bounds are 1 to 65535, the valid TCP port range.
        engine.metaDataDescriptionCreate(systemSettings, smtpPort, IMetaDataDescription.Type.INTEGER, 1, 65535, null);

        engine.metaDataDescriptionCreate(systemSettings, licenseFixedUsers, IMetaDataDescription.Type.INTEGER, null);
        engine.metaDataDescriptionCreate(systemSettings, licenseFloatingUsers, IMetaDataDescription.Type.INTEGER, null);
        engine.metaDataDescriptionCreate(systemSettings, licenseFixedUsersGrace, IMetaDataDescription.Type.INTEGER, null);
        engine.metaDataDescriptionCreate(systemSettings, licenseFloatingUsersGrace, IMetaDataDescription.Type.INTEGER, null);
        engine.metaDataDescriptionCreate(systemSettings, licenseSignature, IMetaDataDescription.Type.STRING, null);

        engine.metaDataDescriptionCreate(systemSettings, licenseHostname, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, licenseSystem, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, licenseIssueDate, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, licenseCompanyKey, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, licenseExpirationDate, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, licenseOrigin, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, licenseList, IMetaDataDescription.Type.STRINGBIG, null);
        engine.metaDataDescriptionCreate(systemSettings, licenseProduct, IMetaDataDescription.Type.STRING, null);

        engine.metaDataDescriptionCreate(systemSettings, minimumRefreshInterval, IMetaDataDescription.Type.INTEGER, null);
        engine.metaDataDescriptionCreate(systemSettings, minimumAbbreviationLength, IMetaDataDescription.Type.INTEGER, 0, 100, null);

        engine.metaDataDescriptionCreate(systemSettings, userLoginPromptText, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, stalledInspectionHours, IMetaDataDescription.Type.INTEGER, null);
        engine.metaDataDescriptionCreate(systemSettings, stalledInspectionRepeatHours, IMetaDataDescription.Type.INTEGER, null);

        engine.metaDataDescriptionCreate(systemSettings, diffCharsets, IMetaDataDescription.Type.STRINGBIG, null);

        // defect labels
        engine.metaDataDescriptionCreate(systemSettings, defectLabelSingular, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, defectsLabelPlural, IMetaDataDescription.Type.STRING, null);
        // group plurals and select prompt
        engine.metaDataDescriptionCreate(systemSettings, selectGroupPrompt, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, groupLabelSingular, IMetaDataDescription.Type.STRING, null);
        engine.metaDataDescriptionCreate(systemSettings, groupsLabelPlural, IMetaDataDescription.Type.STRING, null);

        // The GUID description is registered before the blank check so the read is typed.
        engine.metaDataDescriptionCreate(systemSettings, serverGuid, IMetaDataDescription.Type.STRING, null);
        if (StringUtils.isBlank(globals.getString(serverGuid))) {
            // The GUID is written through a second object created for the same category, not
            // through globals.
            MetaDataObject serverSettings = MetaDataObject.createFromCategory(engine, systemSettings, null);
            serverSettings.setString(serverGuid, Hashing.getGuid());
        }

        // metadata for the other data types
        User.createSystemMetaData(engine);
        // Each data type registers its own system metadata after the global settings.
        Defect.createSystemMetaData(engine);
        Review.createSystemMetaData(engine);
        ReviewTemplate.createSystemMetaData(engine);
        ReviewCustomFieldProperties.createSystemMetaData(engine);
        ScmConfigTemplate.createSystemMetaData(engine);

        // initialize storage folder, if not done already.
        engine.getLargeObjectStore().initialize();
        // The large object store is initialised and views refreshed before triggers are loaded.
        engine.refreshViews();

        // trigger system
        createTriggers(engine);

        // When a stored license exists, its feature set replaces the current one and
        // onFeatureChanged reapplies the settings derived from it; with no stored license, the
        // feature set is left as it was.
        LicenseCode code = LicenseManager.getStoredLicenseCode(engine);
        if (code != null) {
            Product.setFeatures(code.getProductFeatures());
            onFeatureChanged();
        }
    }


    /**
     * Public entry point for normal startup; it defers to upgradeSystem when the stored version is
     * not current.
     */
    public void onServerStart() throws IOException {onServerStart(false);}

    /**
     * Reapplies the settings that depend on features: the simple template when multiple workflows
     * are unsupported, and the PDF entry in the binary pattern list.
     */
    void onFeatureChanged() {
        if (!Product.getFeatures().supportsMultipleWorkflows()) ReviewTemplate.setUpSimpleTemplate(getEngine());
        updateBinaryFilePattern();
    }

    /**
     * Zero means not yet read. The counter is static, so one cached value is shared by every
     * engine in the JVM.
     */
    private static final AtomicInteger currentDataVersion = new AtomicInteger(0);

    /**
     * Reads the current data version, caching it after the first query.
     *
     * @param engine the engine whose data store is queried
     * @return the current data version
     */
    static int getDataVersion(Engine engine) {
        // queried from the data store directly, not from the globals
        int result = currentDataVersion.get();
        // A store reporting 0 is not cached as known, so each call queries again until a non-zero
        // version is stored.
        if (result == 0) {
            result = engine.getImplData().getStoredProcedures().queryDatabaseVersion();
            currentDataVersion.set(result);
        }
        return result;
    }

    /**
     * Set the data version, in the data store and in the cache.
     *
     * @param engine the engine whose data store is updated
     * @param version to set
     * @throws Exception
     */
    static void setDataVersion(Engine engine, int version) throws Exception {
        // The store is written first and the cache updated only after that succeeds, so a failing
        // write leaves the cache at the old value.
        engine.getImplData().getStoredProcedures().setDatabaseVersion(version);
        currentDataVersion.set(version);
    }

    //
    // Commons Utility Methods
    //

    /**
     * @return the engine owning these settings.
     */
    public Engine getEngine() {return globals.getEngine();}

    /**
     * @return the logger.
     */
    private Log getLog() {return getEngine().getLog();}

    //
    // Members
    //

    private final MetaDataObject globals;

    /**
     * Exposes the underlying settings object so code elsewhere can read and write keys directly.
     */
    public MetaDataObject getSystemGlobals() {return globals;}

    /**
     * Builds a new trigger list on each call and hands it to TriggerFactory.setTriggers. A null
     * engine leaves the factory untouched.
     */
    public static void createTriggers(Engine engine) {
        if (engine == null)
            return;
        final TriggerList triggers = new TriggerList();

        // System triggers
        CollabTrigger systemTriggers[] = CollabTrigger.loadSystemTriggers(engine);
        // Only non-empty system triggers are added, in load order, ahead of the logging and
        // built-in group triggers.
        for (int i = 0; i < systemTriggers.length; i++) {
            if (!systemTriggers[i].isEmpty()) {
                triggers.addTrigger(systemTriggers[i].getTrigger());
            }
        }

        // Logging
        triggers.addTrigger(new LoggingTrigger(engine.getLog()));

        // Builtin group trigger
        triggers.addTrigger(new Engine.BuiltInGroupsTriggers());
        TriggerFactory.setTriggers(triggers);
    }

    //
    // Keys
    //

    static final String systemSettings = "System";
    /**
     * Persisted setting names; changing any string here makes existing stored values unreadable
     * under the new name. The non-private keys can also be reached from other code in the package.
     */
    private static final String dataVersion = "data-version";
    private static final String baseUrl = "base-url";
    private static final String allowMarkAllRead = "allow-mark-all-read";
    private static final String allowSysadminReviews = "allow-sysadmin-reviews";
    private static final String allowReopenReviews = "allow-reopen-reviews";
    private static final String allowDeleteReviews = "allow-delete-reviews";
    private static final String showIssuesInReviews = "show_issues_in_reviews";
    private static final String showCreateUserOnFrontPage = "show_create_user_on_home";
    private static final String useGlobalTabWidth = "use_global_tab_width";
    private static final String showConsolidatedReviewOption = "show_consolidated_review_option";
    private static final String showSystemDumpToUsers = "show_system_dump_to_users";
    private static final String showReportsAccess = "show-reports-access";
    private static final String collectMetrics = "collect-metrics";
    private static final String funFactAutoEnabled = "fun-fact-auto-enabled";
    private static final String reviewFixDefectRestricted = "review_fix_defect_restricted";
    private static final String reviewAccessRestricted = "review_access_restricted";
    private static final String reviewUploadRestricted = "review_upload_restricted";
    private static final String reviewDeadlineDefault = "review-deadline-default";
    private static final String reviewEditDetailsAfterComplete = "review-edit-details-after-complete";
    private static final String globalTabWidth = "tab-width";
    private static final String minJavaClientBuild = "min-java-client-build";
    private static final String minGordoBuild = "min-dotnet-client-build";
    private static final String sendEmailFromUser = "send-email-from-user";
    private static final String mailFrom = "mail_from";
    private static final String mailPrefix = "mail_prefix";
    private static final String mailList = "mail-list";
    private static final String supportEmailAddress = "support-email-addr";
    private static final String companyName = "company-name";
    private static final String emailEnabled = "email-enabled";
    private static final String smtpHost = "smtp-host";
    private static final String smtpPort = "smtp-port";
    private static final String bugCreateUrl = "bug_create_url";
    private static final String systemWideMessage = "system-wide-message";
    private static final String binaryFilePatternsBig = "binary-file-patterns-big";
    private static final String imageFilePatternsBig = "image-file-patterns-big";
    private static final String clientInstallerLink = "client-installer-link";
    static final String licenseCompanyKey = "license-company-key";
    private static final String licenseFixedUsers = "license-fixed-users";
    private static final String licenseFloatingUsers = "license-floating-users";
    private static final String licenseFixedUsersGrace = "license-fixed-users-grace";
    private static final String licenseFloatingUsersGrace = "license-floating-users-grace";
    private static final String licenseSignature = "license-signature";
    static final String licenseHostname = "license-hostname";
    static final String licenseSystem = "license-system";
    private static final String licenseIssueDate = "license-issue-date";
    private static final String licenseExpirationDate = "license-expiration-date";
    private static final String licenseOrigin = "license-origin";
    static final String licenseList = "license-list";
    private static final String licenseProduct = "license-product";
    static final String serverGuid = "server-guid";
    private static final String minimumRefreshInterval = "min-refresh-interval";
    private static final String minimumAbbreviationLength = "min-abbrev-length";
    private static final String userLoginPromptText = "user-login-prompt-text";
    private static final String stalledInspectionHours = "stalled-inspection-hours";
    private static final String stalledInspectionRepeatHours = "stalled-inspection-repeat-hours";

    private static final String defectLabelSingular = "defect-label-singular";
    private static final String diffCharsets = "diff-charsets";
    private static final String defectsLabelPlural = "defects-label-plural";

    private static final String selectGroupPrompt = "select-group-prompt";
    private static final String groupLabelSingular = "group-label-singular";
    private static final String groupsLabelPlural = "groups-label-plural";

}
