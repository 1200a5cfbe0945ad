/*
 * Turns a review's changelists, files and conversations into display-model objects for the review
 * summary page, and renders changelist tables and conversation rows ahead of time as GWT SafeHtml.
 * build, buildEverythingButFiles and buildMaterials are the entry points. They set colWidths and
 * returnFiles, which the overridden hooks newReviewSummaryChangelist and newDefectLogAccumulator
 * then read. For each changelist the factory either renders the whole file table, or, when an
 * update memento shows that only comments changed, renders just the new or changed rows, keyed by
 * the table row they replace or follow. Participants are sorted once and cached per instance, and
 * files are ordered by path through a PathTree.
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
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

/**
 * This class takes review data (such as changelists) and produces data that can be consumed by the display model classes.
 */
public class UnversionedReviewSummaryServerDMFactory extends ReviewSummaryServerDMFactory {

    /**
     * Character width handed to ColWidths each time build or buildMaterials starts; it is fixed
     * for the life of the factory.
     */
    private final float changelistTableCharWidth;
    /**
     * Sorted (display name, user id) pairs, filled lazily by getParticipants on first use and
     * reused for every table and row this instance renders.
     */
    List<Pair<String, Integer>> participantsCache;
    /**
     * Set only by build and buildMaterials, so the changelist builders get whatever widths the
     * most recent entry point created.
     */
    private AbstractChangelistPresenter.ColWidths colWidths;
    /**
     * Three states: null when neither buildEverythingButFiles nor buildMaterials ran, false for a
     * build without files, true for buildMaterials. A true value forces full changelist rendering,
     * and false swaps in an empty defect log accumulator.
     */
    private Boolean returnFiles;
    private boolean editMode;
    private boolean allowHideFiles;
    /**
     * Number of distinct file paths with a hidden version, computed once in the constructor and
     * copied onto every summary or materials object built.
     */
    private int hidedFilesCount;

    public UnversionedReviewSummaryServerDMFactory(Review review, Map<String, ScmConsolidationMethod> consolidationMethods, float changelistTableCharWidth, User currentUser,
                                                   String clientGuid, String updateToken) {
        // The server build is read from the review's engine so callers don't pass it separately.
        super(review, consolidationMethods, currentUser, clientGuid, review.getEngine().getServerBuild(), updateToken);

        this.changelistTableCharWidth = changelistTableCharWidth;

        // Both the permission and the hidden-file count are taken once here, so they reflect the
        // review as it was when the factory was created, not when build runs.
        this.allowHideFiles = review.getEngine().checkIfAllowedToHideFiles(review, currentUser);
        this.hidedFilesCount = getHidedFilesCount();
    }


    @Override
    protected DMUnversionedContributor newContributor(User user) {
        // An empty email becomes null before it reaches the contributor.
        return new DMUnversionedContributor(getContributorInitData(user), Strings.emptyToNull(user.getEmail()));
    }


