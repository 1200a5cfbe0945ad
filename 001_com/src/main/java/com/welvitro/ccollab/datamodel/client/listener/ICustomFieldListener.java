/*
 * Callback contract reporting a changed ICustomField on an ICustomFieldTarget; the value names
 * come in a HashSet, so each name appears at most once.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;

import java.util.HashSet;

public interface ICustomFieldListener
{
	void customFieldChanged(ICustomFieldTarget source, ICustomField customField, HashSet<String> valueNames);
}
