/*
 * Lists the categories that theme parameters are grouped into, each with a display name, a
 * one-character code and a description. It also turns a code back into its category through a
 * static map, which is filled once when the enum class loads.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.HashMap;
import java.util.Map;

public enum WebUIThemeElementType
{
	UNDEFINED("Undefined", 'U', "Unknown element"),
	SYSTEM("System", 'Y', "Groups system wide and unclassified parameters"),
	WINDOW("Window", 'W', "Groups windows and dialogs parameters"),
	CONTROL("Control", 'C', "Groups editable controls parameters"),
	SECTION("Section", 'S', "Groups section parameters"),
	CHAT("Chat", 'H', "Groups chat parameters"),
	HYPERLINK("Hyperlink", 'L', "Groups hyperlink parameters"),
	GRID("Grid", 'G', "Groups grid parameters"),
	PHASE_DIAGRAM("Phase Diagram", 'F', "Phase diagram parameters"),
	TOOLBAR("Toolbar", 'T', "Groups toolbar parameters"),
	BUTTON("Button", 'B', "Groups button parameters"),
	HIGHLIGHTING("Highlighting", 'I', "Highlighting parameters");

	private final String name;
	private final char code;
	private final String description;
	WebUIThemeElementType(String name, char code, String description)
	{
		this.name = name;
		this.code = code;
		this.description = description;
	}
	/**
	 * The map is declared before the static block, so it already exists when the block fills it.
	 * The twelve codes are distinct; a repeated code would make the later constant replace the
	 * earlier entry.
	 */
	private static final Map<Character, WebUIThemeElementType> map = new HashMap<Character, WebUIThemeElementType>();

	// Populate the hash map for quick search by codes
	static
	{
		for (WebUIThemeElementType partType : WebUIThemeElementType.values())
		{
			map.put(partType.getCode(), partType);
		}
	}

	/**
	 * Only the first character counts and matching is case sensitive: "Wxyz" gives WINDOW, while
	 * "w" or "" give UNDEFINED. A null argument throws NullPointerException from length().
	 */
	public static WebUIThemeElementType findByCode(String stringCode)
	{
		if (stringCode.length() >= 1)
		{
			char code = stringCode.charAt(0);
			WebUIThemeElementType partType = map.get(code);
			if (partType != null)
				return partType;
		}
		return UNDEFINED;
	}

	public String getName()
	{
		return name;
	}

	public char getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}
}
