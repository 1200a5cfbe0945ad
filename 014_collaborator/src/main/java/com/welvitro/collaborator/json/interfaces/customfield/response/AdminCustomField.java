/*
 * Describes a custom field in a response: the base properties with the common config type, plus an
 * Integer id.
 */
package com.welvitro.collaborator.json.interfaces.customfield.response;

import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldBase;

public interface AdminCustomField extends AdminCustomFieldBase, HasId {
}
