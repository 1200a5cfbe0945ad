/*
 * Resolves the grid style values by their Grid_ keys through getValueDef. Each falls back to a
 * fixed default when the theme has no such part.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUIGridParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;

import java.util.Map;

public class WebUIGridParts extends WebUIBaseParts implements IWebUIGridParts {

	WebUIGridParts() {
	}
	public WebUIGridParts(Map<String, IWebUIThemePart> themeParts) {
		super(themeParts);
	}

	@Override
	public String getHeaderTextColor() {
		return getValueDef("Grid_HeaderTextColor", "#000000");
	}

	@Override
	public String getHeaderBackgroundColor() {
		return getValueDef("Grid_HeaderBackgroundColor", "#d8e8ff");
	}

	@Override
	public String getLineColor() {
		return getValueDef("Grid_LineColor", "#c9c8c8");
	}

	@Override
	public String getOddRowColor() {
		// Odd rows default to #ffffff and even rows to #f2f2f2, so the row colors alternate unless
		// a theme sets both to the same value.
		return getValueDef("Grid_OddRowColor", "#ffffff");
	}
	
	@Override
	public String getEvenRowColor() {
		return getValueDef("Grid_EvenRowColor", "#f2f2f2");
	}

	@Override
	public String getBackgroundColor() {
		return getValueDef("Grid_BackgroundColor", "#ffffff");
	}

	@Override
	public String getTextColor() {
		return getValueDef("Grid_TextColor", "#000000");
	}

}
