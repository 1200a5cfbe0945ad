/*
 * Renders one worksheet as three GWT-built tables: the full grid with its own column and row
 * headers, a table holding only the column headers, and a table holding only the row headers,
 * sized alike so each header table lines up with the grid. Cells are visited row by row while a
 * single diff iterator advances in step, so each consumed diff styles the cell at the same
 * position. promote maps a cell through a list of diffs by flattening row and column into one
 * linear position and back, using the same row-major numbering.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Strings;
import com.google.gwt.dom.builder.shared.DivBuilder;
import com.google.gwt.dom.builder.shared.ElementBuilderBase;
import com.google.gwt.dom.builder.shared.TableBuilder;
import com.google.gwt.dom.builder.shared.TableCellBuilder;
import com.google.gwt.dom.client.Style;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.diffs.Diff;

import java.util.Iterator;
import java.util.List;

/**
 * Provides the master and slave grid worksheets with common method implementations.
 */
public class AbstractWorksheetPresenter
{
  public static final String CELL_STYLE_NAME = "cell";
  public static final String CELL_CONTENT_CONTAINER_STYLE_NAME = "cellCc";
  public static final String CELL_CONTENT_STYLE_NAME = "cellC";
  public static final String INSERTION_STYLE_NAME = "cellAdd";
  public static final String DELETION_STYLE_NAME = "cellDelete";
  public static final String MODIFICATION_STYLE_NAME = "cellMod";

  /**
   * The caller must have started all three tables, since this method ends them; it opens and
   * closes the bodies itself. The diffs must be ordered to match cells read row by row, one per
   * cell, leaving out empty cells when diffIgnoresEmptyCells is set.
   */
  static void buildTables(int numRows, int numCols,
                          Iterable<Diff> diffs,
                          boolean reverseDiff,
                          boolean diffIgnoresEmptyCells,
                          boolean evaluateFormulas,
                          ICells cells,
                          TableBuilder builder,
                          TableBuilder rowHeaderBuilder,
                          TableBuilder colHeaderBuilder)
  {
    builder.startTBody();
    rowHeaderBuilder.startTBody();
    colHeaderBuilder.startTBody();

    // Add header rows

    builder.startTR();
    colHeaderBuilder.startTR();
    rowHeaderBuilder.startTR();
    ((TableCellBuilder) builder.startTH().className(CELL_STYLE_NAME)).endTH(); // Empty top-left column
    ((TableCellBuilder) colHeaderBuilder.startTH().className(CELL_STYLE_NAME)).endTH();
    ((TableCellBuilder) rowHeaderBuilder.startTH().className(CELL_STYLE_NAME)).endTH();
    for (int col = 0; col < numCols; col++) {
      // The same width goes to the grid and to the column-header table so their columns line up in
      // pixels.
      int width = cells.getColumnWidthPixel(col);

      ((TableCellBuilder) ((TableCellBuilder) builder.startTH().className(CELL_STYLE_NAME)).attribute("scope", "col")).style().width(width, Style.Unit.PX).endStyle();
      appendCellContent(builder, CellLocator.toColumn(col));
      builder.endTH();
      ((TableCellBuilder) colHeaderBuilder.startTH().className(CELL_STYLE_NAME)).style().width(width, Style.Unit.PX).endStyle();
      appendCellContent(colHeaderBuilder, CellLocator.toColumn(col));
      colHeaderBuilder.endTH();
    }
    builder.endTR();
    colHeaderBuilder.endTR();
    rowHeaderBuilder.endTR();

    Iterator<Diff> diffItr = Diff.iterator(diffs);

    // When numCols is 0 the inner loop never runs, so no data rows are emitted in any table even
    // if numRows is positive.
    for (int row = 0; row < numRows; row++) {
      for (int col = 0; col < numCols; col++) {
        // Add row header

        if (col == 0) {
          builder.startTR();
          rowHeaderBuilder.startTR();

          // Row height is copied into both the grid and the row-header table so their rows stay
          // level; labels are 1-based, so row 0 shows "1".
          int height = cells.getRowHeightPixel(row);

          ((TableCellBuilder) ((TableCellBuilder) builder.startTH().className(CELL_STYLE_NAME)).attribute("scope", "row")).style().height(height, Style.Unit.PX).endStyle();
          appendCellContent(builder, Integer.toString((row + 1)));
          builder.endTH();
          ((TableCellBuilder) rowHeaderBuilder.startTH().className(CELL_STYLE_NAME)).style().height(height, Style.Unit.PX).endStyle();
          appendCellContent(rowHeaderBuilder, Integer.toString(row + 1));
          rowHeaderBuilder.endTH();
        }

        // Add cell content

        ICell cell = cells.checkCell(row, col);
        // Content is the evaluated value or the formula text, chosen by evaluateFormulas, and the
        // alternate is the other form; for a formula cell with evaluateFormulas true, content
        // might be "3" and the alternate "=1+2", which becomes the tooltip. A missing cell gives
        // null for both, so it counts as empty.
        String content = (cell == null) ? null : getContent(cell, evaluateFormulas);
        String alternateContent = (cell == null) ? null : getContent(cell, !evaluateFormulas);
        boolean empty = Strings.isNullOrEmpty(content);
        // When diffIgnoresEmptyCells is true, empty cells consume no diff and get no diff style,
        // so the list then holds entries only for non-empty cells; otherwise every cell takes the
        // next diff.
        Diff diff = (diffIgnoresEmptyCells && empty) ? null : diffItr.next();
        TableCellBuilder cellBuilder = builder.startTD();
        String className = CELL_STYLE_NAME;
        if (diff != null) {
          // With reverseDiff the diff's reverse decides the style. Classes are joined with a
          // space, for example "cell cellAdd".
          Diff effectiveDiff = reverseDiff ? diff.getReverse() : diff;
          if (effectiveDiff.isInsertion()) {
            className += " " + INSERTION_STYLE_NAME;
          }
          else if (effectiveDiff.isDeletion()) {
            className += " " + DELETION_STYLE_NAME;
          }
          else if (effectiveDiff.isModification()) {
            className += " " + MODIFICATION_STYLE_NAME;
          }
        }
        cellBuilder.className(className);
        // The tooltip is set only when the alternate form exists and differs from the shown
        // content, so plain value cells get none.
        if (!Strings.isNullOrEmpty(alternateContent) && !alternateContent.equals(content))
          cellBuilder.title(alternateContent);
        if (!Strings.isNullOrEmpty(content))
          appendCellContent(cellBuilder, content);
        cellBuilder.endTD();

        // Add end of row

        if (col == numCols - 1) {
          builder.endTR();
          rowHeaderBuilder.endTR();
        }
      }
    }

    builder.endTBody();
    colHeaderBuilder.endTBody();
    rowHeaderBuilder.endTBody();
    builder.endTable();
    colHeaderBuilder.endTable();
    rowHeaderBuilder.endTable();
  }

