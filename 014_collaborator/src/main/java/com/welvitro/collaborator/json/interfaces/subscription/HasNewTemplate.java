/*
 * Joins the replacement template id and name mixins into one type, so TemplateEditRequest gets
 * both.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

public interface HasNewTemplate extends HasNewTemplateId, HasNewTemplateName {
}
