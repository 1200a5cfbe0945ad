// Stand-in for the spreadsheet library's com.aspose.cells.Workbook (not served by any registry):
// it reads Excel 97-2003 workbooks with Apache POI; other formats are refused.
package com.aspose.cells;

import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class Workbook {
    private final WorksheetCollection worksheets;

    public Workbook(InputStream stream) throws Exception {
        this.worksheets = new WorksheetCollection(new HSSFWorkbook(stream));
    }

    public WorksheetCollection getWorksheets() {
        return worksheets;
    }
}
