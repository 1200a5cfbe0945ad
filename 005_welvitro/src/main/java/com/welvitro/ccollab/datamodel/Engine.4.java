package com.welvitro.ccollab.datamodel;
import com.welvitro.ccollab.datamodel.GroupDescription.GroupType;
import com.welvitro.ccollab.datamodel.GroupSyncXMLParser.GroupInfo;
import com.welvitro.ccollab.datamodel.GroupSyncXMLParser.Member;
import com.welvitro.util.commons.ArrayUtils;
import com.welvitro.util.commons.CollectionUtils;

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

public final class Engine {
    private static final Log log = LogFactory.getLog(Engine.class);
    private final IEngineImplementation engineImpl;
    /**
     * Value caches keyed by the value data class, one per underlying type.
     */
    private final Map<Class<? extends MetaDataValueDataBase>, MetaDataValueCache> metaDataValueCaches;

    /**
     * Maps each parent group found for the given groups to its set of child groups.
     * Given groups that are not a parent of any group are mapped to an empty set.
     *
     * @param groups the groups to relate
     * @return map from group to its child groups
     */
    public Map<GroupDescription, Set<GroupDescription>> groupsRelateChildren(Collection<GroupDescription> groups) {
        Map<GroupDescription, Set<GroupDescription>> childrenMap = new HashMap<GroupDescription, Set<GroupDescription>>();

        for (GroupGroups groupGroup : groupsRelate(groups)) {
            GroupDescription parentGroup = groupGroup.getParent();
            GroupDescription childGroup = groupGroup.getChild();

            // The child set is created on the first relation seen for a parent.
            if (! childrenMap.containsKey(parentGroup)) {
                childrenMap.put(parentGroup, new HashSet<GroupDescription>());
            }
            childrenMap.get(parentGroup).add(childGroup);
        }

        // Groups that got no children above are given the shared immutable empty set; callers must
        // copy before adding to any set in the returned map.
        for (GroupDescription group : (Iterable<GroupDescription>)CollectionUtils.disjunction(groups, childrenMap.keySet()))
            childrenMap.put(group, (Set<GroupDescription>)Collections.EMPTY_SET);

        return childrenMap;
    }

