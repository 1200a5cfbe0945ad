/*
 * Combines a replacement template, with both id and name taken from HasNewTemplate, with a
 * replacement role.
 */
package com.welvitro.collaborator.json.interfaces.subscription.request;

import com.welvitro.collaborator.json.interfaces.subscription.HasNewRole;
import com.welvitro.collaborator.json.interfaces.subscription.HasNewTemplate;

public interface TemplateEditRequest extends HasNewTemplate, HasNewRole {
}
