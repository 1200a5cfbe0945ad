/*
 * Wraps an already chosen ReviewAccess value, rejecting null at construction, and returns it
 * unchanged whenever asked.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.datamodel.client.ReviewAccess;

import org.apache.commons.lang.Validate;

public class ReviewAccessRefByObject implements IReviewAccessRef {
  public ReviewAccessRefByObject(ReviewAccess object) {
    // A null value fails here with IllegalArgumentException.
    Validate.notNull(object);
    this.object = object;
  }

  @Override
  public ReviewAccess getReviewAccess() {
    return object;
  }

  private final ReviewAccess object;

}
