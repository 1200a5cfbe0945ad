/*
 * Mixin for a replacement template name string, which HasNewTemplate joins with the id.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

public interface HasNewTemplateName {
    String getNewTemplateName();

    void setNewTemplateName(String newTemplateName);
}
