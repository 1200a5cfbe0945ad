/*
 * Holds the title, regex, URL format, tooltip and case-sensitivity flag of an automatic link rule.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IAutomaticLink {
  String getTitle();

  String getRegex();

  String getUrlFormat();

  String getTooltip();

  boolean isCaseSensitive();
}
