/*
 * Holds the state every form input shares: name, submitted value, defaults, help text, script
 * handlers, read-only flag and any uploaded stream. Subclasses must supply printFormElement and
 * put their checks in validateImpl, which validate calls. By default an input is labeled and
 * visible, is not multipart, and has no browser-side checks and no initialization script. The
 * onClick, onChange and onFocus handlers start empty, and their setters turn null into empty, so
 * these getters never return null.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * The state that every form input keeps; subclasses print the input and check its value.
 */
public abstract class InputBase implements IFormInput
{
    private Form form;
    /**
     * Starts empty rather than null; setName stores whatever it is given, null included.
     */
    private String name = "";
    private String title;
    /**
     * Null means nothing was submitted; setValue stores null as well.
     */
    private String value;
    private String defaultValue;
    private String generalDefaultValue;
    private String encodedHelpDoc = "";
    private String encodedSubtext = "";
    private String cssClass;
    /**
     * These start empty and their setters keep them non-null, so callers can test length() without
     * a null check, as InputImage and InputRadioSelect do with getOnClick.
     */
    private String onClick = "";
    private String onChange = "";
    private String onFocus = "";
    private boolean readOnly;
    private InputStream inputStream;

    public abstract void printFormElement(FormContainer container, HtmlWriter out) throws IOException;

    /**
     * @return null if the value is valid, otherwise what is wrong with it; every value is valid here
     */
    public String validateImpl()
    {
        // Every value passes here; subclasses call this first and return its problem before adding
        // their own checks, as InputHost and InputServerPath do.
        return null;
    }

    public String validate()
    {
        // Callers use validate; subclasses override validateImpl instead, so this stays the single
        // entry point.
        return validateImpl();
    }

    /**
     * Prints nothing, so an input has no browser-side check unless a subclass adds one.
     */
    public void printValidationJavascript(HtmlWriter out) throws IOException
    {
    }

    public Form getForm()
    {
        return form;
    }

    public void setForm(Form form)
    {
        this.form = form;
    }

    public String getCssClass()
    {
        return cssClass;
    }

    public void setCssClass(String cssClass)
    {
        this.cssClass = cssClass;
    }

    public boolean isLabeled()
    {
        return true;
    }

    public boolean isVisible()
    {
        return true;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public String getGeneralDefaultValue()
    {
        return generalDefaultValue;
    }

    public void setGeneralDefaultValue(String generalDefaultValue)
    {
        this.generalDefaultValue = generalDefaultValue;
    }

    public String getEncodedHelpDoc()
    {
        return encodedHelpDoc;
    }

    public void setEncodedHelpDoc(String encodedHelpDoc)
    {
        this.encodedHelpDoc = encodedHelpDoc;
    }

    public String getEncodedSubtext()
    {
        return encodedSubtext;
    }

    public void setEncodedSubtext(String encodedSubtext)
    {
        this.encodedSubtext = encodedSubtext;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getOnChange()
    {
        return onChange;
    }

    public void setOnChange(String onChange)
    {
        // Null becomes empty, keeping the non-null rule for the handler getters.
        this.onChange = onChange == null ? "" : onChange;
    }

    public String getOnClick()
    {
        return onClick;
    }

    public void setOnClick(String onClick)
    {
        this.onClick = onClick == null ? "" : onClick;
    }

    public String getOnFocus()
    {
        return onFocus;
    }

    public void setOnFocus(String onFocus)
    {
        this.onFocus = onFocus == null ? "" : onFocus;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream)
    {
        this.inputStream = inputStream;
    }

    public boolean isMultipart()
    {
        return false;
    }

    /**
     * @return the script that disables or enables the input in the browser
     */
    public String getEncodedDisableScript(boolean disabled)
    {
        // Finds the element by an id equal to the input's name; for the name "port" and disabled
        // true it gives "Ext.getDom('port').disabled = true;".
        return "Ext.getDom('" + getName() + "').disabled = " + disabled + ";";
    }

    public String getEncodedInitializationScript()
    {
        // Empty means the input needs no script when the page loads; InputCombo returns a ComboBox
        // constructor here.
        return "";
    }
}
