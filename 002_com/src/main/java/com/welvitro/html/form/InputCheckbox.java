/*
 * A checkbox whose stored value is either its fixed checked value or null. Every setter here
 * reduces to setChecked, and isChecked compares the stored value with the checked value.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class InputCheckbox extends InputBase implements IInputMultiValued
{
	private String checkedValue;
	private static final String DEFAULT_CHECKED_VALUE = "y";

	protected InputCheckbox(String checkedValue)
	{
		// Null and empty values are both rejected, since isChecked calls equals on the checked
		// value.
		if (StringUtils.isEmpty(checkedValue))
		{
			throw new IllegalArgumentException("checkedValue may not be empty.");
		}

		this.checkedValue = checkedValue;
	}

	public static InputCheckbox create( String name )
	{
		InputCheckbox checkbox=new InputCheckbox(DEFAULT_CHECKED_VALUE);
		checkbox.setName( name );
		return checkbox;
	}

	@Override
	public void printFormElement(FormContainer container, HtmlWriter out) throws IOException
	{
		out.print("<input type=\"checkbox\" name=\"");
		out.print(escapeAttribute(getName()));
		out.print("\" value=\"");
		out.print(escapeAttribute(this.checkedValue));
		out.print("\"");
		if (this.isChecked())
		{
			out.print(" checked");
		}
		out.print("/>");
	}

	private static String escapeAttribute(String attrValue)
	{
		return ESAPI.encoder().encodeForHTMLAttribute(attrValue);
	}

	public void setValueArray(String[] values)
	{
		// The box is checked only if some submitted value equals the checked value exactly. For
		// example, {"n","y"} checks a box whose checked value is the default "y".
		setChecked(Arrays.asList(values).contains(checkedValue));
	}

	public void setChecked(boolean checked)
	{
		if (checked)
		{
			setValue(checkedValue);
		}
		else
		{
			setValue(null);
		}
	}

	public boolean isChecked()
	{
		return checkedValue.equals(this.getValue());
	}

	@Override
	public void setDefaultValue(String value)
	{
		// Any value other than the checked value clears the box, and the result is written
		// straight to the current value. getDefaultValue then reports an empty string regardless.
		boolean isChecked = StringUtils.equals(value, this.checkedValue);
		this.setChecked(isChecked);
	}

	@Override
	public String getDefaultValue()
	{
		return "";
	}

}
