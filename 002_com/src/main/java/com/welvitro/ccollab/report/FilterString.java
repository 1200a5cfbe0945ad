package com.welvitro.ccollab.report;

/**
 * A filter whose parameter is the text entered, or the empty string.
 */
public class FilterString extends AbstractFilter {
	public Object getParameterValue(String inputValue) {
		return inputValue == null ? "" : inputValue.trim();
	}
}
