/*
 * Mirrors a remote system's groups and their members into local groups that sit under one parent
 * group per remote system. syncGroups reads the existing groups through the Engine and makes sure
 * the parent exists and is active. It then creates or reactivates each remote group and reconciles
 * that group's users with the remote logins mapped to local users. Groups that are no longer
 * reported are detached and deactivated when no other group still contains them, and finally
 * everything is saved. disableSyncedGroups detaches all children and clears the remote system's
 * group id. Created groups get a generated GUID, the remote name as their LDAP DN, and a title
 * made unique with a numeric suffix.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service.groups;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemGroupInfo;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteUserMappingServiceImpl;
import com.welvitro.util.Hashing;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteSystemGroupServiceImpl implements RemoteSystemGroupService {

	public static final Log log = LogFactory.getLog(RemoteSystemGroupServiceImpl.class);

	/**
	 * All group and user reads and writes go through this engine.
	 */
	private Engine engine;

	public RemoteSystemGroupServiceImpl(Engine engine) {
		this.engine = engine;
	}

	@Override
	public void disableSyncedGroups(RemoteSystem remoteSystem) {
		// A group id of 0 means sync was never set up, so nothing is done and nothing is logged.
		if (remoteSystem.getGroupId() == 0) {
			return;
		}

		log.info("Group sync was disabled for remote system " + remoteSystem.getTitle());
		RemoteSystemGroupInfo existingGroupsInfo = engine.groupsByRemoteSystem(remoteSystem);
		// The id is cleared before the parent is checked, so the remote system stops pointing at a
		// group even when no parent is found.
		remoteSystem.setGroupId(0);
		GroupDescription parentGroup = existingGroupsInfo.getParentGroup();
		if (parentGroup == null) {
			return;
		}

		parentGroup.setActive(false);
		for (GroupDescription childGroup : existingGroupsInfo.getChildrenGroups()) {
			engine.groupMemberRemove(parentGroup, childGroup);
			// Counts the groups that still contain the child after it is removed from the parent;
			// zero means nothing else uses it, so it is deactivated.
			if (engine.groupsByChildGroup(childGroup).size() == 0) {
				childGroup.setActive(false);
			}
			log.info("Group sync: removed group '" + childGroup.getLdapDN() + "' for remote system " + remoteSystem.getTitle());
		}
	}

	@Override
	public void syncGroups(RemoteSystem remoteSystem, Map<String, List<String>> groupToMembers) {
		RemoteSystemGroupInfo existingGroupsInfo = engine.groupsByRemoteSystem(remoteSystem);
		// Holds a copy of all existing groups; each group that is processed is taken out, and
		// whatever remains is detached at the end.
		List<GroupDescription> groupsToDeactivate = Lists.newArrayList(existingGroupsInfo.getAllGroups());
		GroupDescription parentGroup = existingGroupsInfo.getParentGroup();

		// With no remote groups, the remote system is unlinked by setting its group id to 0, and
		// each child is detached from the parent.
		if (groupToMembers.isEmpty()) {
			if (parentGroup == null) {
				return;
			}

			// remove remaining children groups
			remoteSystem.setGroupId(0);
			for (GroupDescription childGroup : existingGroupsInfo.getChildrenGroups()) {
				engine.groupMemberRemove(parentGroup, childGroup);
				log.info("Group sync: removed group '" + childGroup.getLdapDN() + "' for remote system " + remoteSystem.getTitle());
			}
		} else {
			if (parentGroup == null) {
				// The parent is matched by LDAP DN before a new one is created, so an earlier
				// parent with the same name is reused; example: title "Main" gives "Main Parent
				// Group".
				String parentGroupName = createParentGroupName(remoteSystem);
				parentGroup = engine.getGroupByLdapDn(parentGroupName);
				if (parentGroup == null) {
					parentGroup = createGroup(engine, parentGroupName);
					parentGroup.setDescription("Synchronized Repo: " + remoteSystem.getJsonConfig().getRepoUri());
					log.info("Group sync: created parent group '" + parentGroup.getLdapDN() + "' for remote system " + remoteSystem.getTitle());
				} else if (!parentGroup.isActive()) {
					parentGroup.setActive(true);
					log.info("Group sync: activated parent group '" + parentGroup.getLdapDN() + "' for remote system " + remoteSystem.getTitle());
				}
				remoteSystem.setGroupId(parentGroup.getId());
			}

			// exclude parent group from groups to deactivate list
			groupsToDeactivate.remove(parentGroup);
		}

		// sync groups
		for (Map.Entry<String, List<String>> groupToMember : groupToMembers.entrySet()) {
			String remoteGroupName = groupToMember.getKey();

			// The group is looked up first among this system's existing groups and then globally
			// by LDAP DN, which lets a group from another source be adopted or reactivated.
			GroupDescription group = existingGroupsInfo.getGroup(remoteGroupName);
			if (group == null) {
				// find existing group and make it active
				group = engine.getGroupByLdapDn(remoteGroupName);
				if (group == null) {
					group = createGroup(engine, remoteGroupName);
					log.info("Group sync: created group '" + group.getLdapDN() + "' for remote system " + remoteSystem.getTitle());
				} else if (!group.isActive()) {
					group.setActive(true);
					log.info("Group sync: activated group '" + group.getLdapDN() + "' for remote system " + remoteSystem.getTitle());
				}
			}


			// add group to parent group
			if (!existingGroupsInfo.getChildrenGroups().contains(group)) {
				// The group is attached only if it is not already a child of the parent, so
				// existing links are not added twice.
				engine.groupMemberAdd(parentGroup, group, true);
			}

			// sync users
			List<User> existingMembers = engine.usersByGroup(group);
			List<String> remoteMembers = groupToMember.getValue();
			// The remote member names are mapped to local users, and only those mapped users take
			// part in the comparison below.
			List<User> mappedRemoteMembers = new RemoteUserMappingServiceImpl(engine).getUsers(remoteMembers,remoteSystem);
			for (User remoteMember : mappedRemoteMembers) {
				if (!existingMembers.isEmpty() && existingMembers.contains(remoteMember)) {
					continue;
				}
				engine.groupMemberAdd(group, remoteMember, true);
				log.info("Group sync: added user '" + remoteMember.getLogin() + "' to group '" + group.getLdapDN() + "' for remote system " + remoteSystem.getTitle());
			}
			// Any current member that is not in the mapped remote list is removed, including users
			// who were added locally by other means.
			for (User existingMember : existingMembers) {
				if (!mappedRemoteMembers.contains(existingMember)) {
					engine.groupMemberRemove(group, existingMember);
					log.info("Group sync: removed user '" + existingMember.getLogin() + "' from group '" + group.getLdapDN() + "' for remote system " + remoteSystem.getTitle());
				}
			}

			// group was processed so exclude it from "deactivation" list
			groupsToDeactivate.remove(group);
		}

		// Groups that are no longer reported remotely are detached from the parent and deactivated
		// only if no other group contains them.
		for (GroupDescription existingGroup : groupsToDeactivate) {
			engine.groupMemberRemove(parentGroup, existingGroup);
			if (engine.groupsByChildGroup(existingGroup).size() == 0) {
				existingGroup.setActive(false);
			}
			log.info("Group sync: removed group '" + existingGroup.getLdapDN() + "' for remote system " + remoteSystem.getTitle());
		}

		engine.saveAll();
	}

	@Override
	public String createParentGroupName(RemoteSystem remoteSystem) {
		return remoteSystem.getTitle() + " Parent Group";
	}

	private GroupDescription createGroup(Engine engine, String name) {
		// The group is created under a fresh GUID, and the readable name becomes its LDAP DN,
		// which the sync later matches on.
		GroupDescription group = engine.groupCreateSync(Hashing.getGuid());
		group.setTitle(getUniqueGroupTitle(engine, name));
		group.setLdapDN(name);
		group.setSource(GroupDescription.GroupSource.REMOTE_SYSTEM);
		group.save(true);
		return group;
	}

	/**
	 * Tries the title itself and then the title with suffixes 1 to 99; example: if "Devs" and
	 * "Devs1" are taken, it returns "Devs2". If all of them are taken, the plain title is
	 * returned, even though it is not unique.
	 */
	private String getUniqueGroupTitle(Engine engine, String title) {
		if (engine.getGroupsCountByTitle(title) == 0) {
			return title;
		}
		for (int i = 1; i < 100; i++) {
			String candidateTitle = title + i;
			if (engine.getGroupsCountByTitle(candidateTitle) == 0) {
				return candidateTitle;
			}
		}
		return title;
	}
}
