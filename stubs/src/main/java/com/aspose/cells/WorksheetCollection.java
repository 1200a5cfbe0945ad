// Stand-in for the spreadsheet library's com.aspose.cells.WorksheetCollection (not served by any registry).
package com.aspose.cells;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class WorksheetCollection implements Iterable<Worksheet> {
    private final List<Worksheet> sheets = new ArrayList<Worksheet>();

    /**
     * Builds one entry per sheet of an Apache POI workbook, in POI's order; the library's own
     * collection does not wrap POI.
     */
    WorksheetCollection(HSSFWorkbook workbook) {
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            sheets.add(new Worksheet(workbook.getSheetAt(i)));
        }
    }

    public Iterator<Worksheet> iterator() {
        return sheets.iterator();
    }

    public Worksheet get(String name) {
        for (Worksheet sheet : sheets) {
            if (sheet.getName().equals(name)) {
                return sheet;
            }
        }
        return null;
    }

    public Worksheet get(int index) {
        return index >= 0 && index < sheets.size() ? sheets.get(index) : null;
    }

    public int getCount() {
        return sheets.size();
    }
}
