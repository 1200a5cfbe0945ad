// Stand-in for the spreadsheet library's com.aspose.cells.Worksheet (not served by any registry).
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Sheet;

public class Worksheet {
    private final Sheet sheet;

    Worksheet(Sheet sheet) {
        this.sheet = sheet;
    }

    public String getName() {
        return sheet.getSheetName();
    }

    public Cells getCells() {
        return new Cells(sheet);
    }
}
