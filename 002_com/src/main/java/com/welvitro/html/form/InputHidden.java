/*
 * Writes a hidden field whose name and id are both the input's name. It reports itself as neither
 * labeled nor visible.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.owasp.esapi.ESAPI;

/**
 * A value the form carries without showing it.
 */
public class InputHidden extends InputBase
{
    public InputHidden(String name, String value)
    {
        setName(name);
        setValue(value);
    }

    @Override
    public boolean isLabeled()
    {
        return false;
    }

    @Override
    public boolean isVisible()
    {
        return false;
    }

    @Override
    public void printFormElement(FormContainer container, HtmlWriter out) throws IOException
    {
        // A submitted value wins over the default; if both are null, an empty value attribute is
        // written.
        String value = getValue() == null ? getDefaultValue() : getValue();
        out.println("<input type=\"hidden\" name=\"" + getName() + "\" id=\"" + getName() + "\" value=\""
            + (value == null ? "" : ESAPI.encoder().encodeForHTMLAttribute(value)) + "\">");
    }
}
