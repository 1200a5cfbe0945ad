/*
 * Holds the stored fields of a notification template, defaulting to code 0, empty texts and
 * suppressed CHAR_N, and registers one validator per field.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class NotificationTemplateData extends DataObjectBase<NotificationTemplate, NotificationTemplateData> {

  public Integer templateCode = 0;
  public String titleTemplate = "";
  public String messageTemplate = "";
  public Character suppressed = Engine.CHAR_N;

  public NotificationTemplateData() {}

  @Override
  public void getValidators(Map<String, DataValidator> validators) {
     
    validators.put("templateCode", new DataValidator(1, Integer.MAX_VALUE).setSince(521));
    validators.put("titleTemplate", new DataValidator(2, 128).setSince(521));
    validators.put("messageTemplate", new DataValidator(2, 32768).setSince(521));
    validators.put("suppressed", NotificationTemplate.SUPPRESSED_VALIDATOR);
  }

  /**
   * Sets the type's code and both texts; suppressed keeps its CHAR_N default, so a new template
   * starts unsuppressed.
   */
  public void initialize(NotificationTemplate.TemplateType templateType, String titleTemplate, String messageTemplate) {
    this.templateCode = templateType.getTypeCode();
    this.titleTemplate = titleTemplate;
    this.messageTemplate = messageTemplate;
  }
}
