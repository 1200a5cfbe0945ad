/*
 * Holds the persisted location of a SpreadsheetCell: the owning version's id, the sheet name, and
 * the row and column. Every field starts as 0 or "". All four validators allow 0 up to
 * Integer.MAX_VALUE and share one setSince value. initialize copies the version id and
 * coordinates.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class SpreadsheetCellData extends DataObjectBase<SpreadsheetCell, SpreadsheetCellData> {

    /**
     * The shared setSince value used by all four validators below.
     */
    private static final int INITIAL_DATABASE_VERSION = 811;

    public Integer versionId;
    public String sheet;
    public Integer row;
    public Integer column;

    @Override
    public void getValidators(Map<String, DataValidator> fieldValidators) {
        super.getValidators(fieldValidators);
        // Only versionId's validator takes a third argument, set to true.
        fieldValidators.put("versionId", new DataValidator(0, Integer.MAX_VALUE, true)
                .setSince(INITIAL_DATABASE_VERSION));
        fieldValidators.put("sheet", new DataValidator(0, Integer.MAX_VALUE)
                .setSince(INITIAL_DATABASE_VERSION));
        fieldValidators.put("row", new DataValidator(0, Integer.MAX_VALUE)
                .setSince(INITIAL_DATABASE_VERSION));
        fieldValidators.put("column", new DataValidator(0, Integer.MAX_VALUE)
                .setSince(INITIAL_DATABASE_VERSION));
    }

    public void initialize(Version version, String sheet, int row, int column) {
        // Only the version's id is kept, and a null version throws a NullPointerException.
        this.versionId = version.getId();
        this.sheet = sheet;
        this.row = row;
        this.column = column;
    }

    public SpreadsheetCellData() {
        versionId = 0;
        sheet = "";
        row = 0;
        column = 0;
    }

}
