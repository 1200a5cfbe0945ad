/*
 * Maps a cell locator from one spreadsheet version to its place in another. If either version
 * can't be read as a spreadsheet, or the 'from' version lacks the sheet, the original locator is
 * returned; if only the 'to' version lacks the sheet, DeletedLocator is returned. Workbooks and
 * sheets are loaded through the SpreadsheetProvider of the 'from' version's engine and kept per
 * Version. Sheet diffs are kept per pair of version ids and sheet name, so repeated promotions
 * reuse earlier work until clearCache empties all four maps. The maps are plain HashMaps with no
 * locking.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to convert a cell locator from one spreadsheet version to another, caching the loaded
 * workbooks, worksheets and diffs.
 */
class CellLocatorPromoter
{
    /**
     * Entries stay until clearCache. A null workbook from the provider is stored, but it fails the
     * non-null check in getWorkbook, so it is loaded again on the next call.
     */
    private Map<Version, IWorkbook> workbookCache = new HashMap<Version, IWorkbook>();
    private Map<Version, IWorksheet> worksheetCache = new HashMap<Version, IWorksheet>();
    private Map<Version, String> worksheetNameCache = new HashMap<Version, String>();
    /**
     * Keyed by "fromId,toId,sheetName". The inner map holds diff lists by category, and only the
     * Diff.CONTEXTUAL_DIFF list is read here.
     */
    private Map<String, Map<String, List<Diff>>> diffsCached = new HashMap<String, Map<String, List<Diff>>>();
    private final static Log LOG = LogFactory.getLog(CellLocatorPromoter.class);

    private IWorkbook getWorkbook(Version version, SpreadsheetProvider spreadsheetProvider) throws IOException, BinaryFileConversionException
    {
        IWorkbook result = workbookCache.get(version);
        if (result != null)
        {
            return result;
        }
        result = spreadsheetProvider.loadWorkbook(version);
        workbookCache.put(version, result);
        return result;
    }

    private IWorksheet getWorksheet(Version version, IWorkbook workbook, String sheetName)
    {
        // One worksheet is cached per version, for the last sheetName asked for. A null result is
        // stored but still fails the check above, so it is looked up again on every call.
        IWorksheet result = worksheetCache.get(version);
        if (result != null && Objects.equals(sheetName, worksheetNameCache.get(version)))
        {
            return result;
        }
        result = workbook.get(sheetName);
        worksheetCache.put(version, result);
        worksheetNameCache.put(version, sheetName);
        return result;
    }

    /**
     * Every failure path returns fromLocator unchanged, except a missing 'to' sheet. An
     * IOException from loading a workbook or from the provider propagates to the caller.
     */
    public ILocator promote(Version fromVersion, Version toVersion, CellLocator fromLocator) throws IOException
    {
        if (!fromVersion.isSpreadsheet())
        {
            LOG.debug("Cannot promote cell locator " + fromLocator + " because 'from' version " + fromVersion +
                    " is not a spreadsheet");
            return fromLocator;
        }

        if (!toVersion.isSpreadsheet())
        {
            LOG.debug("Cannot promote cell locator " + fromLocator + " because 'to' version " + toVersion +
                    " is not a spreadsheet");
            return fromLocator;
        }

        // This single provider, taken from the 'from' version's engine, loads and diffs both
        // versions.
        SpreadsheetProvider spreadsheetProvider = fromVersion.getEngine().getSpreadsheetProvider();
        IWorkbook fromWorkbook;

        try {
            fromWorkbook = getWorkbook(fromVersion, spreadsheetProvider);
            if( Objects.isNull( fromWorkbook ) ) {
                return fromLocator;
            }
        } catch (BinaryFileConversionException e) {
            LOG.warn("Unable to promote cell locator " + fromLocator + " because unable to parse 'from' version " +
                                fromVersion + " as a spreadsheet", e);
            return fromLocator;
        }

        String sheetName = fromLocator.getSheet();
        IWorksheet fromSheet = getWorksheet(fromVersion, fromWorkbook, sheetName);
        if (fromSheet == null)
        {
            // log a missing sheet only once per sheet name
            Boolean hasDebugLog = spreadsheetProvider.debugSheetLog.get(sheetName);
            if ( hasDebugLog == null || !hasDebugLog )
            {
                LOG.debug("Cannot promote cell locator " + fromLocator + " because there's no sheet named '" +
                        sheetName + "' in version " + fromVersion);
                // This flag lives on the provider rather than in this promoter, so clearCache does
                // not reset it.
                spreadsheetProvider.debugSheetLog.put(sheetName, true);
            }
            return fromLocator;
        }

        IWorkbook toWorkbook;

        try {
            toWorkbook = getWorkbook(toVersion, spreadsheetProvider);
            if (Objects.isNull(toWorkbook)) {
                return fromLocator;
            }
        } catch (BinaryFileConversionException e) {
            LOG.warn("Unable to promote cell locator " + fromLocator + " because unable to parse 'to' version " +
                    toVersion + " as a spreadsheet", e);
            return fromLocator;
        }

        IWorksheet toSheet = getWorksheet(toVersion, toWorkbook, sheetName);
        if (toSheet == null)
        {
            // The sheet exists in the 'from' version but not in the 'to' version, so the cell is
            // reported as removed.
            return DeletedLocator.INSTANCE;
        }

        ICells fromCells = fromSheet.getCells();
        ICells toCells = toSheet.getCells();

        // Dimensions are recomputed on every call, even when the diffs come from the cache,
        // because the final promote needs dims.numCols.
        SpreadsheetProvider.SheetDiffDimensions dims = spreadsheetProvider.getDiffDimensions(toCells, fromCells);
        // For example, versions with ids 12 and 15 and sheet "Data" give the key "12,15,Data". The
        // key depends only on the ids and the sheet name, not on Version identity.
        String key = fromVersion.getId() + "," + toVersion.getId() + "," + sheetName;
        Map<String, List<Diff>> diffsMap = diffsCached.get(key);
        if (diffsMap == null)
        {
            diffsMap = spreadsheetProvider.getDiffs(toCells, fromCells, dims,
                    false, false);
            diffsCached.put(key, diffsMap);
        }
        List<Diff> diffs = diffsMap.get(Diff.CONTEXTUAL_DIFF);
        // With no contextual diff list, the single-argument promote is used, which takes neither a
        // column count nor diffs.
        if (diffs == null)
        {
            return AbstractWorksheetPresenter.promote(fromLocator);
        }
        return AbstractWorksheetPresenter.promote(fromLocator, dims.numCols, diffs);
    }

    public void clearCache()
    {
        // The next promote after this call reloads workbooks and recomputes diffs from the
        // provider.
        workbookCache.clear();
        worksheetCache.clear();
        worksheetNameCache.clear();
        diffsCached.clear();
    }
}
