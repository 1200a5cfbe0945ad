/*
 * Holds the four strings every filter is configured with and turns them into a form input.
 * getFormInput asks createInput for a fresh field, then copies the name, title and default value
 * into it. Subclasses change only the kind of field by overriding createInput, and each computes
 * its own parameter value.
 */
package com.welvitro.ccollab.report;

import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputText;

/**
 * The names and default value every filter keeps; the input is a text field unless a subclass
 * makes another.
 */
public abstract class AbstractFilter implements IFilter {
	private String name;
	private String title;
	private String parameterName;
	private String defaultValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	protected InputText createInput() {
		return new InputText();
	}

	public IFormInput getFormInput() {
		InputText input = createInput();
		input.setName(name);
		input.setTitle(title);
		input.setDefaultValue(defaultValue);
		// A minimum length of zero lets the field be left empty.
		input.setMinLength(0);
		return input;
	}
}
