/*
 * Resolves each button style value by its Button_ key through getValueDef. When the theme defines
 * no such part, it falls back to a fixed CSS default.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUIButtonParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;

import java.util.Map;

public class WebUIButtonParts extends WebUIBaseParts implements IWebUIButtonParts {

	WebUIButtonParts() {
	}
	public WebUIButtonParts(Map<String, IWebUIThemePart> themeParts) {
		super(themeParts);
	}

	@Override
	public String getBorderRadius() {
		// With no Button_BorderRadius part the result is 5px. If the theme holds that part with
		// value 3px, 3px is returned.
		return getValueDef("Button_BorderRadius", "5px");
	}

	@Override
	public String getBackgroundColor() {
		return getValueDef("Button_BackgroundColor", "#606060");
	}

	@Override
	public String getDisabledBackgroundColor() {
		// Defaults to the same #606060 as the normal background, so a disabled button's background
		// differs only when a theme sets this part.
		return getValueDef("Button_DisabledBackgroundColor", "#606060");
	}

	@Override
	public String getMouseOverBackgroundColor() {
		return getValueDef("Button_MouseOverBackgroundColor", "#686868");
	}

	@Override
	public String getPressedBackgroundColor() {
		return getValueDef("Button_PressedBackgroundColor", "#4c4c4c");
	}

	@Override
	public String getTextColor() {
		return getValueDef("Button_TextColor", "#ffffff");
	}

	@Override
	public String getDisabledTextColor() {
		return getValueDef("Button_DisabledTextColor", "#cccccc");
	}

	@Override
	public String getMouseOverTextColor() {
		return getValueDef("Button_MouseOverTextColor", "#ffffff");
	}

	@Override
	public String getPressedTextColor() {
		return getValueDef("Button_PressedTextColor", "#ffffff");
	}

	@Override
	public String getBorderColor() {
		// All four border defaults are #606060, matching the normal background default.
		return getValueDef("Button_BorderColor", "#606060");
	}

	@Override
	public String getDisabledBorderColor() {
		return getValueDef("Button_DisabledBorderColor", "#606060");
	}

	@Override
	public String getMouseOverBorderColor() {
		return getValueDef("Button_MouseOverBorderColor", "#606060");
	}

	@Override
	public String getPressedBorderColor() {
		return getValueDef("Button_PressedBorderColor", "#606060");
	}

}