    /**
     * Synchronize the 'sync' groups with the groups described by the XML.
     * <p/>
     * <p>This method will create 'sync' groups for those described by <tt>xml</tt>.  Existing 'sync' groups
     * not described by <tt>xml</tt> will be deleted if <tt>deleteDeadGroups</tt> is set (a
     * {@link GroupSyncException} is thrown if such a group cannot be deleted by <tt>actor</tt>).
     * If <tt>deleteDeadGroups</tt> is not set, the group will be marked as inactive instead.</p>
     * <p/>
     *
     * @param xml              the groups XML; @see GroupSyncXMLParser
     * @param deleteDeadGroups true if the groups no longer described by `xml` should be
     *                         physically deleted, false if we should deactivate the group instead.
     * @param allowCreateUsers true to create member users that don't exist yet; otherwise they are ignored
     * @param actor            the user to perform the operation on behalf of
     * @throws GroupSyncException if the xml can't be read or parsed, or the groups can't be changed as described
     */
    public void groupSync(InputSource xml, boolean deleteDeadGroups, boolean allowCreateUsers, User actor)
            throws GroupSyncException {
        // delegate to the implementation proxy when there is one
        if (getImplProxy() != null) {
            // The proxy receives raw bytes, so the whole XML is read into memory. The byte stream
            // is preferred; a character stream is encoded by IOUtils with the platform default
            // charset.
            byte[] xmlAsBytes;
            try {
                InputStream inputStream = xml.getByteStream();
                if (inputStream != null) {
                    xmlAsBytes = IOUtils.toByteArray(inputStream);
                } else {
                    xmlAsBytes = IOUtils.toByteArray(xml.getCharacterStream());
                }
            } catch (IOException e) {
                throw new GroupSyncException("Problem reading xml: " + e.getMessage(), e);
            }
            getImplProxy().groupSync(xmlAsBytes, deleteDeadGroups, allowCreateUsers);
            // The proxy performs the whole sync, so nothing is done locally.
            return;
        }



        Map<GroupInfo, List<Member>> newGroupData;
        try {
            newGroupData = GroupSyncXMLParser.parse(xml);
        } catch (IOException e) {
            throw new GroupSyncException("Problem reading xml to sync to: " + e.getMessage(), e);
        } catch (SAXException e) {
            throw new GroupSyncException("Problem parsing xml to sync to: " + e.getMessage(), e);
        }

        // get some existing data to verify against
        GroupDescription allUsersGroup = groupFindBuiltIn(GroupType.ALL_USERS);
        // Snapshot of all-users membership taken before any change; both the carry-over test and
        // the later add/remove of the all-users group compare against this pre-sync state. A newly
        // created group is never in it, so it gets the all-users group only if its flag is set.
        Set<GroupDescription> groupsWithAllUsers = new HashSet<GroupDescription>(groupsByChildGroup(allUsersGroup));

        // The next two steps determine which groups are to be created and which need internal data changes.
        // we count up the number of groups that are to be carried over as-is so that we can then delete
        // all extra groups
        Set<GroupDescription> carryoverGroups = new HashSet<GroupDescription>(newGroupData.size());

        // groups to be created get a group description passed directly to a create method
        Set<GroupInfo> groupsToCreate = new HashSet<GroupInfo>(newGroupData.size());

        // groups that need to be updated are collected here first so that they can be updated by property later
        Map<GroupDescription, GroupInfo> groupsToUpdate = new HashMap<GroupDescription, GroupInfo>(newGroupData.size());

        // Every guid in the XML, including groups that will only be created later in this run, so
        // members may refer to groups the sync itself creates.
        Set<String> futureGroupGuids = new HashSet<String>(newGroupData.size());
        // All validation happens before the first database write, so any GroupSyncException thrown
        // from here until the removal loop leaves the data untouched.
        for (GroupInfo groupInfo : newGroupData.keySet()) {
            futureGroupGuids.add(groupInfo.guid);
            GroupDescription g = groupByGuid(groupInfo.guid);

            if (g == null) {
                groupsToCreate.add(groupInfo);
                continue;
            }
            if (g.getType() != GroupType.SYNC) {
                throw new GroupSyncException("Error: Can't update group with guid '" + groupInfo.guid + "' because it wasn't originally created by a sync operation.");
            }

            // A group is rewritten if its properties differ or its all-users membership must
            // change; otherwise it is kept unchanged. Either way it is not removed.
            if (!groupInfo.correctFor(g) || groupInfo.includesAllUsers != groupsWithAllUsers.contains(g)) {
                groupsToUpdate.put(g, groupInfo);
            } else {
                carryoverGroups.add(g);
            }
        }

        // Any existing sync group that is neither carried over nor updated is to be
        // either deleted or de-activated.
        Set<GroupDescription> groupsToRemove = new HashSet<GroupDescription>(30);
        // Every sync group not named in the XML is removed or deactivated; groups of other types
        // are never touched here.
        for (GroupDescription g : groupsByType(GroupType.SYNC)) {
            if (!carryoverGroups.contains(g) && !groupsToUpdate.containsKey(g)) {
                String deleteFailureMessage = g.getWhyCanNotDelete(actor);
                // The delete check matters only when deleting; deactivation proceeds even if the
                // actor could not delete the group.
                if (deleteDeadGroups && deleteFailureMessage != null) {
                    throw new GroupSyncException("Error: Can't delete group '" + g.getDisplayName() + "': " + deleteFailureMessage);
                }
                groupsToRemove.add(g);
            }
        }

        // next we have to eliminate all the parent-group and user-membership connections that are to be removed...

        // this set collects the members that need to be added to create the new active groups
        Map<GroupInfo, List<Member>> membersToAdd = new HashMap<GroupInfo, List<Member>>(newGroupData.size());

        // for each group, this set represents the user members that need to be removed from the group
        Map<GroupDescription, Set<User>> usersToRemove = new HashMap<GroupDescription, Set<User>>(newGroupData.size());

        // this list represents the new users that need to be created
        Set<Member> usersToCreate = new HashSet<Member>(300);

        // per-group set of groups that are going to be removed from the group
        Map<GroupDescription, Set<GroupDescription>> subgroupsToRemove =
                new HashMap<GroupDescription, Set<GroupDescription>>(newGroupData.size());

        // count of member users ignored because users may not be created; logged once at the end
        int ignoredUsers = 0;

        for (Map.Entry<GroupInfo, List<Member>> entry : newGroupData.entrySet()) {
            GroupInfo groupInfo = entry.getKey();
            List<Member> memberInfo = entry.getValue();
            List<Member> newMembers = new ArrayList<Member>(memberInfo.size());
            Set<User> usersToRemoveFromThisGroup = new HashSet<User>();
            Set<GroupDescription> groupsToRemoveFromThisGroup = new HashSet<GroupDescription>();

            GroupDescription g = groupByGuid(groupInfo.guid);
            if (g != null) {
                if (g.getType() != GroupType.SYNC)
                    throw new GroupSyncException("Error: Can't update group '" + groupInfo.guid + "' since it wasn't originally created by sync.");

                // if we're here, then it's a sync group that already exists; start with the assumption that we're
                // removing all sub-users and sub-groups from it.  Exclude the built in 'all users' group since
                // we handle that one later.
                //
                usersToRemoveFromThisGroup.addAll(usersByGroup(g));
                // Start by assuming every current user and subgroup will be removed; each one
                // named in the XML is taken off these sets below and so kept.
                groupsToRemoveFromThisGroup.addAll(groupsByParentGroup(g));
                // The built-in all-users group is controlled only by the includesAllUsers flag,
                // never by listed members.
                groupsToRemoveFromThisGroup.remove(allUsersGroup);
            }

            for (Member member : memberInfo) {
                switch (member.type) {
                    case USER:
                        User u = userByLogin(member.name);
                        if (u == null) {
                            if (!allowCreateUsers) {
                                // Counted once per group membership, so a missing login listed in
                                // three groups adds three.
                                ignoredUsers++;
                            } else {
                                usersToCreate.add(member);
                                newMembers.add(member);
                            }
                        } else if (usersToRemoveFromThisGroup.contains(u)) {
                            // if we're here, then it's one that already exists in the group
                            usersToRemoveFromThisGroup.remove(u);
                        } else {
                            newMembers.add(member);
                        }
                        break;

                    case GROUP:
                        GroupDescription sub = groupByGuid(member.name);
                        if (sub == null) {
                            // A guid that is unknown now but present in the XML is a group created
                            // in this run; it is linked only after the second saveAll, once it can
                            // be found by guid.
                            if (!futureGroupGuids.contains(member.name)) {
                                // no point in adding the group to a list if it ain't there
                                throw new GroupSyncException("Error: Can't set non-existent group '" + member.name + "' as child group");
                            }
                            // future group: add it to the new members list but don't make database changes yet
                            newMembers.add(member);
                        } else {
                            if (groupsToRemoveFromThisGroup.contains(sub)) {
                                groupsToRemoveFromThisGroup.remove(sub);
                            } else {
                                // An existing group that is not yet a child may be added, except a
                                // sync group absent from the XML, which is about to be deleted or
                                // deactivated. Non-sync groups can be added freely.
                                if (!futureGroupGuids.contains(member.name) && sub.getType() == GroupType.SYNC) {
                                    throw new GroupSyncException("Error: Can't set group '" + member.name + "' as child group because it's scheduled for removal.");
                                }
                                newMembers.add(member);
                            }
                        }
                        break;
                }
            }

            membersToAdd.put(groupInfo, newMembers);
            // For a group that will be created, g is null here, so both maps get a null key with
            // an empty set. Each new group overwrites that entry, which is harmless because the
            // set is always empty and the removal loops below then make no calls with a null
            // group.
            usersToRemove.put(g, usersToRemoveFromThisGroup);
            subgroupsToRemove.put(g, groupsToRemoveFromThisGroup);
        }

        // report on how many users (per group-member) we ignored above
        if (ignoredUsers > 0) {
            // Logged once for all ignored users instead of once per member.
            log.info("Error: Ignoring " + ignoredUsers + " member-users due to lack of the create-users flag.");
        }

        // remove all groups that need to be removed from the database
        for (GroupDescription group : groupsToRemove) {
            if (deleteDeadGroups) {
                groupDelete(group, actor);
            } else {
                group.setActive(false);
            }
        }

        // create all groups that need to be created
        for (GroupInfo groupInfo : groupsToCreate) {
            GroupDescription newGroup = groupCreateSync(groupInfo.guid);
            // New groups join the update map so their title, description and flags are set in the
            // same loop as existing groups.
            groupsToUpdate.put(newGroup, groupInfo);
        }

        // must call saveAll() since we'll later be using groupByGuid to retrieve objects
        saveAll();

        // update the group properties that need it
        for (Map.Entry<GroupDescription, GroupInfo> entry : groupsToUpdate.entrySet()) {
            GroupDescription group = entry.getKey();
            GroupInfo info = entry.getValue();
            group.setTitle(info.title);
            group.setDescription(info.description);
            group.setReportingOnly(info.reportingOnly);
            group.setActive(info.enabled);

            // if needed, add or remove all users to/from the group
            if (info.includesAllUsers != groupsWithAllUsers.contains(group)) {
                if (info.includesAllUsers) {
                    groupMemberAdd(group, allUsersGroup);
                } else {
                    groupMemberRemove(group, allUsersGroup);
                }
            }
        }

        // now remove all existing sub-memberships that aren't being re-used
        for (Map.Entry<GroupDescription, Set<GroupDescription>> entry : subgroupsToRemove.entrySet()) {
            GroupDescription group = entry.getKey();
            Set<GroupDescription> subgroups = entry.getValue();
            for (GroupDescription subgroup : subgroups) {
                groupMemberRemove(group, subgroup);
            }
        }

        // creat everyone who needs to be created
        for (Member userInfo : usersToCreate) {
            // Users are created before the second saveAll so userByLogin can find them when
            // memberships are added.
            userCreate(userInfo.name);
        }

        // remove any users that need to be removed from their groups
        for (Map.Entry<GroupDescription, Set<User>> entry : usersToRemove.entrySet()) {
            GroupDescription group = entry.getKey();
            Set<User> users = entry.getValue();
            for (User user : users)
                groupMemberRemove(group, user);
        }

        // must flush again to look up groups by their guids.
        saveAll();

        // finally, we get to do the membership add.  Before saveAll, it was too early,
        // because we had sub-groups (members) that weren't yet added.  Now it's okay.
        for (Map.Entry<GroupInfo, List<Member>> entry : membersToAdd.entrySet()) {
            // By now removals, creations and updates have already been made; a failure here throws
            // DataModelException rather than GroupSyncException and leaves those earlier changes
            // in place.
            GroupDescription group = groupByGuid(entry.getKey().guid);
            if (group == null) {
                log.error("Error finding group '" + entry.getKey().guid + "'; groups are in an inconsistent state");
                throw new DataModelException("Error finding group; groups are in an inconsistent state");
            }

            List<Member> members = entry.getValue();
            for (Member member : members) {
                if (member.type == Member.Type.USER) {
                    User user = userByLogin(member.name);
                    if (user == null) {
                        log.error("Error finding user '" + member.name + "'; groups are in an inconsistent state");
                        throw new DataModelException("Error finding user; groups are in an inconsistent state");
                    }
                    groupMemberAdd(group, user);
                } else if (member.type == Member.Type.GROUP) {
                    GroupDescription subgroup = groupByGuid(member.name);
                    if (subgroup == null) {
                        log.error("Error finding subgroup '" + member.name + "'; groups are in an inconsistent state");
                        throw new DataModelException("Error finding subgroup; groups are in an inconsistent state");
                    }
                    groupMemberAdd(group, subgroup);
                }
            }
        }
    }

