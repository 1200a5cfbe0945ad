/*
 * Gives theme part groups the same code lookup as WebUIThemeElementType, but declares only
 * UNDEFINED, with code 'U'.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.HashMap;
import java.util.Map;

public enum WebUIThemePartGroup
{
	UNDEFINED("Undefined", 'U');

	private final String name;
	private final char code;
	WebUIThemePartGroup(String name, char code)
	{
		this.name = name;
		this.code = code;
	}

	private static final Map<Character, WebUIThemePartGroup> map = new HashMap<Character, WebUIThemePartGroup>();

	// Populate the hash map for quick search by codes
	static
	{
		for (WebUIThemePartGroup partGroup : WebUIThemePartGroup.values())
		{
			map.put(partGroup.getCode(), partGroup);
		}
	}

	/**
	 * Since 'U' is the only code in the map, every non-null argument gives UNDEFINED, whether it
	 * starts with 'U', starts with another character or is empty; null throws
	 * NullPointerException.
	 */
	public static WebUIThemePartGroup findByCode(String stringCode)
	{
		if (stringCode.length() >= 1)
		{
			char code = stringCode.charAt(0);
			WebUIThemePartGroup partGroup = map.get(code);
			if (partGroup != null)
				return partGroup;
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
}
