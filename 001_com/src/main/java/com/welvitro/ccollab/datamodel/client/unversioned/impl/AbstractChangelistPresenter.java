/*
 * Builds, with GWT's DOM builders, the HTML table that lists a review's files as an indented path
 * tree: one tbody per tree node, a first "overall" row for that node, and one further row for each
 * conversation on that file that is not at the overall location. buildTable loads the files into a
 * PathTree, takes its descendants sorted alphabetically, can drop folders whose subtree has no
 * visible file, and hands each descendant to appendDescendantTbody, which calls appendOverallRow
 * and appendRow. Every row emits the same sequence of cells (hide, files, one per participant,
 * location, added, changed, deleted, status, notes) so the columns line up. One ColWidths object
 * is passed through all of these builders; each cell that writes text grows its column's pixel
 * estimate, so the caller reads the widths only after the table is built. The static id helpers
 * give tbody and tr elements predictable ids, and getLatestFileVersionId reverses getTbodyId.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.google.gwt.dom.builder.shared.AnchorBuilder;
import com.google.gwt.dom.builder.shared.DivBuilder;
import com.google.gwt.dom.builder.shared.ElementBuilderBase;
import com.google.gwt.dom.builder.shared.ImageBuilder;
import com.google.gwt.dom.builder.shared.InputBuilder;
import com.google.gwt.dom.builder.shared.SpanBuilder;
import com.google.gwt.dom.builder.shared.TableBuilder;
import com.google.gwt.dom.builder.shared.TableCellBuilder;
import com.google.gwt.dom.builder.shared.TableRowBuilder;
import com.google.gwt.dom.builder.shared.TableSectionBuilder;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AbstractChangelistPresenter
{
	/**
	 * Given to the location cell of every unread conversation in
	 * appendParticipantAndLocationCells, so several cells in one table can carry this same id.
	 */
	public static final String UNREAD_CONVO_ID = "unreadConvoId";

	/**
	 * CSS class names shared by every row builder below; each cell of a given column gets the same
	 * class whether it holds content or is empty.
	 */
	public static final String STYLE_UNREAD = "unread";
	public static final String STYLE_HIDE_FILES_CELL = "hide-files";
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
	 * The value of each checkbox is the file's latest version id, so a checked box under this name
	 * identifies one file.
	 */
	public static final String HIDE_FILES_CHECKBOX_NAME = "hidecheck";

	/**
	 * Example: 42 gives "file-42"; getLatestFileVersionId turns that id back into 42.
	 */
	public static String getTbodyId(int latestFileVersionId)
	{
		return FILE_TBODY_ID_PREFIX + latestFileVersionId;
	}

	/**
	 * The prefix check runs only when assertions are enabled; a suffix that is not an integer
	 * makes parseInt throw NumberFormatException.
	 */
	public static int getLatestFileVersionId(String tbodyId)
	{
		assert tbodyId.startsWith(FILE_TBODY_ID_PREFIX);
		return Integer.parseInt(tbodyId.substring(FILE_TBODY_ID_PREFIX.length()));
	}

	/**
	 * Example: 7 gives "convo-7". The file's overall row uses this id, and getConvoTrId returns it
	 * too for conversations whose origin is the overall location.
	 */
	public static String getOverallConvoTrId(int latestVersionId)
	{
		return "convo-" + latestVersionId;
	}

	/**
	 * Picks one of three id forms: overall origin gives "convo-<latest>"; a coordinate origin adds
	 * the first entry id, e.g. latest 7, origin 5, entry 12 gives "convo-coordinate-7-5-12"; any
	 * other origin adds the encoded locator. Past the first check originLocator must be non-null,
	 * since its type is read.
	 */
	public static String getConvoTrId(int latestVersionId, int originVersionId, ILocator originLocator,
			int firstEntryId)
	{

		if (OverallLocator.INSTANCE.equals(originLocator))
			return getOverallConvoTrId(latestVersionId);

		if (LocatorType.COORDINATE.equals(originLocator.getType()))
		{
			return "convo-coordinate-" + latestVersionId + "-" + originVersionId + "-" + firstEntryId;
		}
		else
		{
			return "convo-" + latestVersionId + "-" + originVersionId + "-" + LocatorParamCodec.encodeParam(
					originLocator);
		}
	}

	/**
	 * Adapts conversation summaries to compareDisplayOrder; appendDescendantTbody uses it to sort
	 * a copy of each file's conversations before building rows.
	 */
	private static final Comparator<IConversationSummary> CONVO_COMPARATOR = new Comparator<IConversationSummary>()
	{
		@Override
		public int compare(IConversationSummary convo1, IConversationSummary convo2)
		{
			return compareDisplayOrder(convo1.getLocator(), convo1.getOriginVersionId(), convo1.getOriginLocator(),
					convo2.getLocator(), convo2.getOriginVersionId(), convo2.getOriginLocator());
		}
	};

	/**
	 * Compares conversations by locator, then by origin version id, then by origin locator.
	 */
	static int compareDisplayOrder(ILocator convo1Locator, Integer convo1OriginVersionId, ILocator convo1OriginLocator,
			ILocator convo2Locator, Integer convo2OriginVersionId, ILocator convo2OriginLocator)
	{


		// The first nonzero comparison decides and later fields are only consulted on ties, e.g.
		// two conversations at the same locator are ordered by origin version id.
		return ComparisonChain.start()
				.compare(convo1Locator, convo2Locator)
				.compare(convo1OriginVersionId, convo2OriginVersionId)
				.compare(convo1OriginLocator, convo2OriginLocator)
				.result();
	}

	/**
	 * Left padding per tree depth: a descendant of generation 2 is indented 60 px.
	 */
	private static final int INDENT_PX = 30;
	/**
	 * Pixels counted between an icon and the text after it when estimating column widths.
	 */
	protected static final int ICON_TEXT_SPACE_WIDTH = 6;
	/**
	 * Starting value of ColWidths.hideFiles.
	 */
	protected static final int HIDE_FILES_CELL_WIDTH = 75;
	/**
	 * Number of cells a row has besides the participant cells: hide, files, location, added,
	 * changed, deleted, status and notes. buildTable adds one per participant when it builds the
	 * empty table.
	 */
	private static final int ROWS_COUNT_WITHOUT_PARTICIPANTS = 8;
	private static final String FILE_TBODY_ID_PREFIX = "file-";

	/**
	 * Pixel width counted for each icon; also the starting width of the three line-count columns.
	 */
	private static final int ICON_WIDTH = 16;

	// Used to pick the correct status icon to show
	private static final ImageSprite[] EXACT_REWORK_IMAGES = new ImageSprite[]{
			ImageSprite.REWORK_0,
			ImageSprite.REWORK_1,
			ImageSprite.REWORK_2,
			ImageSprite.REWORK_3,
			ImageSprite.REWORK_4,
			ImageSprite.REWORK_5,
			ImageSprite.REWORK_6,
			ImageSprite.REWORK_7,
			ImageSprite.REWORK_8,
			ImageSprite.REWORK_9};

	public static class ColWidths implements IsSerializable
	{
		/**
		 * Pixel width per character; the builders multiply text lengths by it. It is
		 * package-visible so they read it directly.
		 */
		@GwtTransient
		final float charWidth;
		private float file;
		private float location;
		private float linesAdded;
		private float linesModified;
		private float linesDeleted;
		private float hideFiles;

		/**
		 * Starts at the header label widths: with charWidth 7, file is 5 * 7 = 35 and location is
		 * 8 * 7 = 56, while the line-count columns start at the icon width.
		 */
		public ColWidths(float changelistTableCharWidth)
		{
			this.charWidth = changelistTableCharWidth;
			this.file = "Files".length() * changelistTableCharWidth;
			this.location = "Location".length() * changelistTableCharWidth;
			this.linesAdded = ICON_WIDTH;
			this.linesModified = ICON_WIDTH;
			this.linesDeleted = ICON_WIDTH;
			this.hideFiles = HIDE_FILES_CELL_WIDTH;
		}

		// for GWT
		@SuppressWarnings("unused")
		private ColWidths()
		{
			// The final field must be assigned, so instances made through this no-argument
			// constructor carry -1.
			charWidth = -1;
		}

		/**
		 * Keeps the maximum: with file at 35, addFile(120) sets 120, and a later addFile(80)
		 * leaves 120.
		 */
		public void addFile(float width)
		{
			if (file < width)
			{
				file = width;
			}
		}

		public float getFile() { return file; }

		public void addLocation(float width)
		{
			if (location < width)
			{
				location = width;
			}
		}

		public float getHideFiles() {
			return hideFiles;
		}

		/**
		 * Unlike the other add methods, this one replaces the value, so it can also lower it.
		 */
		public void addHideFiles(float width)
		{
			hideFiles = width;
		}

		public float getLocation() { return location; }

		public void addLinesAdded(float width)
		{
			if (linesAdded < width)
			{
				linesAdded = width;
			}
		}

		public float getLinesAdded() {
			return linesAdded;
		}

		public void addLinesModified(float width)
		{
			if (linesModified < width)
			{
				linesModified = width;
			}
		}

		public float getLinesModified() {
			return linesModified;
		}

		public void addLinesDeleted(float width)
		{
			if (linesDeleted < width)
			{
				linesDeleted = width;
			}
		}

		public float getLinesDeleted() {
			return linesDeleted;
		}
		
		/**
		 * Merges field by field, keeping the larger value, and returns true if any field grew.
		 * Example: this.file 100 and that.file 140 sets 140 and returns true. charWidth is never
		 * merged.
		 */
		public boolean updateFrom(ColWidths that)
		{
			boolean changed = false;
			if (this.file < that.file)
			{
				this.file = that.file;
				changed = true;
			}
			if (this.location < that.location)
			{
				this.location = that.location;
				changed = true;
			}
			if (this.linesAdded < that.linesAdded)
			{
				this.linesAdded = that.linesAdded;
				changed = true;
			}
			if (this.linesModified < that.linesModified)
			{
				this.linesModified = that.linesModified;
				changed = true;
			}
			if (this.linesDeleted < that.linesDeleted)
			{
				this.linesDeleted = that.linesDeleted;
				changed = true;
			}
			if (this.hideFiles < that.hideFiles)
			{
				this.hideFiles = that.hideFiles;
				changed = true;
			}
			return changed;
		}

		/**
		 * Lists the six width fields; charWidth is not included.
		 */
		@Override public String toString()
		{
			ToStringBuilder builder = new ToStringBuilder(this);
			builder.append("file", file);
			builder.append("location", location);
			builder.append("linesAdded", linesAdded);
			builder.append("linesModified", linesModified);
			builder.append("linesDeleted", linesDeleted);
			builder.append("hideFiles", hideFiles);
			return builder.toString();
		}
	}

	/**
	 * Entry point. participants are (display name, user id) pairs, one column each in list order.
	 * changeTypeHashMap maps a latest version id to a change type and is read only when
	 * consolidated is false.
	 */
	static void buildTable(TableBuilder builder, int reviewId, List<Pair<String, Integer>> participants,
			Set<Integer> id,
			Collection<? extends IReviewSummaryFile> files, PathTree.ChildrenStyle childrenStyle, ColWidths colWidths,
			boolean editMode, boolean consolidated, Map<Integer, ChangeType> changeTypeHashMap)
	{
		builder.cellPadding(0);
		builder.cellSpacing(0);

		// The root holds no file. Files with a null or empty path are skipped, so they get no row.
		// URL and Simulink sources go in through addUri, all others through addPath.
		PathTree<IReviewSummaryFile> pathTree = new PathTree<IReviewSummaryFile>(null);
		for (IReviewSummaryFile file : files)
		{
			if (Strings.isNullOrEmpty(file.getPath())) continue;

			if (file.getFileSource() == FileSource.URL || file.getFileSource() == FileSource.SIMULINK)
				pathTree.addUri(file.getPath(), file);
			else
				pathTree.addPath(file.getPath(), file);
		}

		// Each descendant carries its tree entry (name mapped to subtree) and its generation,
		// which appendOverallRow turns into indentation.
		List<PathTree.Descendant<IReviewSummaryFile>> descendants =
				pathTree.getDescendants(childrenStyle, '/',
						PathTree.<IReviewSummaryFile>getPathAlphabeticallyAscendingComparator());

		// Only in consolidated view mode. Folder nodes (no file value) are removed when no file
		// below them is visible. Hidden files themselves are skipped later, in
		// appendDescendantTbody. Removal goes through the iterator, so the list from
		// getDescendants must be modifiable.
		if (!editMode && consolidated)
		{
			// drop folders that contain only hidden files
			for (Iterator<PathTree.Descendant<IReviewSummaryFile>> iterator = descendants.iterator(); iterator.hasNext(); )
			{
				PathTree.Descendant<IReviewSummaryFile> descendant = iterator.next();
				Map.Entry<String, PathTree<IReviewSummaryFile>> node = descendant.node;
				if (node == null ||
						node.getValue() == null)
					continue;

				// A node with a file is kept here whatever its hidden flag.
				IReviewSummaryFile file = node.getValue().getValue();
				if (file != null)
					continue;

				Map<String, PathTree<IReviewSummaryFile>> child = node.getValue().getChildren(childrenStyle, '/');
				if (!containsNonHiddenFiles(child, childrenStyle, '/'))
					iterator.remove();
			}
		}

		boolean containsVisibleFiles = false;
		for (int i = 0; i < descendants.size(); i++)
		{
			PathTree.Descendant<IReviewSummaryFile> descendant = descendants.get(i);
			// The even/odd stripe comes from the position i in the filtered descendant list.
			if (appendDescendantTbody(builder, reviewId, participants, descendant, i % 2 == 0, colWidths, editMode,
					consolidated, changeTypeHashMap))
				containsVisibleFiles = true;
		}

		// When nothing was appended, one tbody with a single row of empty cells keeps the full
		// column count: with 3 participants, 8 + 3 = 11 cells.
		if (!containsVisibleFiles)
		{
			buildEmptyContentTable(builder, ROWS_COUNT_WITHOUT_PARTICIPANTS + participants.size());
		}
	}


	// builds empty table view with spacers
	static void buildEmptyContentTable(TableBuilder tableBuilder, int rowsCount)
	{
		// rowsCount is the number of cells placed in the one row.
		TableSectionBuilder builder = tableBuilder.startTBody();
		builder.startTR();

		for (int i = 0; i < rowsCount; ++i)
		{
			builder.startTD();
			builder.endTD();
		}

		builder.endTR();

		builder.endTBody();
	}


	/**
	 * Depth-first search that returns true as soon as any node in the subtree holds a file that is
	 * not hidden. A null or empty map gives false.
	 */
	private static boolean containsNonHiddenFiles(Map<String, PathTree<IReviewSummaryFile>> child,
			PathTree.ChildrenStyle childrenStyle, char separator)
	{
		if (child == null)
			return false;

		for (Map.Entry<String, PathTree<IReviewSummaryFile>> entry : child.entrySet())
		{
			PathTree<IReviewSummaryFile> path = entry.getValue();
			if (path == null)
				continue;

			if (path.getValue() != null &&
					!((IReviewSummaryFile) path.getValue()).isHidden())
				return true;

			if (containsNonHiddenFiles(path.getChildren(childrenStyle, separator), childrenStyle, separator))
				return true;
		}

		return false;
	}

	/**
	 * @return {@code true} if a tbody was appended for the descendant
	 */
	private static boolean appendDescendantTbody(TableBuilder tableBuilder, int reviewId,
			List<Pair<String, Integer>> participants,
			PathTree.Descendant<IReviewSummaryFile> descendant,
			boolean even, ColWidths colWidths, boolean editMode, boolean consolidated,
			Map<Integer, ChangeType> changeTypeHashMap)
	{
		// The entry's subtree holds the file, or null for a folder. Folders therefore have no
		// conversations. The sort makes a new list, so the file's own list keeps its order.
		Map.Entry<String, PathTree<IReviewSummaryFile>> node = descendant.node;
		String name = node.getKey();
		IReviewSummaryFile file = node.getValue().getValue();
		List<? extends IConversationSummary> convos = file == null ? null : file.getConversations();
		if (convos != null)
			convos = Ordering.from(CONVO_COMPARATOR).sortedCopy(convos);

		// Returns before startTBody, so a skipped file leaves no partial markup; buildTable then
		// counts it as not visible.
		if (file != null && !editMode && file.isHidden() && consolidated)
			return false;

		TableSectionBuilder tbodyBuilder = tableBuilder.startTBody();
		if (file != null)
		{
			String id = getTbodyId(file.getLatestVersionId());
			// identify the tbody by the file's latest version
			tbodyBuilder.id(id);
		}
		// The stripe class is set on the whole tbody, so all rows of one node share it.
		tbodyBuilder.className(even ? STYLE_EVEN : STYLE_ODD);
		// Only the first conversation in sorted order can become the overall one, and only if its
		// locator is the overall locator. Otherwise the overall row is built with no conversation.
		IConversationSummary overallConvo = convos == null || convos.isEmpty() ? null : convos.get(0);
		if (overallConvo != null && !OverallLocator.INSTANCE.equals(overallConvo.getLocator()))
		{
			//Handling case when overall conversation strange located(some draft/hidden state):
			//we are creating threaded view, no overall
			overallConvo = null;
		}
		appendOverallRow(tbodyBuilder, reviewId, participants, name, descendant.generation, overallConvo, file,
				colWidths, editMode, consolidated, changeTypeHashMap);
		//Handling case when overall conversation strange located(some draft/hidden state): no overall or more than one overall
		if (convos != null)
			for (IConversationSummary convo : convos)
			{
				// Every overall-located conversation is skipped here, so only the first one found
				// above shows its state in the overall row.
				if (OverallLocator.INSTANCE.equals(convo.getLocator()))
					continue;
				// file is non-null here: convos is non-null only when the node holds a file.
				appendRow(tbodyBuilder, reviewId, participants, convo, file, colWidths);
			}
		tbodyBuilder.endTBody();
		return true;
	}

	/**
	 * Builds a node's first row: hide cell, an indented files cell with icon and name, then
	 * participant and location cells and the metrics, status and notes cells. Folder rows get
	 * empty cells in the same positions.
	 */
	private static void appendOverallRow(ElementBuilderBase<?> parentBuilder, int reviewId,
			List<Pair<String, Integer>> participants, String name, int generation,
			IConversationSummary overallConvo, IReviewSummaryFile file, ColWidths colWidths,
			boolean editMode, boolean consolidated, Map<Integer, ChangeType> changeTypeHashMap)
	{
		TableRowBuilder rowBuilder = parentBuilder.startTR();
		// Only file rows get an id and the unread class; folder rows have neither.
		if (file != null)
		{
			rowBuilder.id(getOverallConvoTrId(file.getLatestVersionId()));
			if (overallConvo != null && overallConvo.isUnread())
				rowBuilder.className(STYLE_UNREAD);
		}
		// hide column so it can be indented
		TableCellBuilder builder = rowBuilder.startTD();
		builder.className(STYLE_HIDE_FILES_CELL);

		// Edit mode shows a checkbox per file, checked when hidden. View mode shows a "Hidden"
		// label only in non-consolidated mode, because consolidated mode never builds rows for
		// hidden files.
		if (file != null && editMode)
		{
			builder.align("center");
			InputBuilder hideCheckbox = builder.startCheckboxInput();
			hideCheckbox.name(HIDE_FILES_CHECKBOX_NAME);
			hideCheckbox.value(file.getLatestVersionId() + "");

			if (file.isHidden())
				hideCheckbox.checked();

			hideCheckbox.end();
			builder.startSpan().text(" Hide").endSpan();
		}
		else if (file != null && !consolidated && file.isHidden())
		{
			builder.startSpan().text("Hidden").endSpan();
		}

		builder.endTD();
		
        // name column
		TableCellBuilder filesCellBuilder = rowBuilder.startTD();
		filesCellBuilder.className(STYLE_FILES_CELL);
		// Accumulates this cell's width estimate: indent + icon + space + name. Example:
		// generation 2, name "Foo.java", charWidth 7 gives 60 + 16 + 6 + 56 = 138.
		float colWidth = 0;
		int indentPx = generation * INDENT_PX;
		filesCellBuilder.style().paddingLeft(indentPx, Style.Unit.PX).endStyle();
		colWidth += indentPx;
        String alt;
        ImageSprite image;
		ChangeType changeType = null;
		// Folders from the tree are wrapped in a div, not a link.
		if (file == null)
		{
			alt = "Folder";
			image = ImageSprite.FOLDER;
			filesCellBuilder.startDiv();
		}
		else
		{
			changeType = file.getChangeType();
			// In non-consolidated mode the change type is taken from the map by latest version id
			// instead of from the file.
			if (!consolidated) {
				changeType = changeTypeHashMap.get(file.getLatestVersionId());
			}
			// Directory change types get no anchor. The closing branch further down applies the
			// same isFolder test, so start and end stay paired.
			if (!isFolder(changeType)) {
				startFileAnchor(filesCellBuilder, reviewId, file.getLatestVersionId(), overallConvo, consolidated);
			}

			// Two visitors over the change type pick the alt text and the sprite; for example, a
			// deleted file gives "Deleted File" with FILE_DELETED, and a modified one gives "File"
			// with FILE.
			alt = changeType.accept(new ChangeType.IChangeTypeVisitor<String>()
			{
				@Override
				public String visitUnknown()
				{
					return "File";
				}

				@Override
				public String visitModified()
				{
					return "File";
				}

				@Override
				public String visitAdded()
				{
					return "Added File";
				}

				@Override
				public String visitIncluded()
				{
					return "Included File";
				}

				@Override
				public String visitDeleted()
				{
					return "Deleted File";
				}

				@Override
				public String visitExcluded()
				{
					return "Excluded File";
				}

                @Override
                public String visitBranched()
                {
                    return "File";
                }

				@Override
				public String visitIntegrated()
				{
					return "File";
				}

				@Override
				public String visitUploaded()
				{
					return "File";
				}

				@Override public String visitReverted()
				{
					return "Reverted File";
				}

				@Override public String visitAddedDirectory()
				{
					return "Added Folder";
				}

				@Override public String visitIncludedDirectoryOnly()
				{
					return "Included Directory";
				}

				@Override public String visitIncludedDirectory()
				{
					return "Included Directory and Descendants";
				}

				@Override public String visitExcludedDirectory()
				{
					return "Excluded Directory and Descendants";
				}
			});
			image = changeType.accept(new ChangeType.IChangeTypeVisitor<ImageSprite>()
			{
				@Override
				public ImageSprite visitUnknown()
				{
					return ImageSprite.FILE;
				}

				@Override
				public ImageSprite visitModified()
				{
					return ImageSprite.FILE;
				}

				@Override
				public ImageSprite visitAdded()
				{
					return ImageSprite.FILE_ADDED;
				}

				@Override
				public ImageSprite visitIncluded()
				{
					return ImageSprite.FILE_INCLUDED;
				}

				@Override
				public ImageSprite visitDeleted()
				{
					return ImageSprite.FILE_DELETED;
				}

				@Override
				public ImageSprite visitExcluded()
				{
					return ImageSprite.FILE_EXCLUDED;
				}

                @Override
                public ImageSprite visitBranched()
                {
                    return ImageSprite.FILE;
                }

				@Override
				public ImageSprite visitIntegrated()
				{
					return ImageSprite.FILE;
				}

				@Override
				public ImageSprite visitUploaded()
				{
					return ImageSprite.FILE;
				}

				@Override public ImageSprite visitReverted()
				{
					return ImageSprite.FILE_REVERTED;
				}

				@Override public ImageSprite visitAddedDirectory()
				{
					return ImageSprite.FOLDER_ADDED;
				}

				@Override public ImageSprite visitIncludedDirectoryOnly()
				{
					return ImageSprite.FOLDER_INCLUDED_ONLY;
				}

				@Override public ImageSprite visitIncludedDirectory()
				{
					return ImageSprite.FOLDER_INCLUDED;
				}

				@Override public ImageSprite visitExcludedDirectory()
				{
					return ImageSprite.FOLDER_EXCLUDED;
				}
			});
		}

        // A null title means the icon has alt text but no tooltip.
        appendImage(filesCellBuilder,
                image,
                alt,
                null);
		colWidth += ICON_WIDTH;
		colWidth += ICON_TEXT_SPACE_WIDTH;
		filesCellBuilder.startSpan().text(name).endSpan();
		colWidth += name.length() * colWidths.charWidth;
		// Closes whichever wrapper was opened: the div for a tree folder, the anchor for a file
		// whose change type is not a directory type, and nothing otherwise.
		if (file == null)
		{
			filesCellBuilder.endDiv();
		} else if (!isFolder(changeType)) {
			filesCellBuilder.endAnchor();
		}
		filesCellBuilder.endTD();

		// Recorded once the full cell width is known; ColWidths keeps it only if it beats the
		// widest so far.
		colWidths.addFile(colWidth);

        TableCellBuilder builder1;
        if (file != null)
		{
			// overallConvo may be null, in which case every participant cell shows no state and
			// the location cell shows upload progress.
			appendParticipantAndLocationCells(rowBuilder, reviewId, file.getLatestVersionId(), participants, overallConvo,
					colWidths, file.getProgress());

			// show added, modified and deleted line counts
			String linesAddedText = file.getLinesAdded() == null ? "" : file.getLinesAdded().toString();
			// A null count renders an empty cell and adds zero width. With charWidth 7, a count of
			// 1234 adds 4 * 7 = 28.
			builder1 = rowBuilder.startTD().className(STYLE_METRICS_ADDED_CELL);
			builder1 = builder1.align("center");
			builder1 = builder1.text(linesAddedText);
			builder1.endTD();
			colWidths.addLinesAdded(linesAddedText.length() * colWidths.charWidth);

			String linesModifiedText = file.getLinesModified() == null ? "" : file.getLinesModified().toString();
			builder1 = rowBuilder.startTD().className(STYLE_METRICS_CHANGED_CELL);
			builder1 = builder1.align("center");
			builder1 = builder1.text(linesModifiedText);
			builder1.endTD();
			colWidths.addLinesModified(linesModifiedText.length() * colWidths.charWidth);

			String linesDeletedText = file.getLinesDeleted() == null ? "" : file.getLinesDeleted().toString();
			builder1 = rowBuilder.startTD().className(STYLE_METRICS_DELETED_CELL);
			builder1 = builder1.align("center");
			builder1 = builder1.text(linesDeletedText);
			builder1.endTD();
			colWidths.addLinesDeleted(linesDeletedText.length() * colWidths.charWidth);

			TableCellBuilder statusCellBuilder = rowBuilder.startTD();
        	statusCellBuilder.className(STYLE_STATUS_CELL);
        	statusCellBuilder.align("center");
        	// Counts 0 to 9 index the exact sprites, e.g. 3 gives REWORK_3; 10 or more gives
        	// REWORK_9_PLUS.
        	int numReworks = file.getNumReworks();
			ImageSprite reworkImage;
			if (numReworks < EXACT_REWORK_IMAGES.length)
				reworkImage = EXACT_REWORK_IMAGES[numReworks];
			else
				reworkImage = ImageSprite.REWORK_9_PLUS;
        	// The status text becomes the icon's tooltip; the visible label is the sprite's
        	// display text.
        	appendReworkStatusIcon(statusCellBuilder, reworkImage, file.getStatusText(), file.getStatusText());
        	statusCellBuilder.endTD();
        	TableCellBuilder notesCellBuilder = rowBuilder.startTD();
        	notesCellBuilder.className(STYLE_NOTES_CELL);
			notesCellBuilder.align("center");
        	String annotation = file.getAnnotation();
			// Either an add-note link or the existing note.
			appendAnnotation(notesCellBuilder, annotation);
        	notesCellBuilder.endTD();
		}
		else
		{
			// Folder rows pass no version id, conversation or progress, so participant cells stay
			// empty and the metric cells below are empty placeholders.
			appendParticipantAndLocationCells(rowBuilder, reviewId, null, participants, null, colWidths, null);

			rowBuilder.startTD().className(STYLE_METRICS_ADDED_CELL).endTD();
			rowBuilder.startTD().className(STYLE_METRICS_CHANGED_CELL).endTD();
			rowBuilder.startTD().className(STYLE_METRICS_DELETED_CELL).endTD();
			rowBuilder.startTD().className(STYLE_STATUS_CELL).endTD();
			rowBuilder.startTD().className(STYLE_NOTES_CELL).endTD();
		}
		
		parentBuilder.endTR();
		
	}

	/**
	 * True only for the four directory change types; null and every other type give false.
	 */
	private static boolean isFolder(ChangeType changeType)
	{
		return changeType == ChangeType.ADDEDDIRECTORY
				|| changeType == ChangeType.INCLUDED_DIR
				|| changeType == ChangeType.INCLUDED_DIR_ONLY
				|| changeType == ChangeType.EXCLUDED_DIR;
	}

	/**
	 * Wraps the note cell's content in a link with a no-op javascript href. A null or empty note
	 * shows the add-note icon; otherwise a div shows the note, and its tooltip is the note, a
	 * blank line and "(Click to Edit)".
	 */
	static void appendAnnotation(ElementBuilderBase<?> builder, String annotation)
	{
		builder.startAnchor().href("javascript:;");
		if (Strings.isNullOrEmpty(annotation))
		{
			appendImage(builder,
					ImageSprite.ADD_NOTE,
					"Add Note",
					"Click to add note");
		}
		else
		{
			DivBuilder divBuilder = builder.startDiv();
			divBuilder.title(annotation + "\n\n" + "(Click to Edit)");
			divBuilder.text(annotation);
			divBuilder.endDiv();
		}

		builder.endAnchor();
	}



	/**
	 * One tr per non-overall conversation. file must be non-null because its version id and
	 * progress are read.
	 */
	static void appendRow(TableSectionBuilder tbodyBuilder, int reviewId,
			List<Pair<String, Integer>> participants, IConversationSummary convo,
			IReviewSummaryFile file, ColWidths colWidths)
	{
		TableRowBuilder builder = tbodyBuilder.startTR();
		buildRow(builder, reviewId, participants, convo, file.getLatestVersionId(), colWidths, file.getProgress());
		builder.endTR();
	}

	/**
	 * The row id comes from getConvoTrId, so a conversation whose origin is the overall location
	 * gets the same id as the file's overall row. The empty hide and files cells keep the column
	 * positions.
	 */
	static void buildRow(TableRowBuilder builder, int reviewId,
			List<Pair<String, Integer>> participants, IConversationSummary convo,
			int latestVersionId, ColWidths colWidths, Integer progress)
	{
		builder.id(getConvoTrId(latestVersionId, convo.getOriginVersionId(), convo.getOriginLocator(), convo.getFirstEntryId()));

		if (convo.isUnread())
			builder.className(STYLE_UNREAD);
		// hide column so it can be indented
		builder.startTD().className(STYLE_HIDE_FILES_CELL).endTD();
		builder.startTD().className(STYLE_FILES_CELL).endTD();
		appendParticipantAndLocationCells(builder, reviewId, latestVersionId, participants, convo, colWidths, progress);
		builder.startTD().className(STYLE_METRICS_ADDED_CELL).endTD();
		builder.startTD().className(STYLE_METRICS_CHANGED_CELL).endTD();
		builder.startTD().className(STYLE_METRICS_DELETED_CELL).endTD();
		builder.startTD().className(STYLE_STATUS_CELL).endTD();
		builder.startTD().className(STYLE_NOTES_CELL).endTD();
	}

	/**
	 * Emits one cell per participant, in list order, then the location cell. With no conversation
	 * every state is NO_COMMENT. latestVersionId is null only for folder rows, where convo is also
	 * null, so the code below never unboxes a null.
	 */
	static void appendParticipantAndLocationCells(TableRowBuilder rowBuilder, int reviewId, Integer latestVersionId,
			List<Pair<String, Integer>> participants, IConversationSummary convo,
			ColWidths colWidths, Integer progress)
	{
		for (Pair<String, Integer> participant : participants)
		{
			String participantDisplayName = participant.getA();
			int participantId = participant.getB();
			
			TableCellBuilder builder = rowBuilder.startTD();
			builder.className(STYLE_PARTICIPANT_CELL);
			builder.align("center");
			
			UserThreadState state;
			if (convo == null)
			{
				// without a conversation there is nothing commented
				state = UserThreadState.NO_COMMENT;
			}
			else
			{
				// The participant's state in this conversation, looked up by user id.
				state = convo.getState(participantId);
			}
			
			// NO_COMMENT maps to null text and null image, which leaves the cell empty.
			String text = state.accept(new UserThreadState.IUserThreadStateVisitor<String>()
			{
				@Override
				public String visitNoComment()
				{
					return null;
				}

				@Override
				public String visitAccepted()
				{
					return "Accepted";
				}

				@Override
				public String visitChatting()
				{
					return "Chatting";
				}

				@Override
				public String visitDefectFixed()
				{
					return "Fixed";
				}

				@Override
				public String visitDefectExternalized()
				{
					return "Externalized";
				}

				@Override
				public String visitDefectOpen()
				{
					return "Open";
				}				
			});
			
			ImageSprite image = state.accept(new UserThreadState.IUserThreadStateVisitor<ImageSprite>()
			{

				@Override
				public ImageSprite visitNoComment()
				{
					return null;
				}

				@Override
				public ImageSprite visitAccepted()
				{
					return ImageSprite.ACCEPTED;
				}

				@Override
				public ImageSprite visitChatting()
				{
					return ImageSprite.CHATTING;
				}

				@Override
				public ImageSprite visitDefectFixed()
				{
					return ImageSprite.DEFECT_FIXED;
				}

				@Override
				public ImageSprite visitDefectExternalized()
				{
					return ImageSprite.DEFECT_EXTERNAL;
				}

				@Override
				public ImageSprite visitDefectOpen()
				{
					return ImageSprite.DEFECT_OPEN;
				}				
			});

			// Only a cell with a state icon gets a link. Its tooltip reads, for example, "Name:
			// Fixed".
			if (image != null)
			{
				// Uses the non-consolidated overload, so these links never carry the promote flag.
				startFileAnchor(builder, reviewId, latestVersionId, convo);
				appendImage(builder,
						image,
						text,
						participantDisplayName + ": " + text);
				builder.endAnchor();
			}
			builder.endTD();
		}

		// With a conversation, the cell links to its location. Without one (a folder, or a file
		// with no overall conversation) it shows upload progress.
		TableCellBuilder builder = rowBuilder.startTD();
        builder.className(STYLE_LOCATION_CELL);
		if (convo != null) {
			// colWidth is an int, so each float added by the compound assignments is truncated.
			// Example: 10 characters at 6.5 gives 65; unread adds 6 + 16 for 87.
			int colWidth = 0;
			if (convo.isUnread()) {
				builder.id(UNREAD_CONVO_ID);
			}
			startFileAnchor(builder, reviewId, latestVersionId, convo);
			// Render an unread state for convo
			boolean unread = convo.isUnread();
			if (unread) {
				builder.startSpan();
			}

            String text = convo.getLocator().toString();
			builder.text(text);
			colWidth += text.length() * colWidths.charWidth;

			if (unread) {
				builder.endSpan();
				colWidth += ICON_TEXT_SPACE_WIDTH;
                appendImage(builder, ImageSprite.UNREAD, "Unread Comments", "Unread Comments");
				colWidth += ICON_WIDTH;
			}
			builder.endAnchor();
			colWidths.addLocation(colWidth);
		} else {
			// Without a conversation the cell is identified by the version id instead.
			builder.id("versionId-" + latestVersionId);
			// Progress below 100 (or above) shows the image and a percentage, e.g. "40%". Exactly
			// 100 shows the image alone, and null shows nothing.
			if(progress != null && progress != 100) {
				SafeHtml div = SafeHtmlUtils.fromTrustedString(
					"<div style=\"float:left\"><img style=\"-webkit-user-select: none;margin: auto;\" src=\"/images/progress_image.jpg\"></div>" + 
					"<div style=\"margin-bottom:3px;margin-left:3px;float:left\">" + progress + "%</div>");
			builder.html(div);
			}
			if(progress != null) {
				if (progress == 100) {SafeHtml div = SafeHtmlUtils.fromTrustedString(
						"<div style=\"float:left\"><img style=\"-webkit-user-select: none;margin: auto;\" src=\"/images/progress_image.jpg\"></div>");
					builder.html(div);}
			}
		}
		builder.endTD();
	}

	/**
	 * The sprite is chosen by CSS class, the enum name in lower case (FILE_ADDED gives
	 * "file_added"). Every image gets the same src. A null title leaves out the tooltip; image
	 * must be non-null.
	 */
	static void appendImage(ElementBuilderBase<?> parentBuilder, ImageSprite image, String alt, String title)
	{
		ImageBuilder builder = parentBuilder.startImage();
        if (title != null) {
            builder.title(title);
        }
		builder.className(image.name().toLowerCase());
		builder.src("script/com.welvitro.ccollab.CcollabWebclient/clear.cache.gif");
		builder.alt(alt);
		builder.endImage();
	}

    /**
     * Matches across several CSS classes to determine font and color of reload status
     */
    static void appendReworkStatusIcon(ElementBuilderBase<?> parentBuilder, ImageSprite image, String alt, String title) {
		// An outer stacked span holds a circle span and a text span with the sprite's display
		// text. The finally blocks close each span even if a step throws, so the builder's open
		// elements stay balanced.
		SpanBuilder spanBuilder = parentBuilder.startSpan();
		try
		{
	        spanBuilder.className("fa-stack fa-lg");
	        spanBuilder.title(title);
			SpanBuilder innerSpanBuilder = spanBuilder.startSpan();
			try
			{
				innerSpanBuilder.className("far fa-circle fa-stack-1x reloadStatusIcon");
			}
			finally
			{
				innerSpanBuilder.end();
			}
			innerSpanBuilder = spanBuilder.startSpan();
			try
			{
				innerSpanBuilder.className("reloadStatusText");
				innerSpanBuilder.text(image.getDisplayText());
			}
			finally
			{
				innerSpanBuilder.end();
			}
		}
		finally
		{
	        spanBuilder.end();
		}
    }

	/**
	 * Returns the anchor still open; the caller must end it. Example: review 12, version 34,
	 * consolidated, overall location gives "#file:review=12/promote=true/version=34". A
	 * non-overall locator adds "/location=" and its encoded form.
	 */
	static AnchorBuilder startFileAnchor(ElementBuilderBase<?> builder, int reviewId, int versionId, 
			IConversationSummary convo, final boolean isConsolidated)
	{
		AnchorBuilder anchorBuilder = builder.startAnchor();
		ILocator locator = convo == null ? OverallLocator.INSTANCE : convo.getLocator();
		String locatorParam = OverallLocator.INSTANCE.equals(locator) ? null :
				LocatorParamCodec.encodeParam(locator);
		anchorBuilder.href("#file:review=" + reviewId + (isConsolidated ? "/promote=true" : "") + "/version="
				+ versionId + (locatorParam == null ? "" : "/location=" + locatorParam));
		return anchorBuilder;
	}

	/**
	 * Defaults to non-consolidated, so the link has no promote segment.
	 */
	static AnchorBuilder startFileAnchor(ElementBuilderBase<?> builder, int reviewId, int versionId, 
			IConversationSummary convo)
	{
		return startFileAnchor(builder, reviewId, versionId, convo, false);
	}
}
