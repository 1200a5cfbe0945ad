/*
 * Joins the template name and id mixins into one type, so TemplateRequest carries both members.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

public interface HasTemplate extends HasTemplateName, HasTemplateId {
}
