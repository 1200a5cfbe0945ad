/*
 * Extends an action item with the review title, author, deadline, phase, creation and
 * last-activity dates, group title and custom-field map. These values line up with the
 * ActionItemColumn titles, and the constant adds a shared "cf_" prefix for custom-field naming.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IActionItem;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.Date;
import java.util.Map;

public interface IUnversionedActionItem extends IActionItem {
    public static final String CUSTOM_FIELD_PREFIX = "cf_";

    String getReviewTitle();

    String getAuthorText();

    Boolean isAuthorCurrentUser();

    Date getDeadline();

    Phase getPhase();

    Date getCreationDate();

    Date getLastActivityDate();

    String getGroupTitle();

    Map<String, String> getCustomFieldMap();
}
