/*
 * Finds the differences between two versions of a spreadsheet workbook, cell by cell, and locates
 * the next change from a given position. Each sheet is flattened row by row into a list of cell
 * strings on a grid sized by getDiffDimensions. The before and after lists go to
 * ContextualDifferencer, and findNextDiff maps the resulting diffs back onto cell coordinates as
 * QualifiedLocators. findNextDiff sorts sheets by their key locators, narrows them to those after
 * relativeTo, stops at bound, and returns the first change that QualifiedLocator.getNext picks.
 * Subclasses only supply loadWorkbook.
 */
package com.welvitro.ccollab.binary;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class SpreadsheetProvider
{
	/**
	 * Both flags are false. Passed as ignoreEmptyCells and evaluateFormulas, they keep empty cells
	 * in the diff corpus and ask getContent not to evaluate formulas.
	 */
	public static final boolean IGNORE_EMPTY_CELLS_FOR_PROMOTION = false;
	public static final boolean EVALUATE_FORMULAS_FOR_PROMOTION = false;
	
	/**
	 * Implementations turn the stored file of a version into a workbook, and report conversion
	 * failures as BinaryFileConversionException.
	 */
	abstract public IWorkbook loadWorkbook(Version version) throws IOException, BinaryFileConversionException;
	
	public boolean isSpreadsheet(Version version)
	{
		// The feature gate comes before the extension test: when spreadsheet review is
		// unsupported, even a .xlsx path yields false.
		if(!Product.getFeatures().supportsSpreadsheetReview())
			return false;

		String path = version.getFilePath();
		// The suffix match is case-sensitive, so "book.xlsx" counts as a spreadsheet but
		// "BOOK.XLSX" does not.
		return path.endsWith(".xls") || path.endsWith(".xlsx") || path.endsWith(".xlsm");
	}
	
	/**
	 * Immutable grid size shared by both sides of a sheet diff. Its constructor is private and
	 * only getDiffDimensions calls it, so both corpora span the same rows and columns.
	 */
	static public class SheetDiffDimensions extends DeepObject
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
	 * Takes the larger extent of the two sides, adding one to turn the highest used index into a
	 * count; a null side contributes nothing. Example: after max row 4, col 2 and before max row
	 * 9, col 1 give 10 rows by 3 columns, and both null give 0 by 0.
	 */
	public SheetDiffDimensions getDiffDimensions(ICells afterCells, ICells beforeCells)
	{
		int numRows = 0;
		int numCols = 0;
		
		if(afterCells != null)
		{
			numRows = Math.max(numRows, afterCells.getMaxDataRow() + 1);
			numCols = Math.max(numCols, afterCells.getMaxDataColumn() + 1);
		}
		if(beforeCells != null)
		{
			numRows = Math.max(numRows, beforeCells.getMaxDataRow() + 1);
			numCols = Math.max(numCols, beforeCells.getMaxDataColumn() + 1);
		}
		
		return new SheetDiffDimensions(numRows, numCols);
	}
	
	/**
	 * The before corpus is passed first and the after corpus second, so each Diff describes the
	 * change from before to after. Both corpora are built on the same dims, so their cell
	 * positions line up.
	 */
	public ArrayList<Diff> getDiffs(ICells afterCells, ICells beforeCells, SheetDiffDimensions dims, boolean ignoreEmptyCells, boolean evaluateFormulas)
	{
		return Lists.newArrayList(
			new ContextualDifferencer()
				.computeDifferences(
					buildDiffCorpus(beforeCells, dims, ignoreEmptyCells, evaluateFormulas),
					buildDiffCorpus(afterCells, dims, ignoreEmptyCells, evaluateFormulas)));
	}

	/**
	 * Flattens the grid row by row, left to right, into one string per cell. Without
	 * ignoreEmptyCells every cell yields an entry, so index = row * numCols + col; with it, empty
	 * cells are dropped and indexes no longer map directly to positions. Example: a 2x2 sheet with
	 * "a" at (0,0) and "b" at (1,1) gives [a, "", "", b], or [a, b] when empties are ignored.
	 */
	private List<String> buildDiffCorpus(ICells cells, SheetDiffDimensions dims, boolean ignoreEmptyCells, boolean evaluateFormulas)
	{
		// This only presizes the list. The cell count is an upper bound when empties are skipped;
		// otherwise the full grid is used.
		int maxDiffCorpusLength;
		if(ignoreEmptyCells)
			maxDiffCorpusLength = (cells == null ? 0 : cells.getCount());
		else
			maxDiffCorpusLength = dims.numRows * dims.numCols;

		final List<String> diffCorpus = Lists.<String>newArrayListWithCapacity(maxDiffCorpusLength);
		for(int row = 0; row < dims.numRows; row++)
		{
			for(int col = 0; col < dims.numCols; col++)
			{
				String content = getCellContent(cells, row, col, evaluateFormulas);
				if(!ignoreEmptyCells || !Strings.isNullOrEmpty(content)) 
					diffCorpus.add(content);
			}
		}
		
		return diffCorpus;
	}

	/**
	 * A null sheet and a cell that checkCell does not return both read as "", so missing cells
	 * count as empty under ignoreEmptyCells.
	 */
	private String getCellContent(ICells cells, int row, int col, boolean evaluateFormulas)
	{
		final ICell cell = cells == null ? null : cells.checkCell(row, col);
		final String content = cell == null ? "" : AbstractWorksheetPresenter.getContent(cell, evaluateFormulas);
		return content;
	}
	
	/**
	 * Returns the first change after relativeTo in the direction given by forward. It returns null
	 * once bound is passed or when no sheet holds a change. A sheet present on only one side
	 * counts as a single change at its (0,0) key locator.
	 */
	public QualifiedLocator findNextDiff(int afterVersionId, IWorkbook afterWorkbook, int beforeVersionId, IWorkbook beforeWorkbook, boolean ignoreEmptyCells, boolean evaluateFormulas, QualifiedLocator relativeTo, QualifiedLocator bound, boolean forward)
	{
		// First, get the list of all the sheets on which changes might be found
		
		List<Triplet<IWorksheet, IWorksheet, QualifiedLocator>> sheets = Lists.newArrayListWithExpectedSize(afterWorkbook.size());
		
		// Each after sheet is paired with the before sheet of the same name, or with null if the
		// sheet was added. Its key locator points at (0,0) of the after sheet in the after
		// version.
		for(IWorksheet afterSheet : afterWorkbook.getSheets())
		{
			IWorksheet beforeSheet = beforeWorkbook.get(afterSheet.getName());

			CellLocator afterLocator = new CellLocator(afterSheet.getName(), 0, 0);
			QualifiedLocator locator = new QualifiedLocator(afterLocator, afterLocator, afterVersionId);
			sheets.add(Triplet.of(afterSheet, beforeSheet, locator));
		}

		// Sheets present only before get DeletedLocator as their locator, the before sheet's (0,0)
		// as origin, and the before version id.
		for(IWorksheet beforeSheet : beforeWorkbook.getSheets())
		{
			if(afterWorkbook.get(beforeSheet.getName()) == null)
			{
				QualifiedLocator locator = new QualifiedLocator(DeletedLocator.INSTANCE,
													new CellLocator(beforeSheet.getName(), 0, 0), beforeVersionId);
				sheets.add(Triplet.of((IWorksheet)null, beforeSheet, locator));
			}
		}
		
		Ordering<Triplet<IWorksheet, IWorksheet, QualifiedLocator>> sheetOrdering =
			Ordering.natural().onResultOf(new Function<Triplet<IWorksheet, IWorksheet, QualifiedLocator>, QualifiedLocator>()
			{
				@Override
				public QualifiedLocator apply(Triplet<IWorksheet, IWorksheet, QualifiedLocator> sheetTriplet)
				{
					return sheetTriplet.getC();
				}
			});
		// Reversing the ordering lets the same sort and sub-list step serve a backward search.
		if(!forward)
			sheetOrdering = sheetOrdering.reverse();
		Collections.sort(sheets, sheetOrdering);
		
		// If there is a relativeTo specified, narrow the sheets down to just the sheets from it
		
		if(relativeTo != null)
		{
			// Location is cell-related, what we really need to
			// do is convert to operate on the entire sheets,
			// and not individual cells to find the current sheet.

			QualifiedLocator relativeToSheet = relativeTo;
			// relativeTo may point at a single cell. It is rewritten into the sheet-level form
			// used by the sheet keys, row 0 and column 0, so the comparison works on whole sheets
			// rather than cells.
			if (relativeToSheet.getOriginLocator().getType() == LocatorType.CELL) {
				ILocator locator = relativeToSheet.getLocator();
				if (locator.getType() == LocatorType.CELL) {
					// Weird case here, the current position is itself a single cell,
					// so convert locator and origin locator to sheetlocators.
					locator = new CellLocator(((CellLocator)locator).getSheet(), 0, 0);
					relativeToSheet = new QualifiedLocator(locator, locator, afterVersionId);
				}

				else {
					// Here the locator is not a cell, as with a deleted sheet, so it is kept. Only
					// the origin moves to (0,0), and the origin version id is kept.
					CellLocator originLocator = (CellLocator) relativeToSheet.getOriginLocator();
					originLocator = new CellLocator(originLocator.getSheet(), 0, 0);
					relativeToSheet = new QualifiedLocator(locator, originLocator, relativeToSheet.getOriginVersionId());
				}
			}



			// The probe triplet carries only a locator, because sheetOrdering compares nothing
			// else.
			sheets = SortedLists.subListGreaterThan(sheets,
								Triplet.of((IWorksheet)null, (IWorksheet)null, relativeToSheet), sheetOrdering);
		}
		
		// search that intersection for any changes
		
		for(Triplet<IWorksheet, IWorksheet, QualifiedLocator> sheetsTriplet : sheets)
		{
			IWorksheet afterSheet = sheetsTriplet.getA();
			IWorksheet beforeSheet = sheetsTriplet.getB();
			QualifiedLocator sheetLocator = sheetsTriplet.getC();

			ICells afterCells = afterSheet == null ? null : afterSheet.getCells();
			ICells beforeCells = beforeSheet == null ? null : beforeSheet.getCells();
			
			final List<QualifiedLocator> diffLocators;
			
			// One dims value serves both sides, so the two corpora and the cell walk below share a
			// grid.
			SheetDiffDimensions dims = getDiffDimensions(beforeCells, afterCells);
			
			// Because sheets are sorted, once one sheet's edge lies past bound, every later sheet
			// does too, and the search stops with null.
			if(bound != null)
			{
				QualifiedLocator sheetLocatorForBound;
				if(forward)
					sheetLocatorForBound = sheetLocator;
				else
				{
					// Reverse iteration.
				    int lastRow = dims.numRows - 1;
					// A backward search enters a sheet at its last cell, so bound is tested
					// against (numRows - 1, numCols - 1); a 10x3 grid gives (9, 2).
					int lastCol = dims.numCols - 1;

					ILocator locator = sheetLocator.getLocator();

					if( locator instanceof CellLocator)
						locator = new CellLocator(((CellLocator)locator).getSheet(), lastRow, lastCol);

					// The origin is a CellLocator for every key built above, so this cast holds.
					CellLocator originLocator = (CellLocator) sheetLocator.getOriginLocator();
					originLocator = new CellLocator(originLocator.getSheet(), lastRow, lastCol);
					sheetLocatorForBound = new QualifiedLocator(locator, originLocator, sheetLocator.getOriginVersionId());
				}


				Ordering<QualifiedLocator> ordering = Ordering.natural();
				if(!forward)
					ordering = ordering.reverse();
				// A result above zero means the sheet's edge lies beyond bound in the search
				// direction.
				if(ordering.compare(sheetLocatorForBound, bound) > 0)
					return null;
			}
			
			// An added or deleted sheet is reported as one change at its key locator, with no cell
			// diff.
			if(afterSheet == null || beforeSheet == null)
				diffLocators = Collections.singletonList(sheetLocator);
			else
			{				
				List<Diff> diffs = getDiffs(afterCells, beforeCells, dims, ignoreEmptyCells, evaluateFormulas);
				diffLocators = Lists.newArrayListWithExpectedSize(diffs.size());

				// The forward diffs follow the after corpus and their reverses follow the before
				// corpus. Each iterator advances once per cell that entered its corpus, which
				// keeps iterator position and cell position in step even when empty cells were
				// skipped.
				final Iterator<Diff> afterDiffItr = Diff.iterator(diffs);
				final Iterator<Diff> beforeDiffItr = Diff.iterator(Iterables.transform(diffs, new Function<Diff, Diff>() {
					@Override
					public Diff apply(Diff forwardDiff) {
						return forwardDiff.getReverse();
					}
				}));

				for(int row = 0; row < dims.numRows; row++)
				{
					for(int col = 0; col < dims.numCols; col++ )
					{
						Diff afterDiff = null;
						Diff beforeDiff = null;

						// This emptiness test must match the one in buildDiffCorpus, or the
						// iterators drift off the cells they describe.
						if(!ignoreEmptyCells || !getCellContent(afterCells, row, col, evaluateFormulas).isEmpty())
							afterDiff = afterDiffItr.next();
						if(!ignoreEmptyCells || !getCellContent(beforeCells, row, col, evaluateFormulas).isEmpty())
							beforeDiff = beforeDiffItr.next();

						final QualifiedLocator locator;
						// A non-null after entry marks a change at this cell in the after version.
						// Otherwise a before entry, such as content that was removed, yields the
						// after position as locator and the before cell as origin, under the
						// before version id.
						if(afterDiff != null)
						{
							CellLocator afterLocator = new CellLocator(afterSheet.getName(), row, col);
							locator = new QualifiedLocator(afterLocator, afterLocator, afterVersionId);
						}
						else if(beforeDiff != null)
						{
							CellLocator beforeLocator = new CellLocator(beforeSheet.getName(), row, col);
							CellLocator afterLocator =new CellLocator(afterSheet.getName(), row, col);
							locator = new QualifiedLocator(afterLocator, beforeLocator, beforeVersionId);
						}
						else
							continue;
						
						diffLocators.add(locator);
					}
				}
			}
			
			// getNext chooses among this sheet's change locators with respect to relativeTo and
			// bound. The first sheet that yields one ends the search.
			QualifiedLocator diffLocator = QualifiedLocator.getNext(diffLocators, relativeTo, bound, forward);
			if(diffLocator != null)
				return diffLocator;
		}
		
		return null;
    }
}
