/*
 * Drives the Collaborator process participants outside a Jazz server. Static maps and lists act as
 * the item store, file contents, links and queue of transaction tasks, and registerServices
 * publishes services backed by them. main saves a work item through
 * UploadToCollabProcessParticipant and calls commit. It then links a change set and runs
 * ChangeSetModifiedOperationParticipant, again followed by commit. The transaction service only
 * queues tasks, so commit must follow each participant run for anything to happen. Repository
 * items are dynamic proxies made by item, which also puts each one in the store so that fetch
 * calls resolve it.
 */
package com.welvitro.examples;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.NamedItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IPostOutermostTransactionTask;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.process.SaveClosedChangeSetOperationData;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.welvitro.collaborator.rtc.process.AddApprovalsToLinkedReviewTask;
import com.welvitro.collaborator.rtc.process.AddChangeSetToLinkedReviewTask;
import com.welvitro.collaborator.rtc.process.ChangeSetModifiedOperationParticipant;
import com.welvitro.collaborator.rtc.process.CollaboratorService;
import com.welvitro.collaborator.rtc.process.CreateOrUpdateReviewTask;
import com.welvitro.collaborator.rtc.process.ICollaboratorService;
import com.welvitro.collaborator.rtc.process.UploadToCollabProcessParticipant;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Plays the Jazz (RTC) server's part for the process participants of 022: registers small working
 * services (an item store, links, workflow, transactions, SCM content) and the project's
 * CollaboratorService, saves work item 12 from state New to In Progress under a follow-up
 * configuration, which creates a review, then links a change set that adds one file to the work
 * item, which adds the change set to that review. With "unsaved" the work item is not saved first,
 * so it has no review when the change set is linked.
 * Usage: RtcProcessExample server-url [unsaved]
 */
public class RtcProcessExample
{
	/**
	 * Every proxy made by item is stored here under its item id; fetchItem and fetchState look
	 * items up here.
	 */
	static final Map<UUID, IItem> items = new HashMap<UUID, IItem>();
	/**
	 * File contents keyed by content hash; the versioned content service writes them out from
	 * here.
	 */
	static final Map<UUID, byte[]> contents = new HashMap<UUID, byte[]>();
	/**
	 * Every saved link, including the change set link added in main; findLinksByTarget searches
	 * it, and main prints the review links from it at the end.
	 */
	static final List<ILink> links = new ArrayList<ILink>();
	/**
	 * tasksToRun and taskIds are parallel lists: index i of each holds the data and task id of one
	 * queued task. The transaction service fills them and commit drains them.
	 */
	static final List<EObject[]> tasksToRun = new ArrayList<EObject[]>();
	static final List<String> taskIds = new ArrayList<String>();
	/**
	 * Workflow state ids mapped to their names; the workflow info registered below answers state
	 * names from this map.
	 */
	static final Map<String, String> WORKFLOW = Map.of("1", "New", "2", "In Progress", "3", "Resolved");

	/**
	 * The record components are named like ILink's getters, so their accessors implement the
	 * interface directly.
	 */
	record Link(String getLinkTypeId, IReference getSourceRef, IReference getTargetRef) implements ILink
	{
	}

	/**
	 * An ArrayList that also serves as an ILinkCollection, so one list can back both results of a
	 * query page.
	 */
	static class Links extends ArrayList<ILink> implements ILinkCollection
	{
	}

