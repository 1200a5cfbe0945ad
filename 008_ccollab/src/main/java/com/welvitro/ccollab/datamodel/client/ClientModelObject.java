/*
 * Stores the id of a client model object and defines identity by it.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.api.IModelObject;
import org.apache.commons.lang3.ObjectUtils;

public abstract class ClientModelObject implements IModelObject {
  private final int id;

  protected ClientModelObject(int id) {
    this.id = id;
  }

  public Integer getId() {
    return id;
  }

  /**
   * Equality needs the exact same class and the same id, so a ClientUser and a ClientReview that
   * both have id 5 are unequal; final stops subclasses from breaking consistency with hashCode.
   */
  public final int hashCode() {
    return id;
  }

  public final boolean equals(Object x) {
    if (x == null)
      return false;
    else {
      if (x.getClass() != this.getClass()) {
        return false;
      } else {
        return ObjectUtils.equals(getId(), ((IModelObject) x).getId());
      }
    }
  }
}
