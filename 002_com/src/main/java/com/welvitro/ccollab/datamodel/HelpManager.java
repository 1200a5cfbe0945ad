/*
 * Maps each online-help topic to a section key and builds help URLs from those keys. A key is a
 * page name, sometimes with a "#anchor" suffix (see HELP_SERVER_LICENSING_GRACE and the two
 * review-create keys). getUrlToHelpPage splits off the anchor, turns the page name's dashes into
 * underscores, and puts the result after "manual/index.html?" under the server base URL. The class
 * holds only constants and one static method, so it keeps no state.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.util.PathUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Internal class used to manage online help.
 */
public final class HelpManager
{
	//
	// online help constants
	//
	public static final String HELP_OVERVIEW = "overview";
	public static final String HELP_OVERVIEW_MOVING_PARTS = "moving-parts";

	public static final String HELP_OVERVIEW_REVIEW_EXAMPLE = "review-description";
	public static final String HELP_CONTACT_US = "contact-us";

	public static final String HELP_ADMIN_ARCHIVE			= "admin-archive";
	public static final String HELP_ADMIN_CUSTOM_FIELDS		= "admin-customfields";
	public static final String HELP_ADMIN_EMAIL				= "admin-email";
	public static final String HELP_ADMIN_GENERAL			= "admin-general";
	public static final String HELP_ADMIN_ROLES				= "admin-roles";
	public static final String HELP_ADMIN_TRIGGERS			= "admin-triggers";
	public static final String HELP_ADMIN_REMOTE_SYSTEM		= "admin-remote-systems";
	public static final String HELP_ADMIN_USERS				= "admin-users";
	public static final String HELP_ADMIN_GROUPS			= "admin-groups";
	public static final String HELP_ADMIN_WORKFLOW			= "admin-workflow";
	public static final String HELP_ADMIN_STATUS			= "admin-status";
	public static final String HELP_ADMIN_VARIABLE_SUBSTITUTIONS		= "admin-var-subst";
	/**
	 * This key already uses underscores, so the dash-to-underscore step in getUrlToHelpPage leaves
	 * it unchanged.
	 */
	public static final String HELP_NOTIFICATION_TEMPLATES	= "admin_notification_templates";

	public static final String HELP_ADMIN_CHECKLISTS 		= "checklists";
    
	public static final String HELP_CMDLINE_CMDS			= "cmdline-commands";
	public static final String HELP_CMDLINE_CONFIGURE		= "cmdline-configure";
	public static final String HELP_CMDLINE_OVERVIEW		= "cmdline-overview";
	public static final String HELP_CMDLINE_TROUBLESHOOTING	= "cmdline-troubleshooting";

	public static final String HELP_SERVER_BACKUP			= "server-backup";

	public static final String HELP_SERVER_INSTALL			= "server-install";
	public static final String HELP_SERVER_LDAP				= "server-ldap";
	public static final String HELP_SERVER_LICENSING		= "server-licensing";
	/**
	 * Resolves to "server-licensing#grace", so the URL opens the licensing page at the grace
	 * anchor.
	 */
	public static final String HELP_SERVER_LICENSING_GRACE	= HELP_SERVER_LICENSING + "#grace";
	public static final String HELP_SERVER_NETWORKING		= "server-networking";
	public static final String HELP_SERVER_PLATFORM			= "server-platform";
	public static final String HELP_SERVER_TECHNICAL		= "server-technical";
	public static final String HELP_SERVER_TROUBLESHOOTING  = "server-troubleshooting";
	public static final String HELP_SERVER_UPGRADE			= "server-upgrade";

	public static final String HELP_DATABASE_HYPERSONIC = "database-hypersonic";
	public static final String HELP_DATABASE_INSTALL = "database-install";
	public static final String HELP_DATABASE_MSSQL = "database-mssql";
	public static final String HELP_DATABASE_MYSQL = "database-mysql";

	public static final String HELP_WEBSITE_OVERVIEW = "ws-overview";
	public static final String HELP_WEBSITE_REVIEW = "ws-review";
	public static final String HELP_WEBSITE_ACTIONITEMS = "ws-review-actionitem";
	public static final String HELP_WEBSITE_SEARCH = "ws-search";
	public static final String HELP_WEBSITE_REPORTS = "ws-report";
	public static final String HELP_WEBSITE_REVIEW_CREATE = "ws-review-create";
	/**
	 * Anchored keys like this one and the next keep their "#..." part after the page name is
	 * rewritten, so the anchor text keeps its dashes.
	 */
	public static final String HELP_WEBSITE_REVIEW_CREATE_CUSTOM_FIELDS = HELP_WEBSITE_REVIEW_CREATE + "#custom-fields";
	public static final String HELP_WEBSITE_REVIEW_CREATE_ATTACH_MATERIALS = HELP_WEBSITE_REVIEW_CREATE + "#review-materials";
	public static final String HELP_WEBSITE_REVIEW_SIDEBYSIDE = "ws-review-sidebyside";
	public static final String HELP_WEBSITE_REVIEW_SUMMARY = "ws-review-summary";
	/**
	 * Has the same value as HELP_WEBSITE_REVIEW_SIDEBYSIDE, so both open the same page.
	 */
	public static final String HELP_WEBSITE_REVIEW_CHAT = "ws-review-sidebyside";

	public static final String HELP_USER_OVERVIEW = "ws-user";
	public static final String HELP_USER_LOGIN = "ws-user-login";
	public static final String HELP_USER_PREFS = "ws-user-prefs";

	public static final String HELP_INTEGRATION_OVERVIEW = "integration-overview";

	public static final String HELP_ECLIPSE_OVERVIEW = "eclipse-overview";
	public static final String HELP_PERFORCE_OVERVIEW = "perforce-overview";

	public static final String HELP_GUI_CLIENT_OVERVIEW = "ccollabgui";

	/**
	 * Holds a full URL, not a section key like the other constants.
	 */
	public static final String HELP_CODEREVIEWER = "http://www.helpsite.example";

	/**
	 * Example: section "ws-review-create#custom-fields" has '#' at index 16, so the page name is
	 * "ws_review_create" and the path is "manual/index.html?ws_review_create.html#custom-fields",
	 * which is then joined onto serverBaseUrl.
	 */
	public static final String getUrlToHelpPage(final String serverBaseUrl, final String section) {
		String pagePath = "manual/index.html";
		// A null or empty section leaves this default, so the URL points at the manual's index
		// page.
		if (!StringUtils.isEmpty(section)) {
			// help section can contain "anchor"
			final int hashPos = section.indexOf('#');
			String pageName;

			// Only a '#' after the first character splits off an anchor; at index 0 or when
			// absent, the whole section is the page name.
			if (hashPos > 0) {
				pageName = section.substring(0, hashPos);
			} else {
				pageName = section;
			}

			// file names use underscores instead of dashes
			pageName = StringUtils.replaceChars(pageName, '-', '_');

			// build the URL
			pagePath = pagePath + "?" + pageName + ".html";
			// The anchor goes after ".html" so that it stays a fragment of the final URL.
			if (hashPos > 0) {
				pagePath = pagePath + section.substring(hashPos);
			}
		}
		// PathUtils joins the base URL and the relative path with '/' as the separator.
		return PathUtils.joinPaths(serverBaseUrl, pagePath, '/');
	}
}
