/*
 * Contract for mirroring a remote system's groups locally: switching sync off, syncing from a map
 * of group names to member lists, and naming the parent group.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service.groups;

import com.welvitro.ccollab.datamodel.RemoteSystem;

import java.util.List;
import java.util.Map;

public interface RemoteSystemGroupService {

	void disableSyncedGroups(RemoteSystem remoteSystem);
	void syncGroups(RemoteSystem remoteSystem, Map<String, List<String>> groupToMembers);
	String createParentGroupName(RemoteSystem remoteSystem);
}
