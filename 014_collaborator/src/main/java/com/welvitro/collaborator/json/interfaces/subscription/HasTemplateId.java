/*
 * Mixin for a template id held as a boxed Integer, which may be null.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

public interface HasTemplateId {
    Integer getTemplateId();

    void setTemplateId(Integer templateId);
}
