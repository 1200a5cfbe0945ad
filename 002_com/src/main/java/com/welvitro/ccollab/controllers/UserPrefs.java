/*
 * Builds and processes a tabbed preferences page for one user, with tabs for account,
 * notifications, display, review subscriptions, file subscriptions and remote-system usernames.
 * doInit resolves the target user, then each create method builds its forms, keeps their inputs in
 * fields and adds its tabs in a fixed order. On a post, doPageLoad finds the first submitted tab
 * and calls the matching update method, which reads those same input fields and writes the user or
 * its subscriptions. When no error was raised, it then purges caches and regenerates the forms.
 * print and emitPageSpecificHeaders render the tab control and the JavaScript stores that the
 * author combos rely on.
 */
package com.welvitro.ccollab.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.AuthTicketManager;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.VersionOrder;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.collections.PathTree;
import com.welvitro.extjs.tab.AbstractTab;
import com.welvitro.extjs.tab.FormsBasedTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputCombo;
import com.welvitro.html.form.InputEmail;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputPassword;
import com.welvitro.html.form.InputPhone;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputSubscriberRole;
import com.welvitro.html.form.InputText;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * View/edit user preferences.
 */
public class UserPrefs extends ReviewPageController
{
	/**
	 * Returns the title for this page.
	 *
	 * @return The title for this page.
	 */
	@Override
	public String getPageTitle()
	{
		// Resolves the target user here as well, so the title names that user even if the field is
		// still unset; once the field is set, a later loadUser call only re-registers the id.
		loadUser();
		return "Preferences for " + user.getDisplayName();
	}

	/**
	 * Returns the icon for this page.
	 *
	 * @return The icon for this page which will appear in the title bar.
	 */
	@Override
	public IconImage getIcon()
	{
		return IconImage.PREFERENCES;
	}

	/**
	 * Returns the help context token, so online help can be context-sensitive.
	 * Implements inherit java docs from parent class.
	 *
	 * @return the help context token
	 */
	@Override
	public String getHelpContextToken()
	{
		return "ws-user-prefs";
	}

	/**
	 * Init this page. Implements inherit java docs from parent class.
	 */
	@Override
	public void doInit()
	{
		// The parent initialises first, then the user is resolved before any create method runs,
		// because every create method reads the user field.
		super.doInit();
		loadUser();

		// Tabs are added in the order of the calls below, and doPageLoad counts tabs in that same
		// order to find the active index: Account 0, Notifications 1, Display 2, Review
		// Subscriptions 3, File Subscriptions 4, Remote Accounts 5.
		userPrefsTabControl = new TabControl( "preferences" );
		createAccountPrefs();
		createNotificationPrefs();
		createDisplayPrefs();
		createSubscriptionPrefs();
		createRemoteAccountPrefs();
	}

	/**
	 * Create the account prefs tab.
	 */
	private void createAccountPrefs()
	{
		String cannotChangeMessage;


		// This form is kept in a field because doPageLoad asks it which button was pressed.
		accountPrefsForm = new Form( "user1" );
		accountPrefsForm.setSubmitTitle( "Save" );

		// Login.
		login = new InputText();
		login.setName( "login" );
		login.setTitle( "Login" );
		login.setDefaultValue( user.getLogin() );
		login.setMinLength( 2 );
		// Only an administrator viewer may edit logins, and the login of the system user stays
		// read-only even for administrators.
		if ( !getCurrentUser().isAdministrator() || user.getId().equals( engine.userGetSystem().getId() ) )
		{
			login.setReadOnly( true );
		}
		accountPrefsForm.addInput( login );

		// Password.
		password = new InputPassword();
		password.setName( "password" );
		password.setTitle( "Password" );
		// The field shows the sentinel when a hash is stored and is empty otherwise, so the hash
		// never reaches the page. For example, a user with a password who saves without touching
		// the field submits the sentinel, and updateAccountPrefs then leaves the password as it
		// is.
		password.setDefaultValue( user.getPasswordHash().length() == 0 ? "" : doNotSetPasswordSentinal );
		password.setValue( user.getPasswordHash().length() == 0 ? "" : doNotSetPasswordSentinal );
		accountPrefsForm.addInput( password );

		// Pressing this button submits the account form. doPageLoad compares the submitted button
		// with INVALIDATE_LOGIN_TICKET_TITLE and invalidates the ticket instead of saving the
		// other fields.
		invalidateTicketButton = new InputButton();
		invalidateTicketButton.setName( "clearTicket" );
		invalidateTicketButton.setTitle( INVALIDATE_LOGIN_TICKET_TITLE );
		invalidateTicketButton.setEncodedHelpDoc("Clicking 'Invalidate Login Ticket' will effectively log out all clients connected to the server as the current user.<br>  Clients will need to present basic auth credentials in order to reconnect.");
		accountPrefsForm.addInput( invalidateTicketButton );

		// If this is not internal auth, disable these fields.
		if ( !CollabConfig.instance.isCollaboratorAuthentication() )
		{
			// With external authentication, both login and password become read-only and show the
			// same subtext; updateAccountPrefs also skips login and password changes when internal
			// authentication is off.
			cannotChangeMessage = "Cannot change your login because you're using an external authentication system such as LDAP or Active Directory.  Contact your system administrator for assistance.";
			login.setReadOnly( true );
			login.setEncodedSubtext( cannotChangeMessage );
			password.setReadOnly( true );
			password.setEncodedSubtext( cannotChangeMessage );
		}

		// Full name.
		name = new InputText();
		name.setName( "name" );
		name.setTitle( "Full Name" );
		name.setDefaultValue( user.getRealName() );
		name.setMinLength( 2 );
		accountPrefsForm.addInput( name );

		// Phone.
		phone = new InputPhone();
		phone.setName( "phone" );
		phone.setTitle( "Phone Number" );
		phone.setDefaultValue( user.getPhone() );
		// We allow existing users (that already have a system admin) to keep an empty phone #, but we want new
		// system administrators to enter one.
		if ( !user.isSystemAdministrator() )
		{
			// Only users who are not system administrators get a zero minimum length; a system
			// administrator keeps whatever minimum the phone input applies by default.
			phone.setMinLength( 0 );
		}
		accountPrefsForm.addInput( phone );

		// Time zones drop-down.
		timeZone = new InputSelect<DropDownItem>();
		timeZone.setName( "timeZone" );
		timeZone.setTitle( "Time zone" );
		timeZone.setEncodedHelpDoc( "Select the time zone that you would like to use." );
		timeZone.setHorizontalPadding( false );
		// Items arrive sorted by raw offset and then by ID. The default is the user's zone ID,
		// which equals one item's value, so the current zone is preselected.
		for ( Map.Entry<TimeZone, String> zone : getTimezonesForDisplay().entrySet() )
		{
			// Note that the Java ID is saved, not the display name, because display names are locale dependent.
			timeZone.addItem( new DropDownItem( zone.getKey().getID(), zone.getValue(), ""));
		}
		timeZone.setDefaultValue( user.getTimeZone().getID() );
		accountPrefsForm.addInput( timeZone );

		// Admin.
		admin = new InputBoolean( "N", "No", "Y", "Yes" );
		admin.setName( "admin" );
		admin.setTitle( "Is Administrator" );
		admin.setDefaultValue( user.isAdministrator() );
		// The admin and active toggles are read-only unless the viewer is an administrator and the
		// target is not the system administrator; updateUser applies the same test before writing
		// them.
		admin.setReadOnly( !getCurrentUser().isAdministrator() || user.isSystemAdministrator() );
		accountPrefsForm.addInput( admin );

		// Active.
		active = new InputBoolean( "N", "Disabled", "Y", "Enabled" );
		active.setName( "active" );
		active.setTitle( "Is Enabled" );
		active.setDefaultValue( user.isActive() );
		active.setEncodedHelpDoc(
				"Disabled users are not allowed to log in and don't count in licensing.<br>" +
				"You cannot delete users because the user record is needed for reports and to view old reviews; " +
				"disabling a user is the only way to remove it from the system." );
		active.setReadOnly( !getCurrentUser().isAdministrator() || user.isSystemAdministrator() );
		accountPrefsForm.addInput( active );

		// The form is registered with this controller, and the tab receives the same Form instance
		// to print.
		addForm( accountPrefsForm );

		userPrefsTabControl.addTab( new AbstractPreferencesTab( ACCOUNT_PREFS_TOKEN, "Account", "Account",
				new Form[] { accountPrefsForm }, this ) );

	}