    public void joinReviewChangelistCreate(Review review, Changelist changelist, User user) {
        // A null review, changelist or user makes this a silent no-op rather than an error.
        if (review == null || changelist == null || user == null)
            return;
        JoinReviewChangelistData data = new JoinReviewChangelistData();
        data.initialize(review, changelist, user);
        createHelper(data);
    }

    /////////////////////////////////
    //
    // Meta Data Description
    //
    /////////////////////////////////

    /**
     * Create a single-selection meta data description by category, description, sequence.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreateSelectField(String category,
            String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType) {
        return this.metaDataDescriptionCreateSelectField(category, prompt, description, sequence, false, targetType);
    }

    /**
     * Create a single-selection meta data description by category, description, sequence.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param editable    true if the list is editable by users, false if it is read-only.
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreateSelectField(String category,
            String prompt, String description, int sequence, boolean editable, Class<? extends EngineObjectBase<?, ?>> targetType) {
        // The field is not per-user by default.
        return this.metaDataDescriptionCreateSelectField(category, prompt, description, sequence, editable, targetType, false);
    }

    /**
     * Create a single-selection meta data description by category, description, sequence.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param editable    true if the list is editable by users, false if it is read-only.
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @param perUser     true if the field is to be stored separately for each user
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreateSelectField(String category,
            String prompt, String description, int sequence, boolean editable, Class<? extends EngineObjectBase<?, ?>> targetType,
            boolean perUser) {
        // For selection fields the validator slot carries the editable flag as the text "true" or
        // "false", not a regular expression; code reading the validator of a SELECTION field must
        // parse it that way.
        return this.metaDataDescriptionCreate(category, prompt, description, sequence, MetaDataDescription.Type.SELECTION,
                null, null, Boolean.toString(editable), targetType, perUser);
    }

    /**
     * Create a multi-selection meta data description by category, description, sequence.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreateMultiSelectField(String category,
            String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType) {
        // Multi-selection fields carry no editable flag; the validator slot stays null.
        return this.metaDataDescriptionCreateMultiSelectField(category, prompt, description, sequence, targetType, false);
    }

    /**
     * Create a multi-selection meta data description by category, description, sequence.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @param perUser     true if the field is to be stored separately for each user
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreateMultiSelectField(String category,
            String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType,
            boolean perUser) {
        return this.metaDataDescriptionCreate(category, prompt, description, sequence, MetaDataDescription.Type.MULTI_SELECTION,
                null, null, null, targetType, perUser);
    }

    /**
     * Create a meta data description by category, description, type.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param type        the type of field (int, text, selection...)
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, MetaDataDescription.Type type,
            Class<? extends EngineObjectBase<?, ?>> targetType) {
        // Delegates with an empty description, sequence 0 and no bounds or validator.
        return this.metaDataDescriptionCreate(category, prompt, "", 0, type,
                null, null, null, targetType);
    }

    /**
     * Create a meta data description by category, description, type, minimum.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param type        the type of field (int, text, selection...)
     * @param min         the minimum value for numeric types, or minimum number of text characters for text type
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, MetaDataDescription.Type type,
            int min, Class<? extends EngineObjectBase<?, ?>> targetType) {
        return this.metaDataDescriptionCreate(category, prompt, "", 0, type,
                Integer.valueOf(min), null, null, targetType);
    }

    /**
     * Create a meta data description by category, description, type, minimum, maximum.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param type        the type of field (int, text, selection...)
     * @param min         the minimum value for numeric types, or minimum number of text characters for text type
     * @param max         the maximum value for numeric types, or maximum number of text characters for text type
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, MetaDataDescription.Type type,
            int min, int max, Class<? extends EngineObjectBase<?, ?>> targetType) {
        return this.metaDataDescriptionCreate(category, prompt, "", 0, type,
                Integer.valueOf(min), Integer.valueOf(max), null, targetType);
    }

    /**
     * Create a meta data description by category, description, sequence, type.
     * <p/>
     * <p>If a field already exists for the same category & description, it will
     * have the other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param type        the type of field (int, text, selection...)
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category,
            String prompt, String description, int sequence, MetaDataDescription.Type type,
            Class<? extends EngineObjectBase<?, ?>> targetType) {
        return this.metaDataDescriptionCreate(category, prompt, description, sequence, type,
                null, null, null, targetType);
    }

    /**
     * Create a meta data description by category, description, sequence, type, minimum, maximum, validator.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category     the field category
     * @param prompt       the field prompt
     * @param description  the field description
     * @param sequence     the field sequence (position on the page relative to other fields on that category type)
     * @param type         the type of field (int, text, selection...)
     * @param min          the minimum value for numeric types, or minimum number of text characters for text type
     * @param max          the maximum value for numeric types, or maximum number of text characters for text type
     * @param validator    regular expression
     * @param targetType   the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category,
            String prompt, String description, int sequence, MetaDataDescription.Type type,
            Integer min, Integer max, String validator,
            Class<? extends EngineObjectBase<?, ?>> targetType) {
        return this.metaDataDescriptionCreate(category, prompt, description, sequence, type, min, max,
                validator, targetType, false);
    }

    /**
     * Create a meta data description by category, description, sequence, type, minimum, maximum, validator.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category     the field category
     * @param prompt       the field prompt
     * @param description  the field description
     * @param sequence     the field sequence (position on the page relative to other fields on that category type)
     * @param type         the type of field (int, text, selection...)
     * @param min          the minimum value for numeric types, or minimum number of text characters for text type
     * @param max          the maximum value for numeric types, or maximum number of text characters for text type
     * @param validator    regular expression
     * @param targetType   the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @param perUser      true if the field is to be stored separately for each user
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category,
            String prompt, String description, int sequence, MetaDataDescription.Type type,
            Integer min, Integer max, String validator,
            Class<? extends EngineObjectBase<?, ?>> targetType, boolean perUser) {
        // find existing fields of the same name
        List<MetaDataDescription> hits = this.metaDataDescriptionsFind(1, category, prompt);
        // At most one hit comes back, so a field with the same category and prompt but a different
        // type is never reused; a second field of the new type is created beside it.
        for (MetaDataDescription desc : hits) {
            // skip if type doesn't match
            if (!type.equals(desc.getType()))
                continue;

            // if the definition isn't exactly the same, update it.
            if (desc.getSequenceNumber() != sequence
                    || !desc.getDescription().equals(description)
                    || (min != null && desc.getMinimum() != min.intValue())
                    || (max != null && desc.getMaximum() != max.intValue())) {
                // go ahead and update the existing field.
                desc.setSequenceNumber(sequence);
                desc.setDescription(description);
                if (min != null)
                    desc.setMinimum(min);
                if (max != null)
                    desc.setMaximum(max);
                if (desc.isPerUser() != perUser)
                    desc.setPerUser(perUser);
                desc.save(true);
            }

            return desc;
        }

        // if we didn't find one, create that baby...
        MetaDataDescriptionData data = new MetaDataDescriptionData();
        data.initialize(category, prompt, description, sequence, type,
                min, max, validator, targetType, perUser);
        // Purge before creating, otherwise the cached category list would lack the new field, the
        // lookup at the top of this method would miss it next time and a duplicate field would be
        // created.
        purgeMetaDataCaches();
        return this.loadEngineObjectById(MetaDataDescription.class, createHelper(data));
    }

    /**
     * Get all the meta-data descriptions by category (in sort order).
     *
     * @param category the category to get descriptions for
     * @return the list of entries in the category
     */
    public List<MetaDataDescription> metaDataDescriptionsForCategory(String category) {
        // Inactive descriptions are included by default.
        return this.metaDataDescriptionsForCategory(category, false);
    }

