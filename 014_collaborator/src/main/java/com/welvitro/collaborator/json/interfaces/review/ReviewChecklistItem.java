/*
 * Describes one checklist entry: its id, the id of the review it belongs to, a title, and a
 * modification date kept as a string. It also holds the UserInfo of a user, a nullable checked
 * flag and custom field values.
 */
package com.welvitro.collaborator.json.interfaces.review;

import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettingsTarget;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;

import java.util.List;

public interface ReviewChecklistItem {
    Integer getId();

    void setId(Integer id);

    Integer getReviewId();

    void setReviewId(Integer reviewId);

    String getTitle();

    void setTitle(String title);

    String getDateModified();

    void setDateModified(String dateModified);

    UserInfo getUserInfo();

    void setUserInfo(UserInfo userInfo);

    Boolean isChecked();

    void setChecked(Boolean checked);

    /**
     * These values are CustomFieldSettingsTarget entries, while the parent ReviewChecklist holds
     * CustomFieldSettings.
     */
    List<CustomFieldSettingsTarget> getCustomFieldValue();

    void setCustomFieldValue(List<CustomFieldSettingsTarget> customFieldValue);
}
