/*
 * Base for each part group: it holds a map from part name to theme part and resolves names to
 * string values, either strictly or with a fallback default.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUIBaseParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;

import java.util.Map;

public class WebUIBaseParts implements IWebUIBaseParts {

	private static final String ERROR_NO_PART_DEFINED = "Unable to get value of the undefined WebUI theme part: ";
	private Map<String, IWebUIThemePart> themeParts;

	WebUIBaseParts() {
	}
	WebUIBaseParts(Map<String, IWebUIThemePart> themeParts) {
		this.themeParts = themeParts;
	}
	
	protected String getValue(String partName) {
		if (!themeParts.containsKey(partName))
			throw new WebUIThemeException(ERROR_NO_PART_DEFINED + partName);				
		
		IWebUIThemePart themePart = themeParts.get(partName);

		return themePart.getValue();
	}
	/**
	 * A name present in the map always wins, whatever value its part holds. The default is used
	 * only when the name is absent.
	 */
	protected String getValueDef(String partName, String defaultValue) {
		if (themeParts.containsKey(partName)) {
			IWebUIThemePart themePart = themeParts.get(partName);
			return themePart.getValue();
		} else {
			return defaultValue;
		}
	}

	@Override
	public Iterable<IWebUIThemePart> enumParts() {
		// Returns the map's live values view, so later changes to the map show through, and the
		// order is the map's own.
		return themeParts.values();
	}
}
