/*
 * A marker interface with no members, so implementors must provide nothing.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service.caching;

public interface CachedRemoteSystemConfig {
	
}
