/*
 * Combines a template, with both name and id taken from HasTemplate, with a role, and adds nothing
 * else.
 */
package com.welvitro.collaborator.json.interfaces.subscription.request;

import com.welvitro.collaborator.json.interfaces.subscription.HasRole;
import com.welvitro.collaborator.json.interfaces.subscription.HasTemplate;

public interface TemplateRequest extends HasTemplate, HasRole {
}
