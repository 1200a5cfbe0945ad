package com.welvitro.ccollab.binary;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractWorksheetPresenter;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICell;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICells;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorkbook;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorksheet;
import com.welvitro.collections.SortedLists;
import com.welvitro.collections.Triplet;
import com.welvitro.diffs.ContextualDifferencer;
import com.welvitro.diffs.Diff;
import com.welvitro.util.DeepObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Base provider for spreadsheets: loads workbooks, computes cell diffs between two
 * versions of a workbook and locates the next or previous diff.
 */
public abstract class SpreadsheetProvider
{
    /**
     * No use of this flag is shown here; getDiffs and findNextDiff take the setting as a parameter
     * instead.
     */
    public static final boolean IGNORE_EMPTY_CELLS_FOR_PROMOTION = false;
    public static final boolean EVALUATE_FORMULAS_FOR_PROMOTION = false;

    /**
     * File extensions recognized as spreadsheets
     */
    public static final List<String> SUPPORTED_EXTENSIONS = Collections.unmodifiableList(Arrays.asList("ods", "xls", "xlsb", "xlsm", "xlsx", "xltm", "xltx"));

    public Map<String, Boolean> debugSheetLog = new HashMap<String, Boolean>();

    /**
     * Load a workbook given a version
     * @param version the version whose data we're interested in reading
     * @return a spreadsheet representation of spreadsheet file
     * @throws IOException in case of an IO problem
     * @throws BinaryFileConversionException if the data cannot be converted
     */
    public abstract IWorkbook loadWorkbook(Version version) throws IOException, BinaryFileConversionException;