    /**
     * Get all the meta-data descriptions by category (in sort order).
     *
     * @param category   the category to get descriptions for
     * @param activeOnly true if only active descriptions are requested, false if inactive are also requested.
     * @return the list of entries in the category
     */
    public List<MetaDataDescription> metaDataDescriptionsForCategory(String category, boolean activeOnly) {
        List<MetaDataDescription> result;
        // Goes through the cache, so the 1000 limit only bounds the first load of the category.
        result = this.metaDataDescriptionsFind(1000, category, null);
        if (activeOnly)
            result = MetaDataDescription.getActiveItems(result);
        return result;
    }

    /**
     * Find a set of meta data descriptions by category and/or description.
     *
     * @param maxResults the maximum number of entries to fetch from the database
     * @param category   the field category
     * @param prompt     the field description (must match exactly)
     * @return the list of entries in the category
     */
    public List<MetaDataDescription> metaDataDescriptionsFind(int maxResults, String category, String prompt) {
        return this.metaDataDescriptionsFind(true, maxResults, category, prompt);
    }

    /**
     * Find a set of meta data descriptions by category and/or description.
     *
     * @param allowCaching if this is true and category is not null, the cached set of fields for the category
     *                     is used instead of going to the database.
     * @param maxResults   the maximum number of entries to fetch from the database
     * @param category     the field category
     * @param prompt       the field description (must match exactly)
     * @return the list of entries in the category
     */
    public List<MetaDataDescription> metaDataDescriptionsFind(boolean allowCaching, int maxResults,
            String category, String prompt) {
        // Only category-only lookups are cached, and the cached list object itself is returned and
        // later shared by every caller, so it must not be modified. maxResults is ignored on this
        // path; the list holds at most 1000 entries.
        if (allowCaching && category != null && prompt == null) {
            List<MetaDataDescription> result = cacheMetaDataDescriptionCategoryToFieldList.get(category);
            if (result == null) {
                // allowCaching is false on the inner call so it goes to the database instead of
                // recursing into the cache again.
                result = metaDataDescriptionsFind(false, 1000, category, null);
                cacheMetaDataDescriptionCategoryToFieldList.put(category, result);
            }
            return result;
        }

        // A category-plus-prompt lookup is answered from the cached category list and yields only
        // the first field whose title matches, whatever maxResults says.
        if (allowCaching && category != null && prompt != null) {
            List<MetaDataDescription> fields = metaDataDescriptionsFind(true, 1000, category, null);
            for (MetaDataDescription field : fields) {
                if (field.getTitle().equals(prompt))
                    return Collections.singletonList(field);
            }
            return Collections.emptyList();
        }

        // With both category and prompt null no criteria are set and any descriptions up to
        // maxResults are returned.
        Map criteria = engineImpl.createMap();
        if (category != null)
            criteria.put("category", category);
        if (prompt != null)
            criteria.put("title", prompt);
        List<MetaDataDescription> desc = this.queryObjectsSimpleCorrectMap(MetaDataDescriptionData.class, criteria, maxResults);
        // Sorted by the descriptions' natural order; on the cached path this is the order every
        // caller then sees.
        Collections.sort(desc);
        return desc;
    }

