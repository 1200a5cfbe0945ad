/*
 * Maps a bean property to a single-line text input and back. setStandardFields holds the shared
 * setup, so subclasses such as the URI connector can change the input type while keeping the same
 * name, title, help, size, password and required rules.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputText;

import org.owasp.esapi.ESAPI;

public class BeanFormConnectorString implements IBeanFormConnector
{
	public static final BeanFormConnectorString INSTANCE = new BeanFormConnectorString();

	protected BeanFormConnectorString()
	{
	}

	protected void setStandardFields(InputText input, ValidateBeanUtils.ValidateBeanProperty<?> property, Object defaultValue)
	{
		input.setName(property.token);
		input.setTitle(property.label);
		input.setEncodedHelpDoc(ESAPI.encoder().encodeForHTML(property.description));
		input.setMaxLength(255);
		input.setWidth(60);
		if (property.isPassword())
		{
			input.setPassword(true);
		}
		// Requiredness is expressed only as a minimum length of 1. Optional properties keep
		// whatever minimum the input already has.
		if (property.isRequired())
		{
			input.setMinLength(1);
		}
		if (defaultValue != null)
		{
			// Any default is shown through its toString().
			input.setDefaultValue(defaultValue.toString());
		}
	}

	public InputText createFormInput(ValidateBeanUtils.ValidateBeanProperty<?> property, Object defaultValue)
	{
		InputText input = new InputText();
		setStandardFields(input, property, defaultValue);
		return input;
	}

	public <B extends ValidateBean> void setPropertyFromInput(ValidateBeanUtils.ValidateBeanProperty<B> property, B bean, IFormInput input) throws ValidateBeanConversionException
	{
		ValidateBeanUtils.set(property, input.getValue(), bean);
	}
}
