package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.VersionType;
import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;

/**
 * Convenience methods for initializing all properties and events of IVersion
 * objects.
 * 
 * @see IVersionListener
 * @see IVersion
 */
public class VersionAdapter implements IVersionListener {
	
	/**
	 * Both callbacks are empty defaults, so a subclass overrides only what it needs.
	 */
	@Override
	public void titleChanged(IVersion version, String newTitle) {
	}

	@Override
	public void versionTypeChanged(IVersion version,
			VersionType newVersionType) {
	}
	
	/**
	 * Calls all callback methods to initialize the listener.
	 *  
	 * @param version IVersion object to be initialized by all callback methods
	 * @param listener IVersionListener with registered callback methods
	 */
	public static void init(IVersion version, IVersionListener listener) {
		// Both callbacks always fire, title first, with whatever the getters return.
		listener.titleChanged(version, version.getTitle());
		listener.versionTypeChanged(version, version.getVersionType());
	}
}
