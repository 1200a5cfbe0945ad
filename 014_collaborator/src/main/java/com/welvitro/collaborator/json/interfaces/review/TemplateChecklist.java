/*
 * A lighter checklist shape with an id, a title and a nullable enabled flag, but no items.
 */
package com.welvitro.collaborator.json.interfaces.review;

public interface TemplateChecklist {
    Integer getId();

    void setId(Integer id);

    String getTitle();

    void setTitle(String title);

    Boolean isEnabled();

    void setEnabled(Boolean enabled);
}
