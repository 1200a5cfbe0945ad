package com.welvitro.ccollab.datamodel;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.GroupDescription.GroupType;
import com.welvitro.ccollab.datamodel.GroupSyncXMLParser.GroupInfo;
import com.welvitro.ccollab.datamodel.GroupSyncXMLParser.IMemberTypeVisitor;
import com.welvitro.ccollab.datamodel.GroupSyncXMLParser.Member;
import com.welvitro.ccollab.datamodel.MetaDataDescription.Type;
import com.welvitro.collections.ClosureReturn;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Data-model entry point for group hierarchy queries, group sync from XML, review-changelist joins
 * and metadata descriptions. Persistence and query criteria go through engineImpl.
 */
public final class Engine
{
	private static final Log log = LogFactory.getLog(Engine.class);

	private final IEngineImplementation engineImpl;

	/**
	 * Given some groups, get all of the Parent:Child relationships in which both the parent and the child are among those groups.
	 * 
	 * @param groups
	 *            seed groups, must be valid objects
	 * @return an {@code Iterable} containing the parent:child relationships between the specified groups
	 */
	private Iterable<GroupGroups> groupsRelate(Collection<GroupDescription> groups)
	{
		// Duplicates in the input collapse here, and the HashSet result drops duplicate
		// relationships.
		Set<Integer> deDupGroups = new HashSet<>(getIds(groups));
		Set<GroupGroups> relatedGroupGroups = new HashSet<>();
		// for many groups, filter all relationships in memory instead of querying by id lists
		if (deDupGroups.size() > 3000)
		{
			for (GroupGroups gg : getObjectIterable(this, GroupGroupsData.class, engineImpl.createMap()))
			{
				Integer parentId = gg.getParentId();
				Integer childId = gg.getChildId();
				if (deDupGroups.contains(parentId) && deDupGroups.contains(childId))
					relatedGroupGroups.add(gg);
			}
		}
		else
		{
			// A relationship matches only when both its parent id and its child id are in the set.
			Map criteria = engineImpl.createMap();
			criteria.put("childId-in", deDupGroups);
			criteria.put("parentId-in", deDupGroups);
			Iterables.addAll(relatedGroupGroups, getObjectIterable(this, GroupGroupsData.class, criteria));
		}
		return relatedGroupGroups;
	}

	/**
	 * Given some groups, determine how each of those groups relates to its immediate parents
	 * 
	 * @param groups
	 *            seed groups
	 * @return map of the passed-in groups to their immediate parents among the passed-in groups; groups without such parents map to an empty set
	 */
	public Map<GroupDescription, Set<GroupDescription>> groupsRelateParents(Collection<GroupDescription> groups)
	{
		Map<GroupDescription, Set<GroupDescription>> parentsMap = new HashMap<GroupDescription, Set<GroupDescription>>();
		for (GroupGroups groupGroup : groupsRelate(groups))
		{
			GroupDescription parentGroup = groupGroup.getParent();
			GroupDescription childGroup = groupGroup.getChild();
			if (!parentsMap.containsKey(childGroup))
				parentsMap.put(childGroup, new HashSet<GroupDescription>());
			parentsMap.get(childGroup).add(parentGroup);
		}
		// groups without parents get an empty set
		for (GroupDescription group : Sets.symmetricDifference(Sets.newHashSet(groups), Sets.newHashSet(parentsMap.keySet())))
		{
			// Groups without parents get an immutable empty set. The other values are mutable
			// HashSets.
			parentsMap.put(group, Collections.<GroupDescription> emptySet());
		}
		return parentsMap;
	}

