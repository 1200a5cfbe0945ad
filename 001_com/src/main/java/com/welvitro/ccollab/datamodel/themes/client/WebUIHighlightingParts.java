/*
 * Resolves the style values for highlighted code and change display by their Highlighting_ keys
 * through getValueDef. Each falls back to a fixed default when the theme has no such part. The
 * values are plain strings: mostly colors, but also widths such as 0px and font weights such as
 * bold.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUIHighlightingParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;

import java.util.Map;

public class WebUIHighlightingParts extends WebUIBaseParts implements IWebUIHighlightingParts {

	WebUIHighlightingParts() {
	}

	public WebUIHighlightingParts(Map<String, IWebUIThemePart> themeParts) {
		super(themeParts);
	}

	@Override
	public String getBackgroundColor() {
		return getValueDef("Highlighting_BackgroundColor", "#ffffff");
	}

	@Override
	public String getTextColor() {
		return getValueDef("Highlighting_TextColor", "#000000");
	}

	@Override
	public String getAddedBackgroundColor() {
		// Added, deleted and changed each have a background and a border default. The Inner
		// variants below repeat that trio with a separate set of colors.
		return getValueDef("Highlighting_AddedBackgroundColor", "#C0FFC0");
	}

	@Override
	public String getDeletedBackgroundColor() {
		return getValueDef("Highlighting_DeletedBackgroundColor", "#FFCCCC");
	}

	@Override
	public String getChangedBackgroundColor() {
		return getValueDef("Highlighting_ChangedBackgroundColor", "#FFFFCC");
	}

	@Override
	public String getAddedBorderColor() {
		return getValueDef("Highlighting_AddedBorderColor", "#B0F0B0");
	}

	@Override
	public String getDeletedBorderColor() {
		return getValueDef("Highlighting_DeletedBorderColor", "#F0B0B0");
	}

	@Override
	public String getChangedBorderColor() {
		return getValueDef("Highlighting_ChangedBorderColor", "#EEEE99");
	}

	@Override
	public String getInnerAddedBackgroundColor() {
		// Each Inner border default equals its Inner background default, for example #90F090 for
		// both added values.
		return getValueDef("Highlighting_InnerAddedBackgroundColor", "#90F090");
	}

	@Override
	public String getInnerDeletedBackgroundColor() {
		return getValueDef("Highlighting_InnerDeletedBackgroundColor", "#EE8888");
	}

	@Override
	public String getInnerChangedBackgroundColor() {
		return getValueDef("Highlighting_InnerChangedBackgroundColor", "#FFFF88");
	}

	@Override
	public String getInnerAddedBorderColor() {
		return getValueDef("Highlighting_InnerAddedBorderColor", "#90F090");
	}

	@Override
	public String getInnerDeletedBorderColor() {
		return getValueDef("Highlighting_InnerDeletedBorderColor", "#EE8888");
	}

	@Override
	public String getInnerBorderWidth() {
		// Returns a width, not a color: 0px by default, while a theme part
		// Highlighting_InnerBorderWidth with value 2px gives 2px.
		return getValueDef("Highlighting_InnerBorderWidth", "0px");
	}

	@Override
	public String getInnerChangedBorderColor() {
		return getValueDef("Highlighting_InnerChangedBorderColor", "#FFFF88");
	}

	@Override
	public String getMarginBackgroundColor() {
		// The margin background default, #FFFFFF, matches the general background default above.
		return getValueDef("Highlighting_MarginBackgroundColor", "#FFFFFF");
	}

	@Override
	public String getLineNumberBackgroundColor() {
		// Line number background and border share #DDECFE by default, so the two only differ when
		// a theme overrides one of them.
		return getValueDef("Highlighting_LineNumberBackgroundColor", "#DDECFE");
	}

	@Override
	public String getLineNumberTextColor() {
		return getValueDef("Highlighting_LineNumberTextColor", "#333333");
	}

	@Override
	public String getLineNumberBorderColor() {
		return getValueDef("Highlighting_LineNumberBorderColor", "#DDECFE");
	}

	@Override
	public String getSelectedLineOutlineColor() {
		return getValueDef("Highlighting_SelectedLineOutlineColor", "#225EF0");
	}

	@Override
	public String getSelectedLineOutlineWidth() {
		// Another width value, 1px unless the theme sets Highlighting_SelectedLineOutlineWidth.
		return getValueDef("Highlighting_SelectedLineOutlineWidth", "1px");
	}

	@Override
	public String getSelectedLineNumberTextColor() {
		return getValueDef("Highlighting_SelectedLineNumberTextColor", "#FFFFFF");
	}

	@Override
	public String getCodeCommentTextColor() {
		return getValueDef("Highlighting_CodeCommentTextColor", "#777777");
	}

	@Override
	public String getCodeConstantTextColor() {
		return getValueDef("Highlighting_CodeConstantTextColor", "#000088");
	}

	@Override
	public String getCodeKeywordTextColor() {
		// Keywords and functions share the #884488 color and the bold weight as defaults. The font
		// weight values are CSS keywords, not colors.
		return getValueDef("Highlighting_CodeKeywordTextColor", "#884488");
	}

	@Override
	public String getCodeKeywordFontWeight() {
		return getValueDef("Highlighting_CodeKeywordFontWeight", "bold");
	}

	@Override
	public String getCodeFunctionTextColor() {
		return getValueDef("Highlighting_CodeFunctionTextColor", "#884488");
	}

	@Override
	public String getCodeFunctionFontWeight() {
		return getValueDef("Highlighting_CodeFunctionFontWeight", "bold");
	}

}
