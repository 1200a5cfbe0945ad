/*
 * Exposes a spreadsheet cell's location from SpreadsheetCellData: its Version, sheet name, row and
 * column.
 */
package com.welvitro.ccollab.datamodel;

public class SpreadsheetCell extends EngineObjectBase<SpreadsheetCell, SpreadsheetCellData> {

    public SpreadsheetCell(Engine engine, SpreadsheetCellData data) {
        super(engine, data);
    }

    public Version getVersion() {
        // Looks up the Version through the engine by its stored id on each call.
        return getEngine().loadEngineObjectById(Version.class, data.versionId);
    }

    public String getSheet() {
        return data.sheet;
    }

    public int getRow() {
        return data.row;
    }

    public int getColumn() {
        return data.column;
    }

}
