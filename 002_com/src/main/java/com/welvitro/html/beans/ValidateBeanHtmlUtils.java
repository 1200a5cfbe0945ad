/*
 * Chooses a form connector from a bean property's declared Java type and uses those connectors to
 * copy posted form values into a ValidateBean. setBeanFromForm walks every property that
 * ValidateBeanUtils reports for the bean's class. For each one it looks up the input named by the
 * property's token and lets the matching connector write the value.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;

import java.io.File;
import java.net.URI;

public final class ValidateBeanHtmlUtils
{
    //----------------------------------------------------------------------------------------------
    //  Methods
    //----------------------------------------------------------------------------------------------

    public static IBeanFormConnector getBeanFormConnector(ValidateBeanUtils.ValidateBeanProperty<?> property)
    {
        // Matching uses exact class equality, so subclasses and primitive boolean properties fall
        // through to the string connector.
        if (property.beanProp.getPropertyType().equals(URI.class))
        {
            return BeanFormConnectorUri.INSTANCE;
        }
        if (property.beanProp.getPropertyType().equals(File.class))
        {
            return BeanFormConnectorFile.INSTANCE;
        }
        if (property.beanProp.getPropertyType().equals(Boolean.class))
        {
            return BeanFormConnectorBoolean.INSTANCE;
        }
        return BeanFormConnectorString.INSTANCE;
    }

    /**
     * Iterates over all {@link ValidateBeanUtils.ValidateBeanProperty}s on given ValidateBean
     * and tries to read the corresponding form-field from the given form and write that value into given ValidateBean.
     *
     * @throws ValidateBeanConversionException
     */
    public static void setBeanFromForm(Form form, ValidateBean bean) throws ValidateBeanConversionException
    {
        for (final ValidateBeanUtils.ValidateBeanProperty<ValidateBean> property : ValidateBeanUtils.getValidateBeanProperties(bean.getClass()))
        {
            IBeanFormConnector connector = getBeanFormConnector(property);
            IFormInput input = form.getInputByName(property.token);
            // Properties with no input of that name in the form are left unchanged. The first
            // conversion failure ends the loop, and properties set before it keep their new
            // values.
            if (input != null)
            {
                connector.setPropertyFromInput(property, bean, input);
            }
        }
    }

}
