package com.welvitro.collaborator.json.interfaces.customfield;

/**
 * Same members as multi select: options and ordering, with no default value.
 */
public interface AdminCustomFieldConfigTreeSelect extends AdminCustomFieldConfigSelectCommon  {
}