	/**
	 * Given some groups, determine how each of those groups relates to its immediate children
	 * 
	 * @param groups
	 *            seed groups
	 * @return map of the passed-in groups to their immediate children among the passed-in groups; groups without such children map to an empty set
	 */
	public Map<GroupDescription, Set<GroupDescription>> groupsRelateChildren(Collection<GroupDescription> groups)
	{
		Map<GroupDescription, Set<GroupDescription>> childrenMap = new HashMap<GroupDescription, Set<GroupDescription>>();
		for (GroupGroups groupGroup : groupsRelate(groups))
		{
			GroupDescription parentGroup = groupGroup.getParent();
			GroupDescription childGroup = groupGroup.getChild();
			if (!childrenMap.containsKey(parentGroup))
				childrenMap.put(parentGroup, new HashSet<GroupDescription>());
			childrenMap.get(parentGroup).add(childGroup);
		}
		// Iterating a copy keeps the view from being backed by childrenMap's live key set, which
		// the loop below modifies.
		Map<GroupDescription, Set<GroupDescription>> childrenMapCopy = new HashMap<GroupDescription, Set<GroupDescription>>();
		childrenMapCopy.putAll(childrenMap);
		// groups without children get an empty set
		for (GroupDescription group : Sets.symmetricDifference(Sets.newHashSet(groups), childrenMapCopy.keySet()))
		{
			// Groups without children get an immutable empty set.
			childrenMap.put(group, Collections.<GroupDescription> emptySet());
		}
		return childrenMap;
	}

