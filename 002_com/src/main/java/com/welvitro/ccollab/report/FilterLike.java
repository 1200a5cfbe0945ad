package com.welvitro.ccollab.report;

/**
 * A filter whose parameter is a SQL LIKE pattern matching any text that holds the text entered.
 */
public class FilterLike extends AbstractFilter {
	public Object getParameterValue(String inputValue) {
		return "%" + (inputValue == null ? "" : inputValue.trim()) + "%";
	}
}
