package com.welvitro.ccollab.report;

import com.welvitro.html.form.IFormInput;

/**
 * A filter of a report template: the input the user fills in, and the report parameter made of
 * its value. Filters stored with a template are made by class name, so each needs a public
 * constructor without arguments.
 */
public interface IFilter {

	String getName();

	void setName(String name);

	String getTitle();

	void setTitle(String title);

	String getParameterName();

	void setParameterName(String parameterName);

	String getDefaultValue();

	void setDefaultValue(String defaultValue);

	/**
	 * @return a new input for the filter, named and titled as the filter and holding its default value
	 */
	IFormInput getFormInput();

	/**
	 * @return the value of the report parameter for the text the user entered
	 */
	Object getParameterValue(String inputValue);
}