    /**
     * Chooses between rendering the whole changelist table and sending only changed conversation
     * rows. The updateMemento null test comes first, so the later consolidation-method comparison
     * never dereferences a missing memento.
     */
    @Override
    protected DMUnversionedReviewSummaryChangelist newReviewSummaryChangelist(LogicalChangelist logicalChangelist, LogicalChangelist canonicalLogicalChangelist,
                Map<LogicalFileHistory, ChatThreadSet> fileConvosCache, Map<Integer, DMDefectLogEntry> defectLogAccumulator) {
        //build a full changelist if:
        //the caller does not supply an update memento, or
        //a conversion completed, or
        //we know that we'll need to return the source of a file, or
        //participant roles or reviewer pool arrangements have changed, or
        //consolidation methods have changed, or
        //changelists were added or removed
        if (updateMemento == null ||
                getNewEventTypes().contains(EventType.DOCUMENT_CONVERSION_COMPLETED) ||
                (returnFiles != null && returnFiles) ||
                getNewEventTypes().contains(EventType.PARTICIPANT_USER_ROLE_SET) ||
                getNewEventTypes().contains(EventType.REVIEW_POOL_TAKEN) ||
                !this.consolidationMethods.equals(this.updateMemento.getConsolidationMethods())  ||
                getNewEventTypes().contains(EventType.CHANGELIST_ADDED)   ||
                getNewEventTypes().contains(EventType.CHANGELIST_REMOVED)   )
        {
            return newFullReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator, colWidths);
        }
        else {
            // The partial path is built first, and getChangedConvos runs as part of it. If a
            // comment restore is flagged, that partial result is thrown away and replaced by a
            // full build, and the flag is cleared so later changelists in the same build go back
            // to partial updates.
            DMUnversionedReviewSummaryChangelist dmUnversionedReviewSummaryChangelist = newPartialReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator, colWidths);
            if(getRestoreComment()){
                setRestoreComment(false);
                dmUnversionedReviewSummaryChangelist = newFullReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator, colWidths);
            }
            return dmUnversionedReviewSummaryChangelist;
        }
    }

    /**
     * Renders one changelist as a complete HTML table and collects per-path version data in
     * display order. The list of files is filtered before the table is built, so hidden reverted
     * files are missing from both the table and the file list passed to the result.
     */
    private DMUnversionedReviewSummaryChangelist newFullReviewSummaryChangelist(LogicalChangelist logicalChangelist, LogicalChangelist canonicalLogicalChangelist,
                                                                Map<LogicalFileHistory, ChatThreadSet> fileConvosCache, Map<Integer, DMDefectLogEntry> defectLogAccumulator, AbstractChangelistPresenter.ColWidths colWidths) {
        int numConvos = 0;
        Map<String, FileModifications> pathToFileModifications = Maps.newLinkedHashMap();
        Set<String> hiddenPathVersions = Sets.newHashSet();
        PathTree.ChildrenStyle childrenStyle = currentUser.getPreferredView();
        Set<Integer> changelistId = Sets.newHashSet(Engine.getIds(logicalChangelist.getChangelists()));
        Collection<DMReviewSummaryFile> files = newReviewSummaryChangelistFiles(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator);

        // We need to hide files with "R" changeType and without comments in consolidated changelist.
        if (logicalChangelist.isConsolidated()) {
            // The flag is reset before the loop so it ends true only if this pass removed at least
            // one reverted file without conversations.
            logicalChangelist.setHiddenRevertedFiles(false);
            Iterator<DMReviewSummaryFile> fileIterator = files.iterator();
            while (fileIterator.hasNext()) {
                DMReviewSummaryFile file = fileIterator.next();
                if (file.getChangeType() == ChangeType.REVERTED && file.getConversations().isEmpty()) {
                    logicalChangelist.setHiddenRevertedFiles(true);
                    fileIterator.remove();
                }
            }
        }
        HtmlTableBuilder builder = HtmlBuilderFactory.get().createTableBuilder();
        // Maps each version id to its change type for buildTable. It stays empty for consolidated
        // changelists, where one row stands for several changelists' versions.
        Map<Integer, ChangeType> changeTypeHashMap = new HashMap<>();
        boolean consolidated = logicalChangelist.isConsolidated();
        if (!consolidated) {
            List<Changelist> changelists = logicalChangelist.getChangelists();
            for (Changelist changelist : changelists) {
                List<Version> versions = changelist.getVersions();
                for (Version version : versions) {
                   changeTypeHashMap.put(version.getId(), version.getChangeType());
                }
            }
        }

        AbstractChangelistPresenter.buildTable(builder, review.getId(), getParticipants(), changelistId, files, childrenStyle, colWidths, isEditMode(), consolidated, changeTypeHashMap);
        builder.endTable();
        SafeHtml tableHtml = builder.asSafeHtml();
        // The file list is reordered by path tree, and any file the adapter reports as hidden is
        // dropped. The loop below therefore fills pathToFileModifications in the order the files
        // are displayed, since the map keeps insertion order.
        List<DMReviewSummaryFile> displayFiles = getPathTreeOrderedFiles(files, new DMReviewSummaryPathTreeAdapter(), childrenStyle);
        for (DMReviewSummaryFile file : displayFiles) {
            String path = file.getPath();

            if (Strings.isNullOrEmpty(path)) {
                continue;
            }

            if (file.isHidden()) {
                hiddenPathVersions.add(path);
            }

            ArrayList<DMConversationSummary> conversations = file.getConversations();
            // A file whose conversations all hold only conversion comments adds nothing to the
            // count. An empty list also counts as conversion-only, which adds zero either way.
            if (!isConversionCommentsOnly(conversations)) {
                numConvos += conversations.size();
            }

            FileModifications fileModifications = getFileModifications(file, path, logicalChangelist);

            // A later file with the same path replaces the earlier entry but keeps its first
            // position in the linked map.
            pathToFileModifications.put(path, fileModifications);
        }
        DMUnversionedReviewSummaryChangelist reviewSummaryChangelist = new DMUnversionedReviewSummaryChangelist(newReviewSummaryChangelistInitData(logicalChangelist), tableHtml, numConvos,
                pathToFileModifications, logicalChangelist.getHiddenRevertedFiles(), files);
        reviewSummaryChangelist.setHiddenPathVersions(hiddenPathVersions);

        return reviewSummaryChangelist;

    }

    /**
     * Returns true for an empty list, and otherwise only when every conversation reports
     * conversionCommentsOnly.
     */
    private boolean isConversionCommentsOnly(ArrayList<DMConversationSummary> conversations) {
        for (DMConversationSummary conversation : conversations) {
            if (!conversation.conversionCommentsOnly()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records which version of the file each changelist in the logical changelist contributed.
     * Changelists that don't touch the path are skipped. Each entry is keyed by the SCM identifier
     * when one is present, and by the numeric changelist id otherwise; for example, changelists
     * "a1b2" and an unnamed id 57 give the keys "a1b2" and 57.
     */
    private FileModifications getFileModifications(DMReviewSummaryFile file, String filePath, LogicalChangelist logicalChangelist) {
        FileModifications fileModifications = new FileModifications(filePath, Integer.valueOf(file.getLatestVersionId()));
        for (Changelist changelist : logicalChangelist.getChangelists()) {
            Version version = changelist.getVersionByFilePath(filePath);
            if (Objects.isNull(version)) {
                continue;
            }

            Integer versionId = version.getId();
            if (StringUtils.isNotEmpty(changelist.getScmIdentifier())) {
                fileModifications.addChangelistToVersionId(changelist.getScmIdentifier(), versionId);
            } else {
                fileModifications.addChangelistToVersionId(changelist.getId(), versionId);
            }
        }
        return fileModifications;
    }

    /**
     * Builds an incremental update for a changelist whose table the client already has. Each
     * changed conversation lands in one of four buckets, and each bucket becomes a map of HTML
     * rows keyed by where the client should put them. This path is only reached with a non-null
     * updateMemento, which the caller's first condition guarantees.
     */
    private DMUnversionedReviewSummaryChangelist newPartialReviewSummaryChangelist(LogicalChangelist logicalChangelist, LogicalChangelist canonicalLogicalChangelist,
                                                                Map<LogicalFileHistory, ChatThreadSet> fileConvosCache, Map<Integer, DMDefectLogEntry> defectLogAccumulator, AbstractChangelistPresenter.ColWidths colWidths) {
        List<ChangedConvo> changedConvos = getChangedConvos(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator);

        // The full file list is still computed and passed along with the row updates, even though
        // no table is rendered here.
        Collection<DMReviewSummaryFile> files = newReviewSummaryChangelistFiles(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator);

        boolean onlyConversionComments = isConversionRelatedOnly(changedConvos);

        List<ChangedConvo> newConvos = Lists.newArrayListWithCapacity(changedConvos.size());
        List<ChangedConvo> newOverallConvos = Lists.newArrayListWithCapacity(changedConvos.size());
        List<ChangedConvo> existingConvos = Lists.newArrayListWithCapacity(changedConvos.size());
        List<ChangedConvo> annotations = Lists.newArrayListWithCapacity(changedConvos.size());

        LinkedHashMap<String, SafeHtml> newConvoRows = new LinkedHashMap<>();
        HashMap<Integer, SafeHtml> newOverallConvoRowUpdates = new HashMap<>();
        HashMap<String, SafeHtml> convoRowUpdates = new HashMap<>();
        HashMap<Integer, SafeHtml> changedAnnotations = new HashMap<>();

        if (!changedConvos.isEmpty()) {
            for (ChangedConvo changedConvo : changedConvos) {
                ChatThread convo = changedConvo.convo;
                List<ChangedConvo> convoType;
                // Annotations are checked first, so an annotation thread never counts as a new or
                // existing conversation, whatever its dates.
                if (convo.isAnnotation()) {
                    convoType = annotations;
                } else {
                    Date creationDate = ((Comment) convo.getComments().get(0)).getCreationDate();
                    // A thread counts as existing if its first comment was created no later than
                    // the memento's last known comment. For example, a memento date of 10:00 with
                    // a first comment at 09:59 means existing, which updates cells in place, while
                    // 10:01 means new, which inserts a row. When the memento has no date, every
                    // non-annotation thread is treated as new.
                    if (updateMemento.lastCommentCreationDate != null && creationDate.compareTo(updateMemento.lastCommentCreationDate) <= 0) {
                        convoType = existingConvos;
                    } else {
                        if (convo.isFileOverall()) {
                            convoType = newOverallConvos;
                        } else {
                            convoType = newConvos;
                        }
                    }
                }
                convoType.add(changedConvo);
            }
            newConvoRows = buildNewConvoRows(newConvos, colWidths);
            newOverallConvoRowUpdates = buildNewOverallConvoRowUpdates(newOverallConvos, colWidths);
            convoRowUpdates = buildConvoRowUpdates(existingConvos, colWidths);
            changedAnnotations = buildAnnotations(annotations);
        }
        return new DMUnversionedReviewSummaryChangelist(newReviewSummaryChangelistInitData(logicalChangelist),
                newConvoRows, newOverallConvoRowUpdates, convoRowUpdates, changedAnnotations, logicalChangelist.getHiddenRevertedFiles(), onlyConversionComments, files);
    }

    /**
     * True for an empty list. Otherwise true only if every changed thread, summarized against its
     * file's current version, holds just conversion comments.
     */
    private boolean isConversionRelatedOnly(List<ChangedConvo> changedConvos) {
        for (ChangedConvo changedConvo : changedConvos) {
            ChatThread newOverallConvo = changedConvo.convo;
            LogicalVersion latestVersion = changedConvo.file.getCurrent();
            DMConversationSummary dmConvo = newConversationSummary(latestVersion, newOverallConvo);
            if (!dmConvo.conversionCommentsOnly()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Links a changed thread to the file history it belongs to in the displayed changelist and to
     * that file's full thread set. The row builders need the set to find where a new thread sits
     * among its neighbours.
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
     * Collects one entry for each new or updated comment that can be traced to a thread in this
     * logical changelist. Comments with no version, or whose file is absent from the canonical or
     * the displayed changelist, are skipped. Two comments in the same thread produce two entries,
     * and the row maps built from them keep one row per key.
     */
    private List<ChangedConvo> getChangedConvos(LogicalChangelist logicalChangelist, LogicalChangelist canonicalLogicalChangelist,
                                                Map<LogicalFileHistory, ChatThreadSet> fileConvosCache, Map<Integer, DMDefectLogEntry> defectLogAccumulator) {
        List<ChangedConvo> convos = Lists.newArrayList();
        for (Comment comment : Iterables.concat(getNewComments(), getNewlyUpdatedComments())) {
            if (comment == null) {
                //should never happen, but skip it rather than fail
                continue;
            }
            Version version = comment.getVersion();
            if (version == null) {
                continue;
            }
            // The comment's version is resolved through the canonical changelist first, and that
            // canonical history is then mapped to the corresponding history in the changelist
            // being displayed.
            LogicalFileHistory canonicalFileHistory = canonicalLogicalChangelist.getFileHistory(version);
            if (canonicalFileHistory == null) {
                continue;
            }
            LogicalFileHistory fileHistory = logicalChangelist.getFileHistory(canonicalFileHistory);
            if (fileHistory == null) {
                continue;
            }
            // Thread sets are looked up by the canonical history and go through the shared cache,
            // so every changelist built in one pass reuses them.
            ChatThreadSet fileConvos = getFileConvos(canonicalFileHistory, fileConvosCache, defectLogAccumulator);
            ChatThread convo;
            // Consolidated changelists show only the latest thread containing the comment.
            // Otherwise the thread is looked up on this changelist's current version of the file.
            if (logicalChangelist.isConsolidated()) {
                convo = fileConvos.getLatestConversation(comment);
            } else {
                LogicalVersion changelistLogicalVersion = fileHistory.getCurrent();
                convo = fileConvos.getVersionConversation(changelistLogicalVersion, comment);
            }
            if(convo == null) {
                // include some debug info to help figure out what happened
                throw new RuntimeException("Couldn't find convo that contained comment " + comment + " with reviewID " + comment.getReviewId());
            }
            convos.add(new ChangedConvo(fileHistory, fileConvos, convo));
        }
        return convos;
    }


    /**
     * The first call sorts the review's participants and turns them into (display name, id) pairs.
     * Every later call returns the same cached list, so a change to the compact-view preference
     * after that first call has no effect on this instance.
     */
    private List<Pair<String, Integer>> getParticipants() {
        if (participantsCache == null) {
            List<User> participantUsers = Lists.newArrayList(review.getParticipants());
            Comparator<User> participantComparator;
            // Compact view orders users by their review abbreviation, and the normal view by
            // display name. Both use String.compareTo, so the order is case-sensitive.
            if (currentUser.useCompactView()) {
                participantComparator = new Comparator<User>() {
                    @Override
                    public int compare(User o1, User o2) {
                        return review.getUserAbbreviation(o1).compareTo(review.getUserAbbreviation(o2));
                    }
                };
            } else {
                participantComparator = new Comparator<User>() {
                    @Override
                    public int compare(User o1, User o2) {
                        return o1.getDisplayName().compareTo(o2.getDisplayName());
                    }
                };
            }
            Collections.sort(participantUsers, participantComparator);
            participantsCache = Lists.newArrayList(Iterables.transform(participantUsers, new Function<User, Pair<String, Integer>>() {
                @Override
                public Pair<String, Integer> apply(User user) {
                    return Pair.of(user.getDisplayName(), user.getId());
                }
            }));
        }
        return participantsCache;
    }

    /**
     * Groups new threads by file, keeping the order of first appearance, and builds each file's
     * rows against that file's full thread set. The results are merged, and a later file's row
     * replaces an earlier one that has the same key.
     */
    private LinkedHashMap<String, SafeHtml> buildNewConvoRows(List<ChangedConvo> newConvos, AbstractChangelistPresenter.ColWidths colWidths) {
        ListMultimap<LogicalFileHistory, ChangedConvo> newConvosByFile = Multimaps.index(newConvos, new Function<ChangedConvo, LogicalFileHistory>() {
            @Override
            public LogicalFileHistory apply(ChangedConvo newConvo) {
                return newConvo.file;
            }
        });
        LinkedHashMap<String, SafeHtml> newConvoRows = Maps.newLinkedHashMap();
        for(Map.Entry<LogicalFileHistory, Collection<ChangedConvo>> entry : newConvosByFile.asMap().entrySet()) {
            LogicalFileHistory file = entry.getKey();
            Collection<ChangedConvo> changedConvos = entry.getValue();
            // The thread set of the first entry stands for the whole group, because every entry in
            // a group has the same file.
            ChatThreadSet fileConvos = ((ChangedConvo) SmartBearUtils.getFirstObject(changedConvos)).convos;
            List<ChatThread> newFileConvos = Lists.newArrayListWithCapacity(changedConvos.size());
            for(ChangedConvo changedConvo : changedConvos) {
                newFileConvos.add(changedConvo.convo);
            }
            newConvoRows.putAll(buildNewConvoRows(file, fileConvos, newFileConvos, colWidths));
        }
        return newConvoRows;
    }

    /**
     * Orders threads by locator, origin version id and origin location. The same ordering sorts
     * both lists in buildNewConvoRows, which binarySearch needs to give meaningful indexes.
     */
    private static final Ordering<ChatThread> DISPLAY_ORDER = new Ordering<ChatThread>() {
        @Override
        public int compare(@Nonnull ChatThread left, @Nonnull ChatThread right) {
            return AbstractChangelistPresenter.compareDisplayOrder(left.getLocator(), left.getOriginVersion().getId(), left.getOriginLocation(),
                    right.getLocator(), right.getOriginVersion().getId(), right.getOriginLocation());
        }
    };

    /**
     * Builds a row related to a conversation that is new with the latest version of the file
     * <p> One row for each new conversation, keyed by the id of the row it follows
     */
    private LinkedHashMap<String, SafeHtml> buildNewConvoRows(LogicalFileHistory file, ChatThreadSet fileConvos, Collection<ChatThread> newFileConvos, AbstractChangelistPresenter.ColWidths colWidths) {
        LogicalVersion logicalVersion = file.getCurrent();
        // Every thread on the file's current version is sorted, so a new thread can be placed
        // relative to the rows the client already shows.
        List<ChatThread> sortedFileConvos = DISPLAY_ORDER.sortedCopy(fileConvos.getThreadsForVersion(fileConvos.getLogicalFileHistory().getCurrent()));
        List<ChatThread> sortedNewFileConvos = DISPLAY_ORDER.sortedCopy(newFileConvos);

        LinkedHashMap<String, SafeHtml> newFileConvoRows = Maps.newLinkedHashMap();
        for(ChatThread newFileConvo : sortedNewFileConvos) {
            // A non-negative index means the new thread is already in the sorted list. For
            // example, index 2 makes it follow the row of sortedFileConvos.get(1).
            int index = DISPLAY_ORDER.binarySearch(sortedFileConvos, newFileConvo);
            String previousRowId;
            // Index 0 or -1 means the convo is first in display order, so its row goes after the
            // overall conversation row of the current version.
            if(index == 0 || index == -1) {
                //first conversation in display order: it follows the overall conversation row
                previousRowId = AbstractChangelistPresenter.getOverallConvoTrId(logicalVersion.getId());
            } else {
                //If index<0, binarySearch returns (-(insertion point) - 1), and we want previous rowId
                if(index < 0) {
                    // binarySearch returns -(insertion point) - 1 for a missing element, so
                    // negating gives insertion point + 1. Decrementing then gives the insertion
                    // point, and get(index - 1) below is the convo just before it. Example: index
                    // -3 means insertion point 2, index becomes 3 and then 2, so the row follows
                    // sortedFileConvos.get(1). Index -1 is handled above with the overall row.
                    index = -1 * index;
                    // At -1 * index == 1 the insertion point is 0, but that case never reaches
                    // here because index -1 is caught by the first branch.
                    if(index > 1) {
                        index--;
                    }
                }
                ChatThread previousFileConvo = sortedFileConvos.get(index - 1);
                previousRowId = buildConvoRowId(previousFileConvo, logicalVersion);
            }
            DMConversationSummary dmConvo = newConversationSummary(logicalVersion, newFileConvo);
            HtmlTableRowBuilder builder = HtmlBuilderFactory.get().createTRBuilder();
            // Builds a complete row, with a null final argument, for insertion after
            // previousRowId.
            AbstractChangelistPresenter.buildRow(builder, review.getId(), getParticipants(), dmConvo, logicalVersion.getId(), colWidths, null);
            SafeHtml html = builder.asSafeHtml();
            newFileConvoRows.put(previousRowId, html);
        }

        return newFileConvoRows;
    }

    /**
     * Builds only the participant and location cells for new file-overall threads, keyed by the
     * file's current version id. The client swaps these into that version's existing overall row,
     * and a second overall thread on the same version replaces the first.
     */
    private HashMap<Integer, SafeHtml> buildNewOverallConvoRowUpdates(Collection<ChangedConvo> newOverallConvos, AbstractChangelistPresenter.ColWidths colWidths) {
        HashMap<Integer, SafeHtml> rows = Maps.newHashMapWithExpectedSize(newOverallConvos.size());
        for (ChangedConvo changedConvo : newOverallConvos) {
            ChatThread newOverallConvo = changedConvo.convo;
            LogicalVersion latestVersion = changedConvo.file.getCurrent();
            Integer latestVersionId = latestVersion.getId();
            DMConversationSummary dmConvo = newConversationSummary(latestVersion, newOverallConvo);
            HtmlTableRowBuilder builder = HtmlBuilderFactory.get().createTRBuilder();
            AbstractChangelistPresenter.appendParticipantAndLocationCells(builder, review.getId(), latestVersionId, getParticipants(), dmConvo, colWidths, null);
            SafeHtml html = builder.asSafeHtml();
            rows.put(latestVersionId, html);
        }
        return rows;
    }

    /**
     * Builds fresh participant and location cells for threads the client already displays, keyed
     * by the row id that buildConvoRowId gives for the current version.
     */
    private HashMap<String, SafeHtml> buildConvoRowUpdates(Collection<ChangedConvo> existingConvos, AbstractChangelistPresenter.ColWidths colWidths) {
        HashMap<String, SafeHtml> rows = Maps.newHashMapWithExpectedSize(existingConvos.size());
        for (ChangedConvo changedConvo : existingConvos) {
            ChatThread existingConvo = changedConvo.convo;
            LogicalFileHistory file = changedConvo.file;
            LogicalVersion latestVersion = file.getCurrent();
            String id = buildConvoRowId(existingConvo, latestVersion);
            DMConversationSummary dmConvo = newConversationSummary(latestVersion, existingConvo);
            HtmlTableRowBuilder builder = HtmlBuilderFactory.get().createTRBuilder();
            AbstractChangelistPresenter.appendParticipantAndLocationCells(builder, review.getId(), latestVersion.getId(), getParticipants(), dmConvo, colWidths, null);
            SafeHtml html = builder.asSafeHtml();
            rows.put(id, html);
        }
        return rows;
    }

    /**
     * An overall-located thread maps to the version's overall row id. Any other thread gets an id
     * made from the current version, origin version, origin locator and first entry id, the same
     * helper output used as keys in buildNewConvoRows.
     */
    private String buildConvoRowId(ChatThread convo, LogicalVersion latestVersion) {
        int latestVersionId = latestVersion.getId();
        String id;
        ILocator originLocator = convo.getOriginLocation();
        if (OverallLocator.INSTANCE.equals(originLocator)) {
            id = AbstractChangelistPresenter.getOverallConvoTrId(latestVersionId);
        } else {
            id = AbstractChangelistPresenter.getConvoTrId(latestVersionId, convo.getOriginVersion().getId(), originLocator, convo.getFirstEntryId());
        }
        return id;
    }

    /**
     * Renders the most recent comment of each changed annotation, keyed by the file's current
     * version id. An empty HTML text becomes null before appendAnnotation receives it.
     */
    private HashMap<Integer, SafeHtml> buildAnnotations(Collection<ChangedConvo> annotations) {
        HashMap<Integer, SafeHtml> annotationUpdates = Maps.newHashMapWithExpectedSize(annotations.size());
        for (ChangedConvo changedConvo : annotations) {
            ChatThread annotationThread = changedConvo.convo;
            Integer latestVersionId = changedConvo.file.getCurrent().getId();
            String annotation = Strings.emptyToNull(annotationThread.getMostRecentComment().getHTMLText());
            UnknownHtmlElementBuilder builder = UnknownHtmlElementBuilder.create(HtmlBuilderFactory.get());
            AbstractChangelistPresenter.appendAnnotation(builder, annotation);
            SafeHtml html = builder.asSafeHtml();
            annotationUpdates.put(latestVersionId, html);
        }
        return annotationUpdates;
    }
    /**
     * Counts distinct file paths that have at least one hidden version in any changelist. For
     * example, a path hidden in two changelists plus another hidden once gives 2, and a path whose
     * first version is visible but whose later version is hidden still counts once.
     */
    private int getHidedFilesCount() {
        int result = 0;
        Set<String> processedFiles = new HashSet<>();
            for (Changelist changelist : review.getChangelists()) {
                for (Version version : changelist.getVersions()) {
                    if (!processedFiles.contains(version.getFilePath()) && version.isHidden()) {
                        processedFiles.add(version.getFilePath());
                        result++;
                    }
                }
        }
        return result;
    }

    @Override
    public DMUnversionedReviewSummary build() {
        // newReviewSummaryChangelist reads this field, so it has to be set before any changelist
        // is built during this call.
        colWidths = new AbstractChangelistPresenter.ColWidths(changelistTableCharWidth);
        DMReviewSummary.InitData initData = getReviewSummaryInitData();
        DMUnversionedReviewSummary unversionedReviewSummary = new DMUnversionedReviewSummary(initData, colWidths);
        unversionedReviewSummary.setAllowHideFiles(this.allowHideFiles);
        unversionedReviewSummary.setHidedFilesCount(this.hidedFilesCount);
        // Building a summary also records the review in the current user's recent reviews.
        currentUser.addRecentReviewId(review.getId());
        return unversionedReviewSummary;
    }

    public DMUnversionedReviewSummary buildEverythingButFiles() {
        // The flag stays false after this call, so later defect log accumulators on this instance
        // are also empty until buildMaterials sets it to true.
        returnFiles = false;
        return build();
    }

    @Override
    protected HashMap<Integer, DMDefectLogEntry> newDefectLogAccumulator() {
        // Only an explicit false gives a fresh empty map. Both null and true fall through to the
        // superclass accumulator.
        if (returnFiles != null && !returnFiles) {
            HashMap<Integer, DMDefectLogEntry> defectLogAccumulator = Maps.newHashMap();
            return defectLogAccumulator;
        }
        return super.newDefectLogAccumulator();
    }

    @Override
    public DMUnversionedReviewMaterials buildMaterials() {
        // Setting returnFiles to true makes every newReviewSummaryChangelist call during
        // newMaterials render the full table.
        this.returnFiles = true;
        this.colWidths = new AbstractChangelistPresenter.ColWidths(this.changelistTableCharWidth);

        // The same accumulator is filled by newMaterials and then handed to the result, so the
        // defect log matches the materials built.
        HashMap<Integer, DMDefectLogEntry> defectLogAccumulator = Maps.newHashMap();
        HashMap<String, DMScmMaterials> materials = newMaterials(defectLogAccumulator);

        DMUnversionedReviewMaterials reviewSummaryFiles = new DMUnversionedReviewMaterials(materials, defectLogAccumulator, this.colWidths);
        reviewSummaryFiles.setAllowHideFiles(this.allowHideFiles);
        reviewSummaryFiles.setHidedFilesCount(this.hidedFilesCount);
        return reviewSummaryFiles;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
    /**
     * For each SCM group of the review's changelists, consolidates all of its changelists into one
     * logical changelist and lists the current version id of every visible, non-reverted file in
     * path-tree order. Iterables.getOnlyElement throws unless consolidation yields exactly one
     * logical changelist per group.
     */
    public static ArrayList<Integer> getFileVersions(Review review) {
        ArrayList<Integer> fileVersions = Lists.newArrayList();

        LogicalChangelistFactory factory = new LogicalChangelistFactory();
        List<Changelist> changelists = review.getChangelists();
        Map<String, List<Changelist>> changelistsByScm = ServerDMFactory.groupChangelists(changelists);
        for (List<Changelist> scmChangelists : changelistsByScm.values()) {
            LogicalChangelist logicalChangelist = (LogicalChangelist) Iterables.getOnlyElement(factory.createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_ALL, scmChangelists));
            List<LogicalFileHistory> fileHistories = logicalChangelist.getFileHistories();
            // The adapter always reports FileSource.UNKNOWN, so every path is added as a plain
            // path, and files whose current real version is hidden are dropped here.
            List<LogicalFileHistory> sortedFilesList = getPathTreeOrderedFiles(fileHistories, new LogicalFileHistoryPathTreeAdapter(), PathTree.ChildrenStyle.TREE);
            for (LogicalFileHistory fileHistory : sortedFilesList) {
                if (logicalChangelist.isConsolidated() && fileHistory.getCurrent().getRealVersion().getChangeType() != ChangeType.REVERTED) {
                    fileVersions.add(fileHistory.getCurrent().getId());
                }
            }
        }

        return fileVersions;
    }
    /**
     * Puts the files into a PathTree, walks it alphabetically in the given children style, and
     * returns the leaf files that the adapter does not report as hidden. Intermediate directory
     * nodes and nodes with no file are skipped. The adapter holds one file at a time, so
     * initialize has to run before each query.
     */
    public static <T> List<T> getPathTreeOrderedFiles(Collection<T> files, PathTreeAdapter adapter, PathTree.ChildrenStyle childrenStyle) {
        List<T> sortedFilesList = new ArrayList<>();
        PathTree<T> pathTree = new PathTree<T>(null);
        for (T file : files) {
            adapter.initialize(file);
            // URL and Simulink sources go through addUri, and all other sources are split as file
            // paths.
            if (adapter.getFileSource() == FileSource.URL  || adapter.getFileSource() == FileSource.SIMULINK) {
                pathTree.addUri(adapter.getPath(), file);
            } else {
                pathTree.addPath(adapter.getPath(), file);
            }
        }
        List<PathTree.Descendant<T>> descendants = pathTree.getDescendants(childrenStyle, '/', PathTree.getPathAlphabeticallyAscendingComparator());
        for (PathTree.Descendant<T> descendant : descendants) {
            if (descendant != null && descendant.node != null && descendant.node.getValue() != null) {
                Map<String, PathTree<T>> children = descendant.node.getValue().getChildren(childrenStyle, '/');
                // Only nodes with no children in this style are files. Nodes with children are
                // directories and produce nothing.
                if (children == null || children.size() == 0) {
                    T file = descendant.node.getValue().getValue();
                    if (file == null) {
                        continue;
                    }
                    adapter.initialize(file);
                    if (!adapter.isHidden()) {
                        sortedFilesList.add(file);
                    }
                }
            }
        }
        return sortedFilesList;
    }

    /**
     * Lets getPathTreeOrderedFiles read path, hidden flag and source from any file type through a
     * reusable, stateful view that initialize loads.
     */
    private interface PathTreeAdapter {
        String getPath();

        boolean isHidden();

        void initialize(Object file);

        FileSource getFileSource();
    }

    private static class LogicalFileHistoryPathTreeAdapter implements PathTreeAdapter {
        private LogicalFileHistory file;

        @Override
        public String getPath() {
            return file != null ? file.getFilePath() : "";
        }

        @Override
        public boolean isHidden() {
            // With no file loaded, it reports hidden, so nothing is listed.
            return file != null ? file.getCurrent().getRealVersion().isHidden() : true;
        }

        @Override
        public void initialize(Object file) {
            // An object of another type is ignored and leaves the previous file in place.
            if (file instanceof LogicalFileHistory) {
                this.file = (LogicalFileHistory) file;
            }
        }

        @Override
        public FileSource getFileSource() {
            return FileSource.UNKNOWN;
        }
    }

    private static class DMReviewSummaryPathTreeAdapter implements PathTreeAdapter {
        private DMReviewSummaryFile file;

        @Override
        public String getPath() {
            return file != null ? file.getPath() : "";
        }

        @Override
        public boolean isHidden() {
            return file != null ? file.isHidden() : true;
        }

        @Override
        public void initialize(Object file) {
            if (file instanceof DMReviewSummaryFile) {
                this.file = (DMReviewSummaryFile) file;
            }
        }

        @Override
        public FileSource getFileSource() {
            // With no file loaded, the source is UNKNOWN, which getPathTreeOrderedFiles treats as
            // a plain path.
            return file != null ? file.getFileSource() : FileSource.UNKNOWN;
        }
    }
}
