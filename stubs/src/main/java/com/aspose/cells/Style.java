// Stand-in for the spreadsheet library's com.aspose.cells.Style (not served by any registry):
// the alignment, rotation and borders of a cell, read with Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellStyle;

public class Style {
    /** Alignment values, as the library numbers them. */
    public static final int ALIGN_BOTTOM = 0, ALIGN_CENTER = 1, ALIGN_GENERAL = 4, ALIGN_JUSTIFY = 6, ALIGN_LEFT = 7,
            ALIGN_RIGHT = 8, ALIGN_TOP = 9;

    /** The sides of a cell. */
    public static final int TOP = 0, RIGHT = 1, BOTTOM = 2, LEFT = 3;

    private final CellStyle style;

    Style(CellStyle style) {
        this.style = style;
    }

    public int getHorizontalAlignment() {
        switch (style.getAlignment()) {
            case CellStyle.ALIGN_LEFT: return ALIGN_LEFT;
            case CellStyle.ALIGN_CENTER: case CellStyle.ALIGN_CENTER_SELECTION: return ALIGN_CENTER;
            case CellStyle.ALIGN_RIGHT: return ALIGN_RIGHT;
            case CellStyle.ALIGN_JUSTIFY: return ALIGN_JUSTIFY;
            default: return ALIGN_GENERAL;
        }
    }

    public int getVerticalAlignment() {
        switch (style.getVerticalAlignment()) {
            case CellStyle.VERTICAL_TOP: return ALIGN_TOP;
            case CellStyle.VERTICAL_CENTER: return ALIGN_CENTER;
            case CellStyle.VERTICAL_JUSTIFY: return ALIGN_JUSTIFY;
            default: return ALIGN_BOTTOM;
        }
    }

    /** Degrees the text is turned, counter-clockwise. */
    public int getRotationAngle() {
        return style.getRotation();
    }

    /**
     * The border of one side as CSS ("1px solid"), or "none".
     */
    public String getBorderCss(int side) {
        short border;
        switch (side) {
            case TOP: border = style.getBorderTop(); break;
            case RIGHT: border = style.getBorderRight(); break;
            case BOTTOM: border = style.getBorderBottom(); break;
            default: border = style.getBorderLeft(); break;
        }
        switch (border) {
            case CellStyle.BORDER_NONE: return "none";
            case CellStyle.BORDER_MEDIUM: return "2px solid";
            case CellStyle.BORDER_THICK: return "3px solid";
            case CellStyle.BORDER_DOUBLE: return "3px double";
            case CellStyle.BORDER_DASHED: case CellStyle.BORDER_MEDIUM_DASHED: return "1px dashed";
            case CellStyle.BORDER_DOTTED: case CellStyle.BORDER_HAIR: return "1px dotted";
            default: return "1px solid";
        }
    }
}
