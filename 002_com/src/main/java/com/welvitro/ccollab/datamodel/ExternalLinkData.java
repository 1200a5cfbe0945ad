/*
 * Holds the stored fields of an external link: a title, a regex, a Y/N case flag, a URL format, a
 * tooltip and an optional remote system id. The constructor defaults the strings to empty and the
 * flag to N, getValidators adds length limits for the text fields and the flag, and initialize
 * sets all fields except the remote system id from caller values, turning null strings into empty
 * ones.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

class ExternalLinkData extends DataObjectBase<ExternalLink, ExternalLinkData>
{
  public String title;
  public String regex;
  /**
   * Stored as a single character (Engine.CHAR_Y or CHAR_N) rather than a boolean, which is why its
   * validator requires a length of exactly 1.
   */
  public Character caseSensitive;
  public String urlFormat;
  public String toolTip;
  /**
   * Remote system whose work items the link points at, null for a plain link
   */
  public Integer remoteSystemId;

  public ExternalLinkData()
  {
    title = "";
    regex = "";
    caseSensitive = Engine.CHAR_N;
    urlFormat = "";
    toolTip = "";
  }

  @Override
  protected Set<String> getFieldsForHTMLEscaping()
  {
    return null;
  }

  @Override
  public void getValidators(Map<String, DataValidator> validators)
  {
    super.getValidators(validators);
    // Title, regex, URL format and tooltip may be empty but no longer than 255 characters.
    validators.put("title", new DataValidator(0, 255).setSince(39));
    validators.put("regex", new DataValidator(0, 255).setSince(39));
    validators.put("caseSensitive", new DataValidator(1, 1).setSince(39));
    validators.put("urlFormat", new DataValidator(0, 255).setSince(39));
    validators.put("toolTip", new DataValidator(0, 255).setSince(39));
  }

  public void initialize(String title, String regex, boolean caseSensitive, String urlFormat, String tooltip)
  {
    this.title = StringUtils.defaultString(title);
    this.regex = StringUtils.defaultString(regex);
    this.caseSensitive = caseSensitive ? Engine.CHAR_Y : Engine.CHAR_N;
    this.urlFormat = StringUtils.defaultString(urlFormat);
    // An empty or null tooltip falls back to the urlFormat argument as passed, not to the
    // defaulted field set above.
    this.toolTip = StringUtils.defaultIfEmpty(tooltip, urlFormat);
  }
}
