/*
 * Maps a cell locator from one spreadsheet version onto the matching cell in another. It loads
 * both workbooks through the 'from' version's spreadsheet provider, finds the locator's sheet by
 * name in each, diffs the two sheets' cells and hands the diffs to the worksheet presenter to move
 * the locator. When it cannot work out a mapping, it returns the original locator unchanged. A
 * sheet that exists in 'from' but not in 'to' yields the deleted-locator instance.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractWorksheetPresenter;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICells;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorkbook;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorksheet;
import com.welvitro.diffs.Diff;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class CellLocatorPromoter
{
	private static final Log LOG = LogFactory.getLog(CellLocatorPromoter.class);

	public ILocator promote(Version fromVersion, Version toVersion, CellLocator fromLocator) throws IOException
	{
		if (!fromVersion.isSpreadsheet())
		{
			LOG.debug("Cannot promote cell locator " + fromLocator + " because 'from' version " + fromVersion + " is not a spreadsheet");
			return fromLocator;
		}
		if (!toVersion.isSpreadsheet())
		{
			LOG.debug("Cannot promote cell locator " + fromLocator + " because 'to' version " + toVersion + " is not a spreadsheet");
			return fromLocator;
		}

		// The provider comes from the 'from' version's engine but serves both workbook loads and
		// the diff.
		SpreadsheetProvider spreadsheetProvider = fromVersion.getEngine().getSpreadsheetProvider();

		IWorkbook fromWorkbook;
		try
		{
			// Only BinaryFileConversionException is caught. Other exceptions are not caught here
			// and reach the caller.
			fromWorkbook = spreadsheetProvider.loadWorkbook(fromVersion);
		}
		catch (BinaryFileConversionException e)
		{
			LOG.warn("Unable to promote cell locator " + fromLocator + " because unable to parse 'from' version " + fromVersion + " as a spreadsheet", e);
			return fromLocator;
		}
		String sheetName = fromLocator.getSheet();

		IWorksheet fromSheet = fromWorkbook.get(sheetName);
		if (fromSheet == null)
		{
			LOG.debug("Cannot promote cell locator " + fromLocator + " because there's no sheet named '" + sheetName + "' in version " + fromVersion);
			return fromLocator;
		}

		IWorkbook toWorkbook;
		try
		{
			toWorkbook = spreadsheetProvider.loadWorkbook(toVersion);
		}
		catch (BinaryFileConversionException e)
		{
			LOG.warn("Unable to promote cell locator " + fromLocator + " because unable to parse 'to' version " + toVersion + " as a spreadsheet", e);
			return fromLocator;
		}
		// The sheet is looked up by the same name in both workbooks, so a sheet renamed between
		// versions counts as deleted.
		IWorksheet toSheet = toWorkbook.get(sheetName);
		if (toSheet == null)
			return DeletedLocator.INSTANCE;

		ICells fromCells = fromSheet.getCells();
		ICells toCells = toSheet.getCells();
		// Both calls take the 'to' cells first and the 'from' cells second, and the dimensions
		// feed the diff call.
		SpreadsheetProvider.SheetDiffDimensions dims = spreadsheetProvider.getDiffDimensions(toCells, fromCells);
		List<Diff> diffs = spreadsheetProvider.getDiffs(toCells, fromCells, dims, false, false);

		// Promotion uses the column count from those same dimensions together with the diffs.
		return AbstractWorksheetPresenter.promote(fromLocator, dims.numCols, diffs);
	}
}
