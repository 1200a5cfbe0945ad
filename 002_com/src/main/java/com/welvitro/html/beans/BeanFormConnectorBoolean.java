/*
 * Builds a two-item yes/no drop-down for a bean property and copies the submitted value back into
 * the bean. One shared INSTANCE serves all callers, and the protected constructor leaves room for
 * subclasses.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputBoolean;

import org.owasp.esapi.ESAPI;

public class BeanFormConnectorBoolean implements IBeanFormConnector
{
	public static final BeanFormConnectorBoolean INSTANCE = new BeanFormConnectorBoolean();

	protected BeanFormConnectorBoolean()
	{
	}

	public InputBoolean createFormInput(ValidateBeanUtils.ValidateBeanProperty<?> property, Object defaultValue)
	{
		// The two-argument constructor keys the items "n" and "y", with display names "False" and
		// "True".
		InputBoolean input = new InputBoolean("False", "True");
		input.setName(property.token);
		input.setTitle(property.label);
		if (property.description != null)
		{
			input.setEncodedHelpDoc(ESAPI.encoder().encodeForHTML(property.description));
		}
		if (defaultValue != null)
		{
			// A default that is not a Boolean throws ClassCastException here.
			input.setDefaultValue((Boolean)defaultValue );
		}
		return input;
	}

	public <B extends ValidateBean> void setPropertyFromInput(ValidateBeanUtils.ValidateBeanProperty<B> property, B bean, IFormInput input) throws ValidateBeanConversionException
	{
		ValidateBeanUtils.set(property, input.getValue(), bean);
	}

}
