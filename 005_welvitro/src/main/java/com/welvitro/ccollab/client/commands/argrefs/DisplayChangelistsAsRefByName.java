/*
 * Turns a user-supplied name into a DisplayChangelistsAs constant, matching without regard to case
 * by lower-casing the name before lookup.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.util.Strings;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class DisplayChangelistsAsRefByName implements IDisplayChangelistsAsRef {
	public DisplayChangelistsAsRefByName(String value) {
		this.name = value;
	}

	public DisplayChangelistsAs getDisplayChangelistsMethod() throws CollabClientInvalidInputException {
		try {
			// valueOf needs the exact constant name, so "SINGLE" or "Single" is first turned into
			// "single". Any other word fails with IllegalArgumentException and is reported with
			// the list of constant names.
			return DisplayChangelistsAs.valueOf(StringUtils.lowerCase(name));
		} catch (IllegalArgumentException e) {
			throw new CollabClientInvalidInputException("must be one of: " +
					Strings.joinHumanReadable(Arrays.asList(DisplayChangelistsAs.values()),
							new Strings.IHumanReadableStringProvider<DisplayChangelistsAs>() {
								public String getHumanReadableString(DisplayChangelistsAs element) {
									return element.toString();
								}
							}, true, null));
		}
	}

	String name;
}
