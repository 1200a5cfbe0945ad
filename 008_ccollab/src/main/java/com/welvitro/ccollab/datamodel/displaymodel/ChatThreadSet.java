/*
 * Groups review comments and defects into chat threads, indexed first by version id and then by
 * locator within that version; id 0 holds the review-wide overall conversation. A private factory
 * builds every set. It first gives each logical version of a file history an empty locator map. It
 * then sends each comment and defect to a thread at its own version and locator. The first time a
 * thread is created there, promoted copies are added to every older and newer logical version,
 * with line locators remapped through cached diffs. The query methods read that nested map, sort
 * locators into display order and keep annotation threads apart from located threads.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.AnnotationLocator;
import com.welvitro.ccollab.datamodel.DeletedLocator;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.ILocator;
import com.welvitro.ccollab.datamodel.LineLocator;
import com.welvitro.ccollab.datamodel.LocatorType;
import com.welvitro.ccollab.datamodel.OverallLocator;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.api.IComment;
import com.welvitro.ccollab.datamodel.api.IDefect;
import com.welvitro.ccollab.datamodel.api.IReview;
import com.welvitro.ccollab.datamodel.api.IVersion;
import com.welvitro.ccollab.datamodel.api.IVersionLocatable;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;
import com.welvitro.collections.Pair;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ChatThreadSet
{
	/**
	 * Used only by the factory, to log content that could not be read while promoting a new
	 * thread.
	 */
	private static final Log LOG = LogFactory.getLog(Engine.class);
	private final IReview review;
	/**
	 * Null for sets built for the whole review or for the overall thread alone.
	 */
	private final LogicalFileHistory logicalFileHistory;
	/**
	 * Maps version id to locator to the threads at that spot. One list can hold a thread rooted at
	 * that version plus promoted copies from other versions, kept in the order they were added.
	 */
	private final Map<Integer, Map<ILocator, List<ChatThread>>> threads = new HashMap<Integer, Map<ILocator, List<ChatThread>>>();

	ChatThreadSet(IReview review, LogicalFileHistory logicalFileHistory)
	{
		this.review = review;
		this.logicalFileHistory = logicalFileHistory;
	}

	/**
	 * The result holds only version 0, the comments and defects that belong to no file version.
	 */
	public static ChatThreadSet getOverallThreadForReview(IReview review)
	{
		ChatThreadSetFactory factory = new ChatThreadSetFactory(review);
		return factory.getReviewThread();
	}

	/**
	 * Covers every file history of every canonical logical changelist, then adds the overall
	 * thread under version 0.
	 */
	public static ChatThreadSet getAllThreadsForReview(IReview review)
	{
		ChatThreadSetFactory factory = new ChatThreadSetFactory(review);
		return factory.getAllThreads();
	}

	/**
	 * Returns all the threads for everywhere in a particular logical file history
	 */
	public static ChatThreadSet getThreadsForLogicalFileHistory(IReview review, LogicalFileHistory canonicalHistory)
	{
		ChatThreadSetFactory factory = new ChatThreadSetFactory(review);
		return factory.getThreadSet( canonicalHistory);
	}

	public IReview getReview()
	{
		return review;
	}

	public LogicalFileHistory getLogicalFileHistory()
	{
		return logicalFileHistory;
	}

	/**
	 * With collapse, each locator's list is merged into one thread, giving one entry per version
	 * and locator. Without it, every rooted and promoted thread is returned.
	 */
	public List<ChatThread> getAllThreads(boolean collapse)
	{
		ArrayList<ChatThread> result = new ArrayList<ChatThread>();
		for(Map<ILocator, List<ChatThread>> threadsForVersion : threads.values()) {
			for(List<ChatThread> threadsForLine : threadsForVersion.values()) {
				if (collapse) {
					result.add(ChatThread.collapse(threadsForLine));
				}
				else {
					result.addAll(threadsForLine);
				}
			}
		}
		return result;
	}

	public List<ChatThread> getThreadsForVersion(IVersion version)
	{
		return getThreadsForVersionId(version.getId());
	}

	public List<ChatThread> getThreadsForVersion(LogicalVersion logicalVersion)
	{
		return getThreadsForVersionId(logicalVersion.getId());
	}

	private List<ChatThread> getThreadsForVersionId(Integer versionId)
	{
		Map<ILocator, List<ChatThread>> threadMap = threads.get(versionId);
		// We have to build up the list in the correct order.
		List<ILocator> locators = getNonAnnotationLocatorsForVersionId(versionId);
		// The threads come out in sorted-locator order rather than hash order, and the annotation
		// thread is left out.
		ArrayList<ChatThread> result = new ArrayList<ChatThread>(locators.size());
		for(ILocator locator : locators) {
			// Every locator here came from this map's own key set, so each lookup finds a list.
			result.addAll(threadMap.get(locator));
		}

		return result;
	}

	public ChatThread getAnnotationForVersion(IVersion version)
	{
		return getAnnotationForVersionId(version.getId());
	}

	public ChatThread getAnnotationForVersion(LogicalVersion logicalVersion)
	{
		return getAnnotationForVersionId(logicalVersion.getId());
	}

	/**
	 * Returns null for an unknown version. Otherwise it merges whatever threads sit under the
	 * annotation locator into one.
	 */
	private ChatThread getAnnotationForVersionId(Integer versionId)
	{
		Map<ILocator, List<ChatThread>> threadMap = threads.get(versionId);
		if(threadMap==null) return null;

		ChatThread result = ChatThread.collapse( threadMap.get(AnnotationLocator.INSTANCE));
		return result;
	}

	public List<ILocator> getLocatorsForVersion(IVersion version) {
		return getNonAnnotationLocatorsForVersionId(version.getId());
	}

	public List<ILocator> getLocatorsForVersion(LogicalVersion logicalVersion) {
		return getNonAnnotationLocatorsForVersionId(logicalVersion.getId());
	}

	private List<ILocator> getNonAnnotationLocatorsForVersionId(Integer versionId)
	{
		Map<ILocator, List<ChatThread>> threadMap = threads.get(versionId);
		// Make a copy so we can manipulate safely.
		ArrayList<ILocator> locators = new ArrayList<ILocator>(threadMap.keySet());
		// Sorting then stripping only from the front means the annotation locator is removed only
		// while it sorts ahead of every other locator. It is matched by identity with its
		// singleton.
		if(CollectionUtils.isNotEmpty(locators)) {
			Collections.sort(locators);
			while(CollectionUtils.isNotEmpty(locators) && locators.get(0)==AnnotationLocator.INSTANCE) {
				locators.remove(0);
			}
		}
		
		return locators;
	}

	/**
	 * If version is null this is for the overall thread.
	 */
	public List<ChatThread> getThreads(IVersion version, ILocator locator)
	{
		if (locator == null) throw new IllegalArgumentException("Locator may not be null.");
		// A null version maps to id 0, the key under which addReviewThread stores the overall
		// thread.
		return getThreadsForVersionIdLocator(version==null?0:version.getId(), locator) ;
	}

	public List<ChatThread> getThreads(LogicalVersion logicalVersion, ILocator locator) {
		if(locator==null) throw new IllegalArgumentException("Locator may not be null.");
		return getThreadsForVersionIdLocator(logicalVersion==null?0:logicalVersion.getId(), locator);
	}

	/**
	 * Returns null when the version has no map, but an empty list when the version exists and has
	 * nothing at that locator. A found list is returned as a read-only view.
	 */
	private List<ChatThread> getThreadsForVersionIdLocator(Integer versionId, ILocator locator) {
		Map<ILocator, List<ChatThread>> threadsForVersion = threads.get(versionId);
		if(threadsForVersion==null) return null;
		
		if(locator==null) locator=OverallLocator.INSTANCE;

		List<ChatThread> threadsForLine = threadsForVersion.get(locator);
		if (threadsForLine == null) {
			return Collections.<ChatThread>emptyList();
		}
		else { 
			return Collections.unmodifiableList(threadsForLine);
		}
	}

	/**
	 * Finds the first thread in the defect's version that holds the defect, then returns that
	 * thread's related thread with the largest key. A defect with no version is looked up under id
	 * 0. Returns null if the defect is null, the version has no map, or no thread holds the
	 * defect.
	 */
	public ChatThread getLatestConversation(IDefect defect) {
		if (defect == null) {
			return null;
		}
		IVersion version = defect.getVersion();
		int versionId = (version==null)?0:version.getId();
		Map<ILocator, List<ChatThread>> threadsForVersion = threads.get(versionId);
		if (threadsForVersion == null) {
			return null;
		}
		for (List<ChatThread> t : threadsForVersion.values()) {
			for (ChatThread c : t) {
				if (c.hasDefect(defect)) {
					Integer maxId = Collections.max(c.relatedThreads.keySet());
					return c.relatedThreads.get(maxId);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first thread of whichever locator list the version-0 map yields first. Returns
	 * null when version 0 is missing or has no threads.
	 */
	public ChatThread getOverallConversation() {
		if (this.threads.containsKey(0)) {
			Collection<List<ChatThread>> overallThreads = this.threads.get(0).values();
			if (CollectionUtils.isNotEmpty(overallThreads)) {
				List<ChatThread> threads = new ArrayList<List<ChatThread>>(overallThreads).get(0);
				if (CollectionUtils.isNotEmpty(threads)) {
					return threads.get(0);
					
				}				
			}
		}
		return null;
	}

	/**
	 * Returns true at the first unread thread found. Once a thread is checked, all of its related
	 * threads are marked visited, so its copies elsewhere are not checked again.
	 */
	public boolean hasNewConversations(User user) {
		HashSet<ChatThread> alreadyVisitedThreads = new HashSet<ChatThread>();
		for (Map<ILocator, List<ChatThread>> chatThreadsForVersion : this.threads.values()) {
			for (List<ChatThread> chatThreadsForLine : chatThreadsForVersion.values()) {
				for (ChatThread thread : chatThreadsForLine) {
					if (alreadyVisitedThreads.contains(thread)) {
						continue;
					}
					if (thread.isUnread(user)) {
						return true;
					}			
					alreadyVisitedThreads.addAll(thread.relatedThreads.values());
				}
			}
		}
		return false;
	}

	private static class ChatThreadSetFactory
	{
		private IReview review;
		/**
		 * Keyed by the (from, to) pair, so each diff between two logical versions is computed once
		 * per factory. A new factory is made for each public build call, so the cache lasts only
		 * for one build.
		 */
		private Map<Pair<LogicalVersion, LogicalVersion>, Diff[]> diffCache = new HashMap<Pair<LogicalVersion, LogicalVersion>, Diff[]>();

		ChatThreadSetFactory(IReview review)
		{
			this.review = review;
		}

		ChatThreadSet getAllThreads()
		{
			ChatThreadSet result = new ChatThreadSet(review, null);
			// This set gets a null history because it spans many files.
			for(LogicalChangelist changelist : review.getCanonicalLogicalChangelists()) {
				for(LogicalFileHistory history : changelist.getFileHistories()) {
					addThreadsForHistory(result, history);
				}
			}			
			addReviewThread(result);
			return result;
		}

		ChatThreadSet getReviewThread() {
			ChatThreadSet result = new ChatThreadSet(review, null);
			addReviewThread(result);
			return result;
		}

		ChatThreadSet getThreadSet(LogicalFileHistory canonicalHistory)
		{
			ChatThreadSet result = new ChatThreadSet(review, canonicalHistory);
			addThreadsForHistory(result, canonicalHistory);
			return result;
		}

		private void addThreadsForHistory(ChatThreadSet threadSet, LogicalFileHistory canonicalHistory) {
			Collection<IVersion> realVersions = canonicalHistory.getRealVersions();
			Set<Integer> versionIds = getIds(realVersions);
			// Fetching by real version ids finds only items attached to this history's versions.
			List<? extends IComment> comments = review.getCommentsForVersions(versionIds);
			List<? extends IDefect> defects = review.getDefectsForVersions(versionIds);

			// Ensure all versions have Maps for their locators.
			for(LogicalVersion lv : canonicalHistory.forwardOrder(canonicalHistory.getBase())) {
				threadSet.threads.put( lv.getId(), new HashMap<ILocator, List<ChatThread>>());
			}

			// Sort comments and defects by their version and file:line.
			promoteComments(threadSet, canonicalHistory, comments);
			// Comments are placed before defects, so a defect at an already-commented spot joins
			// that thread instead of starting one.
			promoteDefects(threadSet, canonicalHistory, defects);
			
			
		}

		private void addReviewThread(ChatThreadSet threadSet) {
			// Review-level items are stored with version id 0.
			List<? extends IComment> comments = review.getCommentsForVersions(SET_OF_INTEGER_ZERO);
			List<? extends IDefect> defects = review.getDefectsForVersions(SET_OF_INTEGER_ZERO);
			
			// Ensure the overall version has a Map for its locators.
			threadSet.threads.put(0, new HashMap<ILocator, List<ChatThread>>());

			// Sort comments by their version and file:line.			
			promoteComments(threadSet, null, comments);
			promoteDefects(threadSet, null, defects);
		}

		/**
		 * An item whose thread lookup returns null, because promotion failed, is dropped and only
		 * logged.
		 */
		private void promoteComments(ChatThreadSet threadSet, LogicalFileHistory canonicalHistory, List<? extends IComment> comments) {
			for(IComment comment : comments) {
				ChatThread thread = getThreadForVersionLocatableObject(threadSet, canonicalHistory, comment);
				if (thread != null) {
					thread.addComment(comment);
				}
			}
		}

		private void promoteDefects(ChatThreadSet threadSet, LogicalFileHistory canonicalHistory, List<? extends IDefect> defects) {
			for(IDefect defect : defects) {
				ChatThread thread = getThreadForVersionLocatableObject(threadSet, canonicalHistory, defect);
				if (thread != null) {
					thread.addDefect(defect);
				}
			}
		}

		/**
		 * The thread is chosen by the size of the list at the item's version and locator. An empty
		 * list gets a new rooted thread, which is then promoted. A single entry is reused. With
		 * several entries, the one whose logical version equals the item's is used, and one is
		 * created if none matches.
		 */
		private ChatThread getThreadForVersionLocatableObject(ChatThreadSet threadSet, LogicalFileHistory canonicalHistory, IVersionLocatable obj) {
			ChatThread thread;
			
			ILocator locator = obj.getLocator();
			// Items with no version fall under id 0, the overall thread.
			Integer versionId = obj.getVersion()==null?0: obj.getVersion().getId();

			// If this thread doesn't exist yet we must create it (and promote it
			// into other logical versions of the same file history
			List<ChatThread> threadListForLine =  findOrCreateThreadList(threadSet.threads, versionId, locator);
			if(threadListForLine.isEmpty()) {
				LogicalVersion logicalVersion;
				if(canonicalHistory==null) {  // If there is no logical file history, it is the overall thread.
					logicalVersion = null;
				}
				else {
					logicalVersion = canonicalHistory.getLogicalVersion(obj.getVersion());
				}
				// For the overall thread the logical version is null, so promoteToOtherVersions
				// returns at once.
				thread = ChatThread.create(review, logicalVersion, locator);
				threadListForLine.add(thread);

				// By definition, there is only one thread (and it will be at the top level), which
				// means we can add our promoted comments very simply.
				try {
					// If promotion throws, the new thread stays in the list but this item is not
					// added to it.
					promoteToOtherVersions(thread, logicalVersion, locator, threadSet);
				} catch (IOException ioe) {
					LOG.error("Could not access content for comment promotion: ", ioe);
					return null;
				}
			}
			// For this single logical version it is possible that we will have two
			// threads (one for a specific version and one that's promoted).  The real
			// version takes precedence.
			else if(threadListForLine.size()==1) {
				// A lone entry is used even when it is a promoted copy, so the item joins that
				// conversation.
				thread = threadListForLine.get(0);
			}
			else { // size()>1
				ChatThread rootedChatThread = null;
				LogicalVersion logicalVersion = canonicalHistory.getLogicalVersion( obj.getVersion() );
				for(ChatThread chatThread : threadListForLine) {
					if(chatThread.logicalVersion.equals(logicalVersion)) {  // Rooted if attached to the exact same version
						rootedChatThread = chatThread;
						break;
					}
				}
				if(rootedChatThread==null) {
					rootedChatThread = ChatThread.create(review, logicalVersion, locator);
					threadListForLine.add(rootedChatThread);

					// By definition, there is only one thread (and it will be at the top level), which
					// means we can add our promoted comments very simply.
					try {
						promoteToOtherVersions(rootedChatThread, logicalVersion, locator, threadSet);
					} catch (IOException ioe) {						
						LOG.error("Could not access content for comment promotion: ", ioe);
						return null;						
					}
				}
				thread = rootedChatThread;
			}
			return thread;
		}

		/**
		 * Adds a promoted copy at each earlier version, walking back from the nearest one, and at
		 * each later version, walking forward. Every locator is mapped straight from the rooted
		 * version, not step by step.
		 */
		private void promoteToOtherVersions(ChatThread thread, LogicalVersion logicalVersion, ILocator locator, ChatThreadSet threadSet) throws IOException {
			// Non-overall thread gets promoted to older and newer versions
			if(logicalVersion==null) return;  // It's the overall thread
			LogicalFileHistory canonicalHistory = logicalVersion.getHistory();
			for(LogicalVersion older : canonicalHistory.reverseOrder( canonicalHistory.getPrevious(logicalVersion))) {
				ILocator mappedLocator = mapLocator(locator, logicalVersion, older);
				List<ChatThread> threadListForLine = findOrCreateThreadList(threadSet.threads, older.getId(), mappedLocator);
				threadListForLine.add(ChatThread.createPromoted(thread, older, mappedLocator));
			}
			
			for(LogicalVersion newer : canonicalHistory.forwardOrder( canonicalHistory.getNext(logicalVersion))) {
				ILocator mappedLocator = mapLocator(locator, logicalVersion, newer);
				List<ChatThread> threadListForLine = findOrCreateThreadList(threadSet.threads, newer.getId(), mappedLocator);
				threadListForLine.add(ChatThread.createPromoted(thread, newer, mappedLocator));
			}
			
		}

		private ILocator mapLocator(ILocator locator, LogicalVersion fromVersion, LogicalVersion toVersion) throws IOException {
			// Use the diff between the versions to figure out where the locator should map to
			if(locator.getType()!=LocatorType.LINE) return locator;  // We don't know how to map non-line locators!
			
			int lineNumber=((LineLocator)locator).getLineNumber();

			// No line diff is taken for binary or remote-URL content, so the line number is kept,
			// capped at 1,000,000.
			if (toVersion.isBinary() || fromVersion.isBinary() || toVersion.isRemoteUrl() || fromVersion.isRemoteUrl()) {
				return new LineLocator(Math.min(lineNumber,  1000000));
			} else {
				Pair<LogicalVersion, LogicalVersion> key = Pair.of(fromVersion, toVersion);
				Diff[] diffs = diffCache.get(key);
				if(diffs==null) {
					diffs = VersionDiffUtils.versionDiffs(fromVersion.getRealVersion(), toVersion.getRealVersion());
					diffCache.put( key, diffs);
				}
				// The diff mapping works on zero-based lines. The cap of 999999 matches the
				// 1,000,000 one-based cap used above.
				int zeroBasedLineNumber = lineNumber-1;
				int zeroBasedMaxLine = 999999;
				int zeroBasedMappedLine = Math.min(DiffUtils.createLineNumberMapping(diffs, zeroBasedLineNumber), zeroBasedMaxLine);
				lineNumber = zeroBasedMappedLine + 1;
				if(lineNumber<1) lineNumber=1;
				
				int lastActiveLineNumber = countLines(toVersion); 
				if(lineNumber>lastActiveLineNumber) {
					if(lastActiveLineNumber>0) {
						lineNumber = lastActiveLineNumber;
					}
					else {  // last active line number is 0, get length of fromVersion
						int fromLength = countLines(fromVersion);
						if(fromLength==0) { /* do nothing */ } // File is entirely blank, so leave it on line 1
						else {  // original file had lines, so attach this to the file delete
							lineNumber = lastActiveLineNumber; // which is 0 in this case
						}
					}
				}
				
				if(lineNumber==0) return DeletedLocator.INSTANCE;
				return new LineLocator(lineNumber);
			}
		}

		/**
		 * Count all of the lines in the given logical version
		 */
		private int countLines(LogicalVersion lv) throws IOException {
			// Uses the metrics line count when metrics exist and the count is not negative.
			// Otherwise it counts the content lines, giving 0 when there is no content.
			IVersion version = lv.getRealVersion();
			IFileMetrics metrics = version.getMetrics();
			if(metrics!=null && metrics.getLines()>=0) {
				return metrics.getLines();
			}
			else {
				String[] contentAsLines = version.getContentAsLines();
				if(contentAsLines!=null) {
					return contentAsLines.length;
				}
				else {
					return 0;
				}
			}
		}

		private List<ChatThread> findOrCreateThreadList(Map<Integer, Map<ILocator, List<ChatThread>>> threads, Integer versionId, ILocator locator) {
			// The version's map must already exist, having been created by addThreadsForHistory or
			// addReviewThread. Only the locator list is created on demand.
			Map<ILocator, List<ChatThread>> chatThreadsForVersion = threads.get(versionId);
			List<ChatThread> result = chatThreadsForVersion.get(locator);
			if(result==null) {
				// NB: this is an array list as its elements need to stay in order
				// for when we present them
				result = new ArrayList<ChatThread>();  
				chatThreadsForVersion.put(locator, result);
			}
			return result;
		}

		/**
		 * Returns null for null input, an empty set for no versions and a singleton for one.
		 * Otherwise it builds a HashSet sized at twice the count.
		 */
		private static Set<Integer> getIds(Collection<IVersion> objs) {
			if (objs == null)
				return null;

			if (objs.size() == 0)
				return Collections.emptySet();

			if (objs.size() == 1)
				return Collections.singleton(
						((IVersion) SmartBearUtils.getFirstObject(objs)).getId());

			HashSet<Integer> result = new HashSet<Integer>(objs.size()*2);
			for (IVersion obj : objs)
				result.add( obj.getId());

			return result;
		}
	}

	/**
	 * Passed to the review to fetch the comments and defects that have no version.
	 */
	private static final Set<Integer> SET_OF_INTEGER_ZERO = Collections.singleton(0);
}
