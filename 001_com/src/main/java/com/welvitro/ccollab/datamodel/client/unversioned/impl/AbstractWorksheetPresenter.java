/*
 * Renders a worksheet into three GWT table builders: a main table that carries its own header row
 * and label column, a column-header table and a row-header table. The caller must already have
 * opened a table on each builder, because only the tbody is started here but the table is ended
 * here. buildTables visits cells in row-major order and skips cells hidden by a merge. For each
 * cell it picks a diff to choose a CSS class, and it copies the cell's inline style, alignment and
 * borders through fillCellStyle. The promote methods map a cell location across a diff by turning
 * row and column into one row-major position.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.dom.builder.shared.DivBuilder;
import com.google.gwt.dom.builder.shared.ElementBuilderBase;
import com.google.gwt.dom.builder.shared.TableBuilder;
import com.google.gwt.dom.builder.shared.TableCellBuilder;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safecss.shared.SafeStylesHostedModeUtils;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.VersionContentNotAvailableException;
import com.welvitro.diffs.Diff;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Renders worksheet cells and their diffs into HTML tables.
 *
 */
public class AbstractWorksheetPresenter {
    
    
    /**
     * Every header and data cell gets this class; the insertion, deletion or modification class is
     * added after it, separated by a space.
     */
    public static final String CELL_STYLE_NAME = "cell";
    public static final String CELL_CONTENT_CONTAINER_STYLE_NAME = "cellCc";
    public static final String CELL_CONTENT_STYLE_NAME = "cellC";
    public static final String INSERTION_STYLE_NAME = "cellAdd";
    public static final String DELETION_STYLE_NAME = "cellDelete";
    public static final String MODIFICATION_STYLE_NAME = "cellMod";
    
    // Some alignment type constants
    private static final class TextAlignmentType {
       public static final int BOTTOM  = 0;
       public static final int CENTER  = 1;
       public static final int JUSTIFY = 6;
       public static final int LEFT = 7;
       public static final int RIGHT = 8;
       public static final int TOP = 9;
    };
    
