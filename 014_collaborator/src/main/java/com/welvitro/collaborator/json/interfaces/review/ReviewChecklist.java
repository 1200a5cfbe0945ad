/*
 * Describes a checklist by its id, title and mandatory flag. It holds its items as
 * ReviewChecklistItem records and its custom fields as CustomFieldSettings.
 */
package com.welvitro.collaborator.json.interfaces.review;

import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettings;

import java.util.List;

public interface ReviewChecklist {
    Integer getId();

    void setId(Integer id);

    String getTitle();

    void setTitle(String title);

    /**
     * This returns a Boolean wrapper behind an is prefix, so the result can be null.
     */
    Boolean isMandatory();

    void setMandatory(Boolean mandatory);

    List<ReviewChecklistItem> getChecklistItems();

    void setChecklistItems(List<ReviewChecklistItem> checklistItems);

    List<CustomFieldSettings> getChecklistCustomFields();

    void setChecklistCustomFields(List<CustomFieldSettings> checklistCustomFields);
}
