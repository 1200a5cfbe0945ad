// Stand-in for the spreadsheet library's com.aspose.cells.CellArea (not served by any registry):
// a rectangle of cells, its bounds inclusive.
package com.aspose.cells;

public class CellArea {
    public int StartRow;
    public int StartColumn;
    public int EndRow;
    public int EndColumn;
}