	public static void main(String[] args) throws Exception
	{
		// Follow-up configuration: the server URL from the first argument, user admin with an
		// empty password, and the state In Progress with the type Task.
		String config = "<followup-action><CollaboratorURL value='" + args[0] + "'/><CollaboratorUserID value='admin'/>"
				+ "<CollaboratorUserPassword value=''/><StateChangedTo value='In Progress'/><type value='Task'/></followup-action>";
		IProcessConfigurationElement participantConfig = element(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		// The services are registered before either participant runs, so that they can be looked
		// up during the run.
		registerServices(args[0]);

		IContributor admin = item(IContributor.class, "Contributor", "getUserId", "admin", "getName", "Administrator");
		// Two proxies for work item 12 share the item id made from its number but hold states 1
		// and 2; they act as the old and new state of one save.
		IWorkItem before = workItem(12, "1", admin), after = workItem(12, "2", admin);
		// With a second argument of any value the save is skipped, so the change set is linked to
		// a work item that has no review.
		if (args.length < 2)
		{
			System.out.println("Saving work item 12: " + WORKFLOW.get(before.getState2()) + " -> " + WORKFLOW.get(after.getState2()));
			new UploadToCollabProcessParticipant().run(operation(new ISaveParameter()
			{
				public IAuditable getNewState() { return after; }
				public IAuditable getOldState() { return before; }
				public boolean isCreation() { return false; }
			}), participantConfig, null, new NullProgressMonitor());
			// Runs the tasks that the save queued; nothing is sent to the server before this.
			commit();
		}

		byte[] content = "class Parser {\n\tint parse(String s) {\n\t\treturn Integer.parseInt(s.trim());\n\t}\n}\n".getBytes(StandardCharsets.UTF_8);
		// A fresh random hash on each run keys the content, and the file's IFileContent answers
		// that hash.
		UUID hash = UUID.valueOf("hash-" + java.util.UUID.randomUUID());
		contents.put(hash, content);
		IFileItem file = item(IFileItem.class, "FileItem", "getName", "Parser.java", "getContent", (IFileContent) () -> hash,
				"getFileTimestamp", new Date(), "getModifiedBy", admin);
		// Kind 1 marks an addition; item and afterState both give the new file, and there are no
		// merge states.
		IChange change = (IChange) Proxy.newProxyInstance(IChange.class.getClassLoader(), new Class<?>[] { IChange.class },
				(p, m, a) -> switch (m.getName()) {
					case "kind" -> 1; // added
					case "item", "afterState" -> file;
					case "mergeStates" -> Collections.emptyList();
					default -> null;
				});
		// A change set by admin in component Core holding the single change; its other getters
		// answer the properties given here.
		IChangeSet changeSet = item(IChangeSet.class, "ChangeSet", "changes", List.of(change), "getAuthor", admin,
				"getComment", "Parse trimmed numbers", "getLastChangeDate", new Date(), "isImmutable", true,
				"getComponent", item(IComponent.class, "Component", "getName", "Core"));
		System.out.println("Linking a change set to work item 12");
		// The link goes into the store before the participant runs, so findLinksByTarget on the
		// work item already returns it.
		links.add(new Link("com.ibm.team.filesystem.workitems.change_set", IReferenceFactory.INSTANCE.createReferenceToItem(changeSet),
				IReferenceFactory.INSTANCE.createReferenceToItem(after)));
		// ADD_LINK with the work item among its links is the change handed to the participant.
		new ChangeSetModifiedOperationParticipant().run(operation(new SaveClosedChangeSetOperationData()
		{
			public ChangeType getChangeType() { return ChangeType.ADD_LINK; }
			public List<IItemHandle> getLinks() { return List.of(after); }
			public IChangeSet getChangeSet() { return changeSet; }
		}), participantConfig, null, new NullProgressMonitor());
		commit();
		// Review links are picked out by the suffix of their type id; each is printed with its
		// source reference and what that reference resolves to.
		for (ILink link : links)
			if (link.getLinkTypeId().endsWith("relatedReview"))
				System.out.println("Work item 12 is linked to " + link.getSourceRef() + ": " + link.getSourceRef().resolve());
	}

	/** The transaction ends: the tasks the participants asked for run. */
	private static void commit()
	{
		// Each task is keyed by its own task id, so a queued id finds the task that handles it.
		Map<String, IPostOutermostTransactionTask> tasks = new HashMap<String, IPostOutermostTransactionTask>();
		for (IPostOutermostTransactionTask task : List.of(new CreateOrUpdateReviewTask(), new AddChangeSetToLinkedReviewTask(),
				new AddApprovalsToLinkedReviewTask()))
			tasks.put(task.getTaskId(), task);
		// Queued tasks run in the order they were queued, each with the data it was queued with.
		for (int i = 0; i < taskIds.size(); i++)
			tasks.get(taskIds.get(i)).transactionSucceeded(tasksToRun.get(i), false);
		// Clearing both lists keeps the next commit from running these tasks again.
		taskIds.clear();
		tasksToRun.clear();
	}

	private static void registerServices(String serverUrl)
	{
		AbstractService.registerService(IRepositoryItemService.class, new IRepositoryItemService()
		{
			// The requested properties are ignored because the store holds whole items.
			public IItem fetchItem(IItemHandle handle, String[] properties) { return items.get(handle.getItemId()); }
			public IItem[] fetchItems(IItemHandle[] handles, String[] properties)
			{
				IItem[] result = new IItem[handles.length];
				for (int i = 0; i < handles.length; i++)
					result[i] = fetchItem(handles[i], properties);
				return result;
			}
		});
		AbstractService.registerService(IWorkItemCommon.class, new IWorkItemCommon()
		{
			// Two work item types. Lookups go by the lower-case identifier, while the
			// configuration names the display name "Task".
			final List<IWorkItemType> types = List.of(workItemType("task", "Task"), workItemType("defect", "Defect"));
			public IWorkItemType findWorkItemType(IProjectAreaHandle area, String id, IProgressMonitor m)
			{
				return types.stream().filter(t -> t.getIdentifier().equals(id)).findFirst().orElse(null);
			}
			public List<IWorkItemType> findWorkItemTypes(IProjectAreaHandle area, IProgressMonitor m) { return types; }
			public IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor m)
			{
				// The workflow info is given as a method reference: it maps a state id to its name
				// through WORKFLOW.
				return WORKFLOW::get;
			}
		});
		// Queues the task with its data instead of running it; commit runs it later.
		AbstractService.registerService(ITransactionService.class, (processAreaId, taskId, data) -> {
			taskIds.add(taskId);
			tasksToRun.add(data);
		});
		LinkLibrary library = new LinkLibrary();
		// Every link type gets the same library, so all links share one store.
		AbstractService.registerService(ILinkService.class, type -> library);
		// Always answers one fixed server URI.
		AbstractService.registerService(IServerDescriptionService.class, () -> "https://localhost:9443/ccm");
		AbstractService.registerService(IScmService.class, new IScmService()
		{
			public IVersionable fetchState(IVersionableHandle handle, String[] properties, IRepositoryProgressMonitorHandle m)
			{
				return (IVersionable) items.get(handle.getItemId());
			}
			public IAncestorReport[] configurationLocateAncestors(ServiceConfigurationProvider c, IVersionableHandle[] handles,
					ISynchronizationTimes[] times, IRepositoryProgressMonitorHandle m)
			{
				// Ancestor lookup is not supported here, so any call throws.
				throw new UnsupportedOperationException("no workspaces here");
			}
		});
		AbstractService.registerService(IServerSideVersionedContentService.class,
				(IItemHandle item, UUID hash, OutputStream target) -> {
					try
					{
						// Writes the bytes stored for the hash. IOException is rethrown unchecked
						// because the lambda's method cannot declare it.
						target.write(contents.get(hash));
					}
					catch (IOException e)
					{
						throw new RuntimeException(e);
					}
				});
		// The project's CollaboratorService itself is registered, since it is the service under
		// test.
		AbstractService.registerService(ICollaboratorService.class, new CollaboratorService());
	}

