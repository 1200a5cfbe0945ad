/*
 * Renders and handles the user administration page of an admin wizard: a create-user form, a
 * statistics summary, and a sortable, filterable table of users with per-user actions. doInit
 * reads the sort and filter choices from page state, with login-ascending and hide-disabled passed
 * as fallbacks, then builds the create form and the options form, whose constructor reads those
 * current choices, so that order matters. doAdminPageLoad handles either a create-user submission
 * or a force-log-off request named by the action and userid parameters. print loads every user,
 * sorts them, summarizes the whole sorted list, and only then filters it into table rows.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.forms.NewUserForm;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.html.IconBG;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.html.UserActivityIcon;
import com.welvitro.ccollab.html.UserTypeIcon;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnHtmlObject;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AdminUsers extends AbstractAdminWizardPage
{
	private static final String PAGE_PARAM_ACTION = "action";
	private static final String PAGE_PARAM_USERID = "userid";
	/**
	 * The state keys are also used as the names of the select inputs in UserListOptionsForm, tying
	 * each stored choice to its drop-down.
	 */
	private static final String PAGE_STATE_USER_LIST_SORT = "userListSort";
	private static final String PAGE_STATE_USER_LIST_FILTER = "userListFilter";

	private static final UserListSortOrder DEFAULT_USER_LIST_SORT = UserListSortOrder.LOGIN_ASC;
	private static final UserListFilter DEFAULT_USER_LIST_FILTER = UserListFilter.HIDE_DISABLED;

	/**
	 * Value of the action parameter that requests a forced log-off; the Log Off links built in
	 * print carry it together with the user ID.
	 */
	private static final String PAGE_ACTION_FORCE_LOGOFF = "force-log-off";

	private NewUserForm createUserForm;

	public String getPageTitle()
	{
		return "Users";
	}


	public IconImage getIcon()
	{
		return IconImage.USER;
	}

	public String getHelpContextToken()
	{
		return "admin-users";
	}


	/**
	 * The parent's reason wins when it is non-empty; otherwise a demo-server feature set yields an
	 * unsupported message, and any other feature set yields null, meaning the page is enabled.
	 */
	public String getWhyNotEnabled( User currentUser )
	{
		return StringUtils.defaultIfEmpty(super.getWhyNotEnabled( currentUser ),
			Product.getFeatures() instanceof FeatureSetDemoServer ? ("User Admin page is not supported in " + Product.getFeatures().getName()) : null);
	}


	public void doInit() throws CollabException
	{
		super.doInit();

		// An empty string is registered as the initial state; getFromValue hands the lookup its
		// enum's default constant, LOGIN_ASC for sorting and HIDE_DISABLED for filtering.
		currentSortOrder = UserListSortOrder.getFromValue( registerPageState( PAGE_STATE_USER_LIST_SORT, "" ) );
		currentUserFilter = UserListFilter.getFromValue( registerPageState( PAGE_STATE_USER_LIST_FILTER, "" ) );

		// Create the create user form.
		createUserForm = new NewUserForm( "newuser" );
		createUserForm.setAction( "go" );
		addForm( createUserForm );

		// Created after currentSortOrder and currentUserFilter are set, because the constructor
		// copies them into the select defaults.
		userListOptionsForm = new UserListOptionsForm();
	}


	protected Controller doAdminPageLoad( boolean fillFormSuccessful ) throws CollabAdminChangeException
	{
		// The create form is processed only when form filling succeeded and that form was the one
		// submitted; otherwise the request is checked for the force-log-off action.
		if( fillFormSuccessful && createUserForm.wasSubmitted() )
		{
			createUserForm.doSubmit( this, false, false );

			if( haveErrors() )
			{
				formsRegenerate();
			}
			else
			{
				// No errors, so this is a success!  Go back to displaying the main list.
				appendMessage( "The user has been successfully created" );
				formsRegenerate( false );
			}
		}
		else if( PAGE_ACTION_FORCE_LOGOFF.equals(getRequest().getParameter( PAGE_PARAM_ACTION )) )
		{
			// Checked before the user is loaded or modified, so a disallowed change touches no
			// data.
			assertCanChange();

	        // A missing or unparsable userid falls back to 0 through parseInteger's default; when
	        // the load returns null the action does nothing and no message is added.
	        User user = engine.loadEngineObjectById( User.class,
				NumberUtils.parseInteger( getRequest().getParameter( PAGE_PARAM_USERID ), 0 ) );

			if( user != null )
			{
				// The logout reason is recorded on the user and persisted by save before the
				// confirmation message is added.
				user.setLastLogout( "admin logoff");
				user.save();

				appendMessage( "Successfully logged off " + user.getDisplayName() + "." );
			}
		}

		return null;
	}


	public void print( Wizard wizard, HtmlWriter out ) throws IOException, CollabException
	{
		out.println( "<h2>User Administration</h2>" );

		CommonHtml.printTitleBoxStart( out, "Create New User" );
		CommonHtml.printTitleBoxStartContent( out );
		// Users can only be created here under the product's own authentication; with external
		// authentication a note is shown instead.
		if( serverProperties.isCollaboratorAuthentication() )
		{
			// Draw the create user form.
			createUserForm.printAsLongForm( this, out );
		}
		else
		{
			out.println( "<p>Because you're using an external authentication mechanism, you cannot create new users from the web interface.</p>" );
			out.println( "<p>New accounts will be created automatically as users log in for the first time.</p>" );
		}
		CommonHtml.printTitleBoxEnd( out );

		// Requesting as many users as the total count loads the whole list; the summary is printed
		// from the full sorted list before filtering, so the statistics cover every user whatever
		// filter is chosen.
		int numUsersInSystem = engine.usersNumTotal();
		List<User> allUsers = engine.usersFind( numUsersInSystem );
		Collections.sort( allUsers, currentSortOrder );
		printUserSummary( out, allUsers );
		// Sized for the case where the filter keeps every user.
		ArrayList<User> users = new ArrayList<User>( allUsers.size() );
		for( User user : allUsers )
		{
			if( currentUserFilter.includeUser( user ) )
				users.add( user );
		}

		// Seven columns, matching the seven addRow arguments below in order: actions, activity
		// icon, type icon, login, name, phone, last activity.
		DataTable table = new DataTable();
		table.addColumn( new DataColumnAction() );
		table.addColumn( new DataColumnHtmlObject() );
		table.addColumn( new DataColumnHtmlObject() ).setLeftBorderStyleBit( 1, false );
		table.addColumn( new DataColumn( "Login" ) ).setLeftBorderStyleBit( 1, false );
		table.addColumn( new DataColumn( "Full Name" ) );
		table.addColumn( new DataColumn( "Phone" ) );
		table.addColumn( new DataColumnDateTime( "Last Activity", getCurrentUser() ) );

		for( User user : users )
		{
			Object nameCell = user.getDisplayName();
			// The name becomes a mailto link only when the email is non-empty; otherwise the plain
			// display name is shown.
			if( user.getEmail().length() > 0 )
				nameCell = new DataTable.WrappedRow( new ActionBase( nameCell.toString(), "mailto:" + user.getEmail(), "Send email" ) );

			Object lastActivity = user.getLastActivity();
			// Date.getYear counts from 1900, so adding 1900 gives the calendar year; a last
			// activity in 1990 or earlier, such as 1970 (70 + 1900), is shown as "(never logged
			// in)" instead of a date.
			if( user.getLastActivity().getYear() + 1900 <= 1990 )
				lastActivity = "(never logged in)";

			ArrayList<IAction> userActions = new ArrayList<IAction>();
			userActions.add( new ActionBase( "Edit", CollabReusable.getUrlToControllerRelative( "UserPrefs" ) + "&userid=" + user.getId(),
				"Edit account information" ) );

			// Log Off is offered only for users holding a floating seat who are not system
			// administrators; the link points back to this page with the action and userid
			// parameters that doAdminPageLoad reads.
			if( user.isFloatingSeat() && !user.isSystemAdministrator() )
			{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put( PAGE_PARAM_ACTION, PAGE_ACTION_FORCE_LOGOFF );
				params.put( PAGE_PARAM_USERID, user.getId().toString() );

				userActions.add( new ActionBase( "Log Off", getUrlToSelf( params ),
					"Log this user off forceable and immediately" ) );
			}

			table.addRow( userActions,
				new UserActivityIcon( user ),
				new UserTypeIcon( user ),
				user.getLogin(),
				nameCell,
				user.getPhone(),
				lastActivity );
		}

		TitleBox box = new TitleBox( "User List" );
		box.printTitleBoxStart( out );

		printUserListLegend( out );
		userListOptionsForm.printAsWideForm( this, out );
		table.print( out, getEngine(), CollabReusable.getDefaultTextDecorator() );
		box.printTitleBoxEnd( out );

	}


	/**
	 * One pass tallies every counter. Disabled users add only to the registered and disabled
	 * totals; the other counts come from active users. Idle time is in milliseconds: 24 * 3600 *
	 * 1000L is 86,400,000, and the 30-day bound is 2,592,000,000, computed as a long because of
	 * the 1000L. An idle time of zero or less counts toward neither activity total, and anyone
	 * inside 24 hours also counts toward 30 days.
	 */
	private void printUserSummary( HtmlWriter out, List<User> users )
		throws IOException
	{
		int numRegisteredUsers = 0;
		int numDisabled = 0;
		int numAdmins = 0;
		int loggedInNow = 0;
		int activeInPast24Hours = 0;
		int activeInPast30Days = 0;
		int numHasLoggedIn = 0;

		for( User user : users )
		{
			numRegisteredUsers++;
			if( user.isActive() )
			{
				long idleTime = user.getIdleTime();
				if( user.isAdministrator() )
					numAdmins++;
				if( user.isFloatingSeat() )
					loggedInNow++;
				if( user.hasLoggedInBefore() )
					numHasLoggedIn++;
				if( idleTime > 0 )
				{
					if( idleTime < 24 * 3600 * 1000L )
						activeInPast24Hours++;
					if( idleTime < 30 * 24 * 3600 * 1000L )
						activeInPast30Days++;
				}
			}
			else
			{
				numDisabled++;
			}
		}

		DataTable table = new DataTable();
		table.addColumn( new DataColumnNumeric( "Registered users" ) );
		table.addColumn( new DataColumnNumeric( "Have logged in" ) );
		table.addColumn( new DataColumnNumeric( "Disabled users" ) );
		table.addColumn( new DataColumnNumeric( "Administrators" ) );
		table.addColumn( new DataColumnNumeric( "Active in past 30 days" ) );
		table.addColumn( new DataColumnNumeric( "Active in past 24 hours" ) );
		table.addColumn( new DataColumnNumeric( "Logged in now" ) );

		// The values must follow the column order declared above, or the labels and numbers will
		// not match.
		table.addRow( numRegisteredUsers, numHasLoggedIn, numDisabled, numAdmins, activeInPast30Days, activeInPast24Hours, loggedInNow );

		TitleBox box = new TitleBox();
		box.setTitlePlainText( "Statistics" );
		box.printTitleBoxStart( out );
		table.printSideways( out, getEngine(), CollabReusable.getDefaultTextDecorator(), 2 );
		// Links to the activity graphs on the status step of the admin wizard.
		out.println( "<p><a href=\"" + getUrlToActivityGraphs() + "\">[Graphs]</a></p>" );
		box.printTitleBoxEnd( out );
	}


	private void printUserListLegend( HtmlWriter out )
		throws IOException
	{
		CommonHtml.printTutorialBoxStart( out, false );
		out.println( "<table cellspacing=\"4\" cellpadding=\"0\" width=\"100%\">" );

		out.println( "<tr>" );
		printUserListLegendCell( out, UserTypeIcon.STATE_ICON_USER_NORMAL, "Normal User" );
		printUserListLegendCell( out, UserTypeIcon.STATE_ICON_USER_ADMIN, "Administrator" );
		printUserListLegendCell( out, UserTypeIcon.STATE_ICON_USER_DISABLED, "Disabled" );
		// Each legend entry fills two cells, icon and text, so two empty cells shift the second
		// row by one entry, putting "Logged in Now" under "Administrator".
		out.println( "</tr><tr><td></td><td></td>" );
		printUserListLegendCell( out, UserActivityIcon.STATE_ICON_USER_LOGGEDIN, "Logged in Now" );
		printUserListLegendCell( out, UserActivityIcon.STATE_ICON_USER_ACTIVE, "Active in past 30 days" );
		out.println( "</tr>" );

		out.println( "</table>" );
		CommonHtml.printTutorialBoxEnd( out );
	}

	private void printUserListLegendCell( HtmlWriter out, IconImage icon, String htmlDescription )
		throws IOException
	{
		// The icon gets a yellow background and the description as its title; the description is
		// then written into the next cell as HTML.
		out.print( "<td>" ).print( new Icon( icon, CollabReusable.getContextPath() ).setBackground( IconBG.YELLOW ).setEncodedTitle( htmlDescription ) ).println( "</td>" );
		out.println( "<td>" + htmlDescription + "</td>" );
	}


	private String getUrlToActivityGraphs()
	{
		// Addresses the AdminStatus step of the Admin page, using a fresh AdminStatus instance
		// only to build its self URL.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put( "page", "Admin" );
		params.put( "step", AdminStatus.class.getSimpleName() );
		return new AdminStatus().getUrlToSelf( params );
	}


	/**
	 * These defaults hold until doInit replaces them with the values read from page state.
	 */
	private UserListSortOrder currentSortOrder = DEFAULT_USER_LIST_SORT;
	private UserListFilter currentUserFilter = DEFAULT_USER_LIST_FILTER;

	/**
	 * Each constant supplies its primary comparison and hands ties to
	 * compareByStandardSecondaries. getValue returns the constant name, the string the drop-down
	 * uses and getFromValue maps back to a constant.
	 */
	private enum UserListSortOrder implements Comparator<User>, IDropDownItem
	{
		/////////////////////////////////////////////////////////////
		// Enum members
		/////////////////////////////////////////////////////////////

		LOGIN_ASC( "Login" )
		{
			public int compare( User a, User b )
			{
				return compareByStandardSecondaries( a.getLogin().compareTo( b.getLogin() ), a, b );
			}
		},
		FULL_NAME_ASC( "Full Name" )
		{
			public int compare( User a, User b )
			{
				return compareByStandardSecondaries( a.getDisplayName().compareTo( b.getDisplayName() ), a, b );
			}
		},
		LAST_ACTIVITY_ASC( "Last Activity (oldest first)" )
		{
			public int compare( User a, User b )
			{
				return compareByStandardSecondaries( a.getLastActivity().compareTo( b.getLastActivity() ), a, b );
			}
		},
		LAST_ACTIVITY_DESC( "Last Activity (most recent first)" )
		{
			public int compare( User a, User b )
			{
				// Descending order comes from swapping a and b in the primary comparison only;
				// tie-breaking by login and then ID stays ascending.
				return compareByStandardSecondaries( b.getLastActivity().compareTo( a.getLastActivity() ), a, b );
			}
		},;

		/////////////////////////////////////////////////////////////
		// Fields and methods from IDropDownItem
		/////////////////////////////////////////////////////////////

		private final String title;
		public String getValue() {
			return name();
		}
		public String getDisplayName() {
			return title;
		}
		public String getHelpText() {
			return null;
		}

		public static UserListSortOrder getFromValue( String value )
		{
			return SmartBearUtils.getEnumFromValue( UserListSortOrder.class, value, DEFAULT_USER_LIST_SORT );
		}

		private UserListSortOrder( String title )
		{
			this.title = title;
		}

		/////////////////////////////////////////////////////////////
		// Any ties are broken by the user's login, then by the user's ID.
		/////////////////////////////////////////////////////////////
		private static int compareByStandardSecondaries( int cmp, User a, User b )
		{
			// The primary result stands unless it is zero; for example, two users with equal last
			// activity and logins "bob" and "amy" sort with "amy" first, and only equal logins
			// fall through to the ID.
			if( cmp == 0 )
			{
				cmp = a.getLogin().compareTo( b.getLogin() );
				if( cmp == 0 )
					cmp = a.getId().compareTo( b.getId() );
			}

			return cmp;
		}
	}

	/**
	 * Each constant decides through includeUser whether a user appears in the table; print applies
	 * the chosen filter after the statistics are computed. SHOW_LOGGED_IN uses the floating-seat
	 * flag, the same test behind the "Logged in now" count.
	 */
	private enum UserListFilter implements IDropDownItem
	{
		/////////////////////////////////////////////////////////////
		// Enum members
		/////////////////////////////////////////////////////////////

		SHOW_ALL( "Show all users" )
		{
			public boolean includeUser( User user )
			{
				return true;
			}
		},
		HIDE_DISABLED( "Hide disabled users" )
		{
			public boolean includeUser( User user )
			{
				return user.isActive();
			}
		},
		SHOW_LOGGED_IN( "Show only logged-in users" )
		{
			public boolean includeUser( User user )
			{
				return user.isFloatingSeat();
			}
		},
		SHOW_ADMINS( "Show only administrators" )
		{
			public boolean includeUser( User user )
			{
				return user.isAdministrator();
			}
		},
		SHOW_NO_NAME( "Show users missing name" )
		{
			public boolean includeUser( User user )
			{
				return StringUtils.isBlank( user.getDisplayName() );
			}
		},
		SHOW_NO_EMAIL( "Show users missing email" )
		{
			public boolean includeUser( User user )
			{
				return StringUtils.isBlank( user.getEmail() );
			}
		},
		SHOW_NO_PHONE( "Show users missing phone number" )
		{
			public boolean includeUser( User user )
			{
				return StringUtils.isBlank( user.getPhone() );
			}
		},
		;

		/////////////////////////////////////////////////////////////
		// Fields and methods from IDropDownItem
		/////////////////////////////////////////////////////////////

		private final String title;

		/**
		 * @see com.welvitro.ccollab.datamodel.client.IDropDownItem#getValue()
		 */
		public String getValue()
		{
			return name();
		}

		/**
		 * @see com.welvitro.ccollab.datamodel.client.IDropDownItem#getDisplayName()
		 */
		public String getDisplayName()
		{
			return title;
		}

		/**
		 * @see com.welvitro.ccollab.datamodel.client.IDropDownItem#getHelpText()
		 */
		public String getHelpText()
		{
			return null;
		}

		public static UserListFilter getFromValue( String value )
		{
			return SmartBearUtils.getEnumFromValue( UserListFilter.class, value, DEFAULT_USER_LIST_FILTER );
		}

		private UserListFilter( String title )
		{
			this.title = title;
		}

		/**
		 * Every constant overrides this, so print can call includeUser on whichever filter is
		 * current.
		 */
		public abstract boolean includeUser( User user );
	}

	/**
	 * An inner class, so its constructor reads the outer page's current sort and filter; it must
	 * be built after doInit sets them. It submits by GET with no submit or revert buttons, each
	 * select submitting on change while preserving the scroll position.
	 */
	public class UserListOptionsForm extends Form
	{
		final InputSelect<UserListSortOrder> sortOrder;
		final InputSelect<UserListFilter> userFilter;

		public UserListOptionsForm()
		{
			super( "userOpts" );
			setMethod( "GET" );
			setHasSubmit( false );
			setHasRevert( false );
			setScrollPreserved( true );

			// Sort
			sortOrder = new InputSelect<UserListSortOrder>();
			sortOrder.setName( AdminUsers.PAGE_STATE_USER_LIST_SORT );
			sortOrder.setTitle( "Sort By" );
			sortOrder.addItems( UserListSortOrder.values() );
			sortOrder.setDefaultValue( currentSortOrder );
			sortOrder.setSubmitOnChange( true );
			addInput( sortOrder );

			// Filter
			userFilter = new InputSelect<UserListFilter>();
			userFilter.setName( AdminUsers.PAGE_STATE_USER_LIST_FILTER );
			userFilter.setTitle( "Filter" );
			userFilter.addItems( UserListFilter.values() );
			userFilter.setDefaultValue( currentUserFilter );
			userFilter.setSubmitOnChange( true );
			addInput( userFilter );
		}
	}

	private UserListOptionsForm userListOptionsForm;
}
