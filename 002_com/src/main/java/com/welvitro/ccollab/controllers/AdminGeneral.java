/*
 * Builds and handles the administrator's "General" settings page, a single form whose inputs are
 * seeded from the engine's SystemGlobals and written back to them. doInit creates every input in
 * display order, and inputs for product features that are turned off are never created, so their
 * fields stay null. print renders the form, and emitPageSpecificHeaders adds the script behind the
 * character-set help link. On a successful submit, doAdminPageLoad first rejects one conflicting
 * combination, then copies each non-null input into SystemGlobals, stores the custom fun facts
 * through FunFact, and saves everything. A static validator limits fun-fact line length, and a
 * nested validator rejects reserved words used as labels.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.FunFact;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.SystemGlobals.ESigEnableStatus;
import com.welvitro.ccollab.datamodel.SystemGlobals.ESigRole;
import com.welvitro.ccollab.datamodel.SystemGlobals.ReviewArchiveAccess;
import com.welvitro.ccollab.datamodel.SystemGlobals.SubscriptionRolePermissions;
import com.welvitro.ccollab.datamodel.SystemGlobals.SubscriptionsAccess;
import com.welvitro.ccollab.datamodel.SystemGlobals.SubscriptionsMode;
import com.welvitro.ccollab.datamodel.SystemGlobals.UserAccess;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IInputValidator;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputMultiSelect;
import com.welvitro.html.form.InputRegex;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.html.form.InputUrl;
import com.welvitro.util.FilePatternList;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.URIUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Inputs are created once in doInit and then shared by print and doAdminPageLoad, so doInit must
 * run before either of them.
 */
public class AdminGeneral extends AbstractAdminWizardPage {
    /**
     * Column width applied to the larger text areas: the system message, the three file-pattern
     * lists, the fun facts, the reject reasons and the dashboard links.
     */
    private static final int STANDARD_TEXT_AREA_WIDTH = 65;
    /**
     * Lower bound, in seconds, for the chat refresh interval input; the upper bound is set
     * separately to 600 seconds.
     */
    private static final int MINIMUM_ALLOWABLE_CHAT_REFRESH_RATE = 5;
    /**
     * Maximum length accepted by the system-wide message text area, which only exists when that
     * feature is supported.
     */
    private static final int MAX_SYSTEM_WIDE_MESSAGE_LENGTH = 4096;
    /**
     * Row count shared by the system message and the three file-pattern text areas; the other text
     * areas set their own row counts.
     */
    private static final int DEFAULT_TEXT_NUM_ROWS = 3;

    /**
     * The one form on this page; doInit registers it with addForm before any input is added to it.
     */
    private Form form;
    /**
     * Null unless the product allows changing the public URL, and doAdminPageLoad only stores the
     * external URL when it is non-null.
     */
    private InputUrl selfUrl;
    private InputText company;

    /**
     * Created only when reports are supported; on save it is guarded by the same feature check
     * instead of a null check.
     */
    private InputSelect<SystemGlobals.UserAccess> showReportsAccess;
    /**
     * This and the other e-signature inputs exist only when electronic signatures are supported,
     * and they are read on save under that same feature check.
     */
    private InputSelect<SystemGlobals.ESigEnableStatus> eSigsInputEnableStatus;
    private InputBoolean restrictWebDebug;
    /**
     * Only created when the public create-user form can be disabled, and forced to read-only under
     * external authentication.
     */
    private InputBoolean createUserOnLogin;
    private InputBoolean showSystemDumpToUsers;
    private InputSelect<SystemGlobals.SubscriptionsAccess> inputSubscriptionsAccess;
    private InputSelect<SystemGlobals.SubscriptionsMode> inputSubscriptionsMode;
    private InputBoolean enableSubsModerator;
    private InputBoolean enableSubsReviewer;
    private InputBoolean enableSubsObserver;

    private InputBoolean enableAllSearchFeatures;
    private InputBoolean enableUserFileActivityLog;

    private InputInteger defaultTabWidth;
    private InputInteger refreshInterval;
    private InputInteger minAbbrevLength;
    private InputText defectLabelSingular;
    private InputText defectsLabelPlural;
    private InputTextArea selectGroupPrompt;
    private InputText groupLabelSingular;
    private InputText groupsLabelPlural;
    private InputBoolean allowMarkAllRead;
    private InputBoolean allowSysadminReviews;
    private InputBoolean restrictFixDefect;
    /**
     * Offers only the review-access values the product supports, not the whole enum.
     */
    private InputSelect<ReviewAccess> restrictReviewAccess;
    private InputBoolean restrictReviewUpload;
    private InputBoolean emailInviteEnabled;
    private InputRegex emailInviteRegex;

    private InputBoolean allowReviewEditAfterComplete;
    private InputBoolean createReviewCommitActionItem;
    private InputBoolean allowReopenReviews;
    private InputBoolean allowDeleteReviews;
    private InputBoolean allowRejectReviews;
    private InputBoolean showMetrics;
    private InputInteger reviewDeadlineDefault;
    private InputMultiSelect<SystemGlobals.ESigRole> eSigsInputSelectRoles;
    private InputText eSigsInputSignPrompt;
    private InputText eSigsInputDeclinePrompt;
    private InputUrl createBugUrl;
    private InputUrl clientInstallerUrl;
    private InputInteger minJavaClientBuild;
    /**
     * Holds hours, while SystemGlobals stores the ticket lifetime in seconds; doInit and
     * doAdminPageLoad convert between the two.
     */
    private InputInteger loginTicketTtlHours;

    private InputTextArea systemWideMessageText;

    private InputTextArea binaryFilePatterns;
    private InputTextArea restrictedFilePatterns;
    private InputTextArea imageFilePatterns;

    private InputText userLoginPromptText;

    private InputBoolean funFactsAutoEnabled;
    /**
     * Edits the custom fun facts as one blob with one fact per line; FunFact stores them, not a
     * SystemGlobals setter.
     */
    private InputTextArea funFactsText;
    /**
     * One character-set name per line; it is joined for display and split again on save.
     */
    private InputTextArea diffCharsets;

    private InputText reviewRejectReasonDescription;
    private InputTextArea reviewRejectReasons;

    private InputText extraLinkName;
    private InputTextArea extraDashboardLinks;

    private InputBoolean compactView;
    private InputBoolean allowMovingComments;

    private InputSelect<ReviewArchiveAccess> restrictReviewArchiveAccess;

    public AdminGeneral() {
    }

    @Override
    public String getPageTitle() {
        return "General";
    }

    @Override
    public IconImage getIcon() {
        return IconImage.GLOBAL_OPTIONS;
    }

    @Override
    public String getHelpContextToken() {
        return "admin-general";
    }

    @Override
    public void emitPageSpecificHeaders(HtmlWriter out) throws IOException {
        // Build a list of the supported character sets for the help popup.
        Set<String> charsets = Charset.availableCharsets().keySet();
        // 300 is only the starting capacity; the builder grows as every available charset name is
        // appended.
        StringBuilder supportedCharacterSets = new StringBuilder(300);
        // The Java escapes produce a backslash before each attribute quote, so the quotes survive
        // inside the double-quoted JavaScript string printed below.
        supportedCharacterSets.append("The following character sets are supported: <br><textarea cols=\\\"40\\\" rows=\\\"10\\\" readonly=\\\"true\\\">");
        for (String cs : charsets)
            supportedCharacterSets.append(cs + "\\n");
        supportedCharacterSets.append("</textarea>");

        out.printJavaScriptStart();
        out.print("showCharsets = function() {");
        // Defines showCharsets as a global function so that the help link on the diff
        // character-set input can call it by name.
        out.print("  Ext.MessageBox.alert( 'Supported Character Sets', \"" + supportedCharacterSets.toString() + "\" );");
        out.print("}");
        out.printJavaScriptEnd();
    }

