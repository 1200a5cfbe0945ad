/*
 * Version location narrowed to one cell by a sheet name and by row and column numbers.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public interface CellLocation extends VersionLocation {
	String getSheet();

	void setSheet(String sheet);

	Integer getRow();

	void setRow(Integer row);

	Integer getColumn();

	void setColumn(Integer column);
}
