package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.util.Map;

/**
 * One cell of a worksheet: its values and the style it is shown with.
 */
public interface ICell {

	boolean isFormula();

	String getFormula();

	String getDisplayStringValue();

	String getStringValue();

	String getHtmlString();

	int getHorizontalAlignment();

	int getVerticalAlignment();

	int getRotationAngle();

	/**
	 * @return the cell's borders, by side
	 */
	Map<String, String> getBorderInfoMap();
}
