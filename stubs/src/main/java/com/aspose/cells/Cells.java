// Stand-in for the spreadsheet library's com.aspose.cells.Cells (not served by any registry).
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class Cells {
    private final Sheet sheet;

    Cells(Sheet sheet) {
        this.sheet = sheet;
    }

    /** Index of the last row holding data, -1 for an empty sheet. */
    public int getMaxDataRow() {
        return sheet.getPhysicalNumberOfRows() == 0 ? -1 : sheet.getLastRowNum();
    }

    /** Index of the last column holding data, -1 for an empty sheet. */
    public int getMaxDataColumn() {
        int max = -1;
        for (Row row : sheet) {
            max = Math.max(max, row.getLastCellNum() - 1);
        }
        return max;
    }

    public int getCount() {
        int count = 0;
        for (Row row : sheet) {
            count += row.getPhysicalNumberOfCells();
        }
        return count;
    }

    /** Row height in pixels at 96 DPI. */
    public int getRowHeightPixel(int row) {
        Row r = sheet.getRow(row);
        float points = r == null ? sheet.getDefaultRowHeightInPoints() : r.getHeightInPoints();
        return Math.round(points * 96 / 72);
    }

    /** Column width in pixels, 7 pixels for each character of the default font. */
    public int getColumnWidthPixel(int column) {
        return Math.round(sheet.getColumnWidth(column) / 256f * 7);
    }

    /** The cell at the position, or null if it holds nothing. */
    public Cell checkCell(int row, int column) {
        Row r = sheet.getRow(row);
        org.apache.poi.ss.usermodel.Cell cell = r == null ? null : r.getCell(column);
        return cell == null ? null : new Cell(cell);
    }

    /** The merged areas of the sheet. */
    public java.util.ArrayList<CellArea> getMergedCells() {
        java.util.ArrayList<CellArea> areas = new java.util.ArrayList<CellArea>();
        for (int k = 0; k < sheet.getNumMergedRegions(); k++) {
            org.apache.poi.ss.util.CellRangeAddress region = sheet.getMergedRegion(k);
            CellArea area = new CellArea();
            area.StartRow = region.getFirstRow();
            area.StartColumn = region.getFirstColumn();
            area.EndRow = region.getLastRow();
            area.EndColumn = region.getLastColumn();
            areas.add(area);
        }
        return areas;
    }
}