	static class LinkLibrary implements ILinkServiceLibrary
	{
		public IReferenceFactory referenceFactory() { return IReferenceFactory.INSTANCE; }
		/**
		 * Matches on the link type id and on the item id of the target's referenced item. Both
		 * proxies of work item 12 share one item id, so a link made to either state matches.
		 */
		public ILinkQueryPage findLinksByTarget(String linkTypeId, IReference target)
		{
			Links found = new Links();
			for (ILink link : links)
				if (link.getLinkTypeId().equals(linkTypeId)
						&& ((IItemReference) link.getTargetRef()).getReferencedItem().sameItemId(((IItemReference) target).getReferencedItem()))
					found.add(link);
			// One page holds all matches, so getLinks and getAllLinksFromHereOn return the same
			// collection.
			return new ILinkQueryPage()
			{
				public java.util.Collection<ILink> getLinks() { return found; }
				public ILinkCollection getAllLinksFromHereOn() { return found; }
			};
		}
		public ILink createLink(String linkTypeId, IReference source, IReference target) { return new Link(linkTypeId, source, target); }
		/**
		 * Stores the link as given and returns the same instance.
		 */
		public ILink saveLink(ILink link) { links.add(link); return link; }
		public void deleteLink(ILink link) { links.remove(link); }
	}

