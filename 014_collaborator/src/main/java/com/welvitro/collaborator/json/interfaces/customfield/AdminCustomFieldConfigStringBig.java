/*
 * Has the same properties as the shared string config, without the validator text that
 * AdminCustomFieldConfigString adds.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public interface AdminCustomFieldConfigStringBig extends AdminCustomFieldConfigStringCommon {
}
