/*
 * Builds the review summary data model for unversioned reviews: contributors, per-changelist
 * summaries with prebuilt HTML tables, checklist items and a separately built set of file
 * materials. Each changelist is summarised in one of three ways. It can be empty when files are
 * excluded, a full rendered table, or a partial update holding only the rows touched by new or
 * redacted comments since the update memento. The mutable fields returnFiles, colWidths and
 * participantsCache hold state that build, buildEverythingButFiles and buildFiles set before the
 * inherited building code calls back into the overridden hooks.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.gwt.dom.builder.shared.HtmlBuilderFactory;
import com.google.gwt.dom.builder.shared.HtmlTableBuilder;
import com.google.gwt.dom.builder.shared.HtmlTableRowBuilder;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewChecklistItem;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.impl.DMConversationSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.ReviewSummaryServerDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter.ColWidths;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.collections.Pair;
import com.welvitro.collections.PathTree;
import com.welvitro.util.DeepObject;
import com.welvitro.util.SmartBearUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UnversionedReviewSummaryServerDMFactory extends ReviewSummaryServerDMFactory {
	/**
	 * Character width used to create a fresh ColWidths at the start of each build and buildFiles
	 * call.
	 */
	private final float changelistTableCharWidth;

	/**
	 * Passes the server build from the review's engine up to the superclass along with the other
	 * arguments.
	 */
	public UnversionedReviewSummaryServerDMFactory(Review review, Map<String, ScmConsolidationMethod> consolidationMethods, float changelistTableCharWidth,
			User currentUser, String clientGuid, String updateToken) {
		super(review, consolidationMethods, currentUser, clientGuid, review.getEngine().getServerBuild(), updateToken);
		this.changelistTableCharWidth = changelistTableCharWidth;
	}

	@Override
	protected DMUnversionedContributor newContributor(User user)
	{
		// An empty email becomes null, so the contributor holds either a real address or null.
		return new DMUnversionedContributor(getContributorInitData(user),
				Strings.emptyToNull(user.getEmail()));
	}
	
	/**
	 * Picks the shape of each changelist summary from returnFiles, the update memento and the new
	 * event types; the partial path may return null when no comment in this changelist changed.
	 */
	@Override
	protected DMUnversionedReviewSummaryChangelist newReviewSummaryChangelist(LogicalChangelist logicalChangelist,
			LogicalChangelist canonicalLogicalChangelist, Map<LogicalFileHistory, ChatThreadSet> fileConvosCache,
			Map<Integer, DMDefectLogEntry> defectLogAccumulator) {
		// returnFiles is false only after buildEverythingButFiles, which wants changelist headers
		// without any file tables.
		if (returnFiles != null && !returnFiles) {
			// return empty changelists
			return new DMUnversionedReviewSummaryChangelist(newReviewSummaryChangelistInitData(logicalChangelist));
		}
		
		// When this branch is reached, returnFiles is either null or true, so this test is true
		// only when a memento exists and returnFiles is null.
		if (updateMemento != null && (returnFiles == null || !returnFiles)) {
			// Role changes, pool takes, added or removed changelists, or a change in consolidation
			// methods can alter the whole table layout, so a partial row update is not enough and
			// the full table is rebuilt.
			if (getNewEventTypes().contains(EventType.PARTICIPANT_USER_ROLE_SET)
					|| getNewEventTypes().contains(EventType.REVIEW_POOL_TAKEN) || !consolidationMethods.equals(updateMemento.getConsolidationMethods())
					|| getNewEventTypes().contains(EventType.CHANGELIST_ADDED) || getNewEventTypes().contains(EventType.CHANGELIST_REMOVED)) {
				return newFullReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator, colWidths);
			}
			else {
				return newPartialReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator, colWidths);
			}
		}
		else {
			return newFullReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator, colWidths);
		}
	}
	
	/**
	 * Renders the complete changelist table and, alongside it, the conversation count and the
	 * path-to-latest-version map for the files that have a path.
	 */
	private DMUnversionedReviewSummaryChangelist newFullReviewSummaryChangelist(LogicalChangelist logicalChangelist,
			LogicalChangelist canonicalLogicalChangelist, Map<LogicalFileHistory, ChatThreadSet> fileConvosCache,
			Map<Integer, DMDefectLogEntry> defectLogAccumulator, ColWidths colWidths) {
		PathTree.ChildrenStyle childrenStyle = currentUser.getPreferredView();
		
		// Set of ids of the underlying changelists that make up this logical changelist, handed to
		// the table builder.
		Set<Integer> changelistId = Sets.newHashSet(Engine.getIds(logicalChangelist.getChangelists()));
		Collection<DMReviewSummaryFile> files = newReviewSummaryChangelistFiles(logicalChangelist,
				canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator);
		
		// hide reverted files that have no conversations and remember that some were hidden
		if (logicalChangelist.getConsolidated()) {
			// The flag is cleared first so a value left from an earlier build does not survive
			// when no reverted file is hidden this time.
			logicalChangelist.setHiddenRevertedFiles(false);
			for (Iterator<DMReviewSummaryFile> iterator = files.iterator(); iterator.hasNext();) {
				DMReviewSummaryFile file = iterator.next();
				if (file.getChangeType() == ChangeType.REVERTED && file.getConversations().isEmpty()) {
					logicalChangelist.setHiddenRevertedFiles(true);
					iterator.remove();
				}
			}
		}
		// The table is built from the filtered files, so hidden reverted files get no rows.
		HtmlTableBuilder builder = HtmlBuilderFactory.get().createTableBuilder();
		AbstractChangelistPresenter.buildTable(builder, review.getId(), getParticipants(), changelistId, files, childrenStyle, colWidths);
		builder.endTable();
		SafeHtml tableHtml = builder.asSafeHtml();
		
		// for showing all files
		List<DMReviewSummaryFile> displayFiles = new Ordering<DMReviewSummaryFile>() {
			private final Collator comparator = Collator.getInstance();

			@Override
			public int compare(DMReviewSummaryFile f1, DMReviewSummaryFile f2) {
				// Nulls sort before every non-null file and the rest compare by path with the
				// default-locale Collator, so the order follows locale rules, not raw character
				// codes.
				return f1 == null ? // 
						f2 == null ? 0 // f1 == null && f2 == null
								: Integer.MIN_VALUE // f1 == null && f2 != null
						: f2 == null ? Integer.MAX_VALUE // f1 != null && f2 == null
								: comparator.compare(f1.getPath(), f2.getPath()); // f1 != null && f2 != null
			}
		}.sortedCopy(files);
		
		int numConvos = 0;
		// A linked map keeps the sorted path order. If two files share a path, the later version
		// id replaces the earlier one but the entry keeps its first position.
		LinkedHashMap<String, Integer> pathVersions = Maps.newLinkedHashMap();
		
		// Files with a null or empty path add neither to the conversation count nor to the map.
		for (DMReviewSummaryFile file : displayFiles) {
			if (!Strings.isNullOrEmpty(file.getPath())) {
				numConvos += file.getConversations().size();
				pathVersions.put(file.getPath(), file.getLatestVersionId());
			}
		}
		
		return new DMUnversionedReviewSummaryChangelist(newReviewSummaryChangelistInitData(logicalChangelist),
				tableHtml, numConvos, pathVersions, logicalChangelist.getHiddenRevertedFiles());
	}
	
	/**
	 * Sorts the changed conversations into four groups and renders only what the client has to
	 * insert or replace; the result is null when no comment in this changelist changed.
	 */
	private DMUnversionedReviewSummaryChangelist newPartialReviewSummaryChangelist(LogicalChangelist logicalChangelist,
			LogicalChangelist canonicalLogicalChangelist, Map<LogicalFileHistory, ChatThreadSet> fileConvosCache,
			Map<Integer, DMDefectLogEntry> defectLogAccumulator, ColWidths colWidths) {
		List<ChangedConvo> changedConvos = getChangedConvos(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator);
		// A null result lets the caller tell that this changelist needs no update.
		if (changedConvos.isEmpty()) {
			return null;
		}

		List<ChangedConvo> newConvos = Lists.newArrayListWithCapacity(changedConvos.size());
		List<ChangedConvo> newOverallConvos = Lists.newArrayListWithCapacity(changedConvos.size());
		List<ChangedConvo> existingConvos = Lists.newArrayListWithCapacity(changedConvos.size());
		List<ChangedConvo> annotations = Lists.newArrayListWithCapacity(changedConvos.size());
		// Each conversation goes into exactly one group: annotations first, then new overall, new
		// line-level, or existing.
		for (ChangedConvo changedConvo : changedConvos) {
			ChatThread convo = changedConvo.convo;
			List<ChangedConvo> convoType;
			if (convo.isAnnotation()) {
				// annotation on latest file(history) version
				convoType = annotations;
			}
			else {
				// The creation date of the conversation's first comment tells whether the
				// conversation started after the memento or already existed.
				Date creationDate = convo.getComments().get(0).getCreationDate();
				// With no date recorded in the memento, every non-annotation conversation counts
				// as new. A conversation whose first comment is dated exactly at the memento date
				// counts as existing.
				if (updateMemento.lastCommentCreationDate == null
					|| creationDate.compareTo(updateMemento.lastCommentCreationDate) > 0) {
					// new conversation summary
					convoType = convo.isFileOverall() ? newOverallConvos : newConvos;
				}
				else {
					// might need to update existing conversation summary
					// (eg, new reply)
					convoType = existingConvos;
				}
			}
			convoType.add(changedConvo);
		}

		// Each group becomes its own map: new rows keyed by the row id they follow, overall
		// updates and annotations keyed by version id, and existing rows keyed by their own row
		// id.
		LinkedHashMap<String, SafeHtml> newConvoRows = buildNewConvoRows(newConvos, colWidths);
		HashMap<Integer, SafeHtml> newOverallConvoRowUpdates = buildNewOverallConvoRowUpdates(newOverallConvos, colWidths);
		HashMap<String, SafeHtml> convoRowUpdates = buildConvoRowUpdates(existingConvos, colWidths);
		HashMap<Integer, SafeHtml> changedAnnotations = buildAnnotations(annotations);

		return new DMUnversionedReviewSummaryChangelist(newReviewSummaryChangelistInitData(logicalChangelist),
				newConvoRows, newOverallConvoRowUpdates, convoRowUpdates, changedAnnotations, logicalChangelist.getHiddenRevertedFiles());
	}

	/**
	 * Maps each new or newly redacted comment to its conversation and the file history in this
	 * logical changelist; comments outside this changelist are dropped.
	 */
	private List<ChangedConvo> getChangedConvos(LogicalChangelist logicalChangelist,
			LogicalChangelist canonicalLogicalChangelist, Map<LogicalFileHistory, ChatThreadSet> fileConvosCache,
			Map<Integer, DMDefectLogEntry> defectLogAccumulator) {
		List<ChangedConvo> convos = Lists.newArrayList();

		// A comment that appears in both collections yields two entries, one per occurrence.
		for (Comment comment : Iterables.concat(getNewComments(), getNewlyRedactedComments())) {
			// Comments without a version are not tied to a file and are skipped.
			Version version = comment.getVersion();
			if (version == null) {
				continue;
			}

			// The version is looked up in the canonical changelist first, then that history is
			// mapped into this changelist, since both can hold different groupings of the same
			// files.
			LogicalFileHistory canonicalFileHistory = canonicalLogicalChangelist.getFileHistory(version);
			if (canonicalFileHistory == null) {
				continue;
			}

			LogicalFileHistory fileHistory = logicalChangelist.getFileHistory(canonicalFileHistory);
			if (fileHistory == null) {
				continue;
			}

			// The thread set is fetched through the cache, keyed on the canonical file history.
			ChatThreadSet fileConvos = getFileConvos(canonicalFileHistory, fileConvosCache, defectLogAccumulator);
			ChatThread convo = fileConvos.getLatestConversation(comment);
			// A comment that was found in a file history is expected to belong to one of its
			// threads; if none is found, this throws and aborts the build.
			if (convo == null) {
				throw new RuntimeException("Couldn't find convo that contained comment " + comment);
			}

			convos.add(new ChangedConvo(fileHistory, fileConvos, convo));
		}

		return convos;
	}
	
	/**
	 * Filled on the first getParticipants call and reused after that, so the ordering stays fixed
	 * for the lifetime of this factory.
	 */
	List<Pair<String, Integer>> participantsCache;
	
	
	/**
	 * Returns (display name, user id) pairs, sorted by abbreviation in the compact view and by
	 * display name otherwise.
	 */
	private List<Pair<String, Integer>> getParticipants() {
		if (participantsCache == null) {
			List<User> participantUsers = Lists.newArrayList(review.getParticipants());
			Comparator<User> participantComparator;
			// Sorting uses plain String.compareTo, so the order is by character code and
			// case-sensitive.
			if (currentUser.useCompactView()) {
				participantComparator = new Comparator<User>() {
					public int compare(User o1, User o2) {
						return review.getUserAbbreviation(o1).compareTo(
								review.getUserAbbreviation(o2));
					}
				};
			} 
			else {
				participantComparator = new Comparator<User>() {
					public int compare(User o1, User o2) {
						return o1.getDisplayName().compareTo(o2.getDisplayName());
					}
				};
			}
			Collections.sort(participantUsers, participantComparator);

			// The transformed view is copied into an ArrayList so the cached list does not
			// recompute its pairs on every read.
			participantsCache = Lists.newArrayList(Iterables.transform(participantUsers,
					new Function<User, Pair<String, Integer>>() {
						public Pair<String, Integer> apply(User user) {
							return Pair.of(user.getDisplayName(), user.getId());
						}
					}));
		}
		
		return participantsCache;
	}

	/**
	 * Groups the new conversations by file history, keeping their first-seen order, and merges
	 * each file's insertion rows into one linked map.
	 */
	private LinkedHashMap<String, SafeHtml> buildNewConvoRows(List<ChangedConvo> newConvos, ColWidths colWidths) {
		// Multimaps.index keeps the input order within and across keys, so files show up in the
		// order of their first new conversation.
		ListMultimap<LogicalFileHistory, ChangedConvo> newConvosByFile = Multimaps.index(newConvos, new Function<ChangedConvo, LogicalFileHistory>() {
			public LogicalFileHistory apply(ChangedConvo newConvo) {
				return newConvo.file;
			}
		});

		LinkedHashMap<String, SafeHtml> newConvoRows = Maps.newLinkedHashMap();
		for (Map.Entry<LogicalFileHistory, Collection<ChangedConvo>> entry : newConvosByFile.asMap().entrySet()) {
			LogicalFileHistory file = entry.getKey();
			Collection<ChangedConvo> changedConvos = entry.getValue();
			// Every entry in a group shares the same file history, so the thread set of the first
			// entry stands for the whole group.
			ChatThreadSet fileConvos = SmartBearUtils.getFirstObject(changedConvos).convos;
			List<ChatThread> newFileConvos = Lists.newArrayListWithCapacity(changedConvos.size());
			for (ChangedConvo changedConvo : changedConvos) {
				newFileConvos.add(changedConvo.convo);
			}

			newConvoRows.putAll(buildNewConvoRows(file, fileConvos, newFileConvos, colWidths));
		}

		return newConvoRows;
	}

	/**
	 * Ordering that delegates to the presenter's display-order comparison on locator, origin
	 * version id and origin location. It must match the order of the rendered table rows for the
	 * insertion positions to be right.
	 */
	private static final Ordering<ChatThread> DISPLAY_ORDER = new Ordering<ChatThread>() {
		@Override
		public int compare(ChatThread left, ChatThread right) {
			return AbstractChangelistPresenter.compareDisplayOrder(
					left.getLocator(), left.getOriginVersion().getId(), left.getOriginLocation(),
					right.getLocator(), right.getOriginVersion().getId(), right.getOriginLocation());
		}
	};

	/**
	 * For each new conversation, finds the existing row it must follow and renders its row,
	 * returning a map from that preceding row id to the new row's HTML.
	 */
	private LinkedHashMap<String, SafeHtml> buildNewConvoRows(LogicalFileHistory file, ChatThreadSet fileConvos,
			Collection<ChatThread> newFileConvos, ColWidths colWidths) {
		LogicalVersion logicalVersion = file.getCurrent();

		// sorted by display order so that binarySearch can locate each new convo
		List<ChatThread> sortedFileConvos = DISPLAY_ORDER.sortedCopy(fileConvos
				.getThreadsForVersion(fileConvos.getLogicalFileHistory().getCurrent()));
		// the ordering algorithm to figure out where we need to insert the ChatThreads will break
		// if our list isn't sorted like this...
		List<ChatThread> sortedNewFileConvos = DISPLAY_ORDER.sortedCopy(newFileConvos);

		LinkedHashMap<String, SafeHtml> newFileConvoRows = Maps.newLinkedHashMap();
		for (ChatThread newFileConvo : sortedNewFileConvos) {
			// find the position of this convo among the existing convos,
			// so that its row can be inserted after the row of the preceding one
			int index = DISPLAY_ORDER.binarySearch(sortedFileConvos, newFileConvo);
			String previousRowId;
			// A match at 0 or an insertion point of 0 means the conversation goes first, so its
			// row follows the file's overall row. Otherwise, a match at index 3 follows the thread
			// at 2, and a miss of -3 (insertion point 2) follows the thread at 1.
			if (index == 0 || index == -1) {
				previousRowId = AbstractChangelistPresenter.getOverallConvoTrId(logicalVersion.getId());
			}
			else {
				// a missing convo gives -(insertion point) - 1; its row follows the convo before that point
				ChatThread previousFileConvo = sortedFileConvos.get(index > 0 ? index - 1 : -index - 2);
				previousRowId = buildConvoRowId(previousFileConvo, logicalVersion);
			}

			// now that we know where to insert this ChatThread, do it
			DMConversationSummary dmConvo = newConversationSummary(logicalVersion, newFileConvo);
			HtmlTableRowBuilder builder = HtmlBuilderFactory.get().createTRBuilder();
			AbstractChangelistPresenter.buildRow(builder, review.getId(), getParticipants(), dmConvo, logicalVersion.getId(), colWidths);
			SafeHtml html = builder.asSafeHtml();
			// The key is the preceding row's id, so two new conversations that land after the same
			// row share a key, and the later put replaces the earlier one.
			newFileConvoRows.put(previousRowId, html);
		}

		return newFileConvoRows;
	}

	/**
	 * Renders only the participant and location cells for new file-overall conversations, keyed by
	 * the file's current version id. A second overall conversation on the same version replaces
	 * the first.
	 */
	private HashMap<Integer, SafeHtml> buildNewOverallConvoRowUpdates(Collection<ChangedConvo> newOverallConvos, ColWidths colWidths) {
		HashMap<Integer, SafeHtml> rows = Maps.newHashMapWithExpectedSize(newOverallConvos.size());
		for (ChangedConvo changedConvo : newOverallConvos) {
			ChatThread newOverallConvo = changedConvo.convo;
			LogicalVersion latestVersion = changedConvo.file.getCurrent();
			Integer latestVersionId = latestVersion.getId();
			DMConversationSummary dmConvo = newConversationSummary(latestVersion, newOverallConvo);
			HtmlTableRowBuilder builder = HtmlBuilderFactory.get().createTRBuilder();
			// Only cells are appended, not a whole row, because the overall row already exists and
			// only its contents are replaced.
			AbstractChangelistPresenter.appendParticipantAndLocationCells(builder, review.getId(), latestVersionId, getParticipants(), dmConvo, colWidths);
			SafeHtml html = builder.asSafeHtml();
			rows.put(latestVersionId, html);
		}

		return rows;
	}

	/**
	 * Re-renders the participant and location cells of conversations that already had rows, keyed
	 * by the row id the client already knows.
	 */
	private HashMap<String, SafeHtml> buildConvoRowUpdates(Collection<ChangedConvo> existingConvos, ColWidths colWidths) {
		HashMap<String, SafeHtml> rows = Maps.newHashMapWithExpectedSize(existingConvos.size());
		for (ChangedConvo changedConvo : existingConvos) {
			ChatThread existingConvo = changedConvo.convo;
			LogicalFileHistory file = changedConvo.file;
			LogicalVersion latestVersion = file.getCurrent();
			String id = buildConvoRowId(existingConvo, latestVersion);
			DMConversationSummary dmConvo = newConversationSummary(latestVersion, existingConvo);
			HtmlTableRowBuilder builder = HtmlBuilderFactory.get().createTRBuilder();
			AbstractChangelistPresenter.appendParticipantAndLocationCells(builder, review.getId(), latestVersion.getId(), getParticipants(), dmConvo, colWidths);
			SafeHtml html = builder.asSafeHtml();
			rows.put(id, html);
		}

		return rows;
	}

	/**
	 * Derives a conversation's table row id from the current version of its file, so it matches
	 * the ids used when the full table was rendered.
	 */
	private String buildConvoRowId(ChatThread convo, LogicalVersion latestVersion) {
		int latestVersionId = latestVersion.getId();
		ILocator originLocator = convo.getOriginLocation();
		String id;
		// File-overall conversations share the single overall row of the version; others get an id
		// combining current version id, origin version id, origin locator and first entry id.
		if (OverallLocator.INSTANCE.equals(originLocator)) {
			id = AbstractChangelistPresenter.getOverallConvoTrId(latestVersionId);
		}
		else {
			id = AbstractChangelistPresenter.getConvoTrId(latestVersionId, convo.getOriginVersion().getId(), originLocator, convo.getFirstEntryId());
		}
		return id;
	}

	/**
	 * Renders the newest comment text of each annotation thread, keyed by the file's current
	 * version id.
	 */
	private HashMap<Integer, SafeHtml> buildAnnotations(Collection<ChangedConvo> annotations) {
		HashMap<Integer, SafeHtml> annotationUpdates = Maps.newHashMapWithExpectedSize(annotations.size());
		for (ChangedConvo changedConvo : annotations) {
			ChatThread annotationThread = changedConvo.convo;
			Integer latestVersionId = changedConvo.file.getCurrent().getId();
			// Empty text is passed on as null, which the presenter receives in place of an empty
			// annotation.
			String annotation = Strings.emptyToNull(annotationThread.getMostRecentComment().getText());
			UnknownHtmlElementBuilder builder = UnknownHtmlElementBuilder.create(HtmlBuilderFactory.get());
			AbstractChangelistPresenter.appendAnnotation(builder, annotation);
			SafeHtml html = builder.asSafeHtml();
			// Several annotation threads on the same version collapse to whichever comes last in
			// the list.
			annotationUpdates.put(latestVersionId, html);
		}

		return annotationUpdates;
	}

	/**
	 * Value holder linking a changed conversation to this changelist's file history and to the
	 * thread set it was found in.
	 */
	private static class ChangedConvo extends DeepObject {
		private final LogicalFileHistory file;
		private final ChatThreadSet convos;
		private final ChatThread convo;

		private ChangedConvo(LogicalFileHistory file, ChatThreadSet convos, ChatThread convo) {
			this.file = file;
			this.convos = convos;
			this.convo = convo;
		}
	}
	
	/**
	 * Set by build and buildFiles before any changelist is built, and read by every row and table
	 * builder in this class.
	 */
	private ColWidths colWidths;

	/**
	 * colWidths is assigned before the init data is gathered, because building changelists through
	 * the overridden hook reads that field.
	 */
	@Override
	public DMUnversionedReviewSummary build() {
		colWidths = new ColWidths(changelistTableCharWidth);
		
		DMReviewSummary.InitData initData = getReviewSummaryInitData();
		HashMap<Integer, DMChecklistItem> checklistItems = newChecklistItems();
		return new DMUnversionedReviewSummary(initData, colWidths, checklistItems);
	}
	
	/**
	 * Maps checklist item id to its display data; a null item list yields an empty map.
	 */
	private HashMap<Integer, DMChecklistItem> newChecklistItems() {
		List<ReviewChecklistItem> items = review.getChecklistItems();
		HashMap<Integer, DMChecklistItem> checklistItems = new HashMap<Integer, DMChecklistItem>();
		
		if (items != null) {
			for (ReviewChecklistItem item : items) {
				// An item with no actor gets actor id 0. Items that share an id keep only the last
				// one.
				checklistItems.put(item.getId(),
						new DMChecklistItem(
								item.getTitle(),
								item.isChecked(),
								item.getDateModified(),
								item.getActor() != null ? item.getActor().getId() : 0
								));
			}
		}
		
		return checklistItems;
	}
	
	/**
	 * Three states: null for a normal build, false for everything but files, true for files only.
	 * It stays set on this instance after the call returns.
	 */
	private Boolean returnFiles;
	
	/**
	 * Setting returnFiles to false makes every changelist come back empty and the defect log
	 * accumulator start as a fresh map.
	 */
	public DMUnversionedReviewSummary buildEverythingButFiles() {
		returnFiles = false;
		return build();
	}
	
	/**
	 * When files are excluded, a fresh empty map replaces the superclass accumulator.
	 */
	@Override
	protected HashMap<Integer, DMDefectLogEntry> newDefectLogAccumulator() {
		if (returnFiles != null && !returnFiles) {
			return Maps.newHashMap();
		}
		else {
			return super.newDefectLogAccumulator();
		}
	}
	
	/**
	 * Builds only the file materials, filling a new defect log accumulator as a side effect of
	 * newMaterials and returning both with the current column widths.
	 */
	public UnversionedReviewSummaryFiles buildFiles() {
		// Setting returnFiles to true makes newReviewSummaryChangelist render the full table and
		// skips the partial-update path.
		returnFiles = true;
		colWidths = new ColWidths(changelistTableCharWidth);
		
		HashMap<Integer, DMDefectLogEntry> defectLogAccumulator = Maps.newHashMap();
		HashMap<String, DMScmMaterials> materials = super.newMaterials(defectLogAccumulator);
		
		return new UnversionedReviewSummaryFiles(materials, defectLogAccumulator, colWidths);
	}
	
	/**
	 * Lists the current version id of every file in the review, grouped per SCM in the map's
	 * iteration order and sorted by path within each group.
	 */
	public static ArrayList<Integer> getFileVersions(Review review) {
		ArrayList<Integer> fileVersions = Lists.newArrayList();
		
		LogicalChangelistFactory factory = new LogicalChangelistFactory();
		
		List<Changelist> changelists = review.getChangelists();
		// Changelists are grouped per SCM so that each group can be consolidated on its own.
		Map<String, List<Changelist>> changelistsByScm = ServerDMFactory.groupChangelists(changelists);
		for (List<Changelist> scmChangelists : changelistsByScm.values()) {
			// Consolidating everything must give exactly one logical changelist per group;
			// getOnlyElement throws if it gives none or several.
			LogicalChangelist logicalChangelist = Iterables.getOnlyElement(
					factory.createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_ALL, scmChangelists));
			
			List<LogicalFileHistory> fileHistories = new Ordering<LogicalFileHistory>() {
				private final Collator comparator = Collator.getInstance();

				@Override
				public int compare(LogicalFileHistory f1, LogicalFileHistory f2) {
					// Nulls first, then locale-aware comparison of file paths, the same rule used
					// for displayFiles in the full changelist.
					return f1 == null ? // 
							f2 == null ? 0 // f1 == null && f2 == null
									: Integer.MIN_VALUE // f1 == null && f2 != null
							: f2 == null ? Integer.MAX_VALUE // f1 != null && f2 == null
									: comparator.compare(f1.getFilePath(), f2.getFilePath()); // f1 != null && f2 != null
				}
			}.sortedCopy(logicalChangelist.getFileHistories());
			
			// Each entry is the id of the history's current version, in the sorted path order.
			for (LogicalFileHistory fileHistory : fileHistories) {
				fileVersions.add(fileHistory.getCurrent().getId());
			}
		}
		
		return fileVersions;
	}
	
}
