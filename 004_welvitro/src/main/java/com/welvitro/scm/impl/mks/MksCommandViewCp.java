/*
 * Loads one change package by id with viewcp and turns its first work item into an
 * MksChangePackage whose items are grouped by member path. process reads the header fields, then
 * walks the MKSEntries list, building an MksMember and an MksCpItem for each entry that has a
 * revision, and fills a missing config path from sandboxinfo. convertItems groups the items by
 * server path and trims each group to start at its first rename. When any group has a rename, it
 * merges the renamed groups with the groups of their previous names, which it looks up through
 * MksScmVersion. getChangePackage ties these together and splits its monitor between execution and
 * processing.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.APIException;
import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.mks.api.response.impl.ItemImpl;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.scm.ScmUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MksCommandViewCp extends MksCommandSi {
	private static final String SUMMARY_FIELDS = "id,state,user,creationdate,summary,description";
	private static final String MEMBER_FIELDS = "member,project,sandbox,type,revision,variant,timestamp";

	private MksCommandViewCp(MksClientConfiguration clientConfig, String id) {
		super(clientConfig, "viewcp");
		
		// The explicit field list, including configpath, is requested only from servers reported
		// as 2009 or later. Entries from older servers may lack configpath, and the contains check
		// further down allows for that.
		if (clientConfig.is2009OrLater()) {
			addOption("fields", StringUtils.join(new String[] { SUMMARY_FIELDS, MEMBER_FIELDS, "configpath" }, ","));
		}
		
		addSelection(id);
	}
	
	@SuppressWarnings("unchecked")
	private MksChangePackage process(IProgressMonitor monitor) throws ScmCommunicationException {
		try {
			final List<MksCpItem> cpItems = new ArrayList<MksCpItem>();
			WorkItemIterator iter = getResponse().getWorkItems(); 
			// Only the first work item is read. With none, control falls through to the "Change
			// package not found" exception after the try.
			if (iter.hasNext()) {
				WorkItem item = iter.next();
				final String id = item.getId();
				final String state = item.getField("state").getValueAsString();
				final String user = item.getField("user").getValueAsString();
				final Date creationDate = item.getField("creationdate").getDateTime();
				final String summary = item.getField("summary").getValueAsString();
				final String description = item.getField("description").getValueAsString();
				final MksChangePackage cp = new MksChangePackage(getClientConfiguration(), id, user, state, creationDate, summary, description);
				if (ScmUtils.getLog().isDebugEnabled()) {
					ScmUtils.getLog().debug(cp.toString());
				}
	
				Field mksEntries = item.getField("MKSEntries");
				for (ItemImpl mksEntry : (List<ItemImpl>) mksEntries.getList()) {
					String memberName = mksEntry.getField("member").getValueAsString();
					String project = mksEntry.getField("project").getValueAsString();
					String sandbox = mksEntry.getField("sandbox").getValueAsString();

					String oldRevision = null;
					// The type field holds a nested item that carries the commit flag, the action
					// and, optionally, the previous state.
					ItemImpl typeItem =(ItemImpl)mksEntry.getField("type").getValue();

					boolean isCommitted = typeItem.getField("isCommitted").getBoolean();
					String action = typeItem.getField("action").getValueAsString();
					// The previous-state lookup is optional. If previousState or oldRevision is
					// missing, either because the lookup returns null or because it throws
					// NoSuchElementException, oldRevision stays null and the entry is still
					// processed.
					try {
						Field previousState = typeItem.getField("previousState");
						Item previousStateItem = previousState.getItem();
						if (previousStateItem != null) {
							Field fieldOldRevision = previousStateItem.getField("oldRevision");
							if (fieldOldRevision != null) {
								oldRevision = fieldOldRevision.getItem().getId();
								ScmUtils.getLog().debug("oldRevision found for action " + action);
							}
						}
					} catch (NoSuchElementException e) {
						ScmUtils.getLog().debug("oldRevision not available for action " + action, e);
					}

					String revision = mksEntry.getField("revision").getValueAsString();
					String variant = mksEntry.getField("variant").getValueAsString();
					Date date = mksEntry.getField("timestamp").getDateTime();
					// Without configpath in the entry, configPath starts empty so the sandbox
					// lookup below can fill it.
					String configPath = mksEntry.contains("configpath") ? mksEntry.getField("configpath").getValueAsString() : "";
					MksMember member;
					// Without a sandbox, the member is built from its name and project only and no
					// config path lookup is made. For uncommitted entries this case is only
					// logged.
					if (StringUtils.isEmpty(sandbox)) {
						member = new MksMember(memberName, project);
						if (!isCommitted) {
							ScmUtils.getLog().debug("Sandbox empty for uncommitted member " + member);
						}
					} else {
						member = new MksMember(memberName, project, null, sandbox);
						
						// Without a config path in the entry, take it from the sandbox
						if (StringUtils.isEmpty(configPath)) {
							// One sandboxinfo command runs for each entry that has a sandbox but
							// no config path, and each takes one unit of the process monitor. A
							// null result leaves configPath empty, so no config path is set.
							MksCommandSandboxInfo.MKSSandboxInfo sandboxInfo = MksCommandSandboxInfo.getMKSSandboxInfo(getClientConfiguration(), sandbox, new SubProgressMonitor(monitor, 1));
							if (sandboxInfo != null) {
								configPath = sandboxInfo.getFullConfigSyntax();
							}
						}
					}
					if (StringUtils.isNotEmpty(variant)) {
						member.setVariant(variant);
					}
					if (StringUtils.isNotEmpty(configPath)) {
						member.setConfigPath(configPath);
					}
					// Add cpItem only if has a definition of a revision
					
					if (StringUtils.isNotEmpty(revision)) {
						MksCpItem cpItem = new MksCpItem(member, revision, date, action);
						if (oldRevision != null) {
							cpItem.oldRevision = oldRevision;
						}
						cpItems.add(cpItem);
						ScmUtils.getLog().debug("Adding change package item " + cpItem);
					} else {
						ScmUtils.getLog().debug("Ignoring empty revision member " + member);
					}
				}
				cp.setItems(convertItems(getClientConfiguration(), cpItems, monitor));
				ScmUtils.getLog().debug("Created MksChangePackage " + cp);
				return cp;
			}
		} catch (APIException e) {
			throw new ScmCommunicationException("Error processing change package", e);
		}
		// Reached only when the response had no work items.
		throw new ScmCommunicationException("Change package not found");
	}

	/**
	 * Returns server path mapped to that path's items in sorted order. Example: P holds r1.1 edit,
	 * r1.2 rename and r1.3 edit, and Q holds r1.1 and r1.2. P is trimmed to [P1.2, P1.3]; the
	 * version of P at 1.2 names Q as its previous path. Q's items then take P's member and are
	 * prepended, giving [Q1.1, Q1.2, P1.2, P1.3], and Q is removed from the map.
	 */
	static Map<String,List<MksCpItem>> convertItems(final MksClientConfiguration clientConfig, List<MksCpItem> itemList, IProgressMonitor monitor) throws ScmCommunicationException {
		// The task length of -1 marks the total work as unknown.
		monitor.beginTask("Finding MKS version in change package", -1);
		Map<String,List<MksCpItem>> itemsByPath = new HashMap<String,List<MksCpItem>>();
		for (MksCpItem item : itemList) {
			List<MksCpItem> items = itemsByPath.get(item.member.getServerPath());
			if (items == null) {
				items = new ArrayList<MksCpItem>();
				itemsByPath.put(item.member.getServerPath(), items);
			}
			items.add(item);
		}
		// Items are grouped by server path; renames are then used to chain the groups together.
		
		boolean foundRename = false;
		for (Map.Entry<String,List<MksCpItem>> entry : itemsByPath.entrySet()) {
			List<MksCpItem> items = entry.getValue();
			// subList is a view backed by the sorted list. Putting it under an existing key
			// replaces a value without changing the map's structure, so the entry iteration goes
			// on undisturbed.
			Collections.sort(items, MksCpItem.COMPARATOR_BY_REVISION_AND_CHECKOUT);
			for (int i = 0; i < items.size(); ++i) { // find the first rename
				MksCpItem item = items.get(i);
				if (item.isRename()) {
					foundRename = true;
					if (i > 0) { // drop the leading operations
						itemsByPath.put(entry.getKey(), items.subList(i, items.size()));
					}
					break;
				}
			}
		}
		
		if (foundRename) {
			// Sort the revision lists, then link each list to its rename predecessor by updating
			// the member of the predecessor items, in a destructive way.
			List<List<MksCpItem>> itemLists = new ArrayList<List<MksCpItem>>(itemsByPath.values());
			Collections.sort(itemLists, MksCpItem.COMPARATOR_REVISION_LISTS);
			
			for (int i = 0; i < itemLists.size(); ++i) {
				List<MksCpItem> items = itemLists.get(i);
				if (items == null || items.isEmpty()) // Merge is possible, some lists will be emptied.
					continue;
				
				// Repeats while the head of the list is a rename, so a chain such as C renamed
				// from B, which was renamed from A, is followed back through several groups in one
				// pass.
				for ( ; ; ) { // connect the graph forward along the rename links.
					MksCpItem item = items.get(0);
					if (item.isRename()) {
						// Look up the name the member had before the rename.
						MksMember currentMember = items.get(items.size() - 1).member;
						MksScmVersion version = null;
						try {
							version = MksScmVersion.getVersion(clientConfig, currentMember, item.getRevision(), new SubProgressMonitor(monitor, 1));
						} catch (ScmUncontrolledFileException e) {
							ScmUtils.getLog().debug(e);
						}
						// A missing version or rename leaves this list unmerged, and any
						// predecessor group stays in the map under its own path.
						if (version == null || StringUtils.isEmpty(version.getRename())) {
							ScmUtils.getLog().debug("Rename not found for " + currentMember + " revision " + item.getRevision());
							break; // forget this lineage
						}
						List<MksCpItem> predecessorList = itemsByPath.get(version.getRename());
						if (predecessorList == null) {
							ScmUtils.getLog().debug("No predecessors in change package for " + version.getRename());
							break;
						}
						// link all the predecessor items to the current member
						for (MksCpItem predecessor : predecessorList) {
							predecessor.member = currentMember;
						}
						items.addAll(0, predecessorList); // destructive: prepend rename predecessors to current member
						predecessorList.clear();
						itemsByPath.remove(version.getRename());
					} else 
						break;
				}
			}
		}

		monitor.done();
		return itemsByPath;
	}
	
	/**
	 * Two-unit task: one unit for running viewcp and one for process, which spends its unit on the
	 * sandbox and version lookups.
	 */
	public static MksChangePackage getChangePackage(MksClientConfiguration clientConfig, String id, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Querying MKS change package", 2);
		MksCommandViewCp cmd = new MksCommandViewCp(clientConfig, id);
		cmd.execute(new SubProgressMonitor(monitor, 1));
		MksChangePackage cp = cmd.process(new SubProgressMonitor(monitor, 1));
		monitor.done();
		return cp;
	}
}
