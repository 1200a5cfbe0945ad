/*
 * Resolves the shared control style values by their Control_ keys through getValueDef. These cover
 * background, text and border colors for the normal, disabled, mouse-over and pressed states, plus
 * the selection colors.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUIControlParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;

import java.util.Map;

public class WebUIControlParts extends WebUIBaseParts implements IWebUIControlParts {

	WebUIControlParts() {
	}

	public WebUIControlParts(Map<String, IWebUIThemePart> themeParts) {
		super(themeParts);
	}

	@Override
	public String getBackgroundColor() {
		// Each state has three values: background, text and border. A theme can override any one
		// of them, and the other two keep their defaults.
		return getValueDef("Control_BackgroundColor", "#ffffff");
	}

	@Override
	public String getDisabledBackgroundColor() {
		return getValueDef("Control_DisabledBackgroundColor", "#cccccc");
	}

	@Override
	public String getMouseOverBackgroundColor() {
		// For example, with no Control_MouseOverBackgroundColor part this returns #F2F7FF.
		// Mouse-over text falls back to #1800AA independently.
		return getValueDef("Control_MouseOverBackgroundColor", "#F2F7FF");

	}

	@Override
	public String getPressedBackgroundColor() {
		// The pressed background default equals the normal one, #ffffff, so pressing changes only
		// text and border color unless a theme sets this part.
		return getValueDef("Control_PressedBackgroundColor", "#ffffff");
	}

	@Override
	public String getTextColor() {
		return getValueDef("Control_TextColor", "#000000");
	}

	@Override
	public String getDisabledTextColor() {
		return getValueDef("Control_DisabledTextColor", "#696969");
	}

	@Override
	public String getMouseOverTextColor() {
		return getValueDef("Control_MouseOverTextColor", "#1800AA");
	}

	@Override
	public String getPressedTextColor() {
		return getValueDef("Control_PressedTextColor", "#1A153F");
	}

	@Override
	public String getBorderColor() {
		return getValueDef("Control_BorderColor", "#cccccc");
	}

	@Override
	public String getDisabledBorderColor() {
		return getValueDef("Control_DisabledBorderColor", "#aaaaaa");
	}

	@Override
	public String getMouseOverBorderColor() {
		return getValueDef("Control_MouseOverBorderColor", "#dddddd");

	}

	@Override
	public String getPressedBorderColor() {
		return getValueDef("Control_PressedBorderColor", "#bbbbbb");
	}

	@Override
	public String getSelectionBackgroundColor() {
		// Selection defaults pair a #1976d2 background with #FFFFFF text.
		return getValueDef("Control_SelectionBackgroundColor", "#1976d2");
	}

	@Override
	public String getSelectionTextColor() {
		return getValueDef("Control_SelectionTextColor", "#FFFFFF");
	}
}