    /**
     * Drops every cached value tied to this target across all value types.
     */
    void purgeMetaDataCachesForTarget(EngineObjectBase<?, ?> target) {
        for (MetaDataValueCache cache : metaDataValueCaches.values())
            cache.purgeTarget(target);
    }

    /**
     * Clears only the description-by-category and default-value caches; per-target value caches
     * are purged separately by target.
     */
    void purgeMetaDataCaches() {
        cacheMetaDataDescriptionCategoryToFieldList.clear();
        metaDataDefaultValueCache.clear();
    }

    ///////////////////////////////////
    //
    // Meta data value
    //
    ///////////////////////////////////

    // meta data descriptions cached by category
    private final Map<String, List<MetaDataDescription>> cacheMetaDataDescriptionCategoryToFieldList = new HashMap<String, List<MetaDataDescription>>();

    /**
     * Create a new meta data value for the given field & target (object).
     * If desc is null, this method returns null.
     *
     * @param desc        the description of the meta-data value
     * @param target      the object that the value will be associated with
     * @param initialValue the initial value for the field
     * @param user        For per-user fields, the user to create a new per-user value for.
     *                    This value must be null for fields that are not per-user.
     * @return a new MetaDataValue<?>
     */
    MetaDataValue metaDataValueCreate(MetaDataDescription desc, IEngineObject target, Object initialValue, User user) {
        if (desc == null)
            return null;
        // A user may be given only for per-user fields; for other fields user must be null.
        if (user != null && !desc.isPerUser())
            throw new IllegalArgumentException("Field is not per-user, but user was specified.");

        MetaDataValueDataBase data =
                MetaDataDescription.UnderlyingType.get(desc.getType()).getDataModuleValueInstance();
        data.initialize(desc, getId(target), getId(user));
        data.setValue(initialValue);
        // The new row is saved by createHelper and then reloaded by id so the returned value is
        // the persisted object.
        return (MetaDataValue) loadById(data.getClass(), createHelper(data));
    }

