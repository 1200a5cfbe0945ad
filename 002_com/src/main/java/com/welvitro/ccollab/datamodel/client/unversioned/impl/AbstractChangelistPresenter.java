/*
 * Renders a review's changed files as an HTML table through GWT's DOM builders, while estimating
 * pixel widths for the columns. buildTable puts the files into a PathTree keyed by path, then
 * emits one tbody per tree node, striped even and odd. Each tbody holds an overall row for the
 * file or folder, followed by one row per non-overall conversation in display order. Every row has
 * the same cell sequence: files, one cell per participant, location, three line-count cells,
 * status and notes. Measured cells report their estimated widths to a shared ColWidths, which only
 * grows, so its maxima cover every row rendered so far.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.google.gwt.dom.builder.shared.AnchorBuilder;
import com.google.gwt.dom.builder.shared.DivBuilder;
import com.google.gwt.dom.builder.shared.ElementBuilderBase;
import com.google.gwt.dom.builder.shared.ImageBuilder;
import com.google.gwt.dom.builder.shared.TableBuilder;
import com.google.gwt.dom.builder.shared.TableCellBuilder;
import com.google.gwt.dom.builder.shared.TableRowBuilder;
import com.google.gwt.dom.builder.shared.TableSectionBuilder;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.impl.LocatorParamCodec;
import com.welvitro.ccollab.datamodel.client.unversioned.ImageSprite;
import com.welvitro.collections.Pair;
import com.welvitro.collections.PathTree;
import com.welvitro.util.ToStringBuilder;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AbstractChangelistPresenter {
    /**
     * Orders conversations by locator, then origin version id, then origin locator, each by
     * natural ordering; the conversation rows of a tbody appear in this order.
     */
    private static final Comparator<IConversationSummary> CONVO_COMPARATOR = new Comparator<IConversationSummary>() {
        @Override public int compare(IConversationSummary convo1, IConversationSummary convo2) {
            return compareDisplayOrder(convo1.getLocator(), convo1.getOriginVersionId(), convo1.getOriginLocator(),
                                        convo2.getLocator(), convo2.getOriginVersionId(), convo2.getOriginLocator());
        }
    };
    

    /**
     * Left padding added per tree generation, so a node at generation 2 is indented 60 px; the
     * indent also counts toward the files column's estimated width.
     */
    private static final int INDENT_PX = 30;
    /**
     * Prefix of tbody ids; getTbodyId and getLatestFileVersionId both use it, so an id built by
     * one is parsed by the other.
     */
    private static final String FILE_TBODY_ID_PREFIX = "file-";
    
    /**
     * Id written onto the location cell of every unread conversation.
     */
    public static final String UNREAD_CONVO_ID = "unreadConvoId";

    /**
     * Class names written onto rows and cells; overall rows and conversation rows use the same
     * cell classes in the same order.
     */
    public static final String STYLE_UNREAD = "unread";
    public static final String STYLE_EVEN = "even";
    public static final String STYLE_ODD = "odd";
    public static final String STYLE_FILES_CELL = "files";
    public static final String STYLE_PARTICIPANT_CELL = "participant";
    public static final String STYLE_LOCATION_CELL = "location";
    public static final String STYLE_METRICS_ADDED_CELL = "added";
    public static final String STYLE_METRICS_CHANGED_CELL = "changed";
    public static final String STYLE_METRICS_DELETED_CELL = "deleted";
    public static final String STYLE_STATUS_CELL = "status";
    public static final String STYLE_NOTES_CELL = "notes";

    /**
     * Estimated pixel width of one sprite image, used in width sums and as the starting width of
     * each line-count column.
     */
    private static final int ICON_WIDTH = 16;
    /**
     * Pixels assumed between an icon and its adjacent text in width estimates.
     */
    protected static final int ICON_TEXT_SPACE_WIDTH = 6;

    /**
     * Indexed by rework count: counts 0 through 9 pick the matching sprite, and appendOverallRow
     * uses REWORK_9_PLUS for anything at or above the array length.
     */
    private static final ImageSprite[] EXACT_REWORK_IMAGES = {
            ImageSprite.REWORK_0, ImageSprite.REWORK_1, ImageSprite.REWORK_2, ImageSprite.REWORK_3, ImageSprite.REWORK_4,
            ImageSprite.REWORK_5, ImageSprite.REWORK_6, ImageSprite.REWORK_7, ImageSprite.REWORK_8, ImageSprite.REWORK_9,};
    
    /**
     * Builds the tbody id for a file; version 42 gives "file-42".
     */
    public static String getTbodyId(int latestFileVersionId) {
        return FILE_TBODY_ID_PREFIX + latestFileVersionId;
    }

    /**
     * Inverse of getTbodyId: "file-42" gives 42. The assert only runs when assertions are enabled,
     * and a suffix that is not a decimal integer makes parseInt throw NumberFormatException.
     */
    public static int getLatestFileVersionId(String tbodyId) {
        assert tbodyId.startsWith(FILE_TBODY_ID_PREFIX);
        return Integer.parseInt(tbodyId.substring(FILE_TBODY_ID_PREFIX.length()));
    }

    /**
     * Row id of a file's overall row; getConvoTrId returns this same id for the overall locator,
     * so both paths produce the same id.
     */
    public static String getOverallConvoTrId(int latestVersionId) {
        return "convo-" + latestVersionId;
    }

    /**
     * Chooses the row id from the origin locator. The overall locator yields "convo-<latest>". A
     * coordinate locator yields "convo-coordinate-<firstEntryId>", so it depends only on the first
     * entry. Any other locator yields "convo-<latest>-<origin>-<encoded locator>"; for example,
     * latest 42 and origin 40 give "convo-42-40-" followed by the encoded parameter. originLocator
     * must be non-null, since the second branch calls getType on it.
     */
    @SuppressWarnings({"SpellCheckingInspection"})
    public static String getConvoTrId(int latestVersionId, int originVersionId, ILocator originLocator, int firstEntryId) {
        if(OverallLocator.INSTANCE.equals(originLocator)) {
            return getOverallConvoTrId(latestVersionId);
        } else if(LocatorType.COORDINATE.equals(originLocator.getType())) {
            return "convo-coordinate-" + firstEntryId;
        } else {
            return "convo-" + latestVersionId + "-" + originVersionId + "-" + LocatorParamCodec.encodeParam(originLocator);
        }
    }

    /**
     * Compares the three keys in sequence and returns the first non-zero result, so the origin
     * version only matters between conversations with equal locators, and the origin locator only
     * when both of those tie.
     */
    static int compareDisplayOrder(ILocator convo1Locator, Integer convo1OriginVersionId, ILocator convo1OriginLocator,
                                   ILocator convo2Locator, Integer convo2OriginVersionId, ILocator convo2OriginLocator) {
        return ComparisonChain.start()
            .compare(convo1Locator, convo2Locator)
            .compare(convo1OriginVersionId, convo2OriginVersionId)
            .compare(convo1OriginLocator, convo2OriginLocator)
            .result();
    }

    /**
     * Entry point for the table. Files with a null or empty path are dropped, the rest go into a
     * tree, and the tree is flattened in alphabetical path order with one tbody per descendant.
     * participants fixes how many participant cells every row gets, and colWidths is grown in
     * place by all rows built here.
     */
    static void buildTable(TableBuilder builder, int reviewId, List<Pair<String, Integer>> participants, Set<Integer> id, Collection<? extends IReviewSummaryFile> files,
                           PathTree.ChildrenStyle childrenStyle, ColWidths colWidths) {
        builder.cellPadding(0);
        builder.cellSpacing(0);

        final PathTree<IReviewSummaryFile> pathTree = new PathTree<IReviewSummaryFile>(null);
        for(IReviewSummaryFile file : files) {
            if(Strings.isNullOrEmpty(file.getPath())) {
                continue;
            }

            // URL-sourced files are added with addUri and all others with addPath; either way, the
            // node keeps the file as its value.
            if(file.getFileSource() == FileSource.URL) {
                pathTree.addUri(file.getPath(), file);
            } else {
                pathTree.addPath(file.getPath(), file);
            }
        }

        // Descendants come back as a flat list, each with the tree depth (generation) later used
        // for indenting.
        final List<PathTree.Descendant<IReviewSummaryFile>> descendants = pathTree.getDescendants(childrenStyle, '/', PathTree.getPathAlphabeticallyAscendingComparator());
        for(int i = 0; i < descendants.size(); i++) {
            final PathTree.Descendant<IReviewSummaryFile> descendant = descendants.get(i);
            // Striping alternates per tbody, not per row: the first tbody (i = 0) is even, the
            // second odd, and every row inside a tbody shares its class.
            appendDescendantTbody(builder, reviewId, participants, descendant, i % 2 == 0, colWidths);
        }
    }

    /**
     * Emits one tbody for a tree node. A node with no file value is an intermediate folder: it
     * gets no id, has no conversations, and yields only its overall row.
     */
    private static void appendDescendantTbody(TableBuilder tableBuilder, int reviewId, List<Pair<String, Integer>> participants, PathTree.Descendant<IReviewSummaryFile> descendant, boolean even,
                                              ColWidths colWidths) {
        Map.Entry<String, PathTree<IReviewSummaryFile>> node = descendant.node;

        final String name = node.getKey();
        IReviewSummaryFile file = node.getValue().getValue();

        List<? extends IConversationSummary> convos = file == null
                ? null
                : file.getConversations();
        if(convos != null) {
            // Sorting into a new list leaves the file's own conversation list in its original
            // order.
            convos = Ordering.from(CONVO_COMPARATOR).sortedCopy(convos);
        }

        TableSectionBuilder builder = tableBuilder.startTBody();
        if(file != null) {
            // The tbody id comes from the latest version, so getLatestFileVersionId can recover
            // that version from the element id.
            String id = getTbodyId(file.getLatestVersionId());
            builder.id(id);
        }
        builder.className(even ? STYLE_EVEN : STYLE_ODD);

        // Only the first conversation after sorting is checked. It becomes the overall
        // conversation when its locator equals OverallLocator.INSTANCE; otherwise, the overall row
        // is built with null.
        IConversationSummary overallConvo = convos == null || convos.isEmpty() ? null : convos.get(0);
        if(overallConvo != null && !OverallLocator.INSTANCE.equals(overallConvo.getLocator())) {
            overallConvo = null;
        }
        // descendant.generation sets the indent of the node's name in the files cell.
        appendOverallRow(builder, reviewId, participants, name, descendant.generation, overallConvo, file, colWidths);

        if(convos != null) {
            for(IConversationSummary convo : convos) {
                final ILocator locator = convo.getLocator();
                // The overall conversation is already shown on the overall row, so it gets no row
                // of its own here.
                if(OverallLocator.INSTANCE.equals(locator)) {
                    continue;
                }
                appendRow(builder, reviewId, participants, convo, file, colWidths);
            }
        }

        builder.endTBody();
    }

    /**
     * Builds the first row of a tbody: the files cell with indent, icon and name, then participant
     * and location cells, then metrics, status and notes. It sums an estimated width for the files
     * cell and reports it to colWidths. For example, generation 2, an 8-character name and
     * charWidth 7 give 60 + 16 + 6 + 56 = 138 px.
     */
    private static void appendOverallRow(ElementBuilderBase<?> parentBuilder, int reviewId, List<Pair<String, Integer>> participants, String name, int generation,
                                         IConversationSummary overallConvo, IReviewSummaryFile file, ColWidths colWidths) {
        TableRowBuilder rowBuilder = parentBuilder.startTR();
        // Plain folder nodes get neither a row id nor the unread class; only rows backed by a file
        // can be found by id.
        if(file != null) {
            rowBuilder.id(getOverallConvoTrId(file.getLatestVersionId()));
            if(overallConvo != null && overallConvo.isUnread()) {
                rowBuilder.className(STYLE_UNREAD);
            }
        }

        float colWidth = 0;

        // File cell
        TableCellBuilder builder = rowBuilder.startTD();
        builder.className(STYLE_FILES_CELL);

        // Indent
        final int indentPx = generation * INDENT_PX;
        builder.style().paddingLeft(indentPx, Style.Unit.PX).endStyle();
        colWidth += indentPx;

        // Stays null for plain folders; the later isFolder checks are each preceded by a file !=
        // null test, so a null here never decides whether a link is opened.
        ChangeType changeType = null;
        final String alt;
        final ImageSprite image;

        if(file == null) {
            // Folder, not a changed file.
            alt = "Folder";
            image = ImageSprite.FOLDER;
        } else {
            changeType = file.getChangeType();
            // Directory change types get no link. The same condition guards endAnchor below, so
            // the two tests must stay in step, or the anchor would be left open or closed without
            // having been started.
            if(!isFolder(changeType)) {
                startFileAnchor(builder, reviewId, file.getLatestVersionId(), overallConvo);
            }

            // Alt text per change type; unknown, modified, branched, integrated and uploaded all
            // fall back to plain "File".
            alt = changeType.accept(new ChangeType.IChangeTypeVisitor<String>() {
                @Override public String visitUnknown() {
                    return "File";
                }
                @Override public String visitModified() {
                    return "File";
                }
                @Override public String visitAdded() {
                    return "Added File";
                }
                @Override public String visitIncluded() {
                    return "Included File";
                }
                @Override public String visitDeleted() {
                    return "Deleted File";
                }
                @Override public String visitExcluded() {
                    return "Excluded File";
                }
                @Override public String visitBranched() {
                    return "File";
                }
                @Override public String visitIntegrated() {
                    return "File";
                }
                @Override public String visitUploaded() {
                    return "File";
                }
                @Override public String visitReverted() {
                    return "Reverted File";
                }
                @Override public String visitAddedDirectory()
                {
                    return "Added Folder";
                }
                @Override public String visitIncludedDirectoryOnly() {
                    return "Included Directory";
                }
                @Override public String visitIncludedDirectory() {
                    return "Included Directory and Descendants";
                }
                @Override public String visitExcludedDirectory() {
                    return "Excluded Directory and Descendants";
                }
            });

            // Sprite per change type, chosen by the same cases as the alt text above.
            image = changeType.accept(new ChangeType.IChangeTypeVisitor<ImageSprite>() {
                @Override public ImageSprite visitUnknown() {
                    return ImageSprite.FILE;
                }
                @Override public ImageSprite visitModified() {
                    return ImageSprite.FILE;
                }
                @Override public ImageSprite visitAdded() {
                    return ImageSprite.FILE_ADDED;
                }
                @Override public ImageSprite visitIncluded() {
                    return ImageSprite.FILE_INCLUDED;
                }
                @Override public ImageSprite visitDeleted() {
                    return ImageSprite.FILE_DELETED;
                }
                @Override public ImageSprite visitExcluded() {
                    return ImageSprite.FILE_EXCLUDED;
                }
                @Override public ImageSprite visitBranched() {
                    return ImageSprite.FILE;
                }
                @Override public ImageSprite visitIntegrated() {
                    return ImageSprite.FILE;
                }
                @Override public ImageSprite visitUploaded() {
                    return ImageSprite.FILE;
                }
                @Override public ImageSprite visitReverted() {
                    return ImageSprite.FILE_REVERTED;
                }
                @Override public ImageSprite visitAddedDirectory()
                {
                    return ImageSprite.FOLDER_ADDED;
                }
                @Override public ImageSprite visitIncludedDirectoryOnly() {
                    return ImageSprite.FOLDER_INCLUDED_ONLY;
                }
                @Override public ImageSprite visitIncludedDirectory() {
                    return ImageSprite.FOLDER_INCLUDED;
                }
                @Override public ImageSprite visitExcludedDirectory() {
                    return ImageSprite.FOLDER_EXCLUDED;
                }
            });
        }

        appendImage(builder, image, alt, null);
        colWidth += ICON_WIDTH;
        colWidth += ICON_TEXT_SPACE_WIDTH;

        // The name width assumes every character is charWidth wide: a 10-character name at 7 px
        // adds 70 px.
        builder.startSpan().text(name).endSpan();
        colWidth += name.length() * colWidths.charWidth;

        if(file != null && !isFolder(changeType)) {
            builder.endAnchor();
        }

        builder.endTD();
        // addFile keeps only the largest width seen, so a shorter row never shrinks the column.
        colWidths.addFile(colWidth);

        if(file != null) {
            // latestVersionId is passed boxed because the folder branch below passes null in its
            // place.
            appendParticipantAndLocationCells(rowBuilder, reviewId, file.getLatestVersionId(), participants, overallConvo, colWidths);

            // A null count renders an empty cell and reports width 0; a count of 120 renders "120"
            // and, at charWidth 7, reports 21 px.
            String text = file.getLinesAdded() == null ? "" : file.getLinesAdded().toString();
            rowBuilder.startTD()
                    .className(STYLE_METRICS_ADDED_CELL)
                    .align("center")
                    .text(text)
                    .endTD();
            colWidths.addLinesAdded(text.length() * colWidths.charWidth);

            text = file.getLinesModified() == null ? "" : file.getLinesModified().toString();
            rowBuilder.startTD()
                    .className(STYLE_METRICS_CHANGED_CELL)
                    .align("center")
                    .text(text)
                    .endTD();
            colWidths.addLinesModified(text.length() * colWidths.charWidth);

            text = file.getLinesDeleted() == null ? "" : file.getLinesDeleted().toString();
            rowBuilder.startTD()
                    .className(STYLE_METRICS_DELETED_CELL)
                    .align("center")
                    .text(text)
                    .endTD();
            colWidths.addLinesDeleted(text.length() * colWidths.charWidth);

            builder = rowBuilder.startTD();
            builder.className(STYLE_STATUS_CELL);
            builder.align("center");
            final ImageSprite rework;
            final int numReworks = file.getNumReworks();
            // A count of 3 picks REWORK_3; a count of 12 falls through to REWORK_9_PLUS.
            if(numReworks < EXACT_REWORK_IMAGES.length) {
                rework = EXACT_REWORK_IMAGES[numReworks];
            } else {
                rework = ImageSprite.REWORK_9_PLUS;
            }
            // The status text serves as both the alt text and the tooltip of the rework icon.
            appendImage(builder, rework, file.getStatusText(), file.getStatusText());
            builder.endTD();

            builder = rowBuilder.startTD();
            builder.className(STYLE_NOTES_CELL);
            builder.align("center");
            appendAnnotation(builder, file.getAnnotation());
            builder.endTD();
        } else { // Empty table cells for folders.
            // Folders still get every cell, with the same classes, so their columns line up with
            // file rows. A null convo makes every participant cell empty and leaves the location
            // cell blank.
            appendParticipantAndLocationCells(rowBuilder, reviewId, null, participants, null, colWidths);
            rowBuilder.startTD().className(STYLE_METRICS_ADDED_CELL).endTD();
            rowBuilder.startTD().className(STYLE_METRICS_CHANGED_CELL).endTD();
            rowBuilder.startTD().className(STYLE_METRICS_DELETED_CELL).endTD();
            rowBuilder.startTD().className(STYLE_STATUS_CELL).endTD();
            rowBuilder.startTD().className(STYLE_NOTES_CELL).endTD();
        }

        parentBuilder.endTR();
    }

    /**
     * Directory change types found on a file entry; such rows show a folder sprite and get no
     * link. A null change type is not a folder.
     */
    private static boolean isFolder(ChangeType changeType) {
        return changeType == ChangeType.ADDEDDIRECTORY || changeType == ChangeType.INCLUDED_DIR || changeType == ChangeType.INCLUDED_DIR_ONLY || changeType == ChangeType.EXCLUDED_DIR;
    }

    /**
     * Wraps the notes cell content in an anchor whose href performs no navigation. Without a note,
     * it shows the add-note icon; otherwise, it shows the note in a div whose tooltip repeats the
     * note with a click-to-edit hint.
     */
    static void appendAnnotation(ElementBuilderBase<?> builder, String annotation) {
        builder.startAnchor().href("javascript:;");
        if(Strings.isNullOrEmpty(annotation)) {
            appendImage(builder, ImageSprite.ADD_NOTE, "Add Note", "Click to add note");
        } else {
            final DivBuilder divBuilder = builder.startDiv();
            divBuilder.title(annotation + "\n\n(Click to Edit)");
            divBuilder.text(annotation);
            divBuilder.endDiv();
        }
        builder.endAnchor();
    }

    /**
     * Adds one conversation row to an already open tbody; file only supplies the latest version
     * used for the row id and the links.
     */
    static void appendRow(TableSectionBuilder tbodyBuilder, int reviewId, List<Pair<String, Integer>> participants, IConversationSummary convo, IReviewSummaryFile file,
                          ColWidths colWidths) {
        TableRowBuilder builder = tbodyBuilder.startTR();
        buildRow(builder, reviewId, participants, convo, file.getLatestVersionId(), colWidths);
        builder.endTR();
    }

    /**
     * Fills a conversation row. The cell sequence mirrors appendOverallRow, so every cell sits
     * under the same column, and only the participant and location cells carry content.
     */
    static void buildRow(TableRowBuilder builder, int reviewId, List<Pair<String, Integer>> participants, IConversationSummary convo, int latestVersionId, ColWidths colWidths) {
        // Because the id comes from getConvoTrId, coordinate conversations are keyed by their
        // first entry id rather than by version.
        builder.id(getConvoTrId(latestVersionId, convo.getOriginVersionId(), convo.getOriginLocator(), convo.getFirstEntryId()));

        if(convo.isUnread()) {
            builder.className(STYLE_UNREAD);
        }

        builder.startTD().className(STYLE_FILES_CELL).endTD(); // no text on comment rows

        appendParticipantAndLocationCells(builder, reviewId, latestVersionId, participants, convo, colWidths);
        builder.startTD().className(STYLE_METRICS_ADDED_CELL).endTD(); // no text on comment rows
        builder.startTD().className(STYLE_METRICS_CHANGED_CELL).endTD(); // no text on comment rows
        builder.startTD().className(STYLE_METRICS_DELETED_CELL).endTD(); // no text on comment rows
        builder.startTD().className(STYLE_STATUS_CELL).endTD();
        builder.startTD().className(STYLE_NOTES_CELL).endTD();
    }

    /**
     * Emits one cell per participant in list order, then one location cell. latestVersionId may be
     * null only when convo is null. In that case every state is NO_COMMENT, both visitors return
     * null, no anchor is started and the location cell stays empty, so the null is never unboxed.
     */
    static void appendParticipantAndLocationCells(TableRowBuilder rowBuilder, int reviewId, Integer latestVersionId, List<Pair<String, Integer>> participants, IConversationSummary convo, ColWidths colWidths) {
        // Participant Cells
        for(Pair<String, Integer> participant : participants) {
            final String participantDisplayName = participant.getA();
            // The second element of the pair is the user id used to look up that participant's
            // thread state.
            final int participantId = participant.getB();

            TableCellBuilder builder = rowBuilder.startTD();
            builder.className(STYLE_PARTICIPANT_CELL);
            builder.align("center");

            // Without a conversation, every participant is treated as having no comment.
            final UserThreadState state = convo == null ? UserThreadState.NO_COMMENT : convo.getState(participantId);
            final String text = state.accept(new UserThreadState.IUserThreadStateVisitor<String>() {
                @Override public String visitNoComment() {
                    return null;
                }
                @Override public String visitAccepted() {
                    return "Accepted";
                }
                @Override public String visitChatting() {
                    return "Chatting";
                }
                @Override public String visitDefectFixed() {
                    return "Fixed";
                }
                @Override public String visitDefectExternalized() {
                    return "Externalized";
                }
                @Override public String visitDefectOpen() {
                    return "Open";
                }
            });
            final ImageSprite image = state.accept(new UserThreadState.IUserThreadStateVisitor<ImageSprite>() {
                @Override public ImageSprite visitNoComment() {
                    return null;
                }
                @Override public ImageSprite visitAccepted() {
                    return ImageSprite.ACCEPTED;
                }
                @Override public ImageSprite visitChatting() {
                    return ImageSprite.CHATTING;
                }
                @Override public ImageSprite visitDefectFixed() {
                    return ImageSprite.DEFECT_FIXED;
                }
                @Override public ImageSprite visitDefectExternalized() {
                    return ImageSprite.DEFECT_EXTERNAL;
                }
                @Override public ImageSprite visitDefectOpen() {
                    return ImageSprite.DEFECT_OPEN;
                }
            });

            // Cells with no comment stay empty. Others get a linked icon whose alt is the state
            // text and whose tooltip is the participant name plus the state, for example "<name>:
            // Open".
            if(image != null) {
                startFileAnchor(builder, reviewId, latestVersionId, convo);
                appendImage(builder, image, text, participantDisplayName + ": " + text);
                builder.endAnchor();
            }

            builder.endTD();
        }

        // Location cell
        TableCellBuilder builder = rowBuilder.startTD();
        builder.className(STYLE_LOCATION_CELL);
        // Only conversation rows fill the location cell; folder and file rows without a
        // conversation leave it empty and report no width.
        if(convo != null) {
            int colWidth = 0;
            if(convo.isUnread()) {
                builder.id(UNREAD_CONVO_ID);
            }
            startFileAnchor(builder, reviewId, latestVersionId, convo);
            // The unread flag decides both whether the text is wrapped in a span and whether the
            // unread icon follows it.
            final boolean image = convo.isUnread();
            if(image) {
                builder.startSpan();
            }
            final String text = convo.getLocator().toString();
            builder.text(text);
            // Width example: a 10-character locator at charWidth 7 gives 70 px, and an unread
            // conversation adds 6 + 16 for 92 px.
            colWidth += (text.length() * colWidths.charWidth);
            if(image) {
                builder.endSpan();
                colWidth += ICON_TEXT_SPACE_WIDTH;
                appendImage(builder, ImageSprite.UNREAD, "Unread Comments", "Unread Comments");
                colWidth += ICON_WIDTH;
            }
            builder.endAnchor();

            colWidths.addLocation(colWidth);
        }
        builder.endTD();
    }

    /**
     * Every sprite uses the same src; sprites differ only by class name, which is the enum name in
     * lower case, so FILE_ADDED becomes "file_added". Alt is always set, title only when non-null.
     */
    static void appendImage(ElementBuilderBase<?> parentBuilder, ImageSprite image, String alt, String title) {
        ImageBuilder builder = parentBuilder.startImage();
        if(title != null) {
            builder.title(title);
        }

        builder.className(image.name().toLowerCase());
        builder.src("script/com.welvitro.ccollab.CcollabWebclient/clear.cache.gif");
        builder.alt(alt);
        builder.endImage();
    }

    /**
     * Opens an anchor to a file view and returns it still open; the caller adds content and must
     * call endAnchor. For a null convo or the overall locator, the href is
     * "#file:review=5/version=42"; otherwise "/location=" and the encoded locator are appended.
     * versionId is an int, so a caller passing an Integer must make sure it is non-null.
     */
    static AnchorBuilder startFileAnchor(ElementBuilderBase<?> builder, int reviewId, int versionId, IConversationSummary convo) {
        final AnchorBuilder anchorBuilder = builder.startAnchor(); // close when done adding contents

        final ILocator locator = convo == null ? OverallLocator.INSTANCE : convo.getLocator();
        final String locatorParam = OverallLocator.INSTANCE.equals(locator)
                ? null
                : LocatorParamCodec.encodeParam(locator);

        anchorBuilder.href("#file:review=" + reviewId + "/version=" + versionId + (locatorParam == null ? "" : "/location=" + locatorParam));

        return anchorBuilder;
    }

    /**
     * Running maxima of estimated pixel widths per column, which only ever grow. It is
     * serializable for GWT RPC, and since charWidth is transient, only the five column widths are
     * transferred.
     */
    public static class ColWidths implements IsSerializable {
        /**
         * Pixel width assumed per character, used by the row builders to turn text length into
         * width.
         */
        @GwtTransient
        final float charWidth;

        private float file;
        private float location;
        private float linesAdded;
        private float linesModified;
        private float linesDeleted;

        /**
         * Each column starts at its header or icon width: with charWidth 7, file starts at 35
         * ("Files"), location at 56 ("Location"), and each line-count column at 16.
         */
        public ColWidths(float changelistTableCharWidth) {
            charWidth = changelistTableCharWidth;

            file = "Files".length() * changelistTableCharWidth;
            location = "Location".length() * changelistTableCharWidth;
            linesAdded = ICON_WIDTH;
            linesModified = ICON_WIDTH;
            linesDeleted = ICON_WIDTH;
        }

        /**
         * Used by serialization, which needs a no-argument constructor. charWidth is final and
         * must be assigned, so an instance created this way carries -1.
         */
        @SuppressWarnings({"UnusedDeclaration"})
        private ColWidths() {
            charWidth = -1;
        }

        /**
         * Grows the column to width only if it is larger; equal or smaller values are ignored.
         */
        public void addFile(float width) {
            if(file < width) {
                file = width;
            }
        }

        public float getFile() {
            return file;
        }

        public void addLocation(float width) {
            if(location < width) {
                location = width;
            }
        }

        public float getLocation() {
            return location;
        }

        public void addLinesAdded(float width) {
            if(linesAdded < width) {
                linesAdded = width;
            }
        }

        public float getLinesAdded() {
            return linesAdded;
        }

        public void addLinesModified(float width) {
            if(linesModified < width) {
                linesModified = width;
            }
        }

        public float getLinesModified() {
            return linesModified;
        }

        public void addLinesDeleted(float width) {
            if(linesDeleted < width) {
                linesDeleted = width;
            }
        }

        public float getLinesDeleted() {
            return linesDeleted;
        }

        /**
         * Grows our width columns to anything bigger in that.
         *
         * @param that widths, which will NOT be changed
         * @return true iff anything changed, which means we need to re-render
         */
        public boolean updateFrom(ColWidths that) {
            boolean changed = false;
            // Each column is compared separately, so afterwards every column holds the larger of
            // the two values. For example, file 100 against 138 becomes 138, and the call returns
            // true.
            if(file < that.file) {
                file = that.file;
                changed = true;
            }
            if(location < that.location) {
                location = that.location;
                changed = true;
            }

            if(linesAdded < that.linesAdded) {
                linesAdded = that.linesAdded;
                changed = true;
            }
            if(linesModified < that.linesModified) {
                linesModified = that.linesModified;
                changed = true;
            }
            if(linesDeleted < that.linesDeleted) {
                linesDeleted = that.linesDeleted;
                changed = true;
            }

            return changed;
        }

        /**
         * Lists the five column widths; charWidth is left out.
         */
        @Override public String toString() {
            final ToStringBuilder builder = new ToStringBuilder(this);
            builder.append("file", file);
            builder.append("location", location);
            builder.append("linesAdded", linesAdded);
            builder.append("linesModified", linesModified);
            builder.append("linesDeleted", linesDeleted);
            return builder.toString();
        }
    }
}
