/*
 * Presents one password form field as two masked InputText children, p1 and p2, with a
 * confirmation note after the second. Whole-field state such as value, name, help, title and
 * read-only is read from p1. Shared attributes (CSS class, handlers, defaults, read-only) are
 * written to both children, while help, title and general default go to p1 only and subtext to p2
 * only. The browser-side script checks that the two typed values are equal; validate() on the
 * server runs only p1's validation. File-upload streams are not supported.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Two password fields in a column; the read-only state follows the first field.
 * 
 */
public class InputPassword implements IFormInput
{
   public InputPassword()
   {
      // Both children are masked, so neither shows the typed characters.
      p1 = new InputText();
      p1.setPassword(true);
      p2 = new InputText();
      p2.setPassword(true);
   }

   @Override
   public Form getForm()
   {
      return form;
   }

   @Override
   public void setForm(Form form)
   {
      // The form is passed on to both children, since they render themselves and may read form
      // state.
      p1.setForm(form);
      p2.setForm(form);
      this.form = form;
   }

   @Override
   public void printFormElement(final FormContainer container, final HtmlWriter out) throws IOException
   {
      p1.printFormElement(container, out);
      out.println("<br>");
      p2.printFormElement(container, out);
      out.println("&nbsp;&nbsp;(again to confirm)");
   }

   @Override
   public void printValidationJavascript(final HtmlWriter out) throws IOException
   {
      p1.printValidationJavascript(out);
      p2.printValidationJavascript(out);
      // The emitted check returns false after the alert, which stops the surrounding validation
      // script when the two entries differ.
      out.print("if ( form." + p1.getName() + ".value != form." + p2.getName() + ".value )");
      out.println("{ alert(\"Input Error: Password fields don't match.\"); return false; }");
   }

   @Override
   public String getCssClass()
   {
      return p1.getCssClass();
   }

   @Override
   public void setCssClass(final String cssClass)
   {
      p1.setCssClass(cssClass);
      p2.setCssClass(cssClass);
   }

   @Override
   public boolean isLabeled()
   {
      return true;
   }

   @Override
   public boolean isVisible()
   {
      return p1.isVisible();
   }

   @Override
   public String validate()
   {
      // Only p1's own validation runs here; the equality of the two entries is checked solely by
      // the script from printValidationJavascript.
      return p1.validate();
   }

   @Override
   public String getDefaultValue()
   {
      return p1.getDefaultValue();
   }

   @Override
   public String getGeneralDefaultValue()
   {
      return p1.getGeneralDefaultValue();
   }

   @Override
   public String getEncodedHelpDoc()
   {
      return p1.getEncodedHelpDoc();
   }

   @Override
   public String getEncodedSubtext()
   {
      // Subtext is read from p2, the same child that setEncodedSubtext writes to.
      return p2.getEncodedSubtext();
   }

   @Override
   public String getName()
   {
      // The reported name is p1's suffixed name; setName("pw") makes this return "pw1", while the
      // confirm field is "pw2".
      return p1.getName();
   }

   @Override
   public String getOnChange()
   {
      return p1.getOnChange();
   }

   @Override
   public String getOnClick()
   {
      return p1.getOnClick();
   }

   @Override
   public void setOnChange(String onChange)
   {
      p1.setOnChange(onChange);
      p2.setOnChange(onChange);
   }

   @Override
   public void setOnClick(String onClick)
   {
      p1.setOnClick(onClick);
      p2.setOnClick(onClick);
   }

   @Override
   public String getTitle()
   {
      return p1.getTitle();
   }

   @Override
   public String getValue()
   {
      return p1.getValue();
   }

   @Override
   public void setDefaultValue(final String defaultValue)
   {
      p1.setDefaultValue(defaultValue);
      p2.setDefaultValue(defaultValue);
   }

   @Override
   public void setGeneralDefaultValue(String defaultValue)
   {
      p1.setGeneralDefaultValue(defaultValue);
   }

   @Override
   public void setEncodedHelpDoc(final String helpDoc)
   {
      p1.setEncodedHelpDoc(helpDoc);
   }

   @Override
   public void setEncodedSubtext(final String subtext)
   {
      p2.setEncodedSubtext(subtext);
   }

   @Override
   public void setName(final String name)
   {
      // The suffixes keep the two submitted parameters apart, and the validation script refers to
      // these exact names.
      p1.setName(name + "1");
      p2.setName(name + "2");
   }

   @Override
   public void setTitle(String title)
   {
      p1.setTitle(title);
   }

   @Override
   public void setValue(final String value)
   {
      p1.setValue(value);
      // TODO is this really a good idea? it bypasses the confirm stuff
      // completely
      p2.setValue(value);
   }
   
   @Override
   public boolean isReadOnly()
   {
      return p1.isReadOnly();
   }
   
   @Override
   public void setReadOnly(boolean readOnly)
   {
      p1.setReadOnly(readOnly);
      p2.setReadOnly(readOnly);
   }

   @Override
   public InputStream getInputStream() {
       // There is never an input stream for this field, and isMultipart reports false to match.
       return null;
   }

   @Override
   public void setInputStream(InputStream inputStream) {
       throw new UnsupportedOperationException("Input stream only supported for file upload");
   }

   @Override
   public boolean isMultipart() {
       return false;
   }

   @Override
   public String getEncodedInitializationScript()
   {
      // No client-side setup is needed, so an empty script is returned.
      return "";
   }

   private Form form;

   private InputText p1;
   private InputText p2;
}