	/**
	 * Update the user account prefs.
	 */
	private void updateAccountPrefs()
	{
		boolean isCollabAuth;
		String proposedLogin;
		String originalLogin;
		User userWithLogin;

		// This one flag gates both the login change and the password change below.
		isCollabAuth = CollabConfig.instance.isCollaboratorAuthentication();

		proposedLogin = login.getValue();
		originalLogin = user.getLogin();

		// A login change is only attempted when internal authentication is on, a non-empty login
		// was submitted and it differs from the stored one. Every rejection below appends an error
		// and writes the original login back into the field.
		if ( isCollabAuth &&
				proposedLogin != null && proposedLogin.length() > 0 && !originalLogin.equals( proposedLogin ) )
		{
			userWithLogin = getEngine().userByLogin( proposedLogin );
			// The checks run in order and the first match wins: user id 1, then a viewer who is
			// not an administrator, then a login held by another user, then setLogin returning
			// false. For example, an administrator renaming user 7 to a login owned by user 9 hits
			// the third branch.
			if ( user.getId() == 1 )
			{
				appendError( "System administrator account login must not be changed." );
				login.setValue(originalLogin);
			}
			else if ( !getCurrentUser().isAdministrator() )
			{
				appendError( "Only administrators may change logins" );
				login.setValue(originalLogin);
			}
			else if ( userWithLogin != null && !userWithLogin.equals( user ) )
			{
				appendError( "User " + login.getValue() + " already exists." );
				login.setValue(originalLogin);
			}
			else if ( !user.setLogin( proposedLogin ) )
			{
				getLog().warn( "Could not set username to " + login.getValue() + " for user " + user.getId() );
				appendError( "User name could not be updated." );
				login.setValue( originalLogin );
			}
		}

		// Any value other than the sentinel is taken as a new plain-text password. The ticket is
		// looked up under originalLogin, the login from before any rename above, and is
		// invalidated when one exists, so clients holding it must authenticate again.
		if (isCollabAuth && !password.getValue().equals( doNotSetPasswordSentinal ) )
		{
			user.setPasswordPlainText( password.getValue() );
			AuthTicketManager ticketManager = new AuthTicketManager(engine);
			LoginTicket ticket = ticketManager.loadTicketByUsername(originalLogin);
			if (null != ticket) {
				ticketManager.invalidateTicket(ticket);
			}
		}

		// Name, phone and time zone are written on every account save. TimeZone.getTimeZone
		// returns GMT for an ID it does not know.
		user.setRealName( name.getValue() );
		user.setPhone( phone.getValue() );
		user.setTimeZone( TimeZone.getTimeZone( timeZone.getValue() ) );

		// Persists the changes and also applies the admin and active toggles when allowed.
		updateUser();
	}

	/**
	 * Create the tab prefs for email notifications.
	 */
	private void createNotificationPrefs()
	{
		AbstractPreferencesTab notificationTab;
		boolean emailEnabled;


		Form form = new Form( "user2" );
		form.setSubmitTitle( "Save" );

		// Email.
		email = new InputEmail();
		email.setName( "email" );
		email.setTitle( "Email Address" );
		email.setDefaultValue( user.getEmail() );
		form.addInput( email );

		// Notification preference.
		notificationLevel = new InputSelect<DropDownItem>();
		notificationLevel.setName( "notificationLevel" );
		notificationLevel.setTitle( "Notification Level" );
		notificationLevel.setShowExplain( true );
		notificationLevel.setEncodedHelpDoc( "Select the types of email notifications you would like to receive." );
		// Item values are the preference integers as strings: 0 for None, 1 for Minimal and -1 for
		// All. The default is the user's current integer rendered the same way, so the matching
		// item is selected.
		notificationLevel.addItem( new DropDownItem(
				Integer.toString( 0 ), "None",
				"No notifications except those explicitly sent by administrator." ) );
		notificationLevel.addItem( new DropDownItem(
				Integer.toString( 1 ), "Minimal",
				"Notifications resulting from other users' actions." ) );
		notificationLevel.addItem( new DropDownItem(
				Integer.toString( -1 ), "All",
				"Notifications resulting from any user action; including your own." ) );
		notificationLevel.setDefaultValue( Integer.toString( user.getNotificationPreference() ) );
		form.addInput( notificationLevel );

		// Get CCed on your own reviews.
		getCopied = new InputSelect<DropDownItem>();
		getCopied.setName( "getCopied" );
		getCopied.setTitle( "Get CC'ed" );
		getCopied.setShowExplain( true );
		getCopied.setEncodedHelpDoc( "Allows you to get CC'ed if you are the author of the review when you make a modification to the review." );
		// Items carry the CopyType integer values. A null copy preference is shown as "No", the
		// REJECTED value.
		getCopied.addItem( new DropDownItem(
				Integer.toString( User.CopyType.REJECTED.getValue() ), "No",
				"Will not get notifications CC'ed." ) );
		getCopied.addItem( new DropDownItem(
				Integer.toString( User.CopyType.DESIRED.getValue() ), "Yes",
				"Will receive CC'ed notifications." ) );
		User.CopyType copyPreference = user.getCopyPreference();
		if ( copyPreference != null )
		{
			getCopied.setDefaultValue( Integer.toString( copyPreference.getValue() ) );
		}
		else
		{
			getCopied.setDefaultValue( Integer.toString( User.CopyType.REJECTED.getValue() ) );
		}
		form.addInput( getCopied );

		addForm( form );

		notificationTab = new AbstractPreferencesTab( NOTIFICATION_PREFS_TOKEN, "Notifications", "Notifications",
				new Form[]{form}, this );

		// The email switch only changes the tutorial text; when email is disabled, the last
		// tutorial line is wrapped in bold.
		emailEnabled = engine.getSystemGlobals().isEmailEnabled();
		if ( user.wantTutorials() )
		{
			// The empty entries become blank lines, because printTabContent prefixes every entry
			// after the first with a line break.
			notificationTab.setTutorial( new String[] {
					"Email notifications can be sent to you when various events occur, such as reviews being " +
					"created that require your attention.  The types of events that trigger notification can be " +
					"configured below.",
					"",
					"Administrators have the option to disable email notifications, temporarily or permanently.  When " +
					"disabled, you will receive no email notifications.",
					"",
					( emailEnabled ? "" : "<b>" ) +
					"Currently your administrator has email notifications " + ( emailEnabled ? "enabled." : "disabled.</b>" ) } );
		}

		userPrefsTabControl.addTab( notificationTab );
	}

	/**
	 * Update the user's email notification preference.
	 */
	private void updateNotificationPrefs()
	{
		// A system administrator with a blank email gets an error and the field is restored. The
		// method returns before anything is written, so the notification level and the CC choice
		// are not saved either.
		if ( user.isSystemAdministrator() && StringUtils.isEmpty( email.getValue() ) )
		{
			appendError( "System administrators cannot have a blank email, please supply a valid email address." );
			email.setValue( user.getEmail() );
			return;
		}

		user.setEmail( email.getValue() );
		// An unparseable level falls back to the user's current preference.
		user.setNotificationPreference( NumberUtils.parseInteger(
				notificationLevel.getValue(), user.getNotificationPreference() ) );
		User.CopyType currentCopyPreference = user.getCopyPreference();
		// The copy fallback mirrors the form default: the current value, or REJECTED when none is
		// stored.
		int fallbackCopyPreference = currentCopyPreference != null
				? currentCopyPreference.getValue() : User.CopyType.REJECTED.getValue();
		user.setCopyPreference( User.CopyType.getEnumeration( NumberUtils.parseInteger( getCopied.getValue(), fallbackCopyPreference ) ) );
		updateUser();
	}

