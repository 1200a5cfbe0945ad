/*
 * Decides whether one action item matches a free-text dashboard search for a given user. The query
 * is lower-cased and trimmed once, then tested against item fields through small helpers. Text and
 * formatted dates match by substring, and the review id matches only exactly. The user's dashboard
 * column list decides which fields are searched, and a custom field counts only when its key is
 * one of those columns.
 */
package com.welvitro.ccollab.datamodel.filter.actionItemsFilter;

import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.unversioned.ActionItemColumn;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ActionItemsFilter implements IActionItemsFilter {
    @Override
    public boolean filter(String queryStr, IUnversionedActionItem actionItem, User user) {
        // A null or empty query matches every item. A query of only spaces passes this check but
        // trims to empty, so it then matches any item with a non-null title.
        if (StringUtils.isEmpty(queryStr)) {
            return true;
        }
        String caseIgnoreQuery = queryStr.toLowerCase().trim();
        List<String> dashboardColumns = user.getDashboardColumns();
        // With no stored column list, a fixed set is searched: title, author, next action, role
        // and review id.
        if (dashboardColumns == null) {
            return checkString(actionItem.getReviewTitle(), caseIgnoreQuery) ||
                    checkString(actionItem.getAuthorText(), caseIgnoreQuery) ||
                    checkString(actionItem.getNextActionText(), caseIgnoreQuery) ||
                    checkString(actionItem.getRoleText(), caseIgnoreQuery) ||
                    checkInteger(actionItem.getReviewId(), caseIgnoreQuery);
        } else if (dashboardColumns.isEmpty()) {
            // An empty column list narrows the search to the title and the review id.
            return checkString(actionItem.getReviewTitle(), caseIgnoreQuery) ||
                    checkInteger(actionItem.getReviewId(), caseIgnoreQuery);
        } else {
            // Title and id are always searched. Every other field counts only when its column
            // title is in the user's list, and the Progress column searches the next-action text.
            return checkString(actionItem.getReviewTitle(), caseIgnoreQuery) || checkInteger(actionItem.getReviewId(), caseIgnoreQuery) ||
					(dashboardColumns.contains(ActionItemColumn.AUTHOR.getTitle()) && checkString(actionItem.getAuthorText(), caseIgnoreQuery)) ||
                    (dashboardColumns.contains(ActionItemColumn.PROGRESS.getTitle()) && checkString(actionItem.getNextActionText(), caseIgnoreQuery)) ||
                    (dashboardColumns.contains(ActionItemColumn.ROLE.getTitle()) && checkString(actionItem.getRoleText(), caseIgnoreQuery)) ||
                    (dashboardColumns.contains(ActionItemColumn.CREATION_DATE.getTitle()) && checkDate(actionItem.getCreationDate(), caseIgnoreQuery, user)) ||
                    (dashboardColumns.contains(ActionItemColumn.DEADLINE.getTitle()) && checkDate(actionItem.getDeadline(), caseIgnoreQuery, user)) ||
                    (dashboardColumns.contains(ActionItemColumn.LAST_ACTIVITY.getTitle()) && checkDateTime(actionItem.getLastActivityDate(), caseIgnoreQuery, user)) ||
                    (dashboardColumns.contains(ActionItemColumn.GROUP.getTitle()) && checkString(actionItem.getGroupTitle(), caseIgnoreQuery)) ||
                    (dashboardColumns.contains(ActionItemColumn.PHASE.getTitle()) && checkString(actionItem.getPhase().getName(), caseIgnoreQuery)) ||
                    checkCustomFieldMap(actionItem.getCustomFieldMap(), caseIgnoreQuery, dashboardColumns);
        }
    }

    private boolean checkString(String string, String caseIgnoreQuery) {
        // Null fields never match. Only the field is lower-cased here, so matching ignores case
        // only because the caller already lower-cased the query.
        return string != null && string.toLowerCase().contains(caseIgnoreQuery);
    }

    private boolean checkInteger(Integer value, String caseIgnoreQuery) {
        // Ids compare exactly, not by substring: the query "12" matches review 12 but not review
        // 123.
        return value != null && value.toString().equals(caseIgnoreQuery);
    }

    /**
     * The date is formatted with this user's settings before the substring test. The formatted
     * text is lower-cased, as in checkString.
     */
    private boolean checkDate(Date value, String caseIgnoreQuery, User user) {
        return value != null && user.getFormattedDate(value).toLowerCase().contains(caseIgnoreQuery);
    }

    private boolean checkDateTime(Date value, String caseIgnoreQuery, User user) {
        // Works like checkDate, but the text it searches comes from the user's date-time
        // formatting.
        return value != null && user.getFormattedDateTime(value).toLowerCase().contains(caseIgnoreQuery);
    }

    private boolean checkCustomFieldMap(Map<String, String> customFieldMap, String caseIgnoreQuery, List<String> dashboardColumn) {
        // A custom field matches when its key is one of the user's columns and its value contains
        // the query. An empty map yields false.
        return customFieldMap.entrySet().stream().anyMatch(entry ->
                dashboardColumn.contains(entry.getKey()) && checkString(entry.getValue(), caseIgnoreQuery)
        );
    }
}
