/*
 * Client-side copy of one drop-down choice for a custom field, holding its enabled flag, sequence
 * number, title and description. Equality and hashing come from the id kept by ClientModelObject.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.api.IMetaDataSelectItem;

public class ClientMetaDataSelectItem extends ClientModelObject implements IMetaDataSelectItem {
  /**
   * Read by ClientMetaDataDescription.getDropDownMetaItems(true) to drop disabled choices.
   */
  private final boolean enabled;
  private final int sequenceNumber;
  private final String title;
  private final String description;

  public ClientMetaDataSelectItem(int id, boolean enabled, int sequenceNumber, String title, String description) {
    super(id);
    this.enabled = enabled;
    this.sequenceNumber = sequenceNumber;
    this.title = title;
    this.description = description;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getSequenceNumber() {
    return sequenceNumber;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

}