    /**
     * A file counts as a spreadsheet only by its extension, and only when its source is not
     * PRINTED.
     */
    public boolean isSpreadsheet(Version version)
    {
        if (version.getFileSource().equals(FileSource.PRINTED))
        {
            return false;
        }

        // A path with no extension yields an empty string, which matches no entry, so the method
        // returns false.
        String extension = FilenameUtils.getExtension(version.getFilePath());
        for (String supportedExtension : SUPPORTED_EXTENSIONS)
        {
            // Case is ignored, so "Report.XLSX" matches "xlsx".
            if (supportedExtension.equalsIgnoreCase(extension))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Grid size that both sheets are flattened against; it is only created through
     * getDiffDimensions.
     */
    public static class SheetDiffDimensions extends DeepObject
    {
        public final int numRows;
        public final int numCols;

        private SheetDiffDimensions(int numRows, int numCols)
        {
            this.numRows = numRows;
            this.numCols = numCols;
        }
    }

    /**
     * The argument order does not matter because each dimension is the larger of the two sheets,
     * and a null side adds nothing. Max indices are zero-based, so a last data row of 4 gives 5
     * rows. With both sides null the result is 0x0.
     */
    public SheetDiffDimensions getDiffDimensions(ICells afterCells, ICells beforeCells)
    {
        //determine the max dimensions of the two sheets
        int numRows = 0;
        int numCols = 0;
        if (afterCells != null)
        {
            numRows = Math.max(numRows, afterCells.getMaxDataRow() + 1);
            numCols = Math.max(numCols, afterCells.getMaxDataColumn() + 1);
        }
        if (beforeCells != null)
        {
            numRows = Math.max(numRows, beforeCells.getMaxDataRow() + 1);
            numCols = Math.max(numCols, beforeCells.getMaxDataColumn() + 1);
        }

        return new SheetDiffDimensions(numRows, numCols);
    }

    /**
     * Flattens the grid row by row into one string per cell. With empty cells kept, cell (r, c)
     * sits at index r * numCols + c, for example (2, 1) with 3 columns is index 7. getDiffs relies
     * on that index in its whole-row test.
     */
    private List<String> buildDiffCorpus(ICells cells,
            SheetDiffDimensions dims, boolean ignoreEmptyCells, boolean evaluateFormulas)
    {
        //build a list of the cell text for a sheet (makes diffing easier)
        int maxDiffCorpusLength;
        if (ignoreEmptyCells)
        {
            // When empty cells are skipped, the cell count bounds the list size; otherwise it is
            // every position in the grid.
            maxDiffCorpusLength = (cells == null) ? 0 : cells.getCount();
        }
        else
        {
            maxDiffCorpusLength = (dims.numRows * dims.numCols);
        }
        List<String> diffCorpus = Lists.newArrayListWithCapacity(maxDiffCorpusLength);
        for (int row = 0; row < dims.numRows; ++row)
        {
            for (int col = 0; col < dims.numCols; ++col)
            {
                String content = getCellContent(cells, row, col, evaluateFormulas);
                if (!ignoreEmptyCells || !Strings.isNullOrEmpty(content))
                {
                    diffCorpus.add(content);
                }
            }
        }

        return diffCorpus;
    }

    /**
     * The returned map always holds exactly one key: CELL_BY_CELL_DIFF or CONTEXTUAL_DIFF. Callers
     * pick whichever one is present.
     */
    public Map<String, List<Diff>> getDiffs(ICells afterCells, ICells beforeCells,
                                                   SheetDiffDimensions dims,
                                                   boolean ignoreEmptyCells,
                                                   boolean evaluateFormulas)
    {
        Map<String, List<Diff>> diffsMap = new HashMap<String, List<Diff>>();
        //Compute a contextual diff over the flattened cell contents of both sheets
        ArrayList<Diff> diffsContext = Lists.newArrayList(
                new ContextualDifferencer().computeDifferences(
                    buildDiffCorpus(beforeCells, dims, ignoreEmptyCells, evaluateFormulas),
                    buildDiffCorpus(afterCells, dims, ignoreEmptyCells, evaluateFormulas))
        );

        /* Check for the edge case where entire rows are added or deleted.  We don't want
           to do a cell-by-cell counting since there are circumstances where some rows may have
           empty cells from within them and some not. */
        boolean wholeRowAction = false;
        for (Diff diffContext : diffsContext)
        {
            //Check if this diff represents everything being removed for any number of rows
            if (diffContext.prevCount > 0 && diffContext.prevCount % dims.numCols == 0 &&
                    diffContext.currCount == 0 && diffContext.prevStartIdx % dims.numCols == 0)
            {
                wholeRowAction = true;
                break;
            }
            //Check if this diff represents everything being added for any number of rows
            if (diffContext.currCount > 0 && diffContext.currCount % dims.numCols == 0 &&
                    diffContext.prevCount == 0 && diffContext.currStartIdx % dims.numCols == 0)
            {
                wholeRowAction = true;
                break;
            }
        }

        // The contextual diff is kept when it found no differences at all, or when a whole row was
        // added or removed. Otherwise every grid position is compared in place.
        if (!wholeRowAction && diffsContext.size() != 0)
        {
            List<Diff> diffs = new ArrayList<Diff>();
            for (int row = 0; row < dims.numRows; ++row)
            {
                for (int col = 0; col < dims.numCols; ++col)
                {
                    String beforeContent = getCellContent(beforeCells, row, col, evaluateFormulas);
                    String afterContent = getCellContent(afterCells, row, col, evaluateFormulas);
                    Diff cellDiff = new Diff(row, col);

                    // A cell that is empty on both sides is never reported.
                    if (!Strings.isNullOrEmpty(beforeContent) || !Strings.isNullOrEmpty(afterContent))
                    {
                        //If the content was blank before but has been added in afterCells
                        if (Strings.isNullOrEmpty(beforeContent) && !Strings.isNullOrEmpty(afterContent))
                        {
                            // When empty cells are ignored, a cell going between blank and filled
                            // is not reported. Only a change of existing content is reported.
                            if (!ignoreEmptyCells)
                            {
                                //Cell has been added
                                cellDiff.prevCount = 0;
                                cellDiff.currCount = 1;
                                diffs.add(cellDiff);
                            }
                        }
                        //If the content was present before but afterCells are blank again
                        else if (!Strings.isNullOrEmpty(beforeContent) && Strings.isNullOrEmpty(afterContent))
                        {
                            if (!ignoreEmptyCells)
                            {
                                //Cell has been removed
                                cellDiff.prevCount = 1;
                                cellDiff.currCount = 0;
                                diffs.add(cellDiff);
                            }
                        }
                        //If the content is populated in both, then compare the content
                        else if (beforeContent.compareTo(afterContent) != 0)
                        {
                            //Cell has been updated
                            cellDiff.prevCount = 1;
                            cellDiff.currCount = 1;
                            diffs.add(cellDiff);
                        }
                    }
                }
            }
            diffsMap.put(Diff.CELL_BY_CELL_DIFF, diffs);
        }
        else
        {
            diffsMap.put(Diff.CONTEXTUAL_DIFF, diffsContext);
        }

        return diffsMap;
    }

    /**
     * A missing sheet (null cells) and a missing cell both read as "", so they compare the same as
     * a blank cell.
     */
    private String getCellContent(ICells cells, int row, int col, boolean evaluateFormulas)
    {
        ICell cell = (cells == null) ? null : cells.checkCell(row, col);
        return (cell == null) ? "" : AbstractWorksheetPresenter.getContent(cell, evaluateFormulas);
    }

    /**
     * Find the next diff location in a spreadsheet.
     *
     * @param afterVersionId the version ID of the "after" workbook
     * @param afterWorkbook the "after" workbook object
     * @param beforeVersionId the version ID of the "before" workbook
     * @param beforeWorkbook the "before" workbook object
     * @param ignoreEmptyCells whether to ignore empty cells
     * @param evaluateFormulas whether to evaluate formulas
     * @param relativeTo a locator to indicate how far from which the search should occur -
     *                   the diff location immediately after <code>relativeTo</code> will be
     *                   returned (if  it exists)
     * @param bound a locator to indicate the maximum extent of the search - null if unbounded
     * @param forward whether to search forward or backward
     * @return the next diff location, or <code>null</code> if no next diff location was found
     */
    public QualifiedLocator findNextDiff(int afterVersionId, IWorkbook afterWorkbook,
            int beforeVersionId, IWorkbook beforeWorkbook, boolean ignoreEmptyCells,
            boolean evaluateFormulas, QualifiedLocator relativeTo,
            QualifiedLocator bound, boolean forward)
    {


        //construct triplets of sheets and corresponding before sheets.  Also, we're forced to provide
        //a locator for sorting placeholder purposes... use deleted locator to disambiguate it from
        //any real locator
        List<Triplet<IWorksheet, IWorksheet, QualifiedLocator>> sheets = Lists.newArrayListWithExpectedSize(afterWorkbook.size());
        // Each sheet in the after workbook is paired with the before sheet of the same name, or
        // null if the name is new. It is keyed by its first cell in the after version.
        for (IWorksheet afterSheet : afterWorkbook.getSheets())
        {
            IWorksheet beforeSheet = beforeWorkbook.get(afterSheet.getName());

            CellLocator afterLocator = new CellLocator(afterSheet.getName(), 0, 0);
            QualifiedLocator locator = new QualifiedLocator(afterLocator, afterLocator, afterVersionId);
            sheets.add(Triplet.of(afterSheet, beforeSheet, locator));
        }
        //detect whether any sheets were added/deleted
        for (IWorksheet beforeSheet : beforeWorkbook.getSheets())
        {
            // Sheets found only in the before workbook get a DeletedLocator key, with their origin
            // in the before version. This keeps them distinct from any after-side key when
            // sorting.
            if (afterWorkbook.get(beforeSheet.getName()) == null)
            {
                QualifiedLocator locator = new QualifiedLocator(DeletedLocator.INSTANCE, new CellLocator(beforeSheet.getName(), 0, 0), beforeVersionId);
                sheets.add(Triplet.of((IWorksheet) null, beforeSheet, locator));
            }
        }
        Ordering<Triplet<IWorksheet, IWorksheet, QualifiedLocator>> sheetOrdering = Ordering.natural().onResultOf(new Function<Triplet<IWorksheet, IWorksheet, QualifiedLocator>, QualifiedLocator>()
        {
            @Override
            public QualifiedLocator apply(Triplet<IWorksheet, IWorksheet, QualifiedLocator> sheetTriplet)
            {
                return sheetTriplet.getC();
            }
        });
        // For a backward search the sheets are visited in reverse locator order, so the loop
        // always moves in the search direction.
        if (!forward)
        {
            sheetOrdering = sheetOrdering.reverse();
        }
        Collections.sort(sheets, sheetOrdering);

        if (relativeTo != null)
        {
            QualifiedLocator relativeToSheet = relativeTo;
            // relativeTo is reduced to the first cell of its sheet, so the sheet list is cut per
            // sheet rather than per cell. The exact cell is still applied later through getNext.
            if (relativeToSheet.getOriginLocator().getType() == LocatorType.CELL)
            {
                ILocator locator = relativeToSheet.getLocator();
                if (locator.getType() == LocatorType.CELL)
                {
                    locator = new CellLocator(((CellLocator) locator).getSheet(), 0, 0);
                    relativeToSheet = new QualifiedLocator(locator, locator, afterVersionId);
                }
                else
                {
                    // A non-cell locator is kept as is; only the origin is moved to the first
                    // cell, under the origin's own version.
                    CellLocator originLocator = (CellLocator) relativeToSheet.getOriginLocator();
                    originLocator = new CellLocator(originLocator.getSheet(), 0, 0);
                    relativeToSheet = new QualifiedLocator(locator, originLocator, relativeToSheet.getOriginVersionId());
                }
            }

            sheets = SortedLists.subListGreaterThan(sheets, Triplet.of((IWorksheet) null, (IWorksheet) null, relativeToSheet), sheetOrdering);

        }

        for(Triplet<IWorksheet, IWorksheet, QualifiedLocator> sheetsTriplet : sheets)
        {
            IWorksheet afterSheet = sheetsTriplet.getA();
            IWorksheet beforeSheet = sheetsTriplet.getB();
            QualifiedLocator sheetLocator = sheetsTriplet.getC();

            ICells afterCells = (afterSheet == null) ? null : afterSheet.getCells();
            ICells beforeCells = (beforeSheet == null) ? null : beforeSheet.getCells();
            // An absent sheet contributes null cells, so the dimensions come from whichever side
            // exists.
            SheetDiffDimensions dims = getDiffDimensions(beforeCells, afterCells);

            //If we know that we're already past the limit of the search, return
            if (bound != null)
            {
                QualifiedLocator sheetLocatorForBound;
                if (forward)
                {
                    sheetLocatorForBound = sheetLocator;
                }
                else
                {
                    // A backward search enters a sheet at its last cell, so that cell is what gets
                    // compared against the bound. For an empty sheet this becomes (-1, -1).
                    int lastRow = dims.numRows - 1;
                    int lastCol = dims.numCols - 1;
                    ILocator locator = sheetLocator.getLocator();
                    if (locator instanceof CellLocator)
                    {
                        locator = new CellLocator(((CellLocator) locator).getSheet(), lastRow, lastCol);
                    }
                    CellLocator originLocator = (CellLocator) sheetLocator.getOriginLocator();
                    originLocator = new CellLocator(originLocator.getSheet(), lastRow, lastCol);

                    sheetLocatorForBound = new QualifiedLocator(locator, originLocator, sheetLocator.getOriginVersionId());
                }

                Ordering<QualifiedLocator> ordering = Ordering.natural();
                if (!forward)
                {
                    ordering = ordering.reverse();
                }

                //compare accounting for direction, based on the last searchable location in this sheet
                if (ordering.compare(sheetLocatorForBound, bound) > 0)
                {
                    return null;
                }
            }

            List<QualifiedLocator> diffLocators;
            if (afterSheet != null && beforeSheet != null)
            {
                //compute the whole set of diffs and just iterate over that
                Map<String, List<Diff>> diffsMap = getDiffs(afterCells, beforeCells, dims, ignoreEmptyCells,
                        evaluateFormulas);
                List<Diff> diffsContext = diffsMap.get(Diff.CONTEXTUAL_DIFF);
                List<Diff> diffsCells = diffsMap.get(Diff.CELL_BY_CELL_DIFF);
                List<Diff> diffs = diffsContext != null ? diffsContext : diffsCells;
                diffLocators = Lists.newArrayListWithExpectedSize(diffs.size());

                Iterator<Diff> afterDiffItr = null;
                Iterator<Diff> beforeDiffItr = null;

                //This data structure is only really optimized for contextual diffs since
                //there is a pretty clear relationship between an item in the diffs list and its
                //equivalent counterpart cell in the workbook - in contrast, a cell-by-cell diff only
                //really tells you that there is a difference at a cell, but gives no actual information
                //about the state of the before/after cells.  So, we need to test for this negative
                // condition in the loop.
                if (diffsContext != null)
                {
                    // The after iterator walks the after corpus. The reversed diffs let the before
                    // iterator walk the before corpus in step.
                    afterDiffItr = Diff.iterator(diffs);
                    beforeDiffItr = Diff.iterator(Iterables.transform(diffs, new Function<Diff, Diff>()
                    {
                        @Override
                        public Diff apply(Diff forwardDiff)
                        {
                            return forwardDiff.getReverse();
                        }
                    }));
                }

                // The walk below must visit cells in the same row-major order, and skip the same
                // empty cells, as buildDiffCorpus. Otherwise the iterators drift from the cells
                // they describe.
                for (int row = 0; row < dims.numRows; ++row)
                {
                    for (int col = 0; col < dims.numCols; ++col)
                    {
                        Diff afterDiff = null;
                        Diff beforeDiff = null;

                        if (diffsContext == null)
                        {
                            // A cell-by-cell diff carries its own row and column, so each cell is
                            // found by a linear scan. The cost grows with cells times diffs.
                            for (Diff diff : diffs)
                            {
                                if (row == diff.rowColumn && col == diff.colColumn)
                                {
                                    afterDiff = diff;
                                    beforeDiff = diff;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            if (!ignoreEmptyCells || !getCellContent(afterCells, row, col, evaluateFormulas).isEmpty())
                            {
                                afterDiff = afterDiffItr.next();
                            }
                            if (!ignoreEmptyCells || !getCellContent(beforeCells, row, col, evaluateFormulas).isEmpty())
                            {
                                beforeDiff = beforeDiffItr.next();
                            }
                        }

                        QualifiedLocator locator;
                        // A diff on the after side takes precedence. Only a cell that differs
                        // solely in the before version is located through the before sheet.
                        if (afterDiff != null)
                        {
                            CellLocator afterLocator = new CellLocator(afterSheet.getName(), row, col);
                            locator = new QualifiedLocator(afterLocator, afterLocator, afterVersionId);
                        }
                        else if (beforeDiff != null)
                        {
                            CellLocator beforeLocator = new CellLocator(beforeSheet.getName(), row, col);
                            CellLocator afterLocator = new CellLocator(afterSheet.getName(), row, col);
                            //Use the beforeWorkbook ID for this locator, since the locator only
                            //exists in before
                            locator = new QualifiedLocator(afterLocator, beforeLocator, beforeVersionId);
                        }
                        else
                        {
                            // Cells without a diff on either side produce no locator.
                            continue;
                        }

                        diffLocators.add(locator);
                    }
                }
            }
            else
            {
                // The whole sheet has been removed or added, so return the first cell
                diffLocators = Collections.singletonList(sheetLocator);
            }

            // getNext applies the exact relativeTo position and the bound within this sheet. When
            // it returns null, the search moves on to the next sheet.
            QualifiedLocator diffLocator = QualifiedLocator.getNext(diffLocators, relativeTo, bound, forward);
            if (diffLocator != null)
            {
                return diffLocator;
            }
        }

        return null;
    }


}
