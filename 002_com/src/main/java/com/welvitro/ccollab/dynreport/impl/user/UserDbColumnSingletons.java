/*
 * Holds the shared column instances for user reports and builds the column and filter lists
 * offered for them. getAllColumns returns the fixed user columns in display order. getAllFilters
 * creates new filter objects over the same column singletons on every call. The date filters and
 * the activity filter take the caller's time zone, while the flag and group filters need none.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.DbFilterBoolean;
import com.welvitro.ccollab.dynreport.impl.DbFilterDate;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.util.DateFormats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

/**
 * Singletons for standard user columns (used for reporting).
 */
public final class UserDbColumnSingletons {
    public static final String GROUP_USER = "User";

    /**
     * Query the list of all supported database columns.
     *
     * @param engine the Engine in which to retrieve the list
     * @return List of all columns (that would appear in {@link com.welvitro.ccollab.datamodel.User Users} Reports)
     */
    public static List<IDbColumn> getAllColumns(Engine engine) {
        // A new modifiable list is built on every call, so a caller can reorder or extend it
        // without affecting other callers.
        List<IDbColumn> list = new ArrayList<IDbColumn>();
        list.add(USER_ID);
        list.add(USER_LOGIN);
        list.add(USER_NAME);
        list.add(USER_EMAIL);
        list.add(USER_PHONE);
        list.add(USER_LASTLOGIN);
        list.add(USER_LASTACTIVITY);
        list.add(USER_LASTLOGOUT);
        list.add(USER_ADMIN);
        list.add(USER_ENABLED);

        // The activity column comes last, after the ten plain user fields.
        list.add(USER_ACTIVITY);

        return list;
    }

    /** Numeric ID for User. */
    public static final IDbColumn USER_ID = new DbColumnUserId();

    /** Login for User. */
    public static final IDbColumn USER_LOGIN = new DbColumnUser("login");

    /** Full name for User. */
    public static final IDbColumn USER_NAME = new DbColumnUser("name");

    /** Email for User. */
    public static final IDbColumn USER_EMAIL = new DbColumnUser("email", "e-mail");

    /** Phone number for User. */
    public static final IDbColumn USER_PHONE = new DbColumnUser("phone");

    /** IsAdmin Flag. */
    public static final IDbColumn USER_ADMIN = new DbColumnUser("admin");

    /** IsActive Flag. */
    public static final IDbColumn USER_ENABLED = new DbColumnUser("active", "Enabled");

    /** Last Login Date. */
    public static final IDbColumn USER_LASTLOGIN =
            new DbColumnUser("lastlogin", new DataColumnDateTime("Last Login", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME));

    /** Last Activity Date. */
    public static final IDbColumn USER_LASTACTIVITY =
            new DbColumnUser("lastactivity", new DataColumnDateTime("Last Activity", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME));

    /** Last Logout Date. */
    public static final IDbColumn USER_LASTLOGOUT =
            new DbColumnUser("lastlogout", new DataColumnDateTime("Last Logout", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME));

    /** User activity. */
    public static final IDbColumn USER_ACTIVITY = new DbColumnUserActivity();

    /**
     * Each call returns a new date filter bound to the shared column singleton and the caller's
     * time zone.
     */
    public static DbFilterDate createUserLastLoginFilter(final TimeZone timeZone) {
        return new DbFilterDate(USER_LASTLOGIN, timeZone);
    }

    public static DbFilterDate createUserLastLogoutFilter(final TimeZone timeZone) {
        return new DbFilterDate(USER_LASTLOGOUT, timeZone);
    }

    public static DbFilterDate createUserLastActivityFilter(final TimeZone timeZone) {
       return new DbFilterDate(USER_LASTACTIVITY, timeZone);
    }

    public static DbFilterBoolean createUserEnabledFilter() {
        // Passes the labels Yes and No with the values Y and N. The admin filter below uses the
        // same pairs.
        return new DbFilterBoolean(USER_ENABLED, "Yes", "Y", "No", "N");
    }


    public static DbFilterBoolean createUserIsAdminFilter() {
        return new DbFilterBoolean(USER_ADMIN, "Yes", "Y", "No", "N");
    }


    /**
     * Matches users by membership in a selected group, in it or its direct child groups, or in any
     * of its descendants, following the SQL in DbFilterUserByGroupHierarchy.
     */
    public static DbFilterUserByGroupHierarchy createGroupFilter() {
        return new DbFilterUserByGroupHierarchy();
    }

    public static IDbFilter createUserActivityFilter(final TimeZone timeZone) {
        // USER_ACTIVITY is a DbColumnUserActivity, so every call makes the new filter call
        // registerFilter on that same shared column instance.
        return new DbFilterUserActivity(USER_ACTIVITY, timeZone);
    }

    /**
     * Returns a new list of new filters on each call, in this order: the three date filters, the
     * activity filter, the enabled and admin flag filters, then the group filter.
     */
    public static Collection<? extends IDbFilter> getAllFilters(Engine engine, final TimeZone timeZone) {
        ArrayList<IDbFilter> filters = new ArrayList<IDbFilter>();
        filters.add(createUserLastLoginFilter(timeZone));
        filters.add(createUserLastLogoutFilter(timeZone));
        filters.add(createUserLastActivityFilter(timeZone));
        filters.add(createUserActivityFilter(timeZone));

        filters.add(createUserEnabledFilter());
        filters.add(createUserIsAdminFilter());
        filters.add(createGroupFilter());
        return filters;
    }
}
