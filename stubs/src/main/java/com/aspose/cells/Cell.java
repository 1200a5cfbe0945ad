// Stand-in for the spreadsheet library's com.aspose.cells.Cell (not served by any registry).
package com.aspose.cells;

import org.apache.poi.ss.usermodel.DataFormatter;

public class Cell {
    private final org.apache.poi.ss.usermodel.Cell cell;

    Cell(org.apache.poi.ss.usermodel.Cell cell) {
        this.cell = cell;
    }

    public boolean isFormula() {
        return cell.getCellType() == org.apache.poi.ss.usermodel.Cell.CELL_TYPE_FORMULA;
    }

    public String getFormula() {
        return isFormula() ? "=" + cell.getCellFormula() : null;
    }

    /** The value as the sheet shows it, with its number format applied. */
    public String getDisplayStringValue() {
        return new DataFormatter().formatCellValue(cell);
    }

    /** The value without formatting; for a formula, its last calculated value. */
    public String getStringValue() {
        int type = isFormula() ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC:
                return String.valueOf(cell.getNumericCellValue());
            case org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            default:
                return "";
        }
    }

    public Style getStyle() {
        return new Style(cell.getCellStyle());
    }

    /**
     * The shown value as HTML in a Font element whose Style attribute holds the cell's font, each
     * declaration ending in ";"; a line break becomes "<Br>".
     */
    public String getHtmlString(boolean html) {
        org.apache.poi.ss.usermodel.Font font = cell.getSheet().getWorkbook().getFontAt(cell.getCellStyle().getFontIndex());
        StringBuilder style = new StringBuilder();
        style.append("font-family:").append(font.getFontName()).append(';');
        style.append("font-size:").append(font.getFontHeightInPoints()).append("pt;");
        if (font.getBoldweight() >= org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD) {
            style.append("font-weight:bold;");
        }
        if (font.getItalic()) {
            style.append("font-style:italic;");
        }
        String text = org.apache.commons.lang.StringEscapeUtils.escapeHtml(getDisplayStringValue()).replace("\n", "<Br>");
        return "<Font Style=\"" + style + "\">" + text + "</Font>";
    }
}
