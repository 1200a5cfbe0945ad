/*
 * Callback contract for an IDefectLogEntry's file version id and ILocator; the id is a boxed
 * Integer, so listeners should check for null before unboxing it.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.ILocator;

public interface IDefectLogEntryListener
{
	void fileVersionIdChanged(IDefectLogEntry source, Integer value);
	void locatorChanged(IDefectLogEntry source, ILocator value);
}
