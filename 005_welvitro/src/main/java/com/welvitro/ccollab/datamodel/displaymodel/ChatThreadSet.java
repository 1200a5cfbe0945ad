package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;
import com.welvitro.collections.Pair;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.util.SmartBearUtils;
import org.apache.commons.collections4.CollectionUtils;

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

/**
 * A consolidated collection of chat threads for a review or some part of a review. This class
 * allows easy access to conversation threads at a specific version or chain of version.
 */
public final class ChatThreadSet {
  private final static Log LOG = LogFactory.getLog(Engine.class);
  /**
   * Single-element set for the version queries of the overall conversation, which lives under id
   * 0.
   */
  private static final Set<Integer> SET_OF_INTEGER_ZERO = Collections.singleton(0);

  private final Review review;
  private final LogicalFileHistory logicalFileHistory;     // Determines the scope of changelists to include. null => entire review.

  // Map of Version ids: for each version id there is another map with ILocators mapped to the lists of ChatThread at that locator.
  // Version id of 0 => overall thread.
  private final Map<Integer, Map<ILocator, List<ChatThread>>> threads = new HashMap<Integer, Map<ILocator, List<ChatThread>>>();

  ChatThreadSet(Review review, LogicalFileHistory logicalFileHistory) {
    this.review = review;
    this.logicalFileHistory = logicalFileHistory;
  }

  /**
   * Creates a chat thread set that has a single chat thread for the whole review.
   * 
   * @param review review for which the set is to be created
   * @return the created set with single chat thread for overall conversation
   */
  public static ChatThreadSet getOverallThreadForReview(Review review) {
    ChatThreadSetFactory factory = new ChatThreadSetFactory(review);
    return factory.getReviewThread();
  }

  /**
   * Returns all threads for a review.
   * 
   * @param review review for which threads are to be returned
   * @return the chat thread set with all threads for a review
   */
  public static ChatThreadSet getAllThreadsForReview(Review review) {
    ChatThreadSetFactory factory = new ChatThreadSetFactory(review);
    return factory.getAllThreads();
  }

  /**
   * Returns all threads of a review for the given history.
   * 
   * @param review review for which threads are to be returned
   * @param canonicalHistory the history for which the threads are to be retrieved
   * @return the chat thread set with all threads for the given history.
   */
  public static ChatThreadSet getThreadsForLogicalFileHistory(Review review,
                                                              LogicalFileHistory canonicalHistory) {
    ChatThreadSetFactory factory = new ChatThreadSetFactory(review);
    return factory.getThreadSet(canonicalHistory);
  }

  // Maps the line number of the locator through the given diffs to the target version.
  // Example: if a locator is placed on line 4 and line 1 is added at the beginning, the new locator should be on line 5.
  // If toLength > 0, the target line number is kept within the bounds [1..toLength].
  // If toLength is 0 and fromLength is not 0, DeletedLocator.INSTANCE is returned.
  public static ILocator mapLocator(LineLocator locator,
                                    Diff[] diffs,
                                    int fromLength,
                                    int toLength) {
    // The mapping works zero-based and results are one-based and at least 1. Example: a locator on
    // line 4, with one line inserted above it, maps from index 3 to index 4, which is line 5. With
    // toLength 6 and a mapped line 9, the result is line 6.
    int lineNumber = locator.getLineNumber();
    lineNumber--;     // zero-based

    // Cap the mapped line number.
    int zeroBasedMaxLine = 999999;  // zero-based
    // 999999 zero-based is line 1000000, the same cap the binary and remote case applies.
    lineNumber = Math.min(DiffUtils.createLineNumberMapping(diffs, lineNumber ), zeroBasedMaxLine );
    lineNumber++;     // and back to being 1-based.
    if (lineNumber < 1) {
      lineNumber = 1;
    }
    // If the new file is smaller than the line number the comment points to, fall
    // back on the end of the new file.
    int lastActiveLineNumber = toLength;
    if (lineNumber > lastActiveLineNumber) {
      if (lastActiveLineNumber > 0) {
        // If toLength is 0 and fromLength is not, the line becomes 0 and a DeletedLocator is
        // returned. If both are 0, the mapped line (at least 1) is kept as a LineLocator.
        lineNumber = lastActiveLineNumber;
      } else if (fromLength != 0) {
        lineNumber = lastActiveLineNumber;  // Set line number to 0 if the target version is empty
      }
    }
    if (lineNumber == 0)
      return DeletedLocator.INSTANCE;
    return new LineLocator(lineNumber);
  }

