/*
 * Base for report pages that render either inside the standard page wrapper or as a printable
 * page, chosen by the printable=y request parameter. It supplies titles, icons and tooltips for
 * printable and archive-copy actions. getPrintableFormatUrl builds a link back to the same page
 * that carries the subclass's options form values.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;

import java.io.IOException;
import java.util.HashMap;

public abstract class DetailReportBase extends ReviewPageController
{
   public static final String PRINTABLE_FORMAT_TITLE = "Printable";
   public static final IconImage PRINTABLE_FORMAT_ICON = IconImage.PRINT;
   public static final String PRINTABLE_FORMAT_TOOLTIP = "Open in a printable format.";

   public static final String ARCHIVE_FORMAT_TITLE = "Save Archive Copy";
   public static final IconImage ARCHIVE_FORMAT_ICON = IconImage.ARCHIVECOPY;
   public static final String ARCHIVE_FORMAT_TOOLTIP = "Save Archive Copy with all review content";

   @Override
   public IconImage getIcon ()
   {
      return IconImage.REPORTS;
   }

   @Override
   public String getHelpContextToken()
   {
      return "ws-report";
   }

   @Override
   public boolean wantStandardWrapper ()
   {
      // Do not include in printable version
      return ! isPrintable ();
   }

   @Override
   public boolean isEnabled ()
   {
      return Product.getFeatures ().supportsReports ();
   }

   protected boolean isPrintable ()
   {
      // Only the exact value y turns on printable mode; an absent parameter gives null and so
      // false.
      return "y".equals (getRequest ().getParameter ("printable"));
   }

   protected String getPrintableFormatUrl ()
   {
      // Open in printable format
      final HashMap<String, String> params = new HashMap<String, String> ();
      params.put ("printable", "y");
      // The report options go into the same map, so the printable page shows the same report.
      getOptionsForm ().getFormData (params, true, true);
      return getUrlToSelf (params);
   }

   /**
    * Must not return null, because getPrintableFormatUrl reads its form data.
    */
   protected abstract Form getOptionsForm ();

   protected void printError(HtmlWriter out, String message) throws IOException {
      CommonHtml.printNoteBarStart (out, CommonHtml.NotebarVariant.ERROR);
      out.println(message);
      CommonHtml.printNoteBarEnd (out);
   }
}
