/*
 * Mixin for a replacement template id held as a boxed Integer, which may be null.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

public interface HasNewTemplateId {
    Integer getNewTemplateId();

    void setNewTemplateId(Integer newTemplateId);
}