  /**
   * Builds chat thread sets for a review, promoting each conversation to the other versions
   * of its logical file history.
   */
  private static class ChatThreadSetFactory {
    private Review review;
    /**
     * Cached for the life of the factory, so each ordered pair of versions is diffed at most once
     * across all threads it builds.
     */
    private Map<Pair<LogicalVersion, LogicalVersion>, Diff[]> diffCache = new HashMap<Pair<LogicalVersion, LogicalVersion>, Diff[]>();


    ChatThreadSetFactory(Review review) {
      this.review = review;
    }

    ChatThreadSet getAllThreads() {
      ChatThreadSet result = new ChatThreadSet(review, null);
      for (LogicalChangelist changelist : review.getCanonicalLogicalChangelists()) {
        for (LogicalFileHistory history : changelist.getFileHistories()) {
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

    ChatThreadSet getThreadSet(LogicalFileHistory canonicalHistory) {
      ChatThreadSet result = new ChatThreadSet(review, canonicalHistory);
      addThreadsForHistory(result, canonicalHistory);
      return result;
    }

    private void addThreadsForHistory(ChatThreadSet threadSet,
                                      LogicalFileHistory canonicalHistory) {
      Collection<Version> realVersions = canonicalHistory.getRealVersions();
      Set<Integer> versionIds = getIds(realVersions);
      List<? extends Comment> comments = review.getCommentsForVersions(versionIds);
      List<? extends Defect> defects = review.getDefectsForVersions(versionIds);
      // Every version map is created before any object is placed, because findOrCreateThreadList
      // and promotion look up the per-version map without a null check.
      for (LogicalVersion lv : canonicalHistory.forwardOrder(canonicalHistory.getBase())) {
        threadSet.threads.put(lv.getId(), new HashMap<ILocator, List<ChatThread>>());
      }
      promoteComments(threadSet, canonicalHistory, comments);
      promoteDefects(threadSet, canonicalHistory, defects);
    }

    // Fill in threadSet.threads with an overall review Comment on the version id = 0
    private void addReviewThread(ChatThreadSet threadSet) {
      List<? extends Comment> comments = review.getCommentsForVersions(SET_OF_INTEGER_ZERO);
      List<? extends Defect> defects = review.getDefectsForVersions(SET_OF_INTEGER_ZERO);
      // Version id 0 holds the overall review conversation; it has no history, so nothing is
      // promoted from it.
      threadSet.threads.put(0, new HashMap<ILocator, List<ChatThread>>());
      promoteComments(threadSet, null, comments);
      promoteDefects(threadSet, null, defects);
    }

    /**
     * Adds the comments to the threads of a ChatThreadSet. A new conversation is also
     * promoted to the other versions in the logical file history.
     *
     * @param threadSet chat thread set to which promoted comments are added
     * @param canonicalHistory supplies a timeline of versions for a particular file history
     * @param comments to be used to create the threads
     */
    private void promoteComments(ChatThreadSet threadSet,
                                 LogicalFileHistory canonicalHistory,
                                 List<? extends Comment> comments) {
      for (Comment comment : comments) {
        ChatThread thread = getThreadForVersionLocatableObject(threadSet, canonicalHistory, comment);
        if (thread != null) {
          thread.addComment(comment);
        }
      }
    }

    /**
     * Adds the defects to the threads of a ChatThreadSet. A new conversation is also
     * promoted to the other versions in the logical file history.
     *
     * @param threadSet chat thread set to which promoted defects are added
     * @param canonicalHistory supplies a timeline of versions for a particular file history
     * @param defects defects to be used to create the threads
     */
    private void promoteDefects(ChatThreadSet threadSet,
                                LogicalFileHistory canonicalHistory,
                                List<? extends Defect> defects) {
      for (Defect defect : defects) {
        ChatThread thread = getThreadForVersionLocatableObject(threadSet, canonicalHistory, defect);
        if (thread != null) {
          thread.addDefect(defect);
        }
      }
    }

    private ChatThread getThreadForVersionLocatableObject(ChatThreadSet threadSet,
                                                          LogicalFileHistory canonicalHistory,
                                                          VersionLocatableEngineObjectBase<?,?> obj) {
      ILocator locator = obj.getLocator();
      // Objects with no version go under id 0, the overall conversation.
      Integer versionId = obj.getVersion() == null ? 0 : obj.getVersion().getId();
      List<ChatThread> threadListForLine =
        findOrCreateThreadList(threadSet.threads, versionId, locator);
      ChatThread thread;
      // Three cases: no thread yet at this locator, so create one rooted at this version and
      // promote it; exactly one, which the object joins even if it was promoted from another
      // version; or several, from which the one rooted at this object's own version is picked or
      // created.
      if (threadListForLine.isEmpty()) {
        LogicalVersion logicalVersion = canonicalHistory == null ?
          null : canonicalHistory.getLogicalVersion(obj.getVersion());
        thread = ChatThread.create(review, logicalVersion, locator);
        threadListForLine.add(thread);
        try {
          // The thread is already in the list, so if content can't be read it stays there, but
          // without this comment or defect, because the caller skips a null result.
          promoteToOtherVersions(thread, logicalVersion, locator, threadSet);
        } catch (IOException ioe) {
          LOG.error("Could not access content for comment promotion: ", ioe);
          return null;
        }
      } else if (threadListForLine.size() == 1) {
        thread = threadListForLine.get(0);
      } else {
        // Several threads at one locator only arise from promotion. addReviewThread passes a null
        // history, so nothing is promoted and its lists never grow past one. That means
        // canonicalHistory is non-null whenever this branch runs.
        ChatThread rootedChatThread = null;
        LogicalVersion logicalVersion = canonicalHistory.getLogicalVersion(obj.getVersion());
        for (ChatThread chatThread : threadListForLine) {
          if (chatThread.logicalVersion.equals(logicalVersion)) {
            rootedChatThread = chatThread;
            break;
          }
        }
        if (rootedChatThread == null) {
          rootedChatThread = ChatThread.create(review, logicalVersion, locator);
          threadListForLine.add(rootedChatThread);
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
     * Promotes a thread to the other versions in the logical file history of its version,
     * mapping the locator to each of those versions.
     *
     * @param thread Chat thread to be promoted
     * @param logicalVersion version in which the chat thread was created
     * @param locator locator of the chat thread in that version
     * @param threadSet thread set to which promoted threads are added
     * @throws IOException when error occurs
     */
    private void promoteToOtherVersions(ChatThread thread,
                                        LogicalVersion logicalVersion,
                                        ILocator locator,
                                        ChatThreadSet threadSet) throws IOException {
      if (logicalVersion == null)
        return;
      LogicalFileHistory canonicalHistory = logicalVersion.getHistory();
      if (locator.getType() == LocatorType.LINE) {
        // Only line locators need diffs; other locator types are carried to every version
        // unchanged.
        preloadDiffs(logicalVersion);
      }
      // Walk outward in both directions from the creating version, older versions newest-first and
      // then newer ones. Each version gets a promoted copy at the mapped locator, so one version
      // can end up with several threads at the same locator.
      for (LogicalVersion older : canonicalHistory.reverseOrder(canonicalHistory.getPrevious(logicalVersion))) {
        ILocator mappedLocator = mapLocator(locator, logicalVersion, older);
        List<ChatThread> threadListForLine = findOrCreateThreadList(threadSet.threads, older.getId(), mappedLocator);
        threadListForLine.add(ChatThread.createPromoted(thread, older, mappedLocator));
      }
      for (LogicalVersion newer : canonicalHistory.forwardOrder(canonicalHistory.getNext(logicalVersion))) {
        ILocator mappedLocator = mapLocator(locator, logicalVersion, newer);
        List<ChatThread> threadListForLine = findOrCreateThreadList(threadSet.threads, newer.getId(), mappedLocator);
        threadListForLine.add(ChatThread.createPromoted(thread, newer, mappedLocator));
      }
    }

    /**
     * Computes all uncached diffs from this version in one versionDiffs call rather than one call
     * per pair. Pairs missing from the result stay uncached and are computed one at a time by
     * mapLocator.
     */
    private void preloadDiffs(LogicalVersion logicalVersion) {
      LogicalFileHistory canonicalHistory = logicalVersion.getHistory();
      List<Version> otherVersions = new ArrayList<Version>();
      for (LogicalVersion older : canonicalHistory.reverseOrder(canonicalHistory.getPrevious(logicalVersion))) {
        // Keys are ordered (from, to); the diff from A to B is cached separately from B to A.
        Pair<LogicalVersion, LogicalVersion> key = Pair.of(logicalVersion, older);
        if (!diffCache.containsKey(key)) {
          otherVersions.add(older.getRealVersion());
        }
      }
      for (LogicalVersion newer : canonicalHistory.forwardOrder(canonicalHistory.getNext(logicalVersion))) {
        Pair<LogicalVersion, LogicalVersion> key = Pair.of(logicalVersion, newer);
        if (!diffCache.containsKey(key)) {
          otherVersions.add(newer.getRealVersion());
        }
      }
      Map<Integer, Diff[]> versionDiffs = VersionDiffUtils.versionDiffs(logicalVersion.getRealVersion(), otherVersions);

      for (LogicalVersion older : canonicalHistory.reverseOrder(canonicalHistory.getPrevious(logicalVersion))) {
        Pair<LogicalVersion, LogicalVersion> key = Pair.of(logicalVersion, older);
        Integer olderId = older.getId();
        if (!diffCache.containsKey(key) && versionDiffs.containsKey(olderId)) {
          diffCache.put(key, versionDiffs.get(olderId));
        }
      }
      for (LogicalVersion newer : canonicalHistory.forwardOrder(canonicalHistory.getNext(logicalVersion))) {
        Pair<LogicalVersion, LogicalVersion> key = Pair.of(logicalVersion, newer);
        Integer newerId = newer.getId();
        if (!diffCache.containsKey(key) && versionDiffs.containsKey(newerId)) {
          diffCache.put(key, versionDiffs.get(newerId));
        }
      }
    }

    private ILocator mapLocator(ILocator locator,
                                LogicalVersion fromVersion,
                                LogicalVersion toVersion) throws IOException {
      if (locator.getType() != LocatorType.LINE)
        return locator;
      int lineNumber = ((LineLocator) locator).getLineNumber();
      if (toVersion.isBinary() || fromVersion.isBinary() || toVersion.isRemoteUrl() || fromVersion.isRemoteUrl()) {
        // Binary and remote versions have no line diff, so the line is kept, capped at 1000000.
        return new LineLocator(Math.min(lineNumber, 1000000));    // No diff for binary or remote versions: keep the line number, capped.
      } else {
        Pair<LogicalVersion, LogicalVersion> key = Pair.of(fromVersion, toVersion);
        Diff[] diffs = diffCache.get(key);
        if ( diffs == null ) {
          diffs = VersionDiffUtils.versionDiffs(fromVersion.getRealVersion(), toVersion.getRealVersion());
          diffCache.put(key, diffs);
        }
        int toLength = countLines(toVersion);
        int fromLength = countLines(fromVersion);
        return ChatThreadSet.mapLocator((LineLocator)locator, diffs, fromLength, toLength);
      }
    }

    private int countLines(LogicalVersion lv) throws IOException {
      Version version = lv.getRealVersion();
      // Use metrics, if available.
      IFileMetrics metrics = version.getMetrics();
      // A negative line count in the metrics means unknown, so the line count is read from the
      // content instead. Null content counts as 0, which turns a line locator from a non-empty
      // version into a DeletedLocator.
      if (metrics != null && metrics.getLines() >= 0)
        return metrics.getLines();

      String[] contentAsLines = version.getContentAsLines();
      if (contentAsLines != null) {
        return contentAsLines.length;
      } else {
        return 0;
      }
    }

    /**
     * The map for versionId must already exist. The returned list is the live one stored in the
     * set, and callers add threads to it directly.
     */
    private List<ChatThread> findOrCreateThreadList(Map<Integer, Map<ILocator, List<ChatThread>>> threads,
                                                    Integer versionId, ILocator locator) {
      Map<ILocator, List<ChatThread>> chatThreadsForVersion = threads.get(versionId);
      List<ChatThread> result = chatThreadsForVersion.get(locator);
      if (result == null) {
        result = new ArrayList<ChatThread>();
        chatThreadsForVersion.put(locator, result);
      }
      return result;
    }

    /**
     * Null input gives null. Empty and single-element inputs get immutable sets, while larger
     * inputs get a mutable HashSet.
     */
    private static Set<Integer> getIds(Collection<Version> objs) {
      if (objs == null)
        return null;
      if (objs.size() == 0)
        return Collections.emptySet();
      if (objs.size() == 1)
        return Collections.singleton(SmartBearUtils.getFirstObject(objs).getId());
      // Sized at twice the count so the set does not rehash while being filled.
      Set<Integer> result = new HashSet<Integer>(objs.size() * 2);
      for (Version obj : objs) {
        result.add(obj.getId());
      }
      return result;
    }
  }

  public Review getReview() {
    return review;
  }

  public LogicalFileHistory getLogicalFileHistory() {
    return logicalFileHistory;
  }

  /**
   * With collapse, each locator of each version yields one merged thread; without it, every thread
   * is returned, promoted copies included.
   */
  public List<ChatThread> getAllThreads(boolean collapse) {
    List<ChatThread> result = new ArrayList<ChatThread>();
    for (Map<ILocator, List<ChatThread>> threadsForVersion: threads.values()) {
      for (List<ChatThread> threadsForLine : threadsForVersion.values() ) {
        if ( collapse ) {
          result.add(ChatThread.collapse(threadsForLine));
        } else {
          result.addAll(threadsForLine);
        }
      }
    }
    return result;
  }


  public List<ChatThread> getThreadsForVersion(Version version) {
    return getThreadsForVersionId(version.getId());
  }

  public List<ChatThread> getThreadsForVersion(LogicalVersion logicalVersion) {
    return getThreadsForVersionId(logicalVersion.getId());
  }

  /**
   * Threads come back grouped by locator in sorted order, with annotations left out. The version
   * must be present in this set.
   */
  private List<ChatThread> getThreadsForVersionId(Integer versionId) {
    Map<ILocator, List<ChatThread>> threadMap = threads.get(versionId);
    List<ILocator> locators = getNonAnnotationLocatorsForVersionId(versionId);

    ArrayList<ChatThread> result = new ArrayList<ChatThread>(locators.size());
    for (ILocator locator : locators ) {
      result.addAll(threadMap.get(locator));
    }
    return result;
  }

  public ChatThread getAnnotationForVersion(Version version) {
    return getAnnotationForVersionId(version.getId());
  }

  public ChatThread getAnnotationForVersion(LogicalVersion logicalVersion) {
    return getAnnotationForVersionId(logicalVersion.getId());
  }

  private ChatThread getAnnotationForVersionId(Integer versionId) {
    Map<ILocator, List<ChatThread>> threadMap = threads.get(versionId);
    if ( threadMap == null )
      return null;
    // A null result means the version is not in this set.
    ChatThread result = ChatThread.collapse(threadMap.get(AnnotationLocator.INSTANCE));
    return result;
  }


  public List<ILocator> getLocatorsForVersion(Version version) {
    return getNonAnnotationLocatorsForVersionId(version.getId());
  }

  public List<ILocator> getLocatorsForVersion(LogicalVersion logicalVersion) {
    return getNonAnnotationLocatorsForVersionId(logicalVersion.getId());
  }

  private List<ILocator> getNonAnnotationLocatorsForVersionId(Integer versionId) {
    Map<ILocator, List<ChatThread>> threadMap = threads.get(versionId);
    // Relies on ILocator ordering putting AnnotationLocator.INSTANCE first. Removal compares by
    // identity with that singleton.
    ArrayList<ILocator> locators = new ArrayList<ILocator>(threadMap.keySet());
    if (CollectionUtils.isNotEmpty(locators)) {
      Collections.sort(locators);
      while (CollectionUtils.isNotEmpty(locators) && locators.get(0) == AnnotationLocator.INSTANCE)
        locators.remove(0);     // Annotations sort first, but are not returned here
    }
    return locators;
  }


  /**
   * Finds a list of threads which exactly match the specified version and locator.
   *
   * @param version Version to which the thread applies. null => overall thread
   * @param locator locator of the threads, may not be null
   * @return Returned list may not be modified; null if no such version exists in this collection.
   */
  public List<ChatThread> getThreads(Version version,
                                     ILocator locator) {
    if (locator == null)
      throw new IllegalArgumentException("Locator may not be null.");
    return getThreadsForVersionIdLocator(version == null ? 0 : version.getId(), locator);
  }

  /**
   * Finds a list of threads which exactly match the specified version and locator.
   *
   * @param logicalVersion Version to which the thread applies. null => overall thread
   * @param locator locator of the threads, may not be null
   * @return Returned list may not be modified; null if no such version exists in this collection.
   */
  public List<ChatThread> getThreads(LogicalVersion logicalVersion,
                                     ILocator locator) {
    if (locator == null)
      throw new IllegalArgumentException("Locator may not be null.");
    return getThreadsForVersionIdLocator(logicalVersion == null ? 0 : logicalVersion.getId(), locator);
  }

  /**
   * A null result means the version is not in this set; an empty list means the version is present
   * but has no thread at that locator.
   */
  private List<ChatThread> getThreadsForVersionIdLocator(Integer versionId, ILocator locator) {
    Map<ILocator, List<ChatThread>> threadsForVersion = threads.get(versionId);
    if (threadsForVersion == null)
      return null;
    // The public getThreads methods already reject a null locator, so this fallback only serves
    // internal callers.
    if (locator == null)
      locator = OverallLocator.INSTANCE; // null => overall locator
    List<ChatThread> threadsForLine = threadsForVersion.get(locator);
    if (threadsForLine == null) {
      return Collections.emptyList();
    } else {
      return Collections.unmodifiableList(threadsForLine);
    }
  }

  /**
   * Finds the latest conversation related to the specified defect.
   *
   * @param defect defect to which thread that we are looking for is related
   * @return The latest thread or null if no conversation related to the defect is found
   */
  public ChatThread getLatestConversation(Defect defect) {
    if (defect == null) {
      return null;
    }

    Version version = defect.getVersion();
    int versionId = version == null ? 0 : version.getId();
    // Only the defect's own version is searched, and the first thread holding the defect decides
    // the result. The related thread with the highest key is taken as the latest.
    Map<ILocator, List<ChatThread>> threadsForVersion = threads.get(versionId);
    if (threadsForVersion == null) {
      return null;
    }
    for (List<ChatThread> t : threadsForVersion.values()) { // for every locator of the defect's version
      for (ChatThread c : t) { // for every thread at that locator
        if (c.hasDefect(defect)) {
          Integer maxId = Collections.max(c.relatedThreads.keySet());
          return c.relatedThreads.get(maxId); // note that the latest thread may relate to the defect only partly (so, e.g., it will only have comments)
        }
      }
    }
    return null; // no thread containing the defect was found
  }

  /**
   * Obtains reference to the overall conversation.
   * @return reference to the overall conversation.
   */
  public ChatThread getOverallConversation() {
    if (this.threads.containsKey(0))
    {
      Collection<List<ChatThread>> overallThreads = this.threads.get(0).values();
      if (CollectionUtils.isNotEmpty(overallThreads))
      {
        // Locators are iterated in HashMap order, so the result is well defined only when version
        // 0 has a single locator.
        List<ChatThread> threads = new ArrayList<List<ChatThread>>(overallThreads).get(0);
        if (CollectionUtils.isNotEmpty(threads))
        {
          return threads.get(0);
        }
      }
    }
    return null;
  }

  public boolean hasNewConversations(User user) {
    Set<ChatThread> alreadyVisitedThreads = new HashSet<ChatThread>();
    for (Map<ILocator,List<ChatThread>> chatThreadsForVersion: threads.values()) {
      for (List<ChatThread> chatThreadsForLine : chatThreadsForVersion.values() ) {
        for (ChatThread thread : chatThreadsForLine) {
          if ( alreadyVisitedThreads.contains(thread) )
            continue;
          if ( thread.isUnread(user))
            return true;
          // Marking all related threads as visited means a conversation that was checked once is
          // not checked again through its promoted copies in other versions.
          alreadyVisitedThreads.addAll( thread.relatedThreads.values());
        }
      }
    }
    return false;
  }
}
