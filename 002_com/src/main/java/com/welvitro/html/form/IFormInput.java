package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * One input of a {@link Form}: it prints itself, holds the value the browser submitted and
 * validates it.
 */
public interface IFormInput
{
    Form getForm();

    void setForm(Form form);

    void printFormElement(FormContainer container, HtmlWriter out) throws IOException;

    /**
     * Prints the browser-side checks of the input, as statements of the form's validation function.
     */
    void printValidationJavascript(HtmlWriter out) throws IOException;

    String getCssClass();

    void setCssClass(String cssClass);

    boolean isLabeled();

    boolean isVisible();

    /**
     * @return null if the value is valid, otherwise what is wrong with it
     */
    String validate();

    String getDefaultValue();

    void setDefaultValue(String defaultValue);

    /**
     * @return the value used where none is configured, shown beside the input; or null
     */
    String getGeneralDefaultValue();

    void setGeneralDefaultValue(String defaultValue);

    String getEncodedHelpDoc();

    void setEncodedHelpDoc(String helpDoc);

    String getEncodedSubtext();

    void setEncodedSubtext(String subtext);

    String getName();

    void setName(String name);

    String getTitle();

    void setTitle(String title);

    String getOnChange();

    void setOnChange(String onChange);

    String getOnClick();

    void setOnClick(String onClick);

    /**
     * @return the submitted value, or null if none was submitted
     */
    String getValue();

    void setValue(String value);

    boolean isReadOnly();

    void setReadOnly(boolean readOnly);

    /**
     * @return the content of an uploaded file, or null
     */
    InputStream getInputStream();

    void setInputStream(InputStream inputStream);

    /**
     * @return whether the form must be sent as multipart/form-data
     */
    boolean isMultipart();

    String getEncodedInitializationScript();
}