	/**
	 * Creates the tab for display prefs.
	 */
	private void createDisplayPrefs() {
		Form form = new Form( "user3" );
		form.setSubmitTitle( "Save" );

		// Tutorial mode
		tutorialMode = new InputBoolean( "N", "Off", "Y", "On" );
		tutorialMode.setName( "tutorial" );
		tutorialMode.setTitle( "Tutorial Mode" );
		tutorialMode.setEncodedHelpDoc( "Display yellow boxes to assist in understanding the screens?" );
		tutorialMode.setDefaultValue( user.wantTutorials() );
		form.addInput( tutorialMode );

		// Version ordering.
		versionOrder = new InputBoolean( "U", "Upload order", "A", "Alphabetical" );
		versionOrder.setName( "versionOrder" );
		versionOrder.setTitle( "Version Ordering" );
		versionOrder.setEncodedHelpDoc( "Display versions alphabetically or by order of upload?" );
		versionOrder.setDefaultValue( user.getPreferredVersionOrder().equals( VersionOrder.ALPHABETICAL ) );
		form.addInput( versionOrder );

		// True means Overlay, which is CONSOLIDATE_ALL. On save false maps to CONSOLIDATE_NONE, so
		// any other stored method is shown as Separate and saved as CONSOLIDATE_NONE.
		scmConsolidationMethod = new InputBoolean( "N", "Separate", "A", "Overlay" );
		scmConsolidationMethod.setName( "scmConsolidationMethod" );
		scmConsolidationMethod.setTitle( "Materials Display Mode" );
		scmConsolidationMethod.setEncodedHelpDoc( "Display materials in Overlay or Separate mode?" );
		scmConsolidationMethod.setDefaultValue( user.getPreferredScmConsolidationMethod() == ScmConsolidationMethod.CONSOLIDATE_ALL );
		form.addInput( scmConsolidationMethod );

		// View
		view = new InputSelect<DropDownItem>();
		view.setName( "view" );
		view.setTitle( "File View" );
		view.setEncodedHelpDoc( "Default style to display files within a changelist" );
		// Item values are enum constant names, so updateDisplayPrefs can turn them back with
		// valueOf.
		for ( PathTree.ChildrenStyle childrenStyle : PathTree.ChildrenStyle.values() ) {
			view.addItem( new DropDownItem( childrenStyle.name(), childrenStyle.displayName ) );
		}
		view.setDefaultValue( user.getPreferredView().name() );
		form.addInput( view );

		// Compact view
		compactView = new InputSelect<DropDownItem>();
		// The DEFAULT item's label shows the system-wide setting as read at build time, for
		// example "Use Admin Setting (Enabled)".
		boolean adminCompactView = engine.getSystemGlobals().useCompactView();
		compactView.addItem( new DropDownItem( User.CompactViewSetting.ENABLED.getValue(), "Enabled" ) );
		compactView.addItem( new DropDownItem( User.CompactViewSetting.DISABLED.getValue(), "Disabled" ) );
		// The default option shows the admin's current setting
		compactView.addItem( new DropDownItem( User.CompactViewSetting.DEFAULT.getValue(),
			"Use Admin Setting (" + ( adminCompactView ? "Enabled)" : "Disabled)" ) ) );
		compactView.setName( "compactView" );
		compactView.setTitle( "Compact View" );
		compactView.setEncodedHelpDoc( "Choose Compact View to make the UI use less vertical space" );
		compactView.setDefaultValue( user.getCompactViewSetting().getValue() );
		form.addInput( compactView );

		// Default version.
		defaultVersion = new InputSelect<DropDownItem>();
		defaultVersion.setName( "defaultVersion" );
		defaultVersion.setTitle( "Diff Viewer Default Version Comparison" );
		defaultVersion.setEncodedHelpDoc( "When comparing a file with an older version in the Diff Viewer, what should the default comparison be between?" );
		// Item values are constant names, read back in updateDisplayPrefs with valueOf.
		for ( User.DiffVersionCompare value : User.DiffVersionCompare.values() )
		{
			defaultVersion.addItem( new DropDownItem( value.name(), value.getDescription() ) );
		}
		defaultVersion.setDefaultValue( user.getDefaultVersionPreference().name() );
		form.addInput( defaultVersion );

		addForm( form );

		userPrefsTabControl.addTab(new AbstractPreferencesTab( DISPLAY_PREFS_TOKEN, "Display", "Display",
				new Form[] { form }, this ) );
	}

	/** Updates the user preferences for Versions and Tutorials and such */
	private void updateDisplayPrefs() {
		// Every display input is read, and each boolean is mapped back to its enum: tutorial mode
		// directly, version order to ALPHABETICAL or UPLOAD, and materials mode to CONSOLIDATE_ALL
		// or CONSOLIDATE_NONE.
		user.setTutorialMode( tutorialMode.getValueBoolean() );
		user.setPreferredVersionOrder( versionOrder.getValueBoolean() ? VersionOrder.ALPHABETICAL : VersionOrder.UPLOAD );
		user.setPreferredScmConsolidationMethod( scmConsolidationMethod.getValueBoolean() ? ScmConsolidationMethod.CONSOLIDATE_ALL : ScmConsolidationMethod.CONSOLIDATE_NONE );
		user.setPreferredView( PathTree.ChildrenStyle.valueOf( view.getValue() ) );
		user.setCompactView( User.CompactViewSetting.fromString( compactView.getValue() ) );
		User.DiffVersionCompare diffPref;
		// valueOf throws IllegalArgumentException for a name that is not a constant; that case
		// falls back to MOST_RECENT.
		try {
			diffPref = User.DiffVersionCompare.valueOf( defaultVersion.getValue() );
		} catch ( IllegalArgumentException e ) {
			diffPref = User.DiffVersionCompare.MOST_RECENT;
		}
		user.setDefaultVersionPreference( diffPref );
		updateUser();
	}

	/**
	 * Create the review subscription and file subscription tabs.
	 */
	private void createSubscriptionPrefs()
	{
		boolean disabledSubscriptions;
		List<Subscription> subscriptions;
		List<Subscription> authorSubscriptions;
		List<Subscription> patternSubscriptions;
		List<String> tutorial;
		AbstractPreferencesTab tab;


		// Editing needs an administrator viewer or a system setting that gives users access. The
		// flag is kept in a field because doPageLoad and emitPageSpecificHeaders also read it.
		canEditSubscriptions = getCurrentUser().isAdministrator() ||
				engine.getSystemGlobals().getSubscriptionsAccess() == SystemGlobals.SubscriptionsAccess.USER;
		// Disabled mode only adds a tutorial note; the forms are still built and can still be
		// submitted.
		disabledSubscriptions = engine.getSystemGlobals().getSubscriptionsMode() == SystemGlobals.SubscriptionsMode.DISABLED;

		// The user's subscriptions are split into author-based and file-pattern lists and copied
		// into arrays. The array order fixes the form indices: form i edits element i.
		subscriptions = engine.subscriptionsFindBySubscriber( user );
		authorSubscriptions = Subscription.getAuthorSubscriptions( subscriptions );
		patternSubscriptions = Subscription.getFileSubscriptions( subscriptions );
		reviewSubscriptions = authorSubscriptions.toArray( new Subscription[authorSubscriptions.size()] );
		fileSubscriptions = patternSubscriptions.toArray( new Subscription[patternSubscriptions.size()] );

		reviewSubscriptionForms = new ArrayList<Form>();
		fileSubscriptionForms = new ArrayList<Form>();

		// Each existing subscription gets a form index equal to its array position and a name made
		// of the prefix plus that index, for example reviewSubscriptionForm0. The form is
		// read-only when the viewer cannot edit.
		for ( Subscription subscription : reviewSubscriptions )
		{
			Form form = createReviewSubscription( subscription, reviewSubscriptionForms.size(), !canEditSubscriptions );
			form.setName( REVIEW_SUBSCRIPTION_FORM_NAME + reviewSubscriptionForms.size() );
			reviewSubscriptionForms.add( form );
		}

		// An empty form for creating a new subscription.
		if ( canEditSubscriptions )
		{
			// The blank form's index equals the array length. doPageLoad therefore finds no
			// subscription at that index and treats its submit as a create; with two existing
			// subscriptions, the blank form has index 2.
			Form form = createReviewSubscription( null, reviewSubscriptionForms.size(), false );
			form.setName( REVIEW_SUBSCRIPTION_FORM_NAME + reviewSubscriptionForms.size() );
			reviewSubscriptionForms.add( form );
		}

		for ( Subscription subscription : fileSubscriptions )
		{
			Form form = createFileSubscription( subscription, fileSubscriptionForms.size(), !canEditSubscriptions );
			form.setName( FILE_SUBSCRIPTION_FORM_NAME + fileSubscriptionForms.size() );
			fileSubscriptionForms.add( form );
		}

		// An empty form for creating a new subscription.
		if ( canEditSubscriptions )
		{
			Form form = createFileSubscription( null, fileSubscriptionForms.size(), false );
			form.setName( FILE_SUBSCRIPTION_FORM_NAME + fileSubscriptionForms.size() );
			fileSubscriptionForms.add( form );
		}

		// All subscription forms are registered with the controller only after both lists are
		// complete.
		for ( Form form : reviewSubscriptionForms )
		{
			addForm( form );
		}

		for ( Form form : fileSubscriptionForms )
		{
			addForm( form );
		}

		// Review subscriptions tab.
		tutorial = new ArrayList<String>();
		tab = new AbstractPreferencesTab( REVIEW_SUBSCRIPTIONS_TOKEN, "Review Subscriptions", "Review Subscriptions",
				reviewSubscriptionForms.toArray( new Form[reviewSubscriptionForms.size()] ), this );
		if ( user.wantTutorials() )
		{
			tutorial.addAll( Arrays.asList( REVIEW_SUBSCRIPTIONS_TUTORIAL ) );
			if ( !canEditSubscriptions )
			{
				tutorial.add( "" );
				tutorial.add( SUBSCRIPTIONS_ARE_READONLY );
			}
			if ( disabledSubscriptions )
			{
				tutorial.add( "" );
				tutorial.add( SUBSCRIPTIONS_ARE_DISABLED );
			}
			tab.setTutorial( tutorial.toArray( new String[tutorial.size()] ) );
		}
		// Subscription tabs print each form as a mini form instead of a long form.
		tab.setPrintAsLong( false );
		userPrefsTabControl.addTab( tab );

		// File subscriptions tab.
		tab = new AbstractPreferencesTab( FILE_SUBSCRIPTIONS_TOKEN, "File Subscriptions", "File Subscriptions",
				fileSubscriptionForms.toArray( new Form[fileSubscriptionForms.size()] ), this );
		if ( user.wantTutorials() )
		{
			tutorial.clear();
			tutorial.addAll( Arrays.asList( FILE_SUBSCRIPTIONS_TUTORIAL ) );
			if ( !canEditSubscriptions )
			{
				tutorial.add( "" );
				tutorial.add( SUBSCRIPTIONS_ARE_READONLY );
			}
			if ( disabledSubscriptions )
			{
				tutorial.add( "" );
				tutorial.add( SUBSCRIPTIONS_ARE_DISABLED );
			}
			tab.setTutorial( tutorial.toArray( new String[tutorial.size()] ) );
		}
		tab.setPrintAsLong( false );
		userPrefsTabControl.addTab( tab );
	}