  /**
   * Content sits in an outer container div and an inner content div, each with its own class; it
   * is set as text, not as markup.
   */
  private static void appendCellContent(ElementBuilderBase<?> builder, String content)
  {
    builder.startDiv().className(CELL_CONTENT_CONTAINER_STYLE_NAME);

    DivBuilder divBuilder = builder.startDiv().className(CELL_CONTENT_STYLE_NAME);
    divBuilder.text(content);
    // The inner div is closed first and the outer one second, matching the order they were opened.
    builder.endDiv();
    builder.endDiv();
  }

  public static String getContent(ICell cell, boolean evaluateFormulas)
  {
    if (cell.isFormula()) {
      if (evaluateFormulas)
        return cell.getDisplayStringValue();
      else
        return cell.getFormula();
    }
    else
      return cell.getStringValue();
  }

  public static CellLocator promote(CellLocator fromLocator, int numCols, List<Diff> diffs)
  {
    // Convert the row, column to a position
    int fromPosition = fromLocator.getRow() * numCols + fromLocator.getColumn();

    // Use common code to do the actual mapping
    int toPosition = Diff.calculateMappedPosition(diffs, fromPosition);

    // Convert the position to a row, column
    return toLocator(fromLocator.getSheet(), numCols, toPosition);
  }

  /**
   * Reverses the flattening in promote: with 10 columns, position 35 gives row 3 column 5, and the
   * sheet name is carried over unchanged. numCols must be positive or the division fails.
   */
  private static CellLocator toLocator(String sheetName, int numCols, int position)
  {
    int row = position / numCols;
    int col = position % numCols;
    return new CellLocator(sheetName, row, col);
  }
}
