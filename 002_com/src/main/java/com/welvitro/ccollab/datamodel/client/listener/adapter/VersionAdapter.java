package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;

public class VersionAdapter implements IVersionListener {
	
	@Override
	public void titleChanged(IVersion source, String newValue) {
	}

	/**
	 * This can be called by pattern 1 implementations for the drop-in replacement for a listener.
	 * 
	 * @param source the object to get member values from
	 * @param listener the listener to set
	 */
	public static void init(IVersion source, IVersionListener listener) {
		// Replays the current title as a change event, so a newly attached listener starts with
		// the present value.
		listener.titleChanged(source, source.getTitle());
	}

}