	private static IWorkItem workItem(int id, String state, IContributor owner)
	{
		// Each work item has type task, a fixed summary, no approvals, and an item id made from
		// its number. This is what makes the old and new state of one id the same item.
		return item(IWorkItem.class, "WorkItem", "getId", id, "getState2", state, "getWorkItemType", "task", "getOwner", owner,
				"getHTMLSummary", (XMLString) () -> "Numbers with spaces are not parsed",
				"getApprovals", Proxy.newProxyInstance(RtcProcessExample.class.getClassLoader(),
						new Class<?>[] { IApprovals.class },
						(p, m, a) -> m.getName().equals("getContents") ? Collections.emptyList() : null),
				"itemId", UUID.valueOf("workitem-" + id));
	}

	private static IWorkItemType workItemType(String id, String name)
	{
		return new IWorkItemType()
		{
			public String getIdentifier() { return id; }
			public String getDisplayName() { return name; }
		};
	}

	/**
	 * An item of the repository, kept in its store: each getter answers its property, and a full
	 * state or working copy is the item itself.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T item(Class<T> type, String typeName, Object... properties)
	{
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < properties.length; i += 2)
			values.put((String) properties[i], properties[i + 1]);
		// An itemId property fixes the item id; otherwise a random one is made. The state id is
		// random on every call, so two proxies of one item still differ in state.
		UUID itemId = (UUID) values.getOrDefault("itemId", UUID.valueOf("_" + java.util.UUID.randomUUID()));
		UUID stateId = UUID.valueOf("_" + java.util.UUID.randomUUID());
		NamedItemType itemType = new NamedItemType(typeName);
		// The proxy also implements EObject, so it can be passed where EObjects are expected.
		T item = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type, EObject.class }, (p, m, a) -> switch (m.getName()) {
			case "getItemId" -> itemId;
			case "getStateId" -> stateId;
			case "getItemType" -> itemType;
			// sameItemId compares item ids, while equals below is proxy identity; two states of
			// one item are the same item but not equal.
			case "sameItemId" -> a[0] != null && itemId.equals(((IItemHandle) a[0]).getItemId());
			case "getFullState", "getWorkingCopy" -> p;
			case "hashCode" -> itemId.hashCode();
			case "equals" -> p == a[0];
			case "toString" -> typeName + " " + itemId;
			// Any other method answers the property named after it, or null when none was given.
			default -> values.get(m.getName());
		});
		// The cast assumes the requested type is an item type; the store is keyed by item id, so a
		// later item with the same id replaces an earlier one.
		items.put(itemId, (IItem) item);
		return item;
	}

	private static AdvisableOperation operation(Object data)
	{
		return new AdvisableOperation()
		{
			public Object getOperationData() { return data; }
		};
	}

	/** The process configuration element of the participant, read from its XML as the server does. */
	private static IProcessConfigurationElement element(Element element)
	{
		return new IProcessConfigurationElement()
		{
			public String getName() { return element.getTagName(); }
			// A missing attribute gives null, not the empty string that DOM's getAttribute
			// returns.
			public String getAttribute(String name) { return element.hasAttribute(name) ? element.getAttribute(name) : null; }
			public IProcessConfigurationElement[] getChildren()
			{
				List<IProcessConfigurationElement> children = new ArrayList<IProcessConfigurationElement>();
				// Only element children become configuration elements; text, comments and other
				// nodes are skipped.
				for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
					if (child instanceof Element)
						children.add(element((Element) child));
				return children.toArray(new IProcessConfigurationElement[0]);
			}
		};
	}
}