    /**
     * Get a set of meta data values for the given object.  This performs a single lookup per meta-data
     * value underlying type; the returned rows are matched to the requested fields in Java code.
     * <p/>
     * <p>If <code>fields</code> is empty, this method returns an empty map.
     *
     * @param fields ordered list of fields descriptions to retrieve values for
     * @param baseObject  the object that the values must be directly associated with
     */
    Map<MetaDataDescription, MetaDataValue> metaDataValuesGet(final List<MetaDataDescription> fields, final IEngineObject baseObject) {
        final int nFields = fields.size();
        final HashMap<MetaDataDescription, MetaDataValue> result = new HashMap<MetaDataDescription, MetaDataValue>(nFields);

        // When there is no base object, the default values are cached by field id.
        if (baseObject == null) {
            // Defaults are served from the cache only if every requested field is cached; one miss
            // queries all fields again, overwriting the cached entries already put into the
            // result.
            boolean cacheMiss = metaDataValueGetCachedDefaults(fields, result);
            if (!cacheMiss)
                return result;
        }

        // One query per underlying value type; types with no requested field are skipped without a
        // query.
        for (final MetaDataDescription.UnderlyingType underlyingType : MetaDataDescription.UnderlyingType.values()) {
            // query the values of this underlying type and add them to the results
            metaDataValuesGetSubsetByType(fields, baseObject, underlyingType,
                    new com.welvitro.func.Lambda<Void, MetaDataValue>() {
                        public Void f(MetaDataValue value) {
                            result.put(value.getMetaDataDescription(), value);
                            return null;
                        }
                    });
        }

        if (baseObject == null) {
            for (MetaDataDescription field : fields) {
                // A field with no default row is cached as null, so containsKey still reports a
                // hit and the database is not queried for it again.
                metaDataDefaultValueCache.put(field.getId(), result.get(field));
            }
        }

        return result;
    }

