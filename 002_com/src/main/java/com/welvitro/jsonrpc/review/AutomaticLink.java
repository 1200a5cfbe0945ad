/*
 * Bean-style properties for an automatic link: a title, a regex string, a URL format string, a
 * tooltip and a case-sensitivity flag.
 */
package com.welvitro.jsonrpc.review;

public interface AutomaticLink {
      public String getTitle();
      public void setTitle(String title);
      
      public String getRegex();
      public void setRegex(String regex);
      
      public String getUrlFormat();
      public void setUrlFormat(String urlFormat);
      
      public String getTooltip();
      public void setTooltip(String tooltip);
      
      /**
       * Boxed Boolean, so an unset flag reads as null rather than false.
       */
      public Boolean getCaseSensitive();
      public void setCaseSensitive(Boolean caseSensitive);
      
}