	/**
	 * Sync a group XML file to the local group database
	 * 
	 * @param syncXml
	 *            group xml to sync
	 * @param deleteGroups
	 *            whether to delete or deactivate sync groups no longer present in the xml
	 * @param createUsers
	 *            set to true to create new users as needed when sync-ing groups
	 * @param actor
	 *            user performing the sync
	 * @throws GroupSyncException
	 * @throws DataModelException
	 *             if groups end up in an inconsistent state
	 */
	public void groupSync(InputSource syncXml, boolean deleteGroups, boolean createUsers, User actor) throws GroupSyncException
	{
		// With a proxy present the raw XML bytes are forwarded and nothing runs locally. actor is
		// not passed on. The byte stream takes precedence over the character stream.
		if (getImplProxy() != null)
		{
			byte[] syncXmlBytes;
			try
			{
				InputStream byteStream = syncXml.getByteStream();
				if (byteStream != null)
					syncXmlBytes = IOUtils.toByteArray(byteStream);
				else
					syncXmlBytes = IOUtils.toByteArray(syncXml.getCharacterStream());
			}
			catch (IOException e)
			{
				throw new GroupSyncException("Problem reading xml: " + e.getMessage(), e);
			}
			getImplProxy().groupSync(syncXmlBytes, deleteGroups, createUsers);
			return;
		}

		Map<GroupInfo, List<Member>> newGroupData;
		try
		{
			newGroupData = GroupSyncXMLParser.parse(syncXml);
		}
		catch (IOException e)
		{
			throw new GroupSyncException("Problem reading xml to sync to: " + e.getMessage(), e);
		}
		catch (SAXException e)
		{
			throw new GroupSyncException("Problem parsing xml to sync to: " + e.getMessage(), e);
		}

		// Captured before any change, so both the update decision and the add/remove of all-users
		// compare against the state at sync start.
		GroupDescription allUsersGroup = groupFindBuiltIn(GroupType.ALL_USERS);
		Set<GroupDescription> groupsWithAllUsers = new HashSet<GroupDescription>(groupsByChildGroup(allUsersGroup));

		// figure out which to create, which just need updating, and which we can carry over with no changes
		Set<GroupDescription> carryoverGroups = new HashSet<GroupDescription>(newGroupData.size());
		Set<GroupInfo> groupsToCreate = new HashSet<GroupInfo>(newGroupData.size());
		Map<GroupDescription, GroupInfo> groupsToUpdate = new HashMap<GroupDescription, GroupInfo>(newGroupData.size());

		Set<String> futureGroupGuids = new HashSet<String>(newGroupData.size());
		for (GroupInfo groupInfo : newGroupData.keySet())
		{
			futureGroupGuids.add(groupInfo.guid);
			GroupDescription g = groupByGuid(groupInfo.guid);
			if (g == null)
			{
				groupsToCreate.add(groupInfo);
			}
			else
			{
				// A guid owned by a non-SYNC group aborts the sync before anything is written.
				if (g.getType() != GroupType.SYNC)
					throw new GroupSyncException("Error: Can't update group with guid '" + groupInfo.guid + "' because it wasn't originally created by a sync operation.");
				// The membership flag counts as a change even when every stored field matches,
				// because all-users membership lives in the hierarchy and not on the group.
				// groupsWithAllUsers was captured before any change is made in this sync.
				if (!groupInfo.correctFor(g) || groupInfo.includesAllUsers.booleanValue() != groupsWithAllUsers.contains(g))
					groupsToUpdate.put(g, groupInfo);
				else
					carryoverGroups.add(g);
			}
		}

		// find the leftover groups -- they'll either be deleted or deactivated
		Set<GroupDescription> groupsToRemove = new HashSet<GroupDescription>(30);
		// SYNC groups neither carried over nor updated are absent from the XML. When deleting,
		// every such group must be deletable or the sync stops before any change.
		for (GroupDescription g : groupsByType(GroupType.SYNC))
		{
			if (!carryoverGroups.contains(g) && !groupsToUpdate.containsKey(g))
			{
				String deleteFailureMessage = g.getWhyCanNotDelete(actor);
				if (deleteGroups && deleteFailureMessage != null)
				{
					throw new GroupSyncException("Error: Can't delete group '" + g.getDisplayName() + "': " + deleteFailureMessage);
				}
				groupsToRemove.add(g);
			}
		}

		// gather the XML info for each group
		Map<GroupInfo, List<Member>> membersToAdd = new HashMap<GroupInfo, List<Member>>(newGroupData.size());
		Map<GroupDescription, Set<User>> usersToRemove = new HashMap<GroupDescription, Set<User>>(newGroupData.size());
		Set<Member> usersToCreate = new HashSet<Member>(300);
		Map<GroupDescription, Set<GroupDescription>> subgroupsToRemove = new HashMap<GroupDescription, Set<GroupDescription>>(newGroupData.size());
		Map<GroupDescription, Set<User>> groupAdminsToRemove = Maps.newHashMap();
		
		// A mutable holder is needed because the anonymous visitors can only capture effectively
		// final locals.
		final ClosureReturn<Integer> ignoredUsers = ClosureReturn.create(0);

		// Every check that can throw GroupSyncException runs before line 333. A rejected XML
		// therefore leaves the database untouched, and no group, user or membership is changed.
		for (Map.Entry<GroupInfo, List<Member>> entry : newGroupData.entrySet())
		{
			final GroupInfo groupInfo = entry.getKey();
			List<Member> memberInfo = entry.getValue();

			// setup local tracking vars
			final List<Member> newMembers = new ArrayList<Member>(memberInfo.size());
			final Set<User> usersToRemoveFromThisGroup = new HashSet<User>();
			final Set<User> groupAdminsToRemoveFromThisGroup = new HashSet<User>();
			final Set<GroupDescription> groupsToRemoveFromThisGroup = new HashSet<GroupDescription>();
			GroupDescription g = groupByGuid(groupInfo.guid);
			// The removal sets start as the group's current admins, users and subgroups. Each
			// member listed in the XML is struck from them or queued as new, so what is left is
			// exactly the membership the XML no longer lists. For a group not yet created they
			// stay empty.
			if (g != null)
			{
				if (g.getType() != GroupType.SYNC)
					throw new GroupSyncException("Error: Can't update group '" + groupInfo.guid + "' since it wasn't originally created by sync.");
				groupAdminsToRemoveFromThisGroup.addAll(usersGroupAdmins(g));
				usersToRemoveFromThisGroup.addAll(usersByGroup(g));
				groupsToRemoveFromThisGroup.addAll(groupsByParentGroup(g));
				// book keeping for the allUsersGroup membership handling below
				groupsToRemoveFromThisGroup.remove(allUsersGroup);
			}

			for (final Member member : memberInfo)
			{
				GroupSyncException exception = member.type.accept(new IMemberTypeVisitor<GroupSyncException>() {
					@Override
					public GroupSyncException visitGroupAdmin()
					{
						User u = userByLogin(member.name);
						if (u == null)
						{
							if (!createUsers)
								ignoredUsers.set(ignoredUsers.get() + 1);
							else
							{
								usersToCreate.add(member);
								newMembers.add(member);
							}
						}
						else if (groupAdminsToRemoveFromThisGroup.contains(u))
							groupAdminsToRemoveFromThisGroup.remove(u);
						else
							newMembers.add(member);
						
						return null;
					}
					
					@Override
					public GroupSyncException visitUser()
					{
						User u = userByLogin(member.name);
						if (u == null)
						{
							if (!createUsers)
								ignoredUsers.set(ignoredUsers.get() + 1);
							else
							{
								usersToCreate.add(member);
								newMembers.add(member);
							}
						}
						else if (usersToRemoveFromThisGroup.contains(u))
							usersToRemoveFromThisGroup.remove(u);
						else
							newMembers.add(member);
						
						return null;
					}
					
					@Override
					public GroupSyncException visitGroup()
					{
						GroupDescription sub = groupByGuid(member.name);
						if (sub == null)
						{
							// An unknown guid is accepted only if it is one of the groups this
							// sync will create. Its link is added after creation, when groupByGuid
							// can find it.
							if (!futureGroupGuids.contains(member.name))
								return new GroupSyncException("Error: Can't set non-existent group '" + member.name + "' as child group");
							else
								newMembers.add(member);
						}
						else
						{
							if (groupsToRemoveFromThisGroup.contains(sub))
								groupsToRemoveFromThisGroup.remove(sub);
							else
							{
								// An existing SYNC group missing from the XML will be deleted or
								// deactivated, so it may not become a child. Groups of other types
								// can be linked freely.
								if (!futureGroupGuids.contains(member.name) && sub.getType() == GroupType.SYNC)
									return new GroupSyncException("Error: Can't set group '" + member.name + "' as child group because it's scheduled for removal.");
								newMembers.add(member);
							}
						}

						return null;
					}
				});
				
				// The visitor returns the exception rather than throwing it, and it is thrown
				// here. The first bad member aborts the whole sync.
				if (exception != null)
					throw exception;
			}

			membersToAdd.put(groupInfo, newMembers);
			// For groups still to be created g is null, so these maps hold a null key with empty
			// sets. Several new groups overwrite the same entry harmlessly, and the removal loops
			// below do nothing for it.
			groupAdminsToRemove.put(g, groupAdminsToRemoveFromThisGroup);
			usersToRemove.put(g, usersToRemoveFromThisGroup);
			subgroupsToRemove.put(g, groupsToRemoveFromThisGroup);
		}
		
		if (ignoredUsers.get() > 0)
			log.info("Error: Ignoring " + ignoredUsers + " member-users due to lack of the create-users flag.");

		for (GroupDescription group : groupsToRemove)
		{
			if (deleteGroups)
				groupDelete(group, actor);
			else
				group.setActive(false);
		}

		for (GroupInfo groupInfo : groupsToCreate)
		{
			GroupDescription newGroup = groupCreateSync(groupInfo.guid);
			groupsToUpdate.put(newGroup, groupInfo);
		}

		// New groups must be saved before the removal and update passes below. The member-add pass
		// looks them up again by guid.
		saveAll();

		for (Map.Entry<GroupDescription, GroupInfo> entry : groupsToUpdate.entrySet())
		{
			GroupDescription group = entry.getKey();
			GroupInfo info = entry.getValue();
			// The title is always overwritten. The other attributes change only when the XML
			// supplies them.
			group.setTitle(info.title);
			if (info.description != null)
				group.setDescription(info.description);
			if (info.reportingOnly != null)
				group.setReportingOnly(info.reportingOnly);
			if (info.reviewPool != null)
				group.setReviewPool(info.reviewPool);
			if (info.enabled != null)
				group.setActive(info.enabled);
			// A null flag leaves all-users membership as it is. true adds the all-users group as a
			// child, and false removes it.
			if (info.includesAllUsers != null && info.includesAllUsers.booleanValue() != groupsWithAllUsers.contains(group))
			{
				if (info.includesAllUsers)
					groupMemberAdd(group, allUsersGroup);
				else
					groupMemberRemove(group, allUsersGroup);
			}
		}

		for (Map.Entry<GroupDescription, Set<GroupDescription>> entry : subgroupsToRemove.entrySet())
		{
			GroupDescription group = entry.getKey();
			Set<GroupDescription> subgroups = entry.getValue();
			for (GroupDescription subgroup : subgroups)
			{
				groupMemberRemove(group, subgroup);
			}
		}

		// Users are created before the second save so that userByLogin finds them when members are
		// added.
		for (Member userInfo : usersToCreate)
		{
			userCreate(userInfo.name);
		}

		for (Map.Entry<GroupDescription, Set<User>> entry : groupAdminsToRemove.entrySet())
		{
			GroupDescription group = entry.getKey();
			Set<User> groupAdmins = entry.getValue();
			for (User groupAdmin : groupAdmins)
			{
				groupMemberAdminRemove(group, groupAdmin);
			}
		}

		for (Map.Entry<GroupDescription, Set<User>> entry : usersToRemove.entrySet())
		{
			GroupDescription group = entry.getKey();
			Set<User> users = entry.getValue();
			for (User user : users)
			{
				groupMemberRemove(group, user);
			}
		}

		// Removals are saved before additions. The add pass resolves every member afresh by login
		// or guid.
		saveAll();

		for (Map.Entry<GroupInfo, List<Member>> entry : membersToAdd.entrySet())
		{
			// A failure here comes after earlier saves, so changes already made stay in place. The
			// DataModelException signals that the groups may be inconsistent.
			final GroupDescription group = groupByGuid(entry.getKey().guid);
			if (group == null)
			{
				log.error("Error finding group '" + entry.getKey().guid + "'; groups are in an inconsistent state");
				throw new DataModelException("Error finding group; groups are in an inconsistent state");
			}
			List<Member> members = entry.getValue();
			for (final Member member : members)
			{
				member.type.accept(new IMemberTypeVisitor<Void>() {
					
					@Override
					public Void visitGroupAdmin()
					{
						User groupAdmin = userByLogin(member.name);
						if (groupAdmin == null)
						{
							log.error("Error finding group admin user '" + member.name + "'; groups are in an inconsistent state");
							throw new DataModelException("Error finding group admin user; groups are in an inconsistent state");
						}
						groupMemberAdminAdd(group, groupAdmin);
						return null;
					}
					
					@Override
					public Void visitUser()
					{
						User user = userByLogin(member.name);
						if (user == null)
						{
							log.error("Error finding user '" + member.name + "'; groups are in an inconsistent state");
							throw new DataModelException("Error finding user; groups are in an inconsistent state");
						}
						groupMemberAdd(group, user);
						return null;
					}
					
					@Override
					public Void visitGroup()
					{
						GroupDescription subgroup = groupByGuid(member.name);
						if (subgroup == null)
						{
							log.error("Error finding subgroup '" + member.name + "'; groups are in an inconsistent state");
							throw new DataModelException("Error finding subgroup; groups are in an inconsistent state");
						}
						groupMemberAdd(group, subgroup);
						return null;
					}
				});
			}
		}

		return;
	}

