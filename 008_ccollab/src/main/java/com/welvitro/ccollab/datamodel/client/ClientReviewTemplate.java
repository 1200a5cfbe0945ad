/*
 * Client-side review template holding its name, description, default flag and two lists of custom
 * field descriptions, one for reviews and one for defects. Both getters share one filter that can
 * drop inactive fields.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.api.IReviewTemplate;

import java.util.ArrayList;
import java.util.List;

public class ClientReviewTemplate extends ClientModelObject implements IReviewTemplate {
  private final String name;
  private final String description;
  private final boolean isDefaultTemplate;
  /**
   * Stored with inactive entries included, because ClientFactory passes the unfiltered lists.
   */
  private final List<ClientMetaDataDescription> reviewFieldDescriptions;
  private final List<ClientMetaDataDescription> defectFieldDescriptions;

  public ClientReviewTemplate(int id, String name, String description, boolean isDefault,
                              List<ClientMetaDataDescription> reviewFieldDescriptions, List<ClientMetaDataDescription> defectFieldDescriptions) {
    super(id);
    this.name = name;
    this.description = description;
    this.isDefaultTemplate = isDefault;
    this.reviewFieldDescriptions = reviewFieldDescriptions;
    this.defectFieldDescriptions = defectFieldDescriptions;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean isDefault() {
    return isDefaultTemplate;
  }

  public ClientMetaDataDescription[] getReviewFieldDescriptions(boolean onlyActive) {
    return getFieldDescriptions(reviewFieldDescriptions, onlyActive);
  }

  public ClientMetaDataDescription[] getDefectFieldDescriptions(boolean onlyActive) {
    return getFieldDescriptions(defectFieldDescriptions, onlyActive);
  }

  /**
   * Builds a new array on every call in stored order; with onlyActive set, inactive descriptions
   * are left out, so [A active, B inactive] gives [A]. ClientFactory uses this form to pick the
   * defect custom fields.
   */
  private static ClientMetaDataDescription[] getFieldDescriptions(List<ClientMetaDataDescription> descs, boolean onlyActive) {
    if (onlyActive) {
      List<ClientMetaDataDescription> activeDescs = new ArrayList<ClientMetaDataDescription>(descs.size());
      for (ClientMetaDataDescription desc : descs) {
        if (desc.isActive())
          activeDescs.add(desc);
      }
      descs = activeDescs;
    }
    return descs.toArray(ClientMetaDataDescription.EMPTY_ARRAY);
  }
}
