/*
 * Groups a review's comments and defects into chat threads, keyed first by version id and then by
 * locator, inside a ChatThreadSet. Each new thread is also copied to the file history's other
 * versions, with its locator mapped to each one. Every public or package entry point creates a
 * set, seeds an empty locator map for each version id it covers, and fetches the matching comments
 * and defects. It then runs them through promoteCommentsAndDefects, which fills versionsMap for
 * that run and always clears it, along with the promoter caches, when done. Each object that joins
 * a thread is tied to a Conversation, and one is created and saved when needed. diffViewerOptions
 * is instance state that only getThreadSet writes, so the other entry points use whatever an
 * earlier call left there.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.client.IDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChatThreadSetFactory
{
	private static final Log LOG = LogFactory.getLog(ChatThreadSetFactory.class);

	/**
	 * Supplies comments, defects and versions, owns the map-locator cache used by mapLocator, and
	 * is the lock object in setConversationIfNotSet.
	 */
	private Review review;

	/**
	 * The three promoters are created lazily and reused across calls; clearCache resets the
	 * coordinate and cell caches but not the line promoter.
	 */
	private LineLocatorPromoter lineLocatorPromoter;
	private CoordinateLocatorPromoter coordinateLocatorPromoter;
	private CellLocatorPromoter cellLocatorPromoter;
	/**
	 * Passed to every new thread and to line-locator promotion; it stays set after getThreadSet
	 * returns and affects later calls on this factory.
	 */
	private IDiffViewerOptions diffViewerOptions;

	/**
	 * Cache of the review's versions by id, valid only while promoteCommentsAndDefects runs, so
	 * processChatThread can skip per-object version loading.
	 */
	private Map<Integer, Version> versionsMap = new HashMap<>();

	/**
	 * Version id 0 marks review-level items that belong to no file version; their threads are
	 * stored under key 0.
	 */
	private static final Set<Integer> SET_OF_INTEGER_ZERO = Collections.singleton(0);

	public ChatThreadSetFactory(Review review)
	{
		this.review = review;
	}

	/**
	 * Builds one set with no history, containing every file history of the canonical changelists
	 * plus the review-level threads, all in a single map keyed by version id.
	 */
	ChatThreadSet getAllThreads()
	{
		ChatThreadSet result = new ChatThreadSet(review, null);
		Collection<LogicalChangelist> changes = review.getCanonicalLogicalChangelists();
		for (LogicalChangelist changelist : changes)
		{
			for (LogicalFileHistory history : changelist.getFileHistories())
			{
				addThreadsForHistory(result, history);
			}
		}
		addReviewThread(result);

		return result;
	}

	ChatThreadSet getReviewThread()
	{
		ChatThreadSet result = new ChatThreadSet(review, null);
		addReviewThread(result);
		return result;
	}

	public ChatThreadSet getThreadSet(LogicalFileHistory canonicalHistory, IDiffViewerOptions diffViewerOptions)
	{
		this.diffViewerOptions = diffViewerOptions;
		ChatThreadSet result = new ChatThreadSet(review, canonicalHistory);
		addThreadsForHistory(result, canonicalHistory);
		return result;
	}

	public ChatThreadSet getThreadSet(LogicalFileHistory canonicalHistory)
	{
		return getThreadSet(canonicalHistory, null);
	}


	/**
	 * The empty per-version maps must be seeded before promotion, because findOrCreateThreadList
	 * and the conversation-id lookup call threads.get(versionId) without creating missing entries.
	 * Keys come from LogicalVersion.getId(), while lookups use Version.getId(), so both must yield
	 * the same id.
	 */
	private void addThreadsForHistory(ChatThreadSet threadSet, LogicalFileHistory canonicalHistory)
	{
		Collection<Version> realVersions = canonicalHistory.getRealVersions();
		// The result is copied into a mutable HashSet because getIds can return an immutable empty
		// or singleton set, and addAll follows.
		Set<Integer> versionIds = new HashSet<Integer>(getIds(realVersions));
		Collection<Version> realUpstreamVersions = canonicalHistory.getRealUpstreamVersions();
		versionIds.addAll(getIds(realUpstreamVersions));
		List<? extends Comment> comments = review.getCommentsForVersions(versionIds);
		List<? extends Defect> defects = review.getDefectsForVersions(versionIds);

		for (LogicalVersion lv : canonicalHistory.forwardOrder(canonicalHistory.getBase()))
		{
			threadSet.threads.put(lv.getId(), new HashMap<ILocator, List<ChatThread>>());
		}
		for (LogicalVersion lv : canonicalHistory.getUpstreamLogicalVersions())
		{
			threadSet.threads.put(lv.getId(), new HashMap<ILocator, List<ChatThread>>());
		}

		promoteCommentsAndDefects(threadSet, canonicalHistory, comments, defects);
	}

	/**
	 * The history passed is null, so no logical version is found and these threads are never
	 * promoted to other versions.
	 */
	private void addReviewThread(ChatThreadSet threadSet)
	{
		List<? extends Comment> comments = review.getCommentsForVersions(SET_OF_INTEGER_ZERO);
		List<? extends Defect> defects = review.getDefectsForVersions(SET_OF_INTEGER_ZERO);

		threadSet.threads.put(0, new HashMap<ILocator, List<ChatThread>>());

		promoteCommentsAndDefects(threadSet, null, comments, defects);
	}

	private void promoteCommentsAndDefects(ChatThreadSet threadSet, LogicalFileHistory canonicalHistory,
	                                       List<? extends Comment> comments, List<? extends Defect> defects)
	{
		try
		{
			// All versions are loaded once here, so the per-object lookups in processChatThread
			// hit the map instead of loading each version.
			List<Version> versionsForReview = review.getAllVersions(true);
			for (Version version : versionsForReview)
			{
				versionsMap.put(version.getId(), version);
			}
			// The matching strategy is chosen per list. For example, comments with conversation
			// ids 5, 0 and 7 all use the legacy lookup because one id is 0, while defects with ids
			// 3 and 4 still use the newer lookup.
			boolean commentsWithoutConversationId = comments.stream().filter(comment -> comment.getConversationId() == 0).findAny().isPresent();
			for (Comment comment : comments)
			{
				processChatThread(comment, threadSet, canonicalHistory, commentsWithoutConversationId, true);
			}

			boolean defectsWithoutConversationId = defects.stream().filter(defect -> defect.getConversationId() == 0).findAny().isPresent();

			for (Defect defect : defects)
			{
				processChatThread(defect, threadSet, canonicalHistory, defectsWithoutConversationId, false);
			}
		}

		finally
		{
			// This runs even when processing throws, so versions from this run never leak into the
			// next call on the same factory.
			clearCache();
		}
	}

	/**
	 * A version missing from versionsMap is loaded from the object itself, and a null version
	 * files the object under key 0. When the lookup returns null after a promotion IOException,
	 * the object joins no thread and gets no conversation.
	 */
	private void processChatThread(VersionLocatableEngineObjectBase objectBase, ChatThreadSet threadSet,
	                               LogicalFileHistory canonicalHistory, boolean objectsWithoutConversationId,
	                               boolean isComment)
	{
		Version version = versionsMap.get(objectBase.getVersionId());
		if (version == null)
			version = objectBase.getVersion();

		ChatThread thread = objectsWithoutConversationId ? getThreadForVersionLocatableObject(threadSet,
				canonicalHistory, objectBase, version)
				: getThreadForVersionLocatableObjectNew(threadSet, canonicalHistory, objectBase, version);

		if (thread != null)
		{
			if (isComment)
			{
				thread.addComment((Comment) objectBase);
				setConversationIfNotSet(thread, (Comment) objectBase);
			}
			else
			{
				thread.addDefect((Defect) objectBase);
				setConversationIfNotSet(thread, (Defect) objectBase);
			}

		}
	}

	/**
	 * Two cases apply. An object that already has a conversation id only supplies that
	 * conversation to a thread that lacks one, and the object is not saved. Otherwise the thread's
	 * conversation is reused, or found or created from the thread's origin version and location,
	 * and its id is written to the object and saved. For example, a comment with id 42 gives a
	 * bare thread conversation 42; a later comment with id 0 in that thread then gets id 42 and is
	 * saved.
	 */
	private void setConversationIfNotSet(final ChatThread thread, VersionLocatableEngineObjectBase<?, ?> obj)
	{
		// only compile chat thread for one version object at a time
		synchronized (review)
		{
			if (obj.getConversationId() > 0)
			{
				if (thread.getConversation() == null)
				{
					Conversation c = obj.getEngine().loadEngineObjectById(Conversation.class, obj.getConversationId());
					thread.setConversation(c);
					setConversationToRelatedThreads(thread);
				}
				return;
			}

			Conversation c = thread.getConversation();
			if (c == null)
			{
				c = obj.getEngine().conversationFindOrCreate(review, thread.getOriginVersion(), thread.getOriginLocation());
				thread.setConversation(c);
				setConversationToRelatedThreads(thread);
			}
			obj.setConversationId(c.getId());
			obj.save();
		}
	}

	/**
	 * Copies the conversation to every thread in relatedThreads, so they all share the same
	 * Conversation.
	 */
	private void setConversationToRelatedThreads(final ChatThread thread)
	{
		Conversation conversation = thread.getConversation();
		for (ChatThread relatedThread : thread.relatedThreads.values())
		{
			relatedThread.setConversation(conversation);
		}
	}

	/**
	 * Looks only in the bucket for this exact version and locator. An empty bucket gets a new
	 * thread, which is then promoted. A single thread is reused whatever its conversation. With
	 * several threads, the code tries a conversation-id match, then an origin version and locator
	 * match, and otherwise creates and promotes a new thread.
	 */
	private ChatThread getThreadForVersionLocatableObject(ChatThreadSet threadSet, LogicalFileHistory canonicalHistory,
	                                                      VersionLocatableEngineObjectBase<?, ?> obj, Version version)
	{
		ILocator locator = obj.getLocator();
		Version locatorVersion = version;
		Integer versionId = locatorVersion == null ? Integer.valueOf(0) : locatorVersion.getId();
		List<ChatThread> threadListForLine = findOrCreateThreadList(threadSet.threads, versionId, locator);

		ChatThread thread;
		if (threadListForLine.isEmpty())
		{
			LogicalVersion logicalVersion = (canonicalHistory == null) ? null : canonicalHistory.getLogicalVersion(locatorVersion);
			thread = ChatThread.create(review, logicalVersion, locator);
			thread.setDMDiffViewerOptions(diffViewerOptions);

			threadListForLine.add(thread);

			try
			{
				promoteToOtherVersions(thread, logicalVersion, obj.getId(), locator, threadSet);
			}
			catch (IOException ioe)
			{
				LOG.error("Could not access content for comment promotion: ", ioe);
				return null;
			}
		}
		else if (threadListForLine.size() == 1)
		{
			thread = threadListForLine.get(0);
		}
		else
		{
			LogicalVersion logicalVersion = canonicalHistory.getLogicalVersion(locatorVersion);
			// trying to find ChatThread with conversation with the same id
			int versionLocatableConversationId = obj.getConversationId();
			for (ChatThread chatThread : threadListForLine)
			{
				Conversation conversation = chatThread.getConversation();
				if (conversation != null && conversation.getId().equals(versionLocatableConversationId))
					return chatThread;
			}
			//trying to find ChatThread with the same origin location
			for (ChatThread chatThread : threadListForLine)
			{
				Version originVersion = chatThread.getOriginVersion();
				ILocator originLocator = chatThread.getOriginLocation();
				if (originVersion.equals(locatorVersion) && originLocator.equals(locator))
					return chatThread;
			}
			thread = ChatThread.create(review, logicalVersion, locator);
			thread.setDMDiffViewerOptions(diffViewerOptions);

			threadListForLine.add(thread);

			try
			{
				promoteToOtherVersions(thread, logicalVersion, obj.getId(), locator, threadSet);
			}
			catch (IOException ioe)
			{
				LOG.error("Could not access content for comment promotion: ", ioe);
				return null;
			}
		}
		return thread;
	}

	/**
	 * Unlike the legacy lookup, both searches cover every locator of the version, conversation id
	 * first. For example, a comment with conversation 9 at one line joins an existing thread with
	 * conversation 9 on another line of the same version.
	 */
	private ChatThread getThreadForVersionLocatableObjectNew(ChatThreadSet threadSet, LogicalFileHistory canonicalHistory,
	                                                         VersionLocatableEngineObjectBase<?, ?> obj, Version version)
	{
		ILocator locator = obj.getLocator();
		Version locatorVersion = version;
		Integer versionId = locatorVersion == null ? Integer.valueOf(0) : locatorVersion.getId();
		Integer conversationId = obj.getConversationId();
		// This relies on addThreadsForHistory or addReviewThread having seeded the map for this
		// version id.
		Map<ILocator, List<ChatThread>> threadsForVersion = threadSet.threads.get(versionId);

		//find by conversationId
		Optional<ChatThread> threadByConversationId = findThreadByConversationId(threadsForVersion, conversationId);
		if (threadByConversationId.isPresent())
		{
			logDebug(obj, threadByConversationId.get(), "thread using conversationId");
			return threadByConversationId.get();
		}

		//find by locator
		Optional<ChatThread> threadByLocator = findThreadByLocator(threadsForVersion, locator);
		if (threadByLocator.isPresent())
		{
			logDebug(obj, threadByLocator.get(), "thread using locator");
			return threadByLocator.get();
		}

		//create new
		LogicalVersion logicalVersion = Objects.nonNull(canonicalHistory) ? canonicalHistory.getLogicalVersion(locatorVersion) : null;
		ChatThread thread = ChatThread.create(review, logicalVersion, locator);
		thread.setDMDiffViewerOptions(diffViewerOptions);
		logDebug(obj, thread, "new thread");

		List<ChatThread> threads = findOrCreateThreadList(threadSet.threads, versionId, locator);
		threads.add(thread);

		try
		{
			promoteToOtherVersions(thread, logicalVersion, obj.getId(), locator, threadSet);
			return thread;
		}
		catch (IOException ioe)
		{
			LOG.error("Could not access content for comment promotion: ", ioe);
			return null;
		}
	}

	/**
	 * The debug check avoids building the message when debug logging is off; any object that is
	 * not a Comment is labelled Defect.
	 */
	private void logDebug(VersionLocatableEngineObjectBase<?, ?> obj, ChatThread thread, String threadCreated)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug((obj instanceof Comment ? "Comment" : "Defect")
					+ " with id = " + obj.getId()
					+ ", conversationId " + obj.getConversationId()
					+ ", locator " + obj.getLocator() + ". Was added to " + threadCreated + " " + thread);
		}
	}

	private Optional<ChatThread> findThreadByConversationId(final Map<ILocator, List<ChatThread>> threadsForVersion,
	                                                        final Integer conversationId)
	{
		// findAny over HashMap values gives no defined choice when several threads match.
		return threadsForVersion.values().stream().flatMap(Collection::stream)
				.filter(chatThread -> Objects.nonNull(chatThread.getConversation()))
				.filter(chatThread -> Objects.equals(chatThread.getConversation().getId(),
						conversationId))
				.findAny();
	}

	private Optional<ChatThread> findThreadByLocator(final Map<ILocator, List<ChatThread>> threadsForVersion,
	                                                 final ILocator locator)
	{
		// Matching relies on ILocator.equals, which also decides bucket keys in
		// findOrCreateThreadList.
		return threadsForVersion.values().stream().flatMap(Collection::stream)
				.filter(chatThread -> Objects.nonNull(chatThread.getLocator()))
				.filter(chatThread -> Objects.equals(chatThread.getLocator(),
						locator))
				.findAny();
	}

	private LineLocatorPromoter getLineLocatorPromoter()
	{
		if (lineLocatorPromoter == null)
		{
			lineLocatorPromoter = new LineLocatorPromoter();
		}

		return lineLocatorPromoter;
	}

	/**
	 * A null logical version, whether review-level or without a history, adds nothing. For
	 * example, with base v1, v2, v3 and upstream u1: a thread on v2 gets copies on v1, v3 and u1,
	 * and a thread on u1 gets copies on v1, v2 and v3. Each copy is filed under its target version
	 * with the mapped locator.
	 */
	private void promoteToOtherVersions(ChatThread thread, LogicalVersion logicalVersion, int locatorObjectId, ILocator locator, ChatThreadSet threadSet) throws IOException
	{
		if (logicalVersion == null)
		{
			return;
		}

		LogicalFileHistory canonicalHistory = logicalVersion.getHistory();
		if (locator.getType() == LocatorType.LINE)
		{
			// Diffs for line promotion are loaded before any mapLocator call uses them.
			getLineLocatorPromoter().preloadDiffs(logicalVersion, diffViewerOptions);
		}

		// An IOException from mapLocator in any of these loops stops promotion, but copies added
		// before it stay in the set.
		if (canonicalHistory.getUpstreamLogicalVersions().contains(logicalVersion))
		{
			// add this thread to non-upstream versions
			for (LogicalVersion lv : canonicalHistory.forwardOrder(canonicalHistory.getBase()))
			{
				ILocator mappedLocator = mapLocator(locatorObjectId, locator, logicalVersion, lv);
				final List<ChatThread> threadListForLine = findOrCreateThreadList(threadSet.threads, lv.getId(), mappedLocator);
				threadListForLine.add(ChatThread.createPromoted(thread, lv, mappedLocator));
			}
		}
		else
		{
			// add this thread to earlier versions
			for (LogicalVersion older : canonicalHistory.reverseOrder(canonicalHistory.getPrevious(logicalVersion)))
			{
				ILocator mappedLocator = mapLocator(locatorObjectId, locator, logicalVersion, older);
				final List<ChatThread> threadListForLine = findOrCreateThreadList(threadSet.threads, older.getId(), mappedLocator);
				threadListForLine.add(ChatThread.createPromoted(thread, older, mappedLocator));
			}

			// add this thread to later versions
			for (LogicalVersion newer : canonicalHistory.forwardOrder(canonicalHistory.getNext(logicalVersion)))
			{
				ILocator mappedLocator = mapLocator(locatorObjectId, locator, logicalVersion, newer);
				final List<ChatThread> threadListForLine = findOrCreateThreadList(threadSet.threads, newer.getId(), mappedLocator);
				threadListForLine.add(ChatThread.createPromoted(thread, newer, mappedLocator));
			}
		}

		// always add comment to upstream versions
		for (LogicalVersion upstreamVersion : canonicalHistory.getUpstreamLogicalVersions())
		{
			if (!logicalVersion.equals(upstreamVersion))
			{
				ILocator mappedLocator = mapLocator(locatorObjectId, locator, logicalVersion, upstreamVersion);
				final List<ChatThread> threadListForLine = findOrCreateThreadList(threadSet.threads, upstreamVersion.getId(), mappedLocator);
				threadListForLine.add(ChatThread.createPromoted(thread, upstreamVersion, mappedLocator));
			}
		}

	}

	/**
	 * Results are cached on the review under "fromRealId,toRealId,objectId", for example
	 * "10,12,345" for object 345 mapped from real version 10 to 12, so the cache outlives this
	 * factory's clearCache. A null object id skips the cache.
	 */
	public ILocator mapLocator(final Integer locatorObjectId, final ILocator locator, final LogicalVersion fromVersion, final LogicalVersion toVersion) throws IOException
	{
		// Visitor methods cannot throw the checked IOException, so a failure is stored here and
		// rethrown once the visitor returns.
		final ClosureReturn<IOException> ioeReturn = ClosureReturn.create(null);

		ILocator promotedLocator = null;

		String key = null;
		if (locatorObjectId != null)
		{
			key = fromVersion.getRealVersion().getId() + "," + toVersion.getRealVersion().getId() + "," + locatorObjectId;
			promotedLocator = review.getMapLocatorCache().get(key);
		}

		if (promotedLocator == null)
		{
			promotedLocator = locator.accept(new ILocator.ILocatorVisitor<ILocator>()
			{
				@Override
				public ILocator visit(CellLocator locator)
				{
					if (cellLocatorPromoter == null)
					{
						cellLocatorPromoter = new CellLocatorPromoter();
					}
					try
					{
						// Cell promotion works on real versions, while coordinate and line
						// promotion below take logical versions.
						return cellLocatorPromoter.promote(fromVersion.getRealVersion(), toVersion.getRealVersion(), locator);
					}
					catch (IOException e)
					{
						ioeReturn.set(e);
						return null;
					}
				}

				@Override
				public ILocator visit(CoordinateLocator locator)
				{
					if (coordinateLocatorPromoter == null)
					{
						coordinateLocatorPromoter = new CoordinateLocatorPromoter();
					}
					try
					{
						return coordinateLocatorPromoter.promote(fromVersion, toVersion, locator);
					}
					catch (IOException e)
					{
						ioeReturn.set(e);
						return null;
					}
				}

				@Override
				public ILocator visit(LineLocator locator)
				{
					try
					{
						return getLineLocatorPromoter().promote(fromVersion, toVersion, locator, diffViewerOptions);
					}
					catch (IOException e)
					{
						ioeReturn.set(e);
						return null;
					}
				}

				// Deleted, overall, annotation and label locators do not depend on content, so
				// they are returned unchanged.
				@Override
				public ILocator visit(DeletedLocator locator)
				{
					return locator;
				}

				@Override
				public ILocator visit(OverallLocator locator)
				{
					return locator;
				}

				@Override
				public ILocator visit(AnnotationLocator locator)
				{
					return locator;
				}

				@Override
				public ILocator visit(LabelLocator locator)
				{
					return locator;
				}
			});

			if (locatorObjectId != null)
			{
				review.getMapLocatorCache().put(key, promotedLocator);
			}
		}

		IOException exception = ioeReturn.get();
		if (exception != null)
		{
			throw exception;
		}

		return promotedLocator;
	}

	/**
	 * Leaves the line promoter and the review's map-locator cache untouched.
	 */
	public void clearCache()
	{
		if (coordinateLocatorPromoter != null)
			coordinateLocatorPromoter.clearCache();

		if (cellLocatorPromoter != null)
			cellLocatorPromoter.clearCache();

		if (versionsMap != null)
		{
			versionsMap.clear();
		}
	}


	/**
	 * The version's map must already exist; the locator list is created on first use. The live
	 * list is returned, so whatever callers add is immediately part of the set.
	 */
	private List<ChatThread> findOrCreateThreadList(Map<Integer, Map<ILocator, List<ChatThread>>> threads, Integer versionId,
	                                                ILocator locator)

	{
		final Map<ILocator, List<ChatThread>> chatThreadsForVersion = threads.get(versionId);
		List<ChatThread> result = chatThreadsForVersion.get(locator);
		if (result == null)
		{
			result = Lists.newArrayList();
			chatThreadsForVersion.put(locator, result);
		}

		return result;
	}

	/**
	 * Returns null for null and an immutable set for zero or one element, so callers that add ids
	 * must copy the result first.
	 */
	private static Set<Integer> getIds(Collection<Version> objs)
	{
		if (objs == null)
		{
			return null;
		}
		if (objs.size() == 0)
		{
			return Collections.emptySet();
		}
		if (objs.size() == 1)
		{
			return Collections.singleton(SmartBearUtils.getFirstObject(objs).getId());
		}
		// objs.size() > 1
		HashSet<Integer> result = new HashSet<Integer>(objs.size() * 2);
		for (Version obj : objs)
		{
			result.add(obj.getId());
		}

		return result;
	}
}
