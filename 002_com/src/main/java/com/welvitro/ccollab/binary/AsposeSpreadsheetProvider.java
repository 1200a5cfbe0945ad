/*
 * Parses spreadsheet bytes with Aspose Cells and presents the result through the project's
 * IWorkbook, IWorksheet, ICells and ICell interfaces, using thin wrappers that delegate each call.
 * A static block installs the Cells license once per class load. If that fails, a warning is
 * logged and the provider keeps working. loadWorkbook reads a Version's content, parses it and
 * wraps the workbook. Callers then go from workbook to sheet to cells to single cell, and each
 * step creates a new wrapper rather than reusing one. Merged ranges and cell borders are turned
 * into string maps, keyed by "row,col" position or by CSS property name.
 */
package com.welvitro.ccollab.binary;

import com.aspose.cells.Cell;
import com.aspose.cells.CellArea;
import com.aspose.cells.Cells;
import com.aspose.cells.License;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICell;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICells;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorkbook;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorksheet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsposeSpreadsheetProvider extends SpreadsheetProvider {

    private static final Log LOG = LogFactory.getLog(AsposeSpreadsheetProvider.class);

    /**
     * Set by the static block below, and left null when the license could not be loaded.
     */
    static License license = null;

    static {
        try {
            // If the resource is missing, the stream is null; any exception from the license setup
            // is caught below, so it does not stop the class from loading.
            InputStream licenseStream = AsposeSpreadsheetProvider.class.getResourceAsStream("Aspose.Cells.properties");
            license = new License();
            license.setLicense(licenseStream);
            LOG.debug(license);
        }
        catch (Exception e) {
            LOG.warn("Failed to load XLSX conversion license", e);
            // continue onward
            license = null;
        }
        // disable Aspose's use of the SunFontManager
        System.setProperty( "Aspose.Cells.Disable", "SunFontManager" );
    }

    /**
     * Reads the whole stored content into memory and hands it to the byte-array overload; an
     * IOException from reading the content propagates unchanged.
     */
    public IWorkbook loadWorkbook(Version version) throws IOException, BinaryFileConversionException {
        byte[] content = version.getContent();
        return loadWorkbook(content);
    }

    /**
     * Package-private entry point for raw bytes. Any exception from the Workbook constructor is
     * rethrown as BinaryFileConversionException, keeping its message and cause.
     */
    IWorkbook loadWorkbook(byte[] content) throws BinaryFileConversionException {
        InputStream versionin = new ByteArrayInputStream(content);
        Workbook workbook;
        try {
            workbook = new Workbook(versionin);
        } catch (Exception e) {
            throw new BinaryFileConversionException(e.getMessage(), e);
        }
        return new WorkbookWrapper(workbook);
    }

    /**
     * The only resource held is the static license, so there is nothing to release.
     */
    public void shutdown() {
        // do nothing
    }

    /**
     * Keeps only the worksheet collection of the parsed workbook, which is enough for every method
     * below.
     */
    private static final class WorkbookWrapper implements IWorkbook {
        private final WorksheetCollection worksheetCollection;

        public WorkbookWrapper(Workbook workbook) {
            worksheetCollection = workbook.getWorksheets();
        }

        public Iterable<IWorksheet> getSheets() {
            // Guava's transform is a lazy view: each iteration wraps every worksheet in a new
            // WorksheetWrapper, so the wrappers from two iterations are different objects.
            return Iterables.transform(worksheetCollection, new Function<Worksheet, IWorksheet>() {
                public IWorksheet apply(Worksheet worksheet) {
                    return new WorksheetWrapper(worksheet);
                }
            });
        }

        public IWorksheet get(String sheetName) {
            Worksheet worksheet = worksheetCollection.get(sheetName);
            // A null from the collection is passed back as null rather than wrapped, so callers
            // must check the result.
            return worksheet == null ? null : new WorksheetWrapper(worksheet);
        }

        public IWorksheet get(int index) {
            Worksheet worksheet = worksheetCollection.get(index);
            return worksheet == null ? null : new WorksheetWrapper(worksheet);

        }

        public int size() {
            return worksheetCollection.getCount();
        }
    }

    private static final class WorksheetWrapper implements IWorksheet {
        private final Worksheet worksheet;

        public WorksheetWrapper(Worksheet worksheet) {
            this.worksheet = worksheet;
        }

        public String getName() {
            return worksheet.getName();
        }

        public ICells getCells() {
            // A new CellsWrapper on each call, over the sheet's live Cells object.
            return new CellsWrapper(worksheet.getCells());
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    private static final class CellsWrapper implements ICells {
        private final Cells cells;

        private CellsWrapper(Cells cells) {
            this.cells = cells;
        }

        public int getMaxDataRow() {
            return cells.getMaxDataRow();
        }

        public int getMaxDataColumn() {
            return cells.getMaxDataColumn();
        }

        public int getCount() {
            return cells.getCount();
        }

        public int getRowHeightPixel(int row) {
            return cells.getRowHeightPixel(row);
        }

        public int getColumnWidthPixel(int col) {
            return cells.getColumnWidthPixel(col);
        }

        public ICell checkCell(int row, int col) {
            // A null cell stays null for the caller, so code reading sparse sheets must handle
            // gaps.
            Cell cell = cells.checkCell(row,  col);
            return cell == null ? null : new CellWrapper(cell) ;
        }

        /**
         * "row,col" of each merged area's top-left cell maps to "rowSpan,colSpan", each other cell
         * of the area to NONE.
         */
        public Map<String, String> getMergedCells() {
            Map<String, String> result = new HashMap<String, String>();
            // Every cell of an area is first set to NONE, and the top-left entry is overwritten
            // afterwards. Doing the two steps the other way round would lose the span. Where two
            // areas overlap, the area that comes later in the list wins for the shared keys.
            for (CellArea area : cells.getMergedCells()) {
                for (int row = area.StartRow; row <= area.EndRow; row++) {
                    for (int col = area.StartColumn; col <= area.EndColumn; col++) {
                        result.put(row + "," + col, "NONE");
                    }
                }
                // Example: an area from row 2, column 1 to row 3, column 3 puts "2,1" -> "2,3" (2
                // rows, 3 columns), while "2,2", "2,3", "3,1", "3,2" and "3,3" stay NONE.
                result.put(area.StartRow + "," + area.StartColumn,
                        (area.EndRow - area.StartRow + 1) + "," + (area.EndColumn - area.StartColumn + 1));
            }
            return result;
        }
    }

    private static final class CellWrapper implements ICell {
        private final Cell cell;

        private CellWrapper(Cell cell) {
            this.cell = cell;
        }

        public boolean isFormula() {
            return cell.isFormula();
        }

        public String getFormula() {
            return cell.getFormula();
        }

        public String getDisplayStringValue() {
            return cell.getDisplayStringValue();
        }

        public String getStringValue() {
            return cell.getStringValue();
        }

        public String getHtmlString() {
            return cell.getHtmlString(true);
        }

        public int getHorizontalAlignment() {
            // Alignment and rotation are the library's raw integer codes from the cell style,
            // passed through without translation.
            return cell.getStyle().getHorizontalAlignment();
        }

        public int getVerticalAlignment() {
            return cell.getStyle().getVerticalAlignment();
        }

        public int getRotationAngle() {
            return cell.getStyle().getRotationAngle();
        }

        /**
         * The CSS border of each side, such as "border-top" to "1px solid".
         */
        public Map<String, String> getBorderInfoMap() {
            // A single style lookup serves all four sides, each filled with whatever getBorderCss
            // returns for that side constant.
            Style style = cell.getStyle();
            Map<String, String> result = new HashMap<String, String>();
            result.put("border-top", style.getBorderCss(Style.TOP));
            result.put("border-right", style.getBorderCss(Style.RIGHT));
            result.put("border-bottom", style.getBorderCss(Style.BOTTOM));
            result.put("border-left", style.getBorderCss(Style.LEFT));
            return result;
        }
    }
}