    Map<MetaDataDescription, Map<Integer, MetaDataValue>> metaDataValuesGetPerUser(final List<MetaDataDescription> fields, final IEngineObject baseObject) {

        final Map<MetaDataDescription, Map<Integer, MetaDataValue>> result = new HashMap<MetaDataDescription, Map<Integer, MetaDataValue>>(fields.size());

        for (final MetaDataDescription.UnderlyingType underlyingType : MetaDataDescription.UnderlyingType.values()) {
            // query the values of this underlying type and add them to the results, grouped by user id
            metaDataValuesGetSubsetByType(fields, baseObject, underlyingType,
                    new com.welvitro.func.Lambda<Void, MetaDataValue>() {
                        public Void f(MetaDataValue value) {
                            MetaDataDescription field = value.getMetaDataDescription();
                            Map<Integer, MetaDataValue> perUserValues = result.get(field);
                            if (perUserValues == null) {
                                perUserValues = new HashMap<Integer, MetaDataValue>();
                                result.put(field, perUserValues);
                            }
                            // Values are grouped by user id; a field with no stored value has no
                            // entry in the result at all.
                            perUserValues.put(value.getUserId(), value);
                            return null;
                        }
                    });
        }

        return result;
    }

    private boolean metaDataValueGetCachedDefaults(List<MetaDataDescription> fields, Map<MetaDataDescription, MetaDataValue> fieldValues) {
        boolean cacheMiss = false;
        for (MetaDataDescription field : fields) {
            Integer fieldId = field.getId();
            if (!metaDataDefaultValueCache.containsKey(fieldId)) {
                cacheMiss = true;
                break;
            } else {
                fieldValues.put(field, metaDataDefaultValueCache.get(fieldId));
            }
        }
        return cacheMiss;
    }