	/**
	 * Drop-down item for the JIRA default project select; the project id is the value and the
	 * project name is the label.
	 */
	private class JiraProjectDropDownItem extends DropDownItem implements IDropDownItem
	{
		public JiraProjectDropDownItem( String projectId, String projectName )
		{
			super( projectId, projectName );
		}
	}

	/**
	 * Builds one form holding, for each remote system, a header, two hidden inputs and a username
	 * field, all named with the loop index i: remoteAccounts_rs_i holds the system id, _rsn_i its
	 * title, _ru_i the username and _jdp_i an optional JIRA project select.
	 * updateRemoteAccountPrefs walks these names from 0 until the _rs_ input is missing.
	 */
	private void createRemoteAccountPrefs()
	{
		int i = 0;
		InputHidden rsIdInput, rsTitleInput;
		InputText ruInput;
		Map<Integer, String> remoteUserMapping;
		Form mappingForm = new Form( REMOTE_ACCOUNTS_FORM_NAME );

		mappingForm.setSubmitTitle( "Save" );

		// The mapping is keyed by remote system id; get returns null for a system that has no
		// stored username.
		remoteUserMapping = engine.getUserRemoteUserMapping( user, null );
		for ( RemoteSystem rs : engine.remoteSystemsFind( 100, null ) )
		{
			mappingForm.addInput( new InputHeader( rs.getTitle() ) );

			rsIdInput = new InputHidden( REMOTE_ACCOUNTS_TOKEN + "_rs_" + i, rs.getId().toString() );
			mappingForm.addInput( rsIdInput );

			rsTitleInput = new InputHidden( REMOTE_ACCOUNTS_TOKEN + "_rsn_" + i, rs.getTitle() );
			mappingForm.addInput( rsTitleInput );

			ruInput = new InputText();
			ruInput.setName( REMOTE_ACCOUNTS_TOKEN + "_ru_" + i );
			ruInput.setTitle( rs.getToken() + " Username" );
			ruInput.setDefaultValue( remoteUserMapping.get( rs.getId() ) );
			// A zero minimum length lets the username stay empty; updateRemoteAccountPrefs skips
			// empty usernames instead of rejecting them.
			ruInput.setMinLength( 0 );
			mappingForm.addInput( ruInput );

			// The system token is compared with the JIRA enum name, ignoring case.
			if ( rs.getToken().equalsIgnoreCase( RemoteSystemToken.JIRA.name() ) )
			{
				ObjectMapper mapper = JsonRpcUtils.createObjectMapper();
				JiraLegacyConfigJson jiraConfigJson = null;
				// The config is parsed as JSON. On failure the stack trace is printed and
				// jiraConfigJson stays null, so no project select is added for this system.
				try
				{
					jiraConfigJson = mapper.readValue( rs.getConfig(), JiraLegacyConfigJson.class );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				if ( jiraConfigJson != null && !jiraConfigJson.getProjectList().isEmpty() )
				{
					InputSelect<JiraProjectDropDownItem> jiraDefaultProjectSelect = new InputSelect<JiraProjectDropDownItem>();
					jiraDefaultProjectSelect.setName( REMOTE_ACCOUNTS_TOKEN+ "_" + "jdp" + "_" + i );
					jiraDefaultProjectSelect.setTitle( "JIRA Default Project" );

					// The choices come from the "JIRA Project" field of the "AdminReviewFields"
					// metadata category, not from the parsed config; the config's project list
					// only decides whether the select appears. The select is added only when that
					// field and its item list both exist.
					MetaDataObject obj = MetaDataObject.createFromCategory( getEngine(), "AdminReviewFields", null );
					MetaDataDescription metaData = obj.getField( "JIRA Project" );
					if ( metaData != null )
					{
						List<MetaDataSelectItem> mddItems = metaData.getDropDownMetaItems( true );
						if ( mddItems != null )
						{
							for ( MetaDataSelectItem item : mddItems )
							{
								jiraDefaultProjectSelect.addItem( new JiraProjectDropDownItem( item.getId().toString(), item.getDisplayName() ) );
							}
							// The default is the user's stored project id as a string, or null
							// when none is stored.
							jiraDefaultProjectSelect.setDefaultValue( user.getJiraDefaultProject() != null ? user.getJiraDefaultProject().toString() : null );
							mappingForm.addInput( jiraDefaultProjectSelect );
						}
					}
				}
			}

			// i advances for every remote system, JIRA or not, so every group of inputs keeps its
			// own index.
			i++;
		}

		addForm( mappingForm );

		AbstractPreferencesTab tab = new AbstractPreferencesTab( REMOTE_ACCOUNTS_TOKEN, "Remote Accounts", "Usernames on remote services",
				new Form[] { mappingForm }, this );
		userPrefsTabControl.addTab( tab );
	}

	private void updateRemoteAccountPrefs()
	{
		// The remote accounts form is located by name among all forms registered with this
		// controller.
		Form submittedForm = null;
		for ( Form f : getForms() )
		{
			if ( f.getName().equals( REMOTE_ACCOUNTS_FORM_NAME ) )
			{
				submittedForm = f;
				break;
			}
		}
		String remoteUsername;
		int remoteSystemId;

		IFormInput rsnInput;
		IFormInput ruInput;
		IFormInput rsInput;

		Map<Integer, String> mapping = new HashMap<Integer, String>();

		// The loop stops at the first index without an _rs_ input. For example, three remote
		// systems give inputs 0, 1 and 2, index 3 is missing, and there are three passes.
		for ( int i = 0; ( rsInput = submittedForm.getInputByName( REMOTE_ACCOUNTS_TOKEN + "_rs_" + i )) != null ; i++ )
		{
			ruInput = submittedForm.getInputByName(REMOTE_ACCOUNTS_TOKEN + "_ru_" + i);
			InputSelect<JiraProjectDropDownItem> selectProjects = (InputSelect<JiraProjectDropDownItem>) submittedForm.getInputByName( REMOTE_ACCOUNTS_TOKEN + "_" + "jdp" + "_" + i);
			// When a JIRA project select exists, its value is parsed with 0 as fallback and the
			// user is saved at once, whatever happens to the username checks below.
			if (selectProjects != null)
			{
				user.setJiraDefaultProject( NumberUtils.parseInteger( selectProjects.getValue(), 0 ) );
				user.save( true );
			}
			if ( ruInput == null )
			{
				// With no username input, the system is mapped to an empty string.
				mapping.put( Integer.valueOf( rsInput.getValue() ), "" );
			}
			else
			{
				// An unparseable id becomes -1. An id of -1 or a blank username skips the system,
				// so the mapping gets no entry for it.
				remoteSystemId = NumberUtils.parseInteger( rsInput.getValue(), -1 );
				remoteUsername = ruInput.getValue();

				// If this is a clear-out, or a username has not been provided for this remote system, basically
				// ignore this constraint.
				if ( remoteSystemId == -1 || StringUtils.isBlank( remoteUsername ) )
				{
					continue;
				}

				// Enforce remote username uniqueness.
				if ( engine.checkRemoteUserUniquiness( remoteSystemId, remoteUsername, user.getId() ) )
				{
					mapping.put( Integer.valueOf( rsInput.getValue() ), ruInput.getValue() );
				}
				else
				{
					rsnInput = submittedForm.getInputByName( REMOTE_ACCOUNTS_TOKEN + "_rsn_" + i );
					appendError( "Username " + remoteUsername + " is not unique for remote system " + rsnInput.getValue() );
				}
			}
		}

		// The whole mapping is written once after the loop, including entries added before any
		// uniqueness error.
		engine.setUserRemoteUserMapping( user, mapping );
	}

	/**
	 * Builds an author combo and a role select whose names end with formIndex, so the update
	 * method finds them by the same index. A null subscription gives a blank create form
	 * defaulting to REVIEWER. An existing one is filled in and gets an Update submit and a Delete
	 * button, unless readOnly, which removes the submit and locks every input.
	 */
	private Form createReviewSubscription( Subscription subscription, int formIndex, boolean readOnly )
	{
		Form form = new Form();
		InputCombo<User> inputUser;
		InputSubscriberRole inputSubscriberRole;
		InputButton deleteButton;
		List<User> users;


		inputUser = new InputCombo<User>();
		inputUser.setName( SUBSCRIPTION_CREATOR_INPUT + formIndex );
		inputUser.setTitle( "Review Author" );
		inputUser.setEncodedHelpDoc( "Enter the login name of the user to whose reviews you want to subscribe" );
		inputUser.setValueRequired( true );
		inputUser.setHorizontalPadding( false );

		// The number of possible review participants decides how the combo loads its users.
		users = engine.usersPossibleReviewParticipants( null );
		if ( canEditSubscriptions )
		{
			// The combo is bound to the 'userds' store, showing displayname and submitting userid.
			// This binding is only set when editing is allowed, the only case in which
			// emitPageSpecificHeaders emits that store.
			inputUser.setDataStoreName("userds", "displayname", "userid");

			// With few users, filter the local store with a substring query.
			if ( users.size() <= MAX_USERS_FOR_LOCAL_DATASTORE )
			{
				inputUser.setBeforeQuery( "SmartBear.util.comboQuerySubstringOnBreak" );
			}

			// If we have a lot of users, query from the server instead of doing it all locally.
			if ( users.size() > MAX_USERS_FOR_LOCAL_DATASTORE )
			{
				inputUser.setLocal( false );
			}
		}

		// Every combo is collected so emitComboBoxSyncListeners can resize it when the tab is
		// activated.
		userCombos.add( inputUser );	// Store for later.
		form.addInput( inputUser );

		inputSubscriberRole = new InputSubscriberRole();
		inputSubscriberRole.setName( REVIEW_SUBSCRIPTION_ROLE_INPUT + formIndex );
		inputSubscriberRole.setTitle( SUBSCRIPTION_ROLE_TITLE );
		inputSubscriberRole.setEncodedHelpDoc( "Select the role to be added as when the review is created" );
		form.addInput( inputSubscriberRole );
		if ( subscription == null )
		{
			inputSubscriberRole.setDefaultValue( InputSubscriberRole.Roles.REVIEWER.getValue() );
			if ( readOnly )
			{
				form.setHasSubmit( false );
				form.setAllReadOnly();
			}
			else
			{
				form.setSubmitTitle( SUBSCRIPTION_CREATE_BUTTON_TITLE );
			}
		}
		else
		{
			inputSubscriberRole.setDefaultValue( InputSubscriberRole.Roles.getEnumerationByRoleId(
					subscription.getRole().getId() ).getValue() );
			// The default is the author's getValue(), the same value printUserDataStore writes as
			// the first column of each local row.
			inputUser.setDefaultValue( subscription.getAuthor().getValue() );
			if ( readOnly )
			{
				// A read-only combo has no data store, so the author is added as a direct item to
				// make its name displayable.
				inputUser.addItem( subscription.getAuthor() );
				form.setHasSubmit( false );
				form.setAllReadOnly();
			}
			else
			{
				form.setSubmitTitle( SUBSCRIPTION_UPDATE_BUTTON_TITLE );
				deleteButton = new InputButton();
				deleteButton.setTitle( SUBSCRIPTION_DELETE_BUTTON_TITLE );
				// The button name carries the index, but updateReviewSubscription recognises a
				// delete by the submitted button title "Delete".
				deleteButton.setName( REVIEW_SUBSCRIPTION_DELETE_BUTTON + formIndex );
				form.addSubmit( deleteButton );
			}
		}

		return form;
	}

	/**
	 * Builds a file-pattern text input limited to 255 characters and a role select, both named
	 * with formIndex, and uses the same create, update and read-only layout as the review
	 * subscription forms.
	 */
	private Form createFileSubscription( Subscription subscription, int formIndex, boolean readOnly )
	{
		Form form = new Form();
		InputText inputText;
		InputSubscriberRole inputSubscriberRole;
		InputButton deleteButton;

		inputText = new InputText();
		inputText.setName( SUBSCRIPTION_PATTERN_INPUT + formIndex );
		inputText.setTitle( "Files Pattern" );
		inputText.setEncodedHelpDoc( "Enter a pattern to match files added in a review.  Ant-style wildcard " +
				"expressions \"*\" and \"**\" are supported." );
		inputText.setMaxLength( 255 );
		form.addInput( inputText );

		inputSubscriberRole = new InputSubscriberRole();
		inputSubscriberRole.setName( FILE_SUBSCRIPTION_ROLE_INPUT + formIndex );
		inputSubscriberRole.setTitle( SUBSCRIPTION_ROLE_TITLE );
		inputSubscriberRole.setEncodedHelpDoc( "Select the role to be added as when the review is created" );
		form.addInput( inputSubscriberRole );

		if ( subscription == null )
		{
			inputSubscriberRole.setDefaultValue( InputSubscriberRole.Roles.REVIEWER.getValue() );
			if ( readOnly )
			{
				form.setHasSubmit( false );
				form.setAllReadOnly();
			}
			else
			{
				form.setSubmitTitle( SUBSCRIPTION_CREATE_BUTTON_TITLE );
			}
		}
		else
		{
			inputSubscriberRole.setDefaultValue( InputSubscriberRole.Roles.getEnumerationByRoleId(
					subscription.getRole().getId() ).getValue() );
			inputText.setDefaultValue( subscription.getFilePattern() );
			if ( readOnly )
			{
				form.setHasSubmit( false );
				form.setAllReadOnly();
			}
			else
			{
				form.setSubmitTitle( SUBSCRIPTION_UPDATE_BUTTON_TITLE );
				deleteButton = new InputButton();
				deleteButton.setTitle( SUBSCRIPTION_DELETE_BUTTON_TITLE );
				deleteButton.setName( FILE_SUBSCRIPTION_DELETE_BUTTON + formIndex );
				form.addSubmit( deleteButton );
			}
		}

		return form;
	}

	private void updateFileSubscription( Form form, Subscription subscription, int formIndex )
	{
		InputSubscriberRole inputRole;
		InputText inputPattern;
		String filePattern;


		// A delete happens only for an existing subscription whose form was submitted with the
		// Delete title. A blank form submitted with Delete falls through to the create path.
		if ( ( subscription != null ) && SUBSCRIPTION_DELETE_BUTTON_TITLE.equals( form.getSubmittedButton() ) )
		{
			subscription.delete();
			appendMessage( SUBSCRIPTION_DELETED_MESSAGE );
		}
		else
		{
			inputRole = (InputSubscriberRole)form.getInputByName( FILE_SUBSCRIPTION_ROLE_INPUT + formIndex );
			inputPattern = (InputText)form.getInputByName( SUBSCRIPTION_PATTERN_INPUT + formIndex );
			filePattern = inputPattern.getValue();
			// A pattern that is empty or only whitespace is rejected, and nothing is created or
			// changed.
			if ( filePattern.trim().length() == 0 )
			{
				appendError( SUBSCRIPTION_INVALID_PATTERN_MESSAGE );
			}
			else if ( subscription == null )
			{
				// A new file subscription has no author, only the pattern and the chosen role.
				engine.subscriptionCreate( user, inputRole.getRole( engine ), null, filePattern );
				appendMessage( SUBSCRIPTION_CREATED_MESSAGE );
			}
			else
			{
				subscription.setRole( inputRole.getRole( engine ) );
				subscription.setFilePattern( filePattern );
				appendMessage( SUBSCRIPTION_UPDATED_MESSAGE );
			}
		}
	}

	private void updateReviewSubscription( Form form, Subscription subscription, int formIndex )
	{
		InputSubscriberRole inputRole;
		InputCombo<?> inputAuthor;
		User author;

		// As with file subscriptions, a delete requires an existing subscription and the Delete
		// title as the submitted button.
		if ( ( subscription != null ) && SUBSCRIPTION_DELETE_BUTTON_TITLE.equals( form.getSubmittedButton() ) )
		{
			subscription.delete();
			appendMessage( SUBSCRIPTION_DELETED_MESSAGE );
		}
		else
		{
			inputRole = (InputSubscriberRole)form.getInputByName( REVIEW_SUBSCRIPTION_ROLE_INPUT + formIndex );
			inputAuthor = (InputCombo<?>)form.getInputByName( SUBSCRIPTION_CREATOR_INPUT + formIndex );
			// The combo value is parsed as a user id with -1 as fallback, and a null result from
			// the load gives the unknown-user error.
			author = engine.loadEngineObjectById( User.class, NumberUtils.parseInteger( inputAuthor.getValue(), -1 ) );
			if ( user == null || author == null )
			{
				appendError( SUBSCRIPTION_UNKNOWN_USER_MESSAGE );
			}
			else if ( user.equals( author ) )
			{
				appendError( SUBSCRIPTION_SAME_USER_MESSAGE );
			}
			else if ( subscription == null )
			{
				// Duplicates are checked against the review subscriptions loaded in doInit.
				if ( haveAuthorSubscription( author ) )
				{
					appendError( SUBSCRIPTION_MULTIPLE_AUTHOR_MESSAGE );
				}
				else
				{
					engine.subscriptionCreate( user, inputRole.getRole( engine ), author, null );
					appendMessage( SUBSCRIPTION_CREATED_MESSAGE );
				}
			}
			else
			{
				subscription.setRole( inputRole.getRole( engine ) );
				subscription.setAuthor( author );
				appendMessage( SUBSCRIPTION_UPDATED_MESSAGE );
			}
		}
	}

	/**
	 * Based on the forms we have submitted, figure out which button we pressed and handle it.
	 *
	 * @param fillFormSuccessful Whether the form was successfully loaded.
	 * @return normally null but if a redirect is needed, returns it.
	 */
	@Override
	public Controller doPageLoad( boolean fillFormSuccessful )
	{
		AbstractTab submittedTab = null;
		List<AbstractTab> tabs;
		int tabIndex = 0;

		// A redirect from the parent is returned at once, before any submitted form is processed.
		Controller redirect = super.doPageLoad( fillFormSuccessful );
		if ( redirect != null )
		{
			return redirect;
		}

		// Determine the active tab.
		tabs = userPrefsTabControl.getTabs();
		// The first tab reporting a submission wins, and tabIndex counts the tabs before it. For
		// example, a Display submission stops the loop with tabIndex 2.
		for ( AbstractTab tab : tabs )
		{
			if ( ( (AbstractPreferencesTab)tab ).wasSubmitted() )
			{
				submittedTab = tab;
				break;
			}

			tabIndex++;
		}

		if ( submittedTab != null )
		{
			// Update methods run only when the form was filled successfully; otherwise only the
			// active tab is remembered.
			if ( fillFormSuccessful )
			{
				if ( ACCOUNT_PREFS_TOKEN.equals( submittedTab.getToken() ) )
				{
					// The invalidate button invalidates the ticket for the user's current login
					// and reports it; the other account fields are not saved on that post.
					if ( INVALIDATE_LOGIN_TICKET_TITLE.equals( accountPrefsForm.getSubmittedButton() ) )
					{
						AuthTicketManager authTicketManager = new AuthTicketManager(engine);
						LoginTicket ticket = authTicketManager.loadTicketByUsername(user.getLogin());
						authTicketManager.invalidateTicket(ticket);
						appendMessage(LOGIN_TICKET_INVALIDATED_MESSAGE);
					}
					else
					{
						updateAccountPrefs();
					}
				}
				else if ( NOTIFICATION_PREFS_TOKEN.equals( submittedTab.getToken() ) )
				{
					updateNotificationPrefs();
				}
				else if ( DISPLAY_PREFS_TOKEN.equals( submittedTab.getToken() ) )
				{
					updateDisplayPrefs();
				}
				else if ( REVIEW_SUBSCRIPTIONS_TOKEN.equals( submittedTab.getToken() ) )
				{
					// Subscription submissions from viewers who cannot edit are ignored.
					if ( canEditSubscriptions )
					{
						// Try to determine which insert/update is enabled. Hack.
						int i = 0;
						// The index of the submitted form selects the subscription at the same
						// array position; an index equal to the array length is the blank create
						// form, which gives null. With two subscriptions, forms 0 and 1 update or
						// delete and form 2 creates.
						for ( Form form : reviewSubscriptionForms )
						{
							if ( form.wasSubmitted() )
							{
								Subscription subscription = ( i < reviewSubscriptions.length )
									? reviewSubscriptions[i] : null;
								updateReviewSubscription( form, subscription, i );
								break;
							}

							i++;
						}
					}
				}
				else if ( FILE_SUBSCRIPTIONS_TOKEN.equals( submittedTab.getToken() ) )
				{
					if ( canEditSubscriptions )
					{
						// Try to determine which insert/update is enabled. Hack.
						int i = 0;
						for ( Form form : fileSubscriptionForms )
						{
							if ( form.wasSubmitted() )
							{
								Subscription subscription = ( i < fileSubscriptions.length )
									? fileSubscriptions[i] : null;
								updateFileSubscription( form, subscription, i );
								break;
							}

							i++;
						}
					}
				}
				else if ( REMOTE_ACCOUNTS_TOKEN.equals( submittedTab.getToken() ) )
				{
					updateRemoteAccountPrefs();
				}

				// Clear cache of user objects in case we changed a user's name or some something flipped around.
				if ( !haveErrors() )
				{
					// This runs only when no error was appended: caches are purged so changed user
					// data is reloaded, and the forms are rebuilt from the saved state.
					engine.purgeCaches( true );
					formsRegenerate(); // Regenerate so the updates appear on the form.
				}
			}

			// The active tab changes only after a submission; otherwise it stays at its initial 0,
			// the Account tab.
			activeTabIndex = tabIndex;
		}

		// Always regenerate this so the user doesn't see the actual password in fully editable text form.
		password.setDefaultValue( user.getPasswordHash().length() == 0 ? "" : doNotSetPasswordSentinal );
		// The password default and value are reset after every load, submitted or not, so a typed
		// plain-text password is replaced by the sentinel before the page is rendered.
		password.setValue( user.getPasswordHash().length() == 0 ? "" : doNotSetPasswordSentinal );

		// After processing, no redirect is requested and the page renders itself.
		return null;
	}

	/**
	 * Called after one of our forms has been submitted and successfully parsed. This method updates the user from all
	 * the forms locally. If a submit button is pressed on a particular form, then those variables have been updated
	 * from the submitted values.
	 */
	private void updateUser()
	{
		boolean canUpdateAdministratorFields;


		// All three conditions are needed: an administrator viewer, a target that is not the
		// system administrator, and a non-null admin toggle value. The same flag gates the active
		// toggle.
		canUpdateAdministratorFields =
				getCurrentUser().isAdministrator() && !user.isSystemAdministrator() &&
				admin.getValueBoolean() != null;

		if ( canUpdateAdministratorFields )
		{
			user.setIsAdministrator( admin.getValueBoolean() );
		}

		if ( canUpdateAdministratorFields )
		{
			user.setActive( active.getValueBoolean() );
		}

		// Every account, notification and display save ends here, after that method has set its
		// fields.
		user.save( true );

		// Users editing their own preferences get a personal message; an administrator editing
		// someone else gets a message naming that user.
		if ( user.equals( getCurrentUser() ) )
		{
			appendMessage( "Your preferences have been updated." );
		}
		else if ( getCurrentUser().isAdministrator() )
		{
			appendMessage( "User " + user.getDisplayName() + " updated." );
		}
	}

	private boolean haveAuthorSubscription( User author )
	{
		// The scan covers the review subscriptions loaded in doInit, using compareObjects
		// returning 0 as equality; with no subscriptions the result is false.
		for ( Subscription subscription : reviewSubscriptions )
		{
			if ( CompareUtils.compareObjects( author, subscription.getAuthor() ) == 0 )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Print the current tab.
	 *
	 * @param out Stream to print to.
	 * @throws IOException
	 */
	@Override
	public void print( HtmlWriter out ) throws IOException
	{
		// The index is applied just before emitting, so the tab that was submitted opens again.
		userPrefsTabControl.setActiveTabIndex( activeTabIndex );
		userPrefsTabControl.emit( out );
	}

	/**
	 * Write out page-specific JavaScript. Implements inherited java docs from parent class.
	 */
	@Override
	public void emitPageSpecificHeaders( HtmlWriter out ) throws IOException
	{
		out.printJavaScriptStart();

		if ( canEditSubscriptions )
		{
			// The user store is emitted only when editing is allowed, matching the combos, which
			// are bound to 'userds' only in that case.
			emitUserDataStore( out );
		}

		emitComboBoxSyncListeners( out );
		out.printJavaScriptEnd();
	}

	private void emitComboBoxSyncListeners( HtmlWriter out ) throws IOException
	{
		// The emitted script waits until a component with id 'preferences-reviewSubscriptions'
		// exists, which is the tab control name and the review subscriptions token joined by a
		// hyphen. For each collected combo it then registers an 'activate' handler that calls
		// syncSize. With no combos, only the outer wrapper is written.
		out.println( "Ext.ComponentMgr.onAvailable( 'preferences-reviewSubscriptions', function( cmp ) { " );
		for ( InputCombo<?> input : userCombos )
		{
			out.println( "  Ext.ComponentMgr.onAvailable( '" + input.getName() + "', function( input ) { " );
			out.println( "    cmp.on( 'activate', input.syncSize.createDelegate( input ) );" );
			out.println( "  } );" );
		}
		out.println( "} );" );
	}

	/**
	 * Generate the stores for our drop downs.
	 *
	 * @param out The HtmlWriter
	 * @throws IOException
	 */
	private void emitUserDataStore( HtmlWriter out ) throws IOException
	{
		List<User> users = new ArrayList<User>();

		// Authors of existing review subscriptions become forced users, which printUserDataStore
		// writes only in its server-backed branch.
		for ( Subscription subscription : reviewSubscriptions )
		{
			users.add( subscription.getAuthor() );
		}

		printUserDataStore( out, users.toArray( User.EMPTY_ARRAY ) );
	}

	/**
	 * Set the user for this prefs page. If this is not set before init, the
	 * prefs page will default to the currently logged in user.
	 * @param user
	 */
	public void setUser( User user )
	{
		// When this is called before doInit, loadUser skips its permission check and only
		// registers this user's id.
		this.user = user;
	}

	/**
	 * Load the current user object, if one is not set.
	 */
	private void loadUser()
	{
		Integer userId;

		// Only the first call resolves the user. The current user's id is passed when registering
		// "userid", and the returned id is the one loaded.
		if (user == null) {
			user = getCurrentUser();

			// Register the user.
			userId = registerPageStateInteger( "userid", user.getId() );
			try
			{
				// Any exception from the load or the check leaves the current user in place.
				user = engine.loadEngineObjectById( User.class, userId );

				// Ensure that you can only edit your own profile if not an admin.
				if ( ( !user.equals( getCurrentUser() ) ) && ( !getCurrentUser().isAdministrator() ) )
				{
					appendError( "Only administrators can edit other users' preferences.  Shown below is your own preferences." );
					user = getCurrentUser();
				}
			}
			catch ( Exception e )
			{
				/* Swallow */
				user = getCurrentUser();
			}
		}
		else
		{
			// With a user already set, its id is registered so the page state carries it.
			registerPageStateInteger( "userid", user.getId() );
		}
	}

	/**
	 * Generate the stores for our drop downs.
	 *
	 * @param out The HtmlWriter
	 * @param forcedUsers users always added to the server-backed store
	 * @throws IOException
	 */
	private void printUserDataStore( HtmlWriter out, User[] forcedUsers ) throws IOException
	{
		List<User> users;


		// The list is fetched again here, and the same threshold as in createReviewSubscription
		// chooses the store type, so the combo settings and the store agree.
		users = getEngine().usersPossibleReviewParticipants( null );
		if ( users.size() <= MAX_USERS_FOR_LOCAL_DATASTORE )
		{
			// The local branch writes a JavaScript array of [value, display name] rows. The
			// printed flag puts a comma before every row except the first; for example, three
			// users give a first row, then comma-prefixed second and third rows, then "];".
			out.println( "userValues = [ " );
			boolean printed = false;

			for ( User user: users )
			{
				if (printed)
				{
					out.println( "," );
				}

				// The login is the value of the list, and the display name is the text.
				out.print( "[" ).print( Strings.encodeJsStringInScript( user.getValue() ) );
				out.print( ", " ).print( Strings.encodeJsStringInScript( user.getDisplayName() ) );
				out.print( "]" );

				printed = true;
			}

			out.println( "];" );

			// The field names 'userid' and 'displayname' match the ones passed to setDataStoreName
			// on the combos.
			out.println( "userds = new Ext.data.SimpleStore({" );
			out.println( "  fields: ['userid', 'displayname']," );
			out.println( "  data: userValues" );
			out.println( "});" );

			// Function for filtering users by group.
			out.println( "function filterUsersByGroup(filter) {" );
			out.println( "   userds.loadData( filter ? userInGroupValues : userValues);" );
			out.println( "}" );
		}
		else
		{
			// The server-backed branch defines a record type and a store that loads with GET from
			// 'ajax?page=UserDropdowns'. It reads rows under 'users' and the total under
			// 'results'.
			out.println( "var UserRecord = Ext.data.Record.create( [" );
			out.println( "   {name: 'userid', mapping: 'userid', type: 'int'}," );
			out.println( "   {name: 'displayname', mapping: 'displayname'}" );
			out.println( "] );" );

			out.println( "userds = new Ext.data.Store({" );
			out.println( "  proxy: new Ext.data.HttpProxy({" );
			out.println( "    method: 'GET'," );
			out.println( "    url: 'ajax?page=UserDropdowns' " );
			out.println( "  })," );
			out.println( "  reader: new Ext.data.JsonReader({" );
			out.println( "    totalProperty: 'results'," );
			out.println( "    root: 'users'," );
			out.println( "    id: 'userid'" );
			out.println( "  }, UserRecord )" );
			out.println( "});" );

			// Each forced user is added as a record, so combos whose default is an existing author
			// can show that author's name without a server query.
			for ( User user : forcedUsers )
			{
				out.println( "userds.add( new UserRecord( { userid: " + user.getId() +
						", displayname: " + Strings.encodeJsStringInScript( user.getDisplayName() ) + " } ) );" );
			}
		}
	}

	/**
	 * Retrieve an ordered mapping of TimeZones to formatted display names.
	 * Display names are locale-specific and cannot be used directly as IDs for time zones
	 */
	public static LinkedHashMap<TimeZone, String> getTimezonesForDisplay()
	{
		String displayString;
		long offsetHours;
		long offsetMinutes;
		boolean negative;
		TimeZone zone;

		// The list starts with room for 300 zones and grows if more IDs are returned.
		ArrayList<TimeZone> zones = new ArrayList<TimeZone>(300);  // don't know how many there are, guess.
		for ( String id : TimeZone.getAvailableIDs() )
		{
			zones.add( TimeZone.getTimeZone( id ) );
		}

		// Sorting by raw offset and then by ID fixes the drop-down order.
		Collections.sort( zones, TIMEZONE_COMPARATOR_FOR_DISPLAY );

		// A LinkedHashMap keeps the sorted order for the caller's iteration.
		LinkedHashMap<TimeZone, String> result = new LinkedHashMap<TimeZone, String>( zones.size() * 2 );

		// The pattern writes the sign, a two-digit hour, a two-digit minute and the zone ID.
		MessageFormat displayFormat = new MessageFormat( "(GMT{0}{1,number,00}{2,number,00}) {3}" );

		for ( TimeZone zone2 : zones )
		{
			zone = zone2;

			// getRawOffset excludes daylight saving. For example, -18000000 ms gives -300 minutes,
			// which is negative and becomes 300, so 5 hours and 0 minutes, written "(GMT-0500)".
			// 19800000 ms gives 330 minutes, written "(GMT+0530)".
			offsetMinutes = zone.getRawOffset() / 60000L;
			negative = offsetMinutes < 0;
			if ( negative )
			{
				offsetMinutes = -offsetMinutes;
			}

			offsetHours = offsetMinutes / 60;
			offsetMinutes %= 60;

			displayString = displayFormat.format( new Object[] { negative ? "-" : "+", offsetHours, offsetMinutes, zone.getID() } );
			result.put( zone, displayString );
		}

		return result;
	}

	//	 Comparator for sorting TimeZones by offset and then name
	private static final Comparator<TimeZone> TIMEZONE_COMPARATOR_FOR_DISPLAY = new Comparator<TimeZone>() {
		@Override
		public int compare(TimeZone a, TimeZone b) {
			// Zones are ordered by raw offset first, and zones with the same offset by their ID.
			int cmp = CompareUtils.compare( a.getRawOffset(), b.getRawOffset() );
			if ( cmp == 0 )
			{
				cmp = a.getID().compareTo( b.getID() );
			}
   		return cmp;
		}
	};


	/**
	 * We are always shown under a tab, so we override this here.
	 */
	private static class AbstractPreferencesTab extends FormsBasedTab
	{
		/**
		 * An empty tutorial array means no tutorial box is printed.
		 */
		private String[] tutorial = new String[0];
		/**
		 * Long form layout is the default; the subscription tabs switch to mini forms.
		 */
		private boolean printAsLong = true;

		protected AbstractPreferencesTab( String token, String title, String tooltip, Form[] forms, Controller controller )
		{
			super( token, title, tooltip, forms, controller );
		}

		@Override
		public void printTabContent( HtmlWriter out ) throws IOException
		{
			// The tutorial box goes above the forms, and each line after the first gets a leading
			// break, so empty lines act as paragraph gaps.
			if ( tutorial.length > 0 )
			{
				CommonHtml.printTutorialBoxStart( out, false );

				for ( int i = 0; i < tutorial.length; i++ )
				{
					if (i == 0)
						out.println(tutorial[i]);
					else
						out.println("<br>" + tutorial[i]);
				}

				CommonHtml.printTutorialBoxEnd( out );
				out.println( "<br>" );
			}

			// Each form is wrapped in its own div and printed in the layout chosen by printAsLong.
			for ( Form form : getForms() )
			{
				out.println( "<div>" );
				if ( printAsLong )
				{
					form.printAsLongForm( getController(), out );
				}
				else
				{
					form.printAsMiniForm( getController(), out );
				}

				out.println( "</div>" );
			}
		}

		public void setTutorial( String[] tutorial )
		{
			// Null and empty arrays both become an empty array, so printTabContent can read the
			// length without a null check.
			if ( ArrayUtils.isEmpty( tutorial ) )
			{
				this.tutorial = new String[0];
			}
			else
			{
				this.tutorial = tutorial;
			}
		}

		public void setPrintAsLong( boolean printAsLong )
		{
			this.printAsLong = printAsLong;
		}
	}

	/**
	 * Null until setUser or loadUser assigns it; every create and update method reads it.
	 */
	private User user = null;

	/**
	 * Tab to open on print; set by doPageLoad from the submitted tab's position.
	 */
	private int activeTabIndex = 0;

	// Stuff for the prefs page.
	private TabControl userPrefsTabControl;

	// Account prefs.
	private InputText login;
	/**
	 * Reset by doPageLoad on every load so it holds only the sentinel or an empty string.
	 */
	private InputPassword password;
	private InputButton invalidateTicketButton;
	private InputText name;
	private InputText phone;
	private InputSelect<DropDownItem> timeZone;
	private InputBoolean admin;
	private InputBoolean active;

	// Notification prefs.
	private InputEmail email;
	private InputSelect<DropDownItem> notificationLevel;
	private InputSelect<DropDownItem> getCopied;

	// Forms that do the work.
	private Form accountPrefsForm;

	private InputBoolean tutorialMode;
	private InputBoolean versionOrder;
	private InputBoolean scmConsolidationMethod;
	private InputSelect<DropDownItem> view;
	private InputSelect<DropDownItem> compactView;
	private InputSelect<DropDownItem> defaultVersion;

	/**
	 * Set in createSubscriptionPrefs and read again by doPageLoad, createReviewSubscription and
	 * emitPageSpecificHeaders.
	 */
	private boolean canEditSubscriptions;
	/**
	 * Snapshots from doInit whose order matches the form indices used in doPageLoad.
	 */
	private Subscription[] reviewSubscriptions;
	private Subscription[] fileSubscriptions;
	private List<Form> reviewSubscriptionForms;
	private List<Form> fileSubscriptionForms;
	/**
	 * Filled by createReviewSubscription and read by emitComboBoxSyncListeners.
	 */
	private List<InputCombo<User>> userCombos = new ArrayList<InputCombo<User>>();

	// Tutorial information for subscriptions.
	private static final String[] REVIEW_SUBSCRIPTIONS_TUTORIAL = {
		"Author-based subscriptions allow you to be automatically included in reviews where a given user is an author.",
		"Select the login name of the user to whose reviews you would like to be subscribed.",
		"If no authors are selected for a given review, the subscription will use the name of the review creator instead."
	};

	private static final String[] FILE_SUBSCRIPTIONS_TUTORIAL = {
		"Added files subscriptions allow you to be automatically included in reviews where particular files are " + "under review.",
		"Select an " +
			"<a href='http://ant.apache.org/manual/dirtasks.html#patterns'>Ant-style expression</a> as the " +
			"pattern to match the file(s) of interest. Ant-style expressions can include \"*\" to match any " +
			"substring within a given directory, or \"**\" to match any substring of any length, ignoring " +
			"directory separators.",
		"If possible, avoid beginning the pattern with wildcard characters as it can significantly decrease the " +
			"performance of subscription processing."
	};

	/**
	 * Each token names a tab when it is created and is compared again in doPageLoad to dispatch
	 * the submission.
	 */
	private static final String DISPLAY_PREFS_TOKEN = "displayPrefs";
	private static final String NOTIFICATION_PREFS_TOKEN = "notificationPrefs";
	private static final String ACCOUNT_PREFS_TOKEN = "accountPrefs";
	private static final String REVIEW_SUBSCRIPTIONS_TOKEN = "reviewSubscriptions";
	/**
	 * Form names are these prefixes followed by the form index.
	 */
	private static final String REVIEW_SUBSCRIPTION_FORM_NAME = "reviewSubscriptionForm";
	private static final String REVIEW_SUBSCRIPTION_ROLE_INPUT = "reviewSubscriptionRole";
	private static final String REVIEW_SUBSCRIPTION_DELETE_BUTTON = "reviewSubscriptionsDelete";
	private static final String FILE_SUBSCRIPTIONS_TOKEN = "fileSubscriptions";
	private static final String FILE_SUBSCRIPTION_FORM_NAME = "fileSubscriptionForm";
	private static final String FILE_SUBSCRIPTION_ROLE_INPUT = "fileSubscriptionRole";
	private static final String FILE_SUBSCRIPTION_DELETE_BUTTON = "fileSubscriptionDelete";
	private static final String SUBSCRIPTION_ROLE_TITLE = "My Role";
	private static final String SUBSCRIPTION_PATTERN_INPUT = "subscriptionPattern";
	private static final String SUBSCRIPTION_CREATOR_INPUT = "subscriptionCreator";
	private static final String SUBSCRIPTION_UPDATE_BUTTON_TITLE = "Update";
	private static final String SUBSCRIPTION_CREATE_BUTTON_TITLE = "Create New";
	/**
	 * This title is compared with the submitted button to detect a delete.
	 */
	private static final String SUBSCRIPTION_DELETE_BUTTON_TITLE = "Delete";
	private static final String SUBSCRIPTION_INVALID_PATTERN_MESSAGE = "You must specify a valid expression " +
			"for matching files included in a review. \"**\" and \"*\" can be used as wildcard patterns.";
	private static final String SUBSCRIPTION_UNKNOWN_USER_MESSAGE = "Unknown Collaborator username selected.";
	private static final String SUBSCRIPTION_SAME_USER_MESSAGE = "You cannot subscribe to yourself.";
	private static final String SUBSCRIPTION_MULTIPLE_AUTHOR_MESSAGE = "You already have a subscription " +
			"for this author.";
	private static final String SUBSCRIPTION_UPDATED_MESSAGE = "Your subscription was updated.";
	private static final String SUBSCRIPTION_CREATED_MESSAGE = "Your subscription was created.";
	private static final String SUBSCRIPTION_DELETED_MESSAGE = "Your subscription was deleted.";
	private static final String SUBSCRIPTIONS_ARE_DISABLED = "Subscriptions are currently disabled and won't take effect";
	private static final String SUBSCRIPTIONS_ARE_READONLY = "Subscriptions are currently read-only and cannot be edited";
	/**
	 * Shared threshold: at or below it the user store is local, and above it the store queries the
	 * server.
	 */
	private static final int MAX_USERS_FOR_LOCAL_DATASTORE = 50;

	/**
	 * Prefix for every input name on the remote accounts form.
	 */
	private static final String REMOTE_ACCOUNTS_TOKEN = "remoteAccounts";
	private static final String REMOTE_ACCOUNTS_FORM_NAME = "remoteAccountForm";

	/**
	 * A password typed as exactly this text is treated as unchanged.
	 */
	private static final String doNotSetPasswordSentinal = "**no set password**";

	/**
	 * Title of the invalidate button, compared in doPageLoad against the account form's submitted
	 * button.
	 */
	private static final String INVALIDATE_LOGIN_TICKET_TITLE = "Invalidate Login Ticket";

	private static final String LOGIN_TICKET_INVALIDATED_MESSAGE = "Login ticket invalidated";
}
