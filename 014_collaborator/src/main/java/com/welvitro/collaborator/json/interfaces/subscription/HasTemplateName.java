/*
 * Mixin for a template name string, which HasTemplate joins with the id.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

public interface HasTemplateName {

    String getTemplateName();

    void setTemplateName(String templateName);

}
