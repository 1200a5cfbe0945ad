/*
 * VersionLocation extended with a sheet name, a row and a column; CellCommentRequest and
 * CellDefectRequest both use it.
 */
package com.welvitro.jsonrpc.review;

public interface CellLocation extends VersionLocation {
    String getSheet();
    void setSheet(String sheet);

    Integer getRow();
    void setRow(Integer row);

    Integer getColumn();
    void setColumn(Integer column);
}
