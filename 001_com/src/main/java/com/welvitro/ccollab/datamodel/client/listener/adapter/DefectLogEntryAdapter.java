package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;

/**
 * See {@link IDefectLogEntryListener} for documentation on each method
 */
public class DefectLogEntryAdapter implements IDefectLogEntryListener {
	/**
	 * fileVersionId is a boxed Integer, so a null value is possible here.
	 */
	@Override
	public void fileVersionIdChanged(IDefectLogEntry defectLogEntry,Integer fileVersionId) {
	}

	@Override
	public void locatorChanged(IDefectLogEntry defectLogEntry,ILocator locator) {
	}

	/**
	 * Initializes a property change listener by firing each property.  This gives the listener the initial starting
	 * state of the object.
	 *
	 * @param defectLogEntry the object being listened to
	 * @param listener the listener to populate
	 */
	public static void init(IDefectLogEntry defectLogEntry,IDefectLogEntryListener listener)
	{
		// The version ID is fired before the locator.
		listener.fileVersionIdChanged(defectLogEntry,defectLogEntry.getFileVersionId());
		listener.locatorChanged(defectLogEntry,defectLogEntry.getLocator());
	}
}