    @Override
    public void doInit() {
        // The base page initialises first, and this method then builds its own form, which relies
        // on this.engine for every default value.
        super.doInit();

        // Automatically bump up the minimum acceptable Java client build if
        // it is below the minimum value.
        if (this.engine.getSystemGlobals().getMinimumJavaClientBuild() < Product.current.getMinimumJavaClientBuild()) {
            this.engine.getSystemGlobals().setMinimumJavaClientBuild(Product.current.getMinimumJavaClientBuild());
        }

        // If there is no external URL set yet, automatically set it to what we are using right now.
        if (this.engine.getSystemGlobals().getUrlExternal(false).length() == 0) {
            engine.getSystemGlobals().setUrlExternal(CollabReusable.getUrl(null));
        }

        // The form name, submit title and registration are set before any input is added; every
        // input below is added in the order it appears on the page.
        form = new Form();
        form.setName("general");
        form.setSubmitTitle("Save");
        addForm(form);

        // When the public URL cannot be changed, no "System" header or URL input is created, and
        // selfUrl stays null.
        if (Product.getFeatures().canChangePublicUrl()) {
            form.addInput(new InputHeader("System"));

            selfUrl = new InputUrl();
            selfUrl.setName("base-url");
            selfUrl.setTitle("External URL");
            selfUrl.setEncodedHelpDoc("URL to the main page of this web server as seen by external clients.<br>Used everywhere from notification emails to reporting.");
            selfUrl.setDefaultValue(this.engine.getSystemGlobals().getUrlExternal(false));
            // A minimum length of 1 makes the URL required. The validator then checks it twice:
            // the java.net.URL constructor rejects malformed syntax, and URIUtils.validateUrl
            // applies its own checks.
            selfUrl.setMinLength(1);
            selfUrl.setValidator(new IInputValidator() {
                // Validators in this page return null for valid input and an error message
                // otherwise. Only MalformedURLException is caught here, and its message gets an
                // "External URL invalid: " prefix.
                public String validate(String input) {
                    try {
                        URIUtils.validateUrl(new URL(selfUrl.getValue()));
                    } catch (MalformedURLException e) {
                        return "External URL invalid: " + e.getMessage();
                    }
                    return null;
                }

            });
            form.addInput(selfUrl);
        }

        form.addInput(new InputHeader("Display Options"));

        company = new InputText();
        company.setName("company");
        company.setTitle("Company / Unit");
        company.setDefaultValue(this.engine.getSystemGlobals().getCompanyName());
        // A company name shorter than two characters is refused.
        company.setMinLength(2);
        form.addInput(company);

        userLoginPromptText = new InputText();
        userLoginPromptText.setName("user-login-prompt-text");
        userLoginPromptText.setTitle("User Login Prompt");
        userLoginPromptText.setEncodedHelpDoc("Text to display on the login page underneath the \"User Name\" input field.");
        userLoginPromptText.setDefaultValue(this.engine.getSystemGlobals().getUserLoginPromptText());
        // A minimum length of 0 lets the login prompt be left empty, while 255 caps it.
        userLoginPromptText.setMinLength(0);
        userLoginPromptText.setMaxLength(255);
        userLoginPromptText.setWidth(60);
        form.addInput(userLoginPromptText);

        if (Product.getFeatures().canDisablePublicCreateUserForm()) {
            // The four-argument InputBoolean takes stored value and label pairs, here "N"/"Hide"
            // and "Y"/"Show".
            createUserOnLogin = new InputBoolean("N", "Hide", "Y", "Show");
            createUserOnLogin.setName("show_create_user_on_home");
            createUserOnLogin.setTitle("Global \"Create User\"");
            createUserOnLogin.setEncodedHelpDoc("Should the \"Create New User\" form be displayed on the " + Product.current.getProductName() + " log-in screen?");
            createUserOnLogin.setDefaultValue(this.engine.getSystemGlobals().getShowCreateUserOnFrontPage());
            form.addInput(createUserOnLogin);

            // Check if authentication is set to Local Database
            if (!CollabConfig.instance.isCollaboratorAuthentication()) {
                createUserOnLogin.setEncodedHelpDoc(createUserOnLogin.getEncodedHelpDoc()
                        + "<br>Set to \"hide\" because your users are authenticated by an external system, and when a new user authenticates a user record will be created automatically.");
                createUserOnLogin.setDefaultValue(false);
                createUserOnLogin.setReadOnly(true);
            }
        }

        defaultTabWidth = new InputInteger();
        defaultTabWidth.setName("tab-width");
        defaultTabWidth.setTitle("Default Tab Width");
        defaultTabWidth.setEncodedHelpDoc("Default width of a tab, in spaces, to use when displaying source code for all users.");
        defaultTabWidth.setDefaultValue(this.engine.getSystemGlobals().getDefaultTabWidth());
        // Tab width is limited to 1 through 80 spaces.
        defaultTabWidth.setMinValue(1);
        defaultTabWidth.setMaxValue(80);
        form.addInput(defaultTabWidth);

        refreshInterval = new InputInteger();
        refreshInterval.setName("refresh-interval");
        refreshInterval.setTitle("Chat Refresh Interval");
        refreshInterval.setDefaultValue(this.engine.getSystemGlobals().getMinimumRefreshInterval());
        refreshInterval.setEncodedHelpDoc("The minimum time (in seconds) to wait before auto-updating conversations.");
        refreshInterval.setMinValue(MINIMUM_ALLOWABLE_CHAT_REFRESH_RATE);
        // 60 * 10 puts the upper bound at 600 seconds (ten minutes), with
        // MINIMUM_ALLOWABLE_CHAT_REFRESH_RATE as the lower bound.
        refreshInterval.setMaxValue(60 * 10);
        form.addInput(refreshInterval);

        minAbbrevLength = new InputInteger();
        minAbbrevLength.setName("min-abbrev-length");
        minAbbrevLength.setTitle("Name Abbreviation Length");
        minAbbrevLength.setDefaultValue(this.engine.getSystemGlobals().getMinimumAbbreviationLength());
        minAbbrevLength.setEncodedHelpDoc("The minimum number of letters to use when abbreviating user names during a review.  Typically 2 or 3.");
        // Abbreviations may use 2 through 8 letters.
        minAbbrevLength.setMinValue(2);
        minAbbrevLength.setMaxValue(8);
        form.addInput(minAbbrevLength);

        defectLabelSingular = new InputText();
        defectLabelSingular.setName("defect-label-singular");
        defectLabelSingular.setTitle("Defect Label (singular)");
        defectLabelSingular.setDefaultValue(this.engine.getSystemGlobals().getDefectLabelSingular());
        defectLabelSingular.setEncodedHelpDoc("User-visible label for \"defect\" (lower case), e.g. \"Marked <b>defect</b> fixed\".");
        defectLabelSingular.setMinLength(1);
        defectLabelSingular.setMaxLength(255);
        defectLabelSingular.setWidth(60);
        // The validator gets the label's own default word, so that word stays allowed while every
        // other reserved word is refused.
        defectLabelSingular.setValidator(new CustomLabelInputValidator("defect"));
        form.addInput(defectLabelSingular);

        defectsLabelPlural = new InputText();
        defectsLabelPlural.setName("defects-label-plural");
        defectsLabelPlural.setTitle("Defects Label (plural)");
        defectsLabelPlural.setDefaultValue(this.engine.getSystemGlobals().getDefectsLabelPlural());
        defectsLabelPlural.setEncodedHelpDoc("User-visible label for \"defects\" (lower case), e.g. \"Can not finish because there are open <b>defects</b>\".");
        defectsLabelPlural.setMinLength(1);
        defectsLabelPlural.setMaxLength(255);
        defectsLabelPlural.setWidth(60);
        defectsLabelPlural.setValidator(new CustomLabelInputValidator("defects"));
        form.addInput(defectsLabelPlural);

        // The group prompt and both group labels exist only when groups are supported; otherwise
        // all three stay null and are skipped on save.
        if (Product.getFeatures().supportsGroups()) {
            selectGroupPrompt = new InputTextArea();
            selectGroupPrompt.setName("select-group-prompt");
            selectGroupPrompt.setTitle("Select Group Prompt");
            selectGroupPrompt.setEncodedHelpDoc("Text to display on the 'New Review' page prompting user to select a Group to associate with the Review.");
            selectGroupPrompt.setDefaultValue(this.engine.getSystemGlobals().getSelectGroupPrompt());
            selectGroupPrompt.setMinLength(0);
            selectGroupPrompt.setMaxLength(255);
            selectGroupPrompt.setWidth(60);
            form.addInput(selectGroupPrompt);

            groupLabelSingular = new InputText();
            groupLabelSingular.setName("group-label-singular");
            groupLabelSingular.setTitle("Group Label (singular)");
            groupLabelSingular.setDefaultValue(this.engine.getSystemGlobals().getGroupLabelSingular());
            groupLabelSingular.setEncodedHelpDoc("User-visible label for \"Group\", e.g. \"This Review is associated with that <b>Group</b>\".");
            groupLabelSingular.setMinLength(1);
            groupLabelSingular.setMaxLength(255);
            groupLabelSingular.setWidth(60);
            // Same reserved-word rule as the defect labels, with "Group" (lower-cased by the
            // validator) as the exempted default.
            groupLabelSingular.setValidator(new CustomLabelInputValidator("Group"));
            form.addInput(groupLabelSingular);

            groupsLabelPlural = new InputText();
            groupsLabelPlural.setName("groups-label-plural");
            groupsLabelPlural.setTitle("Groups Label (plural)");
            groupsLabelPlural.setDefaultValue(this.engine.getSystemGlobals().getGroupsLabelPlural());
            groupsLabelPlural.setEncodedHelpDoc("User-visible label for \"Groups\", e.g. \"Select one of the <b>Groups</b> to associate with this Review\".");
            groupsLabelPlural.setMinLength(1);
            groupsLabelPlural.setMaxLength(255);
            groupsLabelPlural.setWidth(60);
            groupsLabelPlural.setValidator(new CustomLabelInputValidator("Groups"));
            form.addInput(groupsLabelPlural);
        }

        // compactView and allowMovingComments both use "N"/"Y" values with Disabled/Enabled
        // labels.
        compactView = new InputBoolean("N", "Disabled", "Y", "Enabled");
        compactView.setName("compactView");
        compactView.setTitle("Compact View");
        compactView.setEncodedHelpDoc("Choose Compact View to make the UI use less vertical space");
        compactView.setDefaultValue(this.engine.getSystemGlobals().useCompactView());
        form.addInput(compactView);

        allowMovingComments = new InputBoolean("N", "Disabled", "Y", "Enabled");
        allowMovingComments.setName("allowMovingComents");
        allowMovingComments.setTitle("Allow Users to Move Comments");
        allowMovingComments.setEncodedHelpDoc("[BETA] Allow users to move comments in MS Word documents (.doc and .docx), PDFs and images. Supported in Chrome and Firefox only.");
        allowMovingComments.setDefaultValue(this.engine.getSystemGlobals().getAllowMovingComments());
        form.addInput(allowMovingComments);

        form.addInput(new InputHeader("Access Restrictions"));

        // Each access-restriction input below that sits in a feature check is left null when the
        // feature is off, and doAdminPageLoad tests for that before saving it.
        if (Product.getFeatures().canRestrictAccessToSystemDump()) {
            showSystemDumpToUsers = new InputBoolean("0", "No",
                    "1", "Yes");
            showSystemDumpToUsers.setName("system-dump-for-users");
            showSystemDumpToUsers.setTitle("Allow Regular Users to Perform System Dump");
            showSystemDumpToUsers.setEncodedHelpDoc("Give users the option to show system debugging information.  This may be helpful if individuals need to contact " +
                    Product.current.getCompanyNormalName() +
                    " customer support to resolve an issue.  However, some administrators may not wish to give individual users access to all the system information.");
            showSystemDumpToUsers.setDefaultValue(this.engine.getSystemGlobals().getShowSystemDumpToUsers());
            form.addInput(showSystemDumpToUsers);
        }

        if (Product.getFeatures().supportsReports()) {
            showReportsAccess = new InputSelect<UserAccess>();
            showReportsAccess.setName("showReportsAccess");
            showReportsAccess.setTitle("Reports Access");
            // Every UserAccess constant is offered, and because a value is required the select
            // cannot be submitted empty.
            showReportsAccess.addItems(UserAccess.values());
            showReportsAccess.setValueRequired(true);
            showReportsAccess.setEncodedHelpDoc("Selects which users are allowed to see the \"Reports\" section of the user interface.");
            showReportsAccess.setDefaultValue(this.engine.getSystemGlobals().getShowReportsAccess());
            form.addInput(showReportsAccess);
        }

        if (Product.getFeatures().receivesSupport()) {
            restrictWebDebug = new InputBoolean("0", "No",
                    "1", "Yes");
            restrictWebDebug.setName("restrictWebDebug");
            restrictWebDebug.setTitle("Allow Regular Users to Access Web UI Debugging");
            restrictWebDebug.setEncodedHelpDoc("Gives the users the option to access the Web UI debugging link 'Report Error' located at the bottom of the Home and Review Summary pages");
            restrictWebDebug.setDefaultValue(this.engine.getSystemGlobals().getShowWebDebugToUsers());
            form.addInput(restrictWebDebug);
        }

        // Subscriptions access and mode are always created, whatever product features are turned
        // on.
        inputSubscriptionsAccess = new InputSelect<SubscriptionsAccess>();
        inputSubscriptionsAccess.setName("SubcriptionsAccess");
        inputSubscriptionsAccess.setTitle("Subscriptions Access");
        inputSubscriptionsAccess.addItems(SubscriptionsAccess.values());
        inputSubscriptionsAccess.setValueRequired(true);
        inputSubscriptionsAccess.setHorizontalPadding(false);
        inputSubscriptionsAccess.setEncodedHelpDoc("Select whether subscriptions are editable only by administrators, or editable by all users");
        inputSubscriptionsAccess.setDefaultValue(this.engine.getSystemGlobals().getSubscriptionsAccess());
        form.addInput(inputSubscriptionsAccess);

        inputSubscriptionsMode = new InputSelect<SubscriptionsMode>();
        inputSubscriptionsMode.setName("SubcriptionsMode");
        inputSubscriptionsMode.setTitle("Subscriptions Mode");
        inputSubscriptionsMode.addItems(SubscriptionsMode.values());
        inputSubscriptionsMode.setValueRequired(true);
        inputSubscriptionsMode.setHorizontalPadding(false);
        // The help text lists the four kinds of subscription mode offered by
        // SubscriptionsMode.values().
        inputSubscriptionsMode.setEncodedHelpDoc("Select whether subscriptions are mandatory with an enforced role, "
                + "or are mandatory but allow role changes, "
                + "or are suggested and can be removed by the author, "
                + "or are disabled");
        inputSubscriptionsMode.setDefaultValue(this.engine.getSystemGlobals().getSubscriptionsMode());
        form.addInput(inputSubscriptionsMode);

        // The permissions object is read once and supplies the defaults of all three per-role
        // subscription toggles that follow.
        SubscriptionRolePermissions rolePerms = engine.getSystemGlobals().getSubscriptionRolePermissions();
        enableSubsModerator = new InputBoolean("N", "Don't Allow", "Y", "Allow");
        enableSubsModerator.setName("enableSubModerator");
        enableSubsModerator.setTitle("Allow Subscriptions as Moderator");
        enableSubsModerator.setValueRequired(true);
        enableSubsModerator.setDefaultValue(rolePerms.isAllowedToSubscribeAsModerator());
        form.addInput(enableSubsModerator);

        enableSubsReviewer = new InputBoolean("N", "Don't Allow", "Y", "Allow");
        enableSubsReviewer.setName("enableSubsReviewer");
        enableSubsReviewer.setTitle("Allow Subscriptions as Reviewer");
        enableSubsReviewer.setValueRequired(true);
        enableSubsReviewer.setDefaultValue(rolePerms.isAllowedToSubscribeAsReviewer());
        form.addInput(enableSubsReviewer);

        enableSubsObserver = new InputBoolean("N", "Don't Allow", "Y", "Allow");
        enableSubsObserver.setName("enableSubsObserver");
        enableSubsObserver.setTitle("Allow Subscriptions as Observer");
        enableSubsObserver.setValueRequired(true);
        enableSubsObserver.setDefaultValue(rolePerms.isAllowedToSubscribeAsObserver());
        form.addInput(enableSubsObserver);

        if (Product.getFeatures().canRestrictAccessToFixDefect()) {
            restrictFixDefect = new InputBoolean("0", "No",
                    "1", "Yes");
            restrictFixDefect.setName("restrict-fix-defect");
            restrictFixDefect.setTitle("Restrict Access to Fix Defect");
            restrictFixDefect.setEncodedHelpDoc("Should the system restrict the participants that can mark a defect fixed.  If set to Yes, only the creator of the defect and administrators will be able to mark a defect fixed.  Otherwise, all roles that are allowed to mark a defect fixed will have such a privilege.");
            restrictFixDefect.setDefaultValue(this.engine.getSystemGlobals().getFixDefectRestricted());
            form.addInput(restrictFixDefect);
        }

        if (Product.getFeatures().canRestrictAccessToReviewContent()) {
            restrictReviewAccess = new InputSelect<ReviewAccess>();
            // Unlike the other selects, this one turns on explanations and limits its items to
            // Product.getSupportedReviewAccessSet().
            restrictReviewAccess.setShowExplain(true);
            restrictReviewAccess.addItems(Product.getSupportedReviewAccessSet());
            restrictReviewAccess.setName("restrict-review-access");
            restrictReviewAccess.setTitle("Restrict Access to Review");
            restrictReviewAccess.setEncodedHelpDoc("Restrict who can access a review, based on group membership and/or review participation.");
            restrictReviewAccess.setDefaultValue(this.engine.getSystemGlobals().getReviewAccessRestricted());
            form.addInput(restrictReviewAccess);
        }

        if (Product.getFeatures().canRestrictUploadToReviewContent()) {
            restrictReviewUpload = new InputBoolean("0", "No",
                    "1", "Yes");
            restrictReviewUpload.setName("restrict-review-Upload");
            restrictReviewUpload.setTitle("Restrict Uploads to / Deletes from Review");
            restrictReviewUpload.setEncodedHelpDoc("By default, should the system restrict uploads to and deletes from reviews.  If set to Yes, only review creator, authors, and administrators will be able to upload files to or delete files from the review.  Otherwise, all participants will be able to upload to or delete from the review. This option can be overridden by the creator of the review.");
            restrictReviewUpload.setDefaultValue(this.engine.getSystemGlobals().getReviewUploadRestricted());
            form.addInput(restrictReviewUpload);
        }

        // The two-argument InputBoolean takes only the two labels, "Limit searches" and "Allow
        // searching"; no stored values are passed.
        enableAllSearchFeatures = new InputBoolean("Limit searches to review numbers only.", "Allow searching of all text.");
        enableAllSearchFeatures.setName("enable-all-search-features");
        enableAllSearchFeatures.setTitle("Search");
        enableAllSearchFeatures.setEncodedHelpDoc("Note: Limiting search to review numbers only will increase performance.");
        enableAllSearchFeatures.setDefaultValue(this.engine.getSystemGlobals().getEnableAllSearchFeatures());
        form.addInput(enableAllSearchFeatures);

        emailInviteEnabled = new InputBoolean("No", "Yes");
        emailInviteEnabled.setName("email_invite_enabled");
        emailInviteEnabled.setTitle("Allow Invite by Email?");
        emailInviteEnabled.setEncodedHelpDoc("Allow users to invite others using the email-regex configurable below?");
        emailInviteEnabled.setDefaultValue(this.engine.getSystemGlobals().getEmailInviteEnabled());
        form.addInput(emailInviteEnabled);

        // The regex is kept even when invites are disabled, because both values are saved
        // independently.
        emailInviteRegex = new InputRegex();
        emailInviteRegex.setName("email-invite-regex");
        emailInviteRegex.setTitle("Restrict Email Invite");
        emailInviteRegex.setNumGroups(0); // No capture groups
        emailInviteRegex.setEncodedHelpDoc("To limit this feature to email addresses that can be invited to reviews, enter the regular "
                + "expressions here. E.g. '.*@company.com'. To prevent emails from being sent through this "
                + "feature, select 'No' for \"Allow Invite by Email\" above.");
        emailInviteRegex.setDefaultValue(this.engine.getSystemGlobals().getEmailInviteRegex());
        form.addInput(emailInviteRegex);

        restrictReviewArchiveAccess = new InputSelect<ReviewArchiveAccess>();
        // Offers every ReviewArchiveAccess constant; the input is always created, though the save
        // step still checks it for null.
        restrictReviewArchiveAccess.addItems(ReviewArchiveAccess.values());
        restrictReviewArchiveAccess.setName("restrict-review-archive-access");
        restrictReviewArchiveAccess.setTitle("Allow Archive to zip");
        restrictReviewArchiveAccess.setEncodedHelpDoc("Restrict who can use review archive functionality, based on user role.");
        restrictReviewArchiveAccess.setDefaultValue(this.engine.getSystemGlobals().getReviewArchiveAccessRestricted());
        form.addInput(restrictReviewArchiveAccess);

        form.addInput(new InputHeader("Review Process Options"));

        // The "0"/"1" InputBooleans from here on keep the same value order as the others, with
        // only the labels changing.
        allowSysadminReviews = new InputBoolean("0", "No",
                "1", "Yes");
        allowSysadminReviews.setName("allow-sysadmin-reviews");
        allowSysadminReviews.setTitle("Allow System Administrator to Perform Reviews");
        allowSysadminReviews.setEncodedHelpDoc("Should the System Administrator account be allowed to create reviews? Normally the System Administrator account is reserved for managing "
                + "licenses and configuring the server. However, in some cases, notably when LDAP authentication is used, the System Administrator may also "
                + "need to create reviews");
        allowSysadminReviews.setDefaultValue(this.engine.getSystemGlobals().getAllowSysadminReviews());
        form.addInput(allowSysadminReviews);

        allowMarkAllRead = new InputBoolean(
                "0", "No",
                "1", "Yes");
        allowMarkAllRead.setName("allow-mark-all-read");
        allowMarkAllRead.setTitle("Allow \"Mark All Read\"");
        allowMarkAllRead.setEncodedHelpDoc("Should a user be able to \"mark all comments read\" without having to click on each one individually in the side-by-side view?  "
                + "This feature makes this operation faster but you run the risk of users not really reading all comments before marking them as \"read.\"");
        allowMarkAllRead.setDefaultValue(this.engine.getSystemGlobals().getAllowMarkAllRead());
        form.addInput(allowMarkAllRead);

        allowReopenReviews = new InputBoolean(
                "0", "Don't Allow",
                "1", "Allow");
        allowReopenReviews.setName("allow-reopen-reviews");
        allowReopenReviews.setTitle("Allow Reopening Completed Reviews");
        allowReopenReviews.setEncodedHelpDoc("Once a review has completed, should participants be allowed to re-open the review just by making an additional comment?  If not allowed, an administrator is still able to re-open a review by clicking a link.");
        allowReopenReviews.setDefaultValue(this.engine.getSystemGlobals().getAllowReopenReviews());
        form.addInput(allowReopenReviews);

        allowReviewEditAfterComplete = new InputBoolean(
                "0", "Don't Allow",
                "1", "Allow");
        allowReviewEditAfterComplete.setName("review-edit-details-after-complete");
        allowReviewEditAfterComplete.setTitle("Allow Editing General Information of Completed Reviews");
        // The help text is built before it is set, so that the sentence about participant custom
        // fields is added only when the product supports them.
        String helpDoc = "Once a review has completed, should participants be allowed to edit the review title and custom fields?";
        if (Product.getFeatures().supportsParticipantCustomFields()) {
            helpDoc += " This setting does not apply to participant custom fields.";
        }
        allowReviewEditAfterComplete.setEncodedHelpDoc(helpDoc);
        allowReviewEditAfterComplete.setDefaultValue(this.engine.getSystemGlobals().getAllowEditReviewDetailsAfterComplete());
        form.addInput(allowReviewEditAfterComplete);

        createReviewCommitActionItem = new InputBoolean(
                "0", "Don't Create",
                "1", "Create");
        createReviewCommitActionItem.setName("create-review-commit-action-item");
        createReviewCommitActionItem.setTitle("Create a Commit Action Item for Completed Reviews");
        createReviewCommitActionItem.setEncodedHelpDoc("When a pre-commit review has completed, should the review author(s) get an Action Item prompting to commit the changes?");
        createReviewCommitActionItem.setDefaultValue(this.engine.getSystemGlobals().getCreateReviewCommitActionItem());
        form.addInput(createReviewCommitActionItem);

        allowDeleteReviews = new InputBoolean(
                "0", "Don't Allow",
                "1", "Allow");
        allowDeleteReviews.setName("allow-delete-reviews");
        allowDeleteReviews.setTitle("Allow Deleting/Cancelling Reviews");
        allowDeleteReviews
                .setEncodedHelpDoc("Allow the review creator or author to cancel the review at any time, otherwise only an administrator can cancel a review. "
                        + "Other participants are never allowed to cancel a review.");
        allowDeleteReviews.setDefaultValue(this.engine.getSystemGlobals().getAllowDeleteReviews());
        form.addInput(allowDeleteReviews);

        allowRejectReviews = new InputBoolean(
                "0", "Administrators only",
                "1", "Administrators and Reviewers");
        allowRejectReviews.setName("allow-reject-reviews");
        allowRejectReviews.setTitle("Allow Reject Review");
        allowRejectReviews.setEncodedHelpDoc("Restrict who can reject a review.  "
                + "Administrators can always reject reviews, but Reviewers can only reject if specifically enabled through this option.");
        allowRejectReviews.setDefaultValue(this.engine.getSystemGlobals().getAllowParticipantRejectReviews());
        form.addInput(allowRejectReviews);

        if (Product.getFeatures().supportsReviewDeadlines()) {
            reviewDeadlineDefault = new InputInteger();
            reviewDeadlineDefault.setName("review-deadline-default");
            reviewDeadlineDefault.setTitle("Default Review Deadline");
            // A value of 0 turns off the deadline prompt; the allowed range is 0 through 365 days.
            reviewDeadlineDefault.setEncodedHelpDoc("If set to non-zero, this is the default number of days until reviews are due.  If zero, users will not be prompted for a review deadline.");
            reviewDeadlineDefault.setDefaultValue(this.engine.getSystemGlobals().getReviewDeadlineDefault());
            reviewDeadlineDefault.setMinValue(0);
            reviewDeadlineDefault.setMaxValue(365);
            reviewDeadlineDefault.setUnits("days");
            form.addInput(reviewDeadlineDefault);
        }

        if (Product.getFeatures().collectsMetrics()) {
            showMetrics = new InputBoolean(
                    "0", "No",
                    "1", "Yes");
            showMetrics.setName("showMetrics");
            showMetrics.setTitle("Show Metrics");
            showMetrics.setEncodedHelpDoc("Should users be able to see that metrics are collected including time spent in review, number of defects, and so on?<br>If disabled, metrics are still collected and "
                    + "can be retrieved from the database, however the information is not displayed to the user during review or in the reports section.");
            // The toggle is titled "Show Metrics" but reads and writes the collect-metrics
            // setting.
            showMetrics.setDefaultValue(this.engine.getSystemGlobals().getCollectMetrics());
            form.addInput(showMetrics);
        }

        diffCharsets = new InputTextArea();
        // The 1024-character limit covers the whole newline-separated list, not each charset name.
        diffCharsets.setMaxLength(1024);
        diffCharsets.setName("diff-charsets");
        diffCharsets.setTitle("Character Sets for Diff Viewer");
        diffCharsets.setEncodedHelpDoc(new StringBuilder()
                .append("Give users the option to view file contents in various character sets. Usually ")
                .append(Product.current.getProductName())
                .append("'s character set auto-detection ")
                .append("will detect the correct character set, but when it does not, users will be able to select between these ")
                .append("character sets for displaying the code. To avoid ")
                .append("confusion, limit this list to the character sets that you expect your users to require. ")
                .append("<a href=\"#\" onclick=\"showCharsets();return false;\">[Supported Character Sets]</a>").toString());
        diffCharsets.setNumRows(5);

        // Stored charsets are joined with '\n' into one name per line; on save
        // Strings.breakIntoLines splits the text back into an array.
        diffCharsets.setDefaultValue(StringUtils.join(this.engine.getSystemGlobals().getDiffCharsets(), '\n'));
        diffCharsets.setValidator(new IInputValidator() {
            public String validate(String input) {
                // The validator checks every line and gathers all failures instead of stopping at
                // the first. For example, the lines "UTF-8" and "abc" yield only the "\"abc\" is
                // not a supported character set." message, with a CRLF in front of it. An empty
                // builder means that all names passed, so null is returned.
                StringBuilder result = new StringBuilder(30);
                String[] charsets = Strings.breakIntoLines(input);
                for (String cs : charsets) {
                    if (!SmartBearUtils.isCharsetSupported(cs)) {
                        result.append("\r\n\"").append(cs).append("\" is not a supported character set.");
                    }
                }
                if (result.length() > 0)
                    return result.toString();
                return null;
            }
        });
        form.addInput(diffCharsets);

        enableUserFileActivityLog = new InputBoolean(
                "0", "No",
                "1", "Yes");
        enableUserFileActivityLog.setName("enable-user-file-activity-log");
        enableUserFileActivityLog.setTitle("Enable User File Activity Log");
        enableUserFileActivityLog.setEncodedHelpDoc("Whether to enable logging of each file review action for each user, in order to create File Activity reports in the future.");
        enableUserFileActivityLog.setDefaultValue(this.engine.getSystemGlobals().getEnableUserFileActivityLog());
        form.addInput(enableUserFileActivityLog);

        // The e-signature header and all four e-signature inputs are added only when electronic
        // signatures are supported.
        if (Product.getFeatures().supportsElectronicSignatures()) {
            form.addInput(new InputHeader("Global Electronic Signatures Options"));
            eSigsInputEnableStatus = new InputSelect<ESigEnableStatus>();
            eSigsInputEnableStatus.setName("e_sigs_enable");
            eSigsInputEnableStatus.setTitle("Enable Electronic Signatures");
            eSigsInputEnableStatus.addItems(ESigEnableStatus.values());
            eSigsInputEnableStatus.setValueRequired(true);
            eSigsInputEnableStatus.setEncodedHelpDoc("Global based electronic signatures utilizes the below Review roles and adds an additional sign-off process for ALL reviews. "
                    + "Users in the selected roles will be required to sign or decline the review once it is completed."
                    + "<br>Template based electronic signatures are configured in Admin > Roles which are associated to a review template. "
                    + "This ensures that only the reviews that have selected a template with electronic signatures configured will require the selected "
                    + "roles to sign or decline the review once it is completed.");
            eSigsInputEnableStatus.setDefaultValue(this.engine.getSystemGlobals().getESignatureEnableStatus());
            form.addInput(eSigsInputEnableStatus);

            eSigsInputSelectRoles = new InputMultiSelect<ESigRole>();
            eSigsInputSelectRoles.setName("e_sigs_select_roles");
            eSigsInputSelectRoles.setTitle("Roles that are required to sign-off on Reviews");
            eSigsInputSelectRoles.setEncodedHelpDoc("These are the roles that are required to approve or decline each Review as part of the Electronic Signature process.");
            // The four roles are added one by one in a fixed order; the stored role set picks
            // which of them start selected.
            eSigsInputSelectRoles.addItem(ESigRole.AUTHOR);
            eSigsInputSelectRoles.addItem(ESigRole.REVIEWER);
            eSigsInputSelectRoles.addItem(ESigRole.OBSERVER);
            eSigsInputSelectRoles.addItem(ESigRole.MODERATOR);
            Set<ESigRole> roles = this.engine.getSystemGlobals().getESigRoles();
            eSigsInputSelectRoles.setDefaultValue(roles);
            form.addInput(eSigsInputSelectRoles);

            eSigsInputSignPrompt = new InputText();
            eSigsInputSignPrompt.setName("e_sigs_sign_prompt");
            eSigsInputSignPrompt.setTitle("Sign Review Prompt");
            eSigsInputSignPrompt.setEncodedHelpDoc("Text to display in the Review Summary Page to prompt the User to sign the Review.");
            eSigsInputSignPrompt.setDefaultValue(this.engine.getSystemGlobals().getESigsSignPrompt());
            form.addInput(eSigsInputSignPrompt);

            eSigsInputDeclinePrompt = new InputText();
            eSigsInputDeclinePrompt.setName("e_sigs_decline_prompt");
            eSigsInputDeclinePrompt.setTitle("Decline Review Prompt");
            eSigsInputDeclinePrompt.setEncodedHelpDoc("Text to display in the Review Summary Page to prompt the User to decline the Review.");
            eSigsInputDeclinePrompt.setDefaultValue(this.engine.getSystemGlobals().getESigsDeclinePrompt());
            form.addInput(eSigsInputDeclinePrompt);
        }

        form.addInput(new InputHeader("Bug-Tracking Integration"));

        createBugUrl = new InputUrl();
        createBugUrl.setName("bug_create_url");
        createBugUrl.setTitle("Create Bug URL");
        // BUGSUBJECT is only named in the help text as a placeholder the administrator may put in
        // the URL; this page does not replace it.
        createBugUrl.setEncodedHelpDoc("URL to create a new bug.  Optionally use <tt>" +
                "BUGSUBJECT" +
                "</tt> as the initial bug subject line.<br>" +
                "Example using FogBugz:<br>" +
                "<b>http://fogbugz.bugserver/?command=new&pg=pgEditBug&sTitle=" +
                "BUGSUBJECT" +
                "</b><br>" +
                "Example using Bugzilla:<br>" +
                "<b>http://bugzilla.bugserver/enter_bug.cgi</b>");
        createBugUrl.setDefaultValue(this.engine.getSystemGlobals().getBugCreateUrl(null));
        // Both the bug URL and the installer URL are capped at 255 characters.
        createBugUrl.setMaxLength(255);
        form.addInput(createBugUrl);

        form.addInput(new InputHeader("External Clients"));

        clientInstallerUrl = new InputUrl();
        clientInstallerUrl.setName("client-installer-link");
        clientInstallerUrl.setTitle("Client Installer Link");
        clientInstallerUrl.setEncodedHelpDoc(new StringBuilder()
                .append("URL to the version of the client installers that you want presented to users of the system.<br>")
                .append("This is typically redirected to an Intranet page maintained by the administrator.<br>")
                .append("The main ")
                .append(Product.current.getProductName())
                .append(" download site is: <tt>")
                .append("http://downloads.example/client-installers").append("</tt>").toString());
        clientInstallerUrl.setDefaultValue(this.engine.getSystemGlobals().getClientInstallerLink());
        clientInstallerUrl.setMaxLength(255);
        form.addInput(clientInstallerUrl);

        minJavaClientBuild = new InputInteger();
        minJavaClientBuild.setName("min-java-client-build");
        minJavaClientBuild.setTitle("Minimum Client Build");
        minJavaClientBuild.setDefaultValue(this.engine.getSystemGlobals().getMinimumJavaClientBuild());
        // The allowed range runs from the product's oldest compatible build to its current build.
        // doInit already raised the stored value to the lower end, so the default always passes.
        minJavaClientBuild.setMinValue(Product.current.getMinimumJavaClientBuild());
        minJavaClientBuild.setMaxValue(Product.current.getProductBuild());
        minJavaClientBuild.setEncodedHelpDoc("Minimum build number acceptable for the following clients:<br>"
                + "- <code>ccollab</code> command-line client<br>"
                + "- <code>p4collab</code> Perforce integration client<br>"
                + "- <code>ccollabgui</code> GUI client<br>"
                + "- Eclipse plugin<br>"
                + "The oldest stable, compatible client build number is <b>" + Product.current.getMinimumJavaClientBuild() + "</b> "
                + "and the most recent build is <b>" + Product.current.getProductBuild() + "</b>.");
        form.addInput(minJavaClientBuild);

        loginTicketTtlHours = new InputInteger();
        loginTicketTtlHours.setName("login-ticket-ttl-hours");
        loginTicketTtlHours.setTitle("Login Ticket Time-To-Live");

        // The stored TTL is in seconds, but the input asks for hours.
        int loginTicketTtlSeconds = this.engine.getSystemGlobals().getLoginTicketTtlSeconds();
        // Integer division drops any part of an hour, so 5400 stored seconds display as 1 hour,
        // and saving without a change writes back 3600.
        int defaultLoginTicketTtlHours = (0 == loginTicketTtlSeconds) ? 0 : (loginTicketTtlSeconds / 3600);

        loginTicketTtlHours.setDefaultValue(defaultLoginTicketTtlHours);
        loginTicketTtlHours.setMinValue(0);
        // 596523 is the largest hour count whose product with 3600 still fits in an int: 596523 *
        // 3600 = 2,147,482,800, while 596524 would exceed Integer.MAX_VALUE when the save step
        // multiplies.
        loginTicketTtlHours.setMaxValue(596523);
        loginTicketTtlHours.setEncodedHelpDoc("The number of hours a login ticket should remain valid.<br>A value of '0' indicates that the ticket remains valid eternally.");
        loginTicketTtlHours.setUnits("hours");
        form.addInput(loginTicketTtlHours);

        if (Product.getFeatures().supportsSystemWideMessage()) {
            form.addInput(new InputHeader("System-wide Message"));

            // Only present when system-wide messages are supported; the save step checks for null
            // before storing it.
            systemWideMessageText = new InputTextArea();
            systemWideMessageText.setName("sytem-wide-message");
            systemWideMessageText.setTitle("System Message");
            systemWideMessageText.setEncodedHelpDoc("Message to be displayed throughout the system.");
            systemWideMessageText.setDefaultValue(this.engine.getSystemGlobals().getSystemWideMessage());
            systemWideMessageText.setMaxLength(MAX_SYSTEM_WIDE_MESSAGE_LENGTH);
            systemWideMessageText.setWidth(STANDARD_TEXT_AREA_WIDTH);
            systemWideMessageText.setNumRows(DEFAULT_TEXT_NUM_ROWS);
            form.addInput(systemWideMessageText);
        }

        form.addInput(new InputHeader("Restricted Files"));

        restrictedFilePatterns = new InputTextArea();
        restrictedFilePatterns.setName("restricted-file-patterns");
        restrictedFilePatterns.setTitle("Restricted File Types");
        restrictedFilePatterns.setEncodedHelpDoc("Comma-separated list of filename matching expressions used to restrict upload of file types. Wildcard characters '*' and '?' are valid.<br>Example: <tt>" + com.welvitro.ccollab.datamodel.Product.getDefaultBinaryFilePatterns() + "</tt>");
        restrictedFilePatterns.setDefaultValue(this.engine.getSystemGlobals().getRestrictedFilePatterns());
        // Each of the three pattern lists accepts up to 8192 characters.
        restrictedFilePatterns.setMaxLength(8192);
        restrictedFilePatterns.setWidth(STANDARD_TEXT_AREA_WIDTH);
        restrictedFilePatterns.setNumRows(DEFAULT_TEXT_NUM_ROWS);
        // All three pattern inputs use the same check: FilePatternList.validateList returns the
        // message that is shown, or null when the list is acceptable.
        restrictedFilePatterns.setValidator(new IInputValidator() {

            public String validate(String input) {
                return FilePatternList.validateList(input);
            }
        });
        form.addInput(restrictedFilePatterns);

        form.addInput(new InputHeader("Binary Files"));

        binaryFilePatterns = new InputTextArea();
        binaryFilePatterns.setName("binary-file-patterns");
        binaryFilePatterns.setTitle("Binary File Types");
        binaryFilePatterns.setEncodedHelpDoc("Comma-separated list of filename matching expressions used to designate binary file types. Wildcard characters '*' and '?' are valid.<br>Example: <tt>" + com.welvitro.ccollab.datamodel.Product.getDefaultBinaryFilePatterns() + "</tt>");
        binaryFilePatterns.setDefaultValue(this.engine.getSystemGlobals().getBinaryFilePatterns());
        binaryFilePatterns.setMaxLength(8192);
        binaryFilePatterns.setWidth(STANDARD_TEXT_AREA_WIDTH);
        binaryFilePatterns.setNumRows(DEFAULT_TEXT_NUM_ROWS);
        binaryFilePatterns.setValidator(new IInputValidator() {

            public String validate(String input) {
                return FilePatternList.validateList(input);
            }
        });
        form.addInput(binaryFilePatterns);

        form.addInput(new InputHeader("Image Files"));
        imageFilePatterns = new InputTextArea();
        imageFilePatterns.setName("image-file-patterns");
        imageFilePatterns.setTitle("Image File Types");
        imageFilePatterns
                .setEncodedHelpDoc("Comma-separated list of filename matching expressions used to designate image file types. Wildcard characters '*' and '?' are valid.<br>Example: <tt>*.gif,*.jpg,*.jpeg,*.png,*.bmp</tt>");
        imageFilePatterns.setDefaultValue(this.engine.getSystemGlobals().getImageFilePatterns());
        imageFilePatterns.setMaxLength(8192);
        imageFilePatterns.setWidth(STANDARD_TEXT_AREA_WIDTH);
        imageFilePatterns.setNumRows(DEFAULT_TEXT_NUM_ROWS);
        imageFilePatterns.setValidator(new IInputValidator() {

            public String validate(String input) {
                return FilePatternList.validateList(input);
            }
        });
        form.addInput(imageFilePatterns);

        form.addInput(new InputHeader("Fun Facts"));

        funFactsAutoEnabled = new InputBoolean("0", "Hide", "1", "Show");
        funFactsAutoEnabled.setName("fun-facts-auto-enabled");
        funFactsAutoEnabled.setTitle("Show System Fun Facts");
        funFactsAutoEnabled.setEncodedHelpDoc("On the user's home page, should automatic system-generated fun facts be included in the rotation?<br><br>"
                + "If this is hidden and there are no custom fun facts, the \"Fun Facts\" feature will be completely disabled.");
        funFactsAutoEnabled.setDefaultValue(this.engine.getSystemGlobals().getFunFactsAutoEnabled());
        form.addInput(funFactsAutoEnabled);

        funFactsText = new InputTextArea();
        funFactsText.setName("user-fun-facts");
        funFactsText.setTitle("Extra Fun Facts");
        funFactsText.setEncodedHelpDoc("Additional \"Fun Fact\" text to include in the rotation, one fact per line.");
        // The default is the stored custom facts joined with the platform line separator, which
        // the save step splits back into lines.
        funFactsText.setDefaultValue(getCustomFunFactsAsTextBlob());
        funFactsText.setMaxLength(16384);
        funFactsText.setWidth(STANDARD_TEXT_AREA_WIDTH);
        funFactsText.setNumRows(6);
        // Delegates to the static method so that the line-length rule can be called without an
        // instance of this page.
        funFactsText.setValidator(new IInputValidator() {
            @Override
            public String validate(String input) {
                return getValidationErrorForFunFactsTextBlob(input);
            }
        });
        form.addInput(funFactsText);

        form.addInput(new InputHeader("Review Reject Reasons"));

        reviewRejectReasonDescription = new InputText();
        reviewRejectReasonDescription.setName("review-reject-reason-description");
        reviewRejectReasonDescription.setTitle("Description");
        reviewRejectReasonDescription.setDefaultValue(this.engine.getSystemGlobals().getReviewRejectReasonDescription());
        reviewRejectReasonDescription.setMinLength(0);
        reviewRejectReasonDescription.setMaxLength(255);
        reviewRejectReasonDescription.setWidth(60);
        form.addInput(reviewRejectReasonDescription);

        reviewRejectReasons = new InputTextArea();
        reviewRejectReasons.setName("review-reject-reasons");
        reviewRejectReasons.setTitle("Review Reject Reasons");
        reviewRejectReasons.setWidth(STANDARD_TEXT_AREA_WIDTH);
        reviewRejectReasons.setNumRows(6);
        // The reject reasons are shown with one per line and split into lines on save.
        reviewRejectReasons.setDefaultValue(this.engine.getSystemGlobals().getReviewRejectReasons());
        reviewRejectReasons.setMaxLength(16384);
        form.addInput(reviewRejectReasons);

        form.addInput(new InputHeader("Extra Home Page Links"));

        extraLinkName = new InputText();
        extraLinkName.setName("extraLinkName");
        extraLinkName.setTitle("Name");
        extraLinkName.setDefaultValue(this.engine.getSystemGlobals().getExtraLinkName());
        // The link name needs at least two characters.
        extraLinkName.setMinLength(2);
        form.addInput(extraLinkName);

        extraDashboardLinks = new InputTextArea();
        extraDashboardLinks.setName("extra-Dashboard-Links");
        extraDashboardLinks.setTitle("Extra Dashboard Links");
        extraDashboardLinks.setWidth(STANDARD_TEXT_AREA_WIDTH);
        extraDashboardLinks.setNumRows(6);

        // Each stored dashboard link is shown on its own line; the help text asks for the title, a
        // dash, then the link.
        extraDashboardLinks.setDefaultValue(StringUtils.join(this.engine.getSystemGlobals().getExtraDashboardLinks(), '\n'));
        extraDashboardLinks.setMaxLength(16384);
        extraDashboardLinks.setEncodedHelpDoc("Please follow the format:LinkTitle - link\n");
        form.addInput(extraDashboardLinks);
    }

    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException {
        // Nothing is persisted unless the form was submitted and filled without error; every path
        // returns null.
        if (fillFormSuccessful && form.wasSubmitted()) {
            if (selfUrl != null) {
                engine.getSystemGlobals().setUrlExternal(selfUrl.getValue());
            }
            // Both values may be null here: access restriction is null when its input was not
            // created, and the mode check does not depend on the input existing.
            ReviewAccess reviewAccess = restrictReviewAccess == null ? null : restrictReviewAccess.getValueItem();
            SystemGlobals.SubscriptionsMode subscriptionsMode = inputSubscriptionsMode == null ? null : inputSubscriptionsMode.getValueItem(); // Can be null when not supported
            // A mandatory subscription mode cannot be combined with group-based access, meaning
            // any value other than ANYONE or PARTICIPANTS. The check runs before any setter, so a
            // rejected submission leaves every stored setting unchanged.
            if ((subscriptionsMode == SystemGlobals.SubscriptionsMode.MANDATORY ||
                    subscriptionsMode == SystemGlobals.SubscriptionsMode.MANDATORY_ALLOW_ROLE_CHANGE) &&
                    reviewAccess != null && reviewAccess != ReviewAccess.ANYONE && reviewAccess != ReviewAccess.PARTICIPANTS) {
                appendError("Mandatory Subscriptions cannot be used with Group-Based review access restrictions");
                return null;
            }

            // If electronic signature settings change, update all views.
            boolean refreshViews = false;

            // Integer settings are read with getIntValue, and the argument passed here differs for
            // each setting.
            engine.getSystemGlobals().setDefaultTabWidth(defaultTabWidth.getIntValue(4));
            engine.getSystemGlobals().setMinimumRefreshInterval(refreshInterval.getIntValue(15));
            engine.getSystemGlobals().setMinimumAbbreviationLength(minAbbrevLength.getIntValue(2));
            // Inputs that may not exist are saved only when non-null, so a setting whose feature
            // is turned off keeps its stored value.
            if (defectLabelSingular != null)
                engine.getSystemGlobals().setDefectLabelSingular(defectLabelSingular.getValue());
            if (defectsLabelPlural != null)
                engine.getSystemGlobals().setDefectsLabelPlural(defectsLabelPlural.getValue());
            if (selectGroupPrompt != null)
                engine.getSystemGlobals().setSelectGroupPrompt(selectGroupPrompt.getValue());
            if (groupLabelSingular != null)
                engine.getSystemGlobals().setGroupLabelSingular(groupLabelSingular.getValue());
            if (groupsLabelPlural != null)
                engine.getSystemGlobals().setGroupsLabelPlural(groupsLabelPlural.getValue());
            // These review-process toggles are always created, so they are saved without null
            // checks.
            engine.getSystemGlobals().setAllowMarkAllRead(allowMarkAllRead.getValueBoolean());
            engine.getSystemGlobals().setAllowSysadminReviews(allowSysadminReviews.getValueBoolean());
            engine.getSystemGlobals().setAllowReopenReviews(allowReopenReviews.getValueBoolean());
            engine.getSystemGlobals().setAllowDeleteReviews(allowDeleteReviews.getValueBoolean());
            if (this.allowRejectReviews != null) {
                engine.getSystemGlobals().setAllowParticipantRejectReviews(allowRejectReviews.getValueBoolean());
            }
            engine.getSystemGlobals().setAllowEditReviewDetailsAfterComplete(
                    allowReviewEditAfterComplete.getValueBoolean());
            engine.getSystemGlobals().setCreateReviewCommitActionItem(createReviewCommitActionItem.getValueBoolean());
            if (reviewDeadlineDefault != null)
                engine.getSystemGlobals().setReviewDeadlineDefault(reviewDeadlineDefault.getIntValue(0));
            if (restrictFixDefect != null)
                engine.getSystemGlobals().setFixDefectRestricted(restrictFixDefect.getValueBoolean());
            if (restrictReviewAccess != null)
                engine.getSystemGlobals().setReviewAccessRestricted(restrictReviewAccess.getValueItem());
            if (restrictReviewArchiveAccess != null)
                this.engine.getSystemGlobals().setReviewArchiveAccessRestricted(restrictReviewArchiveAccess.getValueItem());
            if (restrictReviewUpload != null)
                engine.getSystemGlobals().setReviewUploadRestricted(restrictReviewUpload.getValueBoolean());
            // The invite regex and the on/off flag are stored separately, so the regex survives
            // while invites are off.
            engine.getSystemGlobals().setEmailInviteRegex(emailInviteRegex.getValue());
            engine.getSystemGlobals().setIsEmailInviteEnabled(emailInviteEnabled.getValueBoolean());
            if (showSystemDumpToUsers != null)
                engine.getSystemGlobals().setShowSystemDumpToUsers(showSystemDumpToUsers.getValueBoolean());
            if (restrictWebDebug != null)
                engine.getSystemGlobals().setShowWebDebugToUsers(restrictWebDebug.getValueBoolean());
            if (inputSubscriptionsAccess != null) {
                SystemGlobals.SubscriptionsAccess subscriptionsAccess = inputSubscriptionsAccess.getValueItem();
                engine.getSystemGlobals().setSubscriptionsAccess(subscriptionsAccess);
            }
            if (inputSubscriptionsMode != null) {
                SystemGlobals.SubscriptionsMode subscriptionsMode1 = inputSubscriptionsMode.getValueItem();
                engine.getSystemGlobals().setSubscriptionsMode(subscriptionsMode1);
            }
            // The arguments go in moderator, reviewer, observer order, matching the three toggles
            // built in doInit.
            engine.getSystemGlobals().setSubscriptionRolePermissions(
                    enableSubsModerator.getValueBoolean(),
                    enableSubsReviewer.getValueBoolean(),
                    enableSubsObserver.getValueBoolean());
            // Guarded by the same feature check that decided whether showReportsAccess was
            // created, so it is non-null here.
            if (Product.getFeatures().supportsReports())
                engine.getSystemGlobals().setShowReportsAccess(showReportsAccess.getValueItem());
            if (showMetrics != null)
                engine.getSystemGlobals().setCollectMetrics(showMetrics.getValueBoolean());
            if (Product.getFeatures().supportsElectronicSignatures()) {
                // Comparing with the stored status before setting it means an unchanged status
                // neither writes nor triggers a refresh.
                if (eSigsInputEnableStatus.getValueItem() != this.engine.getSystemGlobals().getESignatureEnableStatus()) {
                    refreshViews = true;
                    this.engine.getSystemGlobals().setESignatureEnableStatus(eSigsInputEnableStatus.getValueItem());
                }
                Set<ESigRole> roles = eSigsInputSelectRoles.getSelectedItems();
                // Set equality ignores order, so only adding or removing a role counts as a
                // change.
                if (!this.engine.getSystemGlobals().getESigRoles().equals(roles)) {
                    refreshViews = true;
                    this.engine.getSystemGlobals().setESigsRoles(roles);
                }
                this.engine.getSystemGlobals().setESigsSignPrompt(eSigsInputSignPrompt.getValue());
                this.engine.getSystemGlobals().setESigsDeclinePrompt(eSigsInputDeclinePrompt.getValue());
            }
            engine.getSystemGlobals().setEnableAllSearchFeatures(enableAllSearchFeatures.getValueBoolean());
            engine.getSystemGlobals().setEnableUserFileActivityLog(enableUserFileActivityLog.getValueBoolean());
            engine.getSystemGlobals().setBugCreateUrl(createBugUrl.getValue());
            engine.getSystemGlobals().setClientInstallerLink(clientInstallerUrl.getValue());
            engine.getSystemGlobals().setMinimumJavaClientBuild(minJavaClientBuild.getIntValue(0));
            // Hours are turned back into seconds; the input's maximum of 596523 keeps this product
            // inside int range.
            engine.getSystemGlobals().setLoginTicketTtlSeconds(loginTicketTtlHours.getIntValue(0) * 3600);
            engine.getSystemGlobals().setCompanyName(company.getValue());
            engine.getSystemGlobals().setUserLoginPromptText(userLoginPromptText.getValue());
            // Stored only when the toggle exists and yields a non-null Boolean.
            if(createUserOnLogin != null && createUserOnLogin.getValueBoolean() != null)
                engine.getSystemGlobals().setShowCreateUserOnFrontPage(createUserOnLogin.getValueBoolean());
            if (systemWideMessageText != null) {
                engine.getSystemGlobals().setSystemWideMessage(systemWideMessageText.getValue());
            }
            engine.getSystemGlobals().setBinaryFilePatterns(binaryFilePatterns.getValue());
            engine.getSystemGlobals().setRestrictedFilePatterns(restrictedFilePatterns.getValue());
            engine.getSystemGlobals().setImageFilePatterns(imageFilePatterns.getValue());
            engine.getSystemGlobals().setFunFactsAutoEnabled(funFactsAutoEnabled.getValueBoolean());
            // Charsets, reject reasons and dashboard links are each split into one array element
            // per line before being stored.
            engine.getSystemGlobals().setDiffCharsets(Strings.breakIntoLines(diffCharsets.getValue()));
            engine.getSystemGlobals().setReviewRejectReasonDescription( reviewRejectReasonDescription.getValue());
            engine.getSystemGlobals().setReviewRejectReasons(Strings.breakIntoLines(reviewRejectReasons.getValue()));
            engine.getSystemGlobals().setExtraDashboardLinks(Strings.breakIntoLines(extraDashboardLinks.getValue()));
            engine.getSystemGlobals().setExtraLinkName(extraLinkName.getValue());
            engine.getSystemGlobals().setCompactView(compactView.getValueBoolean());
            engine.getSystemGlobals().setAllowMovingComments(allowMovingComments.getValueBoolean());

            // Custom fun facts are written through FunFact after all the SystemGlobals setters and
            // before the save.
            setCustomFunFactsAsTextBlob(funFactsText.getValue());

            // All SystemGlobals changes are persisted together. Views are refreshed only after the
            // save returns, and only if an e-signature setting changed.
            engine.saveAll();
            if (refreshViews)
                engine.refreshViews();
        }
        return null;
    }

