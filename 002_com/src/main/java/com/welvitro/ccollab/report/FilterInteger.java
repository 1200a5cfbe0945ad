package com.welvitro.ccollab.report;

import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputText;
import com.welvitro.util.NumberUtils;

/**
 * A filter whose parameter is the whole number entered, as text, "0" if none is.
 */
public class FilterInteger extends AbstractFilter {
	@Override
	protected InputText createInput() {
		InputInteger input = new InputInteger();
		input.setBlankAllowed(true);
		return input;
	}

	public Object getParameterValue(String inputValue) {
		return String.valueOf(NumberUtils.parseInteger(inputValue == null ? null : inputValue.trim(), 0));
	}
}