    /**
     * Default values keyed by field id; a null entry means the field has no default row.
     */
    private final HashMap<Integer, MetaDataValue> metaDataDefaultValueCache = new HashMap<Integer, MetaDataValue>(500);

    private void metaDataValuesGetSubsetByType(List<MetaDataDescription> fields, IEngineObject baseObject,
            MetaDataDescription.UnderlyingType underlyingType, com.welvitro.func.Lambda<Void, MetaDataValue> populateResult) {

        // Field ids map back to their descriptions so returned rows can be checked against the
        // request.
        Map<Integer, MetaDataDescription> fieldsToQuery = new HashMap<Integer, MetaDataDescription>(fields.size() * 2);
        for (MetaDataDescription field : fields) {
            if (underlyingType == MetaDataDescription.UnderlyingType.get(field.getType()))
                fieldsToQuery.put(field.getId(), field);
        }
        if (fieldsToQuery.size() == 0)
            return;

        Map criteria = new HashMap();
        criteria.put("targetId", getId(baseObject));
        // The ids go into a typed Integer array for the "in" criterion.
        criteria.put("fieldId-in", fieldsToQuery.keySet().toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY));
        // At most 1000 rows are read per underlying type; rows beyond that are not returned.
        List<MetaDataValue> rows =
                queryObjectsSimple(underlyingType.getDataModelValueClass(), criteria, 1000);

        for (MetaDataValue row : rows) {
            MetaDataDescription field = row.getMetaDataDescription();
            // Rows are matched to the requested fields here, and any row whose field is missing or
            // was not requested is dropped.
            if (field != null && fieldsToQuery.containsKey(field.getId()))
                populateResult.f(row);
        }
    }
}