    @Override
    public void print(Wizard wizard, HtmlWriter out) throws IOException {
        // Renders every input that doInit added, in that order, as one long form.
        form.printAsLongForm(this, out);
    }

    private String getCustomFunFactsAsTextBlob() {
        // Joins the stored facts with the platform line separator; setCustomFunFactsAsTextBlob
        // splits the edited text back into lines.
        return StringUtils.join(FunFact.getFunFactsPlainText(this.getEngine()),
                SystemUtils.LINE_SEPARATOR);
    }

    private void setCustomFunFactsAsTextBlob(String newCustomFunFactBlob) {
        // Each line of the submitted text is passed to FunFact as one fact.
        FunFact.setAllFunFactsPlainText(this.getEngine(), Strings.breakIntoLines(newCustomFunFactBlob));
    }

    /**
     * Returns an error message if any fun fact line is too long, otherwise null.
     */
    static String getValidationErrorForFunFactsTextBlob(String text) {
        // Null or empty text has no lines to check and counts as valid.
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        final String[] funFacts = Strings.breakIntoLines(text);
        // Line numbers in the message start at 1.
        int lineCounter = 0;

        for (String line : funFacts) {
            lineCounter++;
            // A line of exactly 255 characters passes. Only the first over-long line is reported:
            // a 300-character third line gives "at most 255 characters; you supplied 300
            // characters on line #3."
            if (line.length() > 255) {
                return String.format(
                        "Custom fun facts can be at most %1$d characters; you supplied %2$d characters on line #%3$d.",
                        255, line.length(), lineCounter);
            }
        }

        return null;
    }

    /**
     * Rejects any label that matches one of SystemGlobals.COLLAB_KEYWORDS without regard to case,
     * except the label's own default word.
     */
    private static class CustomLabelInputValidator implements IInputValidator {
        /**
         * The word exempted from the reserved-word check, given as the label's default such as
         * "defect" or "Groups".
         */
        private final String defaultValue;

        public CustomLabelInputValidator(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public String validate(String input) {
            // The keyword set is copied on each call, so removing the exempted word never changes
            // the shared SystemGlobals set.
            Set<String> invalidValues = new HashSet<String>(SystemGlobals.COLLAB_KEYWORDS);
            // Removing the lower-cased default lets the stock label be saved in any case, so
            // "Groups" removes "groups" and "GROUPS" is then accepted.
            invalidValues.remove(defaultValue.toLowerCase());
            // The input is lower-cased before the lookup, so "DEFECTS" and "defects" match the
            // same keyword; the error message quotes the input as typed.
            if (invalidValues.contains(input.toLowerCase())) {
                return "'" + input + "' is a reserved word";
            }
            return null;
        }
    }
}
