/*
 * Reuses the string connector's field setup and its value copying, but renders a URL input instead
 * of a plain text input. It is shared through its own INSTANCE.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.html.form.InputUrl;

public class BeanFormConnectorUri extends BeanFormConnectorString
{
	public static final BeanFormConnectorUri INSTANCE = new BeanFormConnectorUri();

	protected BeanFormConnectorUri()
	{
	}

	@Override
	public InputUrl createFormInput(ValidateBeanUtils.ValidateBeanProperty<?> property, Object defaultValue)
	{
		InputUrl input = new InputUrl();
		setStandardFields(input, property, defaultValue);
		return input;
	}

}
