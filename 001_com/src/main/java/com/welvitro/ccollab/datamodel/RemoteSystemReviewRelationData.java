/*
 * Stored columns of a review-to-remote-system relation. The ids default to 0, the text fields
 * default to null, and lastStatusCheck is set to the time the object is created. The validators
 * bound the review id, title, status and remote id.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RemoteSystemReviewRelationData extends DataObjectBase<RemoteSystemReviewRelation, RemoteSystemReviewRelationData> {
  public Integer remoteSystemId = Integer.valueOf(0);
  public Integer remoteId = Integer.valueOf(0);
  public Integer reviewId = Integer.valueOf(0);
  public String ref;
  public String title;
  public String status;
  public Date lastStatusCheck = new Date();
  public String type;

  @Override
  public void getValidators(Map<String, DataValidator> validators) {
    super.getValidators(validators);
    validators.put("reviewId", DataValidator.getIndexedId());
    validators.put("title", new DataValidator(0, 2000));
    validators.put("status", new DataValidator(0, 256));
    // -1 is allowed as remote id for push relations
    validators.put("remoteId", new DataValidator(-1, Integer.MAX_VALUE));
  }

  /**
   * Does not touch lastStatusCheck, which therefore keeps the creation time until it is set
   * explicitly.
   */
  public void initialize(Integer reviewId, Integer remoteId, Integer remoteSystemId, String ref, String title, String status, String relationType) {
    this.reviewId = reviewId;
    this.remoteId = remoteId;
    this.remoteSystemId = remoteSystemId;
    this.ref = ref;
    this.title = title;
    this.status = status;
    this.type = relationType;
  }

  @Override
  protected Set<String> getFieldsForHTMLEscaping() {
    // Only ref and status are listed for HTML escaping.
    return new HashSet<>(Arrays.asList("ref", "status"));
  }
}
