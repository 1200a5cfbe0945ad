package com.welvitro.html.form;

/**
 * A text input for one e-mail address; it may be left empty unless a minimum length is set.
 */
public class InputEmail extends InputText
{
    @Override
    public String validateImpl()
    {
        String problem = super.validateImpl();
        String value = getValue();
        if (problem != null || value == null || value.trim().length() == 0)
        {
            return problem;
        }
        if (!value.trim().matches("[^@\\s]+@[^@\\s]+"))
        {
            return "is not a valid email address.";
        }
        return null;
    }
}
