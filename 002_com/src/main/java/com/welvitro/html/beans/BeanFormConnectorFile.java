/*
 * Presents a bean property as a server-path input and writes the submitted value back into the
 * bean through ValidateBeanUtils.set, which may throw ValidateBeanConversionException. The input
 * is marked as requiring a value whenever the property is required.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputServerPath;

import java.io.File;

import org.owasp.esapi.ESAPI;

public class BeanFormConnectorFile implements IBeanFormConnector
{
	public static final BeanFormConnectorFile INSTANCE = new BeanFormConnectorFile();

	protected BeanFormConnectorFile()
	{
	}

	public InputServerPath createFormInput(ValidateBeanUtils.ValidateBeanProperty<?> property, Object defaultValue)
	{
		InputServerPath input = new InputServerPath();
		input.setName(property.token);
		input.setTitle(property.label);
		if (property.description != null)
		{
			// The help text is HTML-encoded here because the input receives it as already-encoded
			// markup.
			input.setEncodedHelpDoc(ESAPI.encoder().encodeForHTML(property.description));
		}
		input.setRequireInput(property.isRequired());
		if (defaultValue != null)
		{
			final String value;
			// A File default shows its absolute path, so a relative new File("a") appears resolved
			// against the working directory. Any other object falls back to toString().
			if (defaultValue instanceof File)
			{
				value = ((File) defaultValue).getAbsolutePath();
			}
			else
			{
				value = defaultValue.toString();
			}
			input.setDefaultValue(value);
		}
		return input;
	}

	public <B extends ValidateBean> void setPropertyFromInput(ValidateBeanUtils.ValidateBeanProperty<B> property, B bean, IFormInput input) throws ValidateBeanConversionException
	{
		ValidateBeanUtils.set(property, input.getValue(), bean);
	}
}