    /**
     * Adds CSS to a cell from three sources in turn: the inline style inside htmlString, the
     * alignment codes, and borderMap, which must not be null. A null htmlString returns before any
     * of them, so alignment and borders are also dropped.
     */
    private static void fillCellStyle(TableCellBuilder cellBuilder, String htmlString, int rotationAngle, 
                                int vAlignment, int hAlignment, Map<String, String> borderMap) {
        String styleString;
        if (htmlString == null) {
            return;
        }
        
        // The style text starts after the last "Style=" plus one character for the opening quote.
        // It ends just after the semicolon of the last `;">`, so the final property keeps its
        // terminating semicolon. If either marker is missing, or they are out of order, the style
        // text is empty.
        int styleStart = htmlString.lastIndexOf("Style=");
        int styleEnd = htmlString.lastIndexOf(";\">") + 1;
        styleString = (styleStart < 0 || styleStart + "Style=".length() + 1 > styleEnd) ? ""
                : htmlString.substring(styleStart + "Style=".length() + 1, styleEnd);
        
        String properties, parts[];
        int i;
        int start = 0;

        // Each property ends at a semicolon. For example, "color:red;font-size:10pt;" yields
        // color=red, sent to trustedColor, and font-size=10pt, sent to trustedProperty. A property
        // whose value holds a colon splits into more than two parts and is dropped. Text after the
        // last semicolon is ignored.
        for (i = 0; i < styleString.length(); i++) {
            char chr = styleString.charAt(i);
            if (chr == ';') {
                properties = styleString.substring(start, i);
                parts = properties.split(":");
                if (parts.length == 2 && parts[0] != null && parts[1] != null
                        && isValidStyle(parts[0].trim(), parts[1].trim())) {
                    if ("COLOR".equalsIgnoreCase(parts[0].trim())) {
                        cellBuilder.style().trustedColor(parts[1].trim());
                    }
                    else {
                        cellBuilder.style().trustedProperty(parts[0].trim(), parts[1].trim());
                    }
                }
                start = i + 1;
            }
        }
        
        // Top and bottom alignment are applied only to unrotated text, while middle alignment is
        // always applied.
        switch (vAlignment) {      
        case TextAlignmentType.BOTTOM:
            if (rotationAngle == 0) {
                cellBuilder.style().trustedProperty("vertical-align", "bottom");
            }
            break;

        case TextAlignmentType.CENTER:
            cellBuilder.style().trustedProperty("vertical-align", "middle");
            break;
        
        case TextAlignmentType.TOP:
            if (rotationAngle == 0) {
                cellBuilder.style().trustedProperty("vertical-align", "top");
            }
            break;        
        }
     
        // Centre and justify are always applied; left and right only when the rotation angle is 0.
        switch (hAlignment) {
        
        case TextAlignmentType.CENTER:
            cellBuilder.style().trustedProperty("text-align", "center");
            break;
        
        case TextAlignmentType.JUSTIFY:
            cellBuilder.style().trustedProperty("text-align", "justify");
            break;
        
        case TextAlignmentType.LEFT:
            if (rotationAngle == 0) {
                cellBuilder.style().trustedProperty("text-align", "left");
            }
            break;
        
        case TextAlignmentType.RIGHT:
            if (rotationAngle == 0) {
                cellBuilder.style().trustedProperty("text-align", "right");
            }
            break;
            
        }
        
        // Border entries whose value is "none" in any case are skipped. Both name and value must
        // pass isValidStyle before they reach trustedProperty.
        for (Map.Entry<String,String> entry : borderMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!"none".equalsIgnoreCase(borderMap.get(key)) && key != null && value != null
                    && isValidStyle(key, value)) {
                cellBuilder.style().trustedProperty(key, value);
            }
        }
        
    }

    /**
     * The GWT checks return null when the name or value is acceptable and an error message
     * otherwise, so the result is true only when both return null.
     */
    private static boolean isValidStyle(String name, String value) {
        return SafeStylesHostedModeUtils.isValidStyleName(name) == null
                && SafeStylesHostedModeUtils.isValidStyleValue(value) == null;
    }

    /**
     * Builds the cell tables after diff is carried out
     * 
     * @param numRows total number of rows
     * @param numCols total number of columns
     * @param diffsIter the diffs
     * @param reverseDiff whether to show the diffs reversed
     * @param isContextDiff perform diff in context mode
     * @param diffIgnoresEmptyCells ignores empty cells
     * @param evaluateFormulas show evaluated formula values instead of the formulas
     * @param cells the cells to render
     * @param builder builder for the main table
     * @param rowHeaderBuilder builder for the row header table
     * @param colHeaderBuilder builder for the column header table
     */
    static void buildTables(int numRows, int numCols, Iterable<Diff> diffsIter,
            boolean reverseDiff, boolean isContextDiff, final boolean diffIgnoresEmptyCells,
            final boolean evaluateFormulas, ICells cells, TableBuilder builder, TableBuilder rowHeaderBuilder, TableBuilder colHeaderBuilder) throws VersionContentNotAvailableException {

        
        // Non-context mode needs the full list so it can search it for each cell. Context mode
        // instead steps through diffs one at a time from a separate iterator.
        List<Diff> diffsCell = Lists.newArrayList(diffsIter);
        
        Iterator<Diff> diffContextItr = Diff.iterator(diffsIter);
        
        builder.startTBody();
        rowHeaderBuilder.startTBody();
        colHeaderBuilder.startTBody();
        // Builds column header with labels A, B, C and so on
        builder.startTR();
        colHeaderBuilder.startTR();
        rowHeaderBuilder.startTR();
        // Creating cell for top-left corner
        builder.startTH().className(CELL_STYLE_NAME).endTH();
        colHeaderBuilder.startTH().className(CELL_STYLE_NAME).endTH();
        rowHeaderBuilder.startTH().className(CELL_STYLE_NAME).endTH();
        // Each column header is written twice with the same pixel width, once in the main table
        // and once in the separate column-header table. The row-header table gets only the corner
        // cell in this first row.
        for (int col = 0; col < numCols; ++col) {
            int width = cells.getColumnWidthPixel(col);
            builder.startTH().className(CELL_STYLE_NAME).attribute("scope", "col").style().width(width, Style.Unit.PX).endStyle();

            appendCellContent(builder, CellLocator.toColumn(col));
            builder.endTH();
            colHeaderBuilder.startTH().className(CELL_STYLE_NAME).style().width(width, Style.Unit.PX).endStyle();

            appendCellContent(colHeaderBuilder, CellLocator.toColumn(col));
            colHeaderBuilder.endTH();
        }
        builder.endTR();
        colHeaderBuilder.endTR();
        rowHeaderBuilder.endTR();
        
        Map<String, String> mergedCellsStyleClassNames = cells.getMergedCells();
        String mergedCell;
        String[] parts;
        
        //builds table with column 0 as the row labels 1, 2, 3 and so on
        for (int row = 0; row < numRows; ++row) {
            for (int col = 0; col < numCols; ++col) {
                if (col == 0) {
                    builder.startTR();
                    rowHeaderBuilder.startTR();
                    int height = cells.getRowHeightPixel(row);
                    builder.startTH().className(CELL_STYLE_NAME).attribute("scope", "row").style().height(height, Style.Unit.PX).endStyle();
                    appendCellContent(builder, Integer.toString(row + 1));
                    builder.endTH();
                    rowHeaderBuilder.startTH().className(CELL_STYLE_NAME).style().height(height, Style.Unit.PX).endStyle();
                    appendCellContent(rowHeaderBuilder, Integer.toString(row + 1));
                    rowHeaderBuilder.endTH();
                }
                int rowSpan = 0;
                int colSpan = 0;
                
                // Merge entries are keyed "row,col". "NONE" marks a cell covered by another cell's
                // span, so no td is written, but the row is still closed if it is the last column.
                // Any other value is "rowSpan,colSpan": for example, "2,3" gives rowspan 2 and
                // colspan 3. A zero span is not written.
                if(!mergedCellsStyleClassNames.isEmpty()){
                    mergedCell = row + "," + col;
                    String value = mergedCellsStyleClassNames.get(mergedCell);
                    if(value != null) {
                        if("NONE".equalsIgnoreCase(value)) {
                            if (col == numCols - 1) {
                                builder.endTR();
                                rowHeaderBuilder.endTR();
                            }
                            // Skipping here, before any diff is taken, means covered cells never
                            // consume an entry from the context iterator.
                            continue;
                        }
                        parts = value.split(",");
                        if (parts[0] != null && parts[1] != null) {
                            rowSpan = Integer.parseInt(parts[0]);
                            colSpan = Integer.parseInt(parts[1]);
                        }
                    }
                }
                
                TableCellBuilder cellBuilder = builder.startTD();
                if (colSpan != 0) {
                    cellBuilder.colSpan(colSpan);
                }
                if (rowSpan != 0) {
                    cellBuilder.rowSpan(rowSpan);
                }
               
                ICell cell = cells.checkCell(row, col);
                // content is what the cell shows and alternateContent is the other view. For
                // example, a formula cell with formula "=A1+1" and value "3" shows "3" with the
                // tooltip "=A1+1" when evaluateFormulas is true. For non-formula cells the two are
                // equal, so no title is set.
                String content = cell == null ? null : getContent(cell, evaluateFormulas);
                String alternateContent = cell == null ? null : getContent(cell, !evaluateFormulas);
                boolean empty = Strings.isNullOrEmpty(content);
                
                Diff effectiveDiff = null;
                // Non-context mode takes the first diff at this row and column. An empty cell
                // accepts only a modification diff, so an inserted or deleted empty cell stays
                // unmarked.
                if (!isContextDiff) {
                    for (Diff diffCell : diffsCell) {
                        if (diffCell != null && diffCell.rowColumn == row && diffCell.colColumn == col
                                && !(empty && !diffCell.isModification())) {
                            effectiveDiff = reverseDiff ? diffCell.getCellReverse() : diffCell;
                            break;
                        }
                    }
                }
                else {
                    // Context mode consumes one diff for each visited cell, except empty cells
                    // when diffIgnoresEmptyCells is set. The iterator's order must therefore match
                    // the row-major order of the cells that are not skipped.
                    Diff diff = diffIgnoresEmptyCells && empty ? null : diffContextItr.next();
                    effectiveDiff = reverseDiff && diff != null ? diff.getReverse() : diff;
                }
                    
                String className = CELL_STYLE_NAME;
                // Only one diff class is added, checked in the order insertion, deletion,
                // modification.
                if (effectiveDiff != null) {    
                    if (effectiveDiff.isInsertion()) {
                        className += " " + INSERTION_STYLE_NAME;
                    } else if (effectiveDiff.isDeletion()) {
                        className += " " + DELETION_STYLE_NAME;
                    } else if (effectiveDiff.isModification()) {
                        className += " " + MODIFICATION_STYLE_NAME;
                    }

                }
                cellBuilder.className(className);
                
                if (!Strings.isNullOrEmpty(alternateContent) && !alternateContent.equals(content)) {
                    cellBuilder.title(alternateContent);
                }
                
                String htmlString;
                int hAlignment, vAlignment, rotationAngle;
           
                boolean handleLineBreak = false;
                // Non-empty content implies the cell is non-null, so the cell getters are reached
                // only for real cells. Any exception from them or from fillCellStyle is rethrown
                // as VersionContentNotAvailableException with its message.
                if (!Strings.isNullOrEmpty(content)) {
                    try {
                        htmlString = cell.getHtmlString();
                        
                        // The check is case-sensitive. When it matches, appendCellContent sets
                        // pre-wrap so line breaks in the text are shown.
                        if (htmlString != null && htmlString.contains("<Br>")) {
                            handleLineBreak = true;
                        }
                        
                        hAlignment = cell.getHorizontalAlignment();
                        vAlignment = cell.getVerticalAlignment();
                        rotationAngle = cell.getRotationAngle();
                        
                        fillCellStyle(cellBuilder, htmlString, rotationAngle, vAlignment, hAlignment, cell.getBorderInfoMap());    

                    } catch (Exception e) {
                        throw new VersionContentNotAvailableException("Cell html String is not valid", e.getMessage());
                    }
                    appendCellContent(cellBuilder, content, handleLineBreak);
                }
                
                cellBuilder.endTD();
                
                // The row is closed after its last column, in both the main and the row-header
                // tables. With numCols of 0 no rows are started or ended.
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

    private static void appendCellContent(ElementBuilderBase<?> builder, String content) {
        appendCellContent(builder, content, false);
    }

    /**
     * Writes the text inside an outer container div and an inner content div. text() inserts it as
     * text, not markup. The two endDiv calls close the inner div, then the outer one.
     */
    private static void appendCellContent(ElementBuilderBase<?> builder, String content, boolean handleLineBreak) {
        builder.startDiv().className(CELL_CONTENT_CONTAINER_STYLE_NAME);
        DivBuilder divBuilder = builder.startDiv().className(CELL_CONTENT_STYLE_NAME);
        if (handleLineBreak) {
            divBuilder.style().trustedProperty("white-space", "pre-wrap");
        }
        divBuilder.text(content);
        builder.endDiv();
        builder.endDiv();
    }

    /**
     * Only formula cells depend on the flag: it chooses between the display value and the formula
     * text. Other cells always return their string value.
     */
    public static String getContent(ICell cell, boolean evaluateFormulas) {
        if (cell.isFormula()) {
            if (evaluateFormulas) {
                return cell.getDisplayStringValue();
            } else {
                return cell.getFormula();
            }
        } else {
            return cell.getStringValue();
        }
    }

    /**
     * Returns a new CellLocator with the same sheet, row and column.
     */
    public static CellLocator promote(CellLocator fromLocator) {
        return new CellLocator(fromLocator.getSheet(), fromLocator.getRow(), fromLocator.getColumn());
    }

    /**
     * For example, with 4 columns, row 2 column 1 becomes position 9. If
     * Diff.calculateMappedPosition maps it to 10, toLocator gives row 2 column 2 on the same
     * sheet.
     */
    public static CellLocator promote(CellLocator fromLocator, int numCols, List<Diff> diffs) {
        int fromPosition = fromLocator.getRow() * numCols + fromLocator.getColumn();
        int toPosition = Diff.calculateMappedPosition(diffs, fromPosition);
        return toLocator(fromLocator.getSheet(), numCols, toPosition);
    }

    /**
     * Reverses the row-major flattening; numCols must not be 0, or the division throws
     * ArithmeticException.
     */
    private static CellLocator toLocator(String sheetName, int numCols, int position) {
        final int row = position / numCols;
        final int col = position % numCols;

        return new CellLocator(sheetName, row, col);
    }
}