	/**
	 * Join a review and a changelist to each other by creating a {@code JoinReviewChangelist} object connecting the two, associating the joining {@code User}.
	 * 
	 * @param review
	 *            review
	 * @param changelist
	 *            changelist
	 * @param user
	 *            user joining the review-changelist pair
	 */
	public void joinReviewChangelistCreate(Review review, Changelist changelist, User user)
	{
		// Any null argument makes this a silent no-op, and no join is created.
		if (review == null || changelist == null || user == null)
			return;

		JoinReviewChangelistData data = new JoinReviewChangelistData();
		data.initialize(review, changelist, user);
		createHelper(data);

		return;
	}

	/**
	 * Create and save a new select-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a single-select description for
	 * @param prompt
	 *            prompt to create a single-select description with
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreateSelectField(String category, String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreateSelectField(category, prompt, description, sequence, false, targetType);
	}

	/**
	 * Create and save a new select-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a single-select description for
	 * @param prompt
	 *            prompt to create a single-select description with
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param typeIn
	 *            <code>true</code> if metadata description user input is expected to be "type in" to search fields, false o/w
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreateSelectField(String category, String prompt, String description, int sequence, boolean typeIn, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreateSelectField(category, prompt, description, sequence, typeIn, targetType, false);
	}

	/**
	 * Create and save a new select-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a single-select description for
	 * @param prompt
	 *            prompt to create a single-select description with
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param typeIn
	 *            <code>true</code> if metadata description user input is expected to be "type in" to search fields, false o/w
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @param perUser
	 *            <code>true</code> if the metadata description applies to every user record, <code>false</code> if it only applies once globally
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreateSelectField(String category, String prompt, String description, int sequence, boolean typeIn, Class<? extends EngineObjectBase<?, ?>> targetType, boolean perUser)
	{
		// For selection fields the validator slot carries typeIn as the text "true" or "false".
		return metaDataDescriptionCreate(category, prompt, description, sequence, Type.SELECTION, null, null, Boolean.toString(typeIn), targetType, perUser);
	}

	/**
	 * Create and save a new multi-select-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a multi-select description for
	 * @param prompt
	 *            prompt to create a multi-select description with
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreateMultiSelectField(String category, String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreateMultiSelectField(category, prompt, description, sequence, targetType, false);
	}

	/**
	 * Create and save a new multi-select-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a multi-select description for
	 * @param prompt
	 *            prompt to create a multi-select description with
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @param perUser
	 *            <code>true</code> if the metadata description applies to every user record, <code>false</code> if it only applies once globally
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreateMultiSelectField(String category, String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType, boolean perUser)
	{
		return metaDataDescriptionCreate(category, prompt, description, sequence, MetaDataDescription.Type.MULTI_SELECTION, null, null, null, targetType, perUser);
	}

	/**
	 * Create and save a new metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a metadata description for
	 * @param prompt
	 *            prompt to create a metadata description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, Type type, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		// These shorter overloads default the description to "" and the sequence to 0.
		return metaDataDescriptionCreate(category, prompt, "", 0, type, null, null, null, targetType);
	}

	/**
	 * Create and save a new int-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create an int-field description for
	 * @param prompt
	 *            prompt to create an int-input description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param min
	 *            minimum integer value a metadata description value may take for integer data types
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, Type type, int min, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreate(category, prompt, "", 0, type, min, null, null, targetType);
	}

	/**
	 * Create and save a new int-input metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create an int-input description for
	 * @param prompt
	 *            prompt to create an int-input description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param min
	 *            minimum integer value a metadata description value may take for integer data types
	 * @param max
	 *            maximum integer value a metadata description value may take for integer data types
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, Type type, int min, int max, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreate(category, prompt, "", 0, type, min, max, null, targetType);
	}

	/**
	 * Create and save a new metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a metadata description for
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param prompt
	 *            prompt to create a metadata description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, String description, int sequence, Type type, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreate(category, prompt, description, sequence, type, null, null, null, targetType);
	}

	/**
	 * Create and save a new metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a metadata description for
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param prompt
	 *            prompt to create a metadata description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param max
	 *            maximum integer value a metadata description value may take for integer data types
	 * @param min
	 *            minimum integer value a metadata description value may take for integer data types
	 * @param validator
	 *            expression to express how a string metadata description value should be validated
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, String description, int sequence, Type type, Integer min, Integer max, String validator, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		// perUser defaults to false.
		return metaDataDescriptionCreate(category, prompt, description, sequence, type, min, max, validator, targetType, false);
	}

	/**
	 * Create and save a new metadata description having the specified parameters, or update and return an existing
	 * one with the same category, prompt and type
	 * 
	 * @param category
	 *            category to create a metadata description for
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param prompt
	 *            prompt to create a metadata description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param max
	 *            maximum integer value a metadata description value may take for integer data types
	 * @param min
	 *            minimum integer value a metadata description value may take for integer data types
	 * @param validator
	 *            expression to express how a string metadata description value should be validated
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @param perUser
	 *            <code>true</code> if the metadata description applies to every user record, <code>false</code> if it only applies once globally
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, String description, int sequence, Type type, Integer min, Integer max, String validator, Class<? extends EngineObjectBase<?, ?>> targetType, boolean perUser)
	{
		// Only the first description with this category and prompt is examined. If its type
		// differs, a new description is created even when a later match would have the right type.
		final int FIND_CAP = 1;

		List<MetaDataDescription> hits = metaDataDescriptionsFind(FIND_CAP, category, prompt);
		for (MetaDataDescription desc : hits)
		{
			if (type.equals(desc.getType()))
			{
				// A null min or max is not compared and keeps the stored value. The validator and
				// targetType of an existing description are never changed.
				if (desc.getSequenceNumber() != sequence || !desc.getDescription().equals(description)
						|| (min != null && desc.getMinimum() != min.intValue()) || (max != null && desc.getMaximum() != max.intValue()))
				{
					desc.setSequenceNumber(sequence);
					desc.setDescription(description);
					if (min != null)
						desc.setMinimum(min);
					if (max != null)
						desc.setMaximum(max);
					// perUser is only reconciled when one of the fields above also differs. A
					// difference in perUser alone is not saved.
					if (desc.isPerUser() != perUser)
						desc.setPerUser(perUser);
					desc.save(true);
				}
				return desc;
			}
		}

		MetaDataDescriptionData data = new MetaDataDescriptionData();
		data.initialize(category, prompt, description, sequence, type, min, max, validator, targetType, perUser);

		// Cached metadata is purged so that later lookups see the new description.
		purgeMetaDataCaches();
		return loadEngineObjectById(MetaDataDescription.class, createHelper(data));
	}

	/**
	 * List all {@link MetaDataDescription}s for a category
	 * 
	 * @param category
	 *            category to list metadata descriptions for
	 * @return a list of all of the {@code category} metadata descriptions
	 */
	public List<MetaDataDescription> metaDataDescriptionsForCategory(String category)
	{
		return metaDataDescriptionsForCategory(category, false);
	}

	/**
	 * List {@link MetaDataDescription}s for a category
	 * 
	 * @param category
	 *            category to list metadata descriptions for
	 * @param activeOnly
	 *            if true, won't include inactive items
	 * @return a list of all of the {@code category} metadata descriptions
	 */
	public List<MetaDataDescription> metaDataDescriptionsForCategory(String category, boolean activeOnly)
	{
		// At most 1000 descriptions are returned for a category.
		final int LIST_CAP = 1000;
		List<MetaDataDescription> result = metaDataDescriptionsFind(LIST_CAP, category, null);
		return activeOnly ? MetaDataDescription.getActiveItems(result) : result;
	}

	/**
	 * Find {@link MetaDataDescription}s with the specified category and prompt
	 * 
	 * @param maxResults
	 *            maximum results to include
	 * @param category
	 *            category to find metadata descriptions for
	 * @param prompt
	 *            prompt to find metadata descriptions for
	 * @return a list of all of the {@code category} and {@code prompt} metadata descriptions
	 */
	public List<MetaDataDescription> metaDataDescriptionsFind(int maxResults, String category, String prompt)
	{
		return metaDataDescriptionsFind(true, maxResults, category, prompt);
	}

}
