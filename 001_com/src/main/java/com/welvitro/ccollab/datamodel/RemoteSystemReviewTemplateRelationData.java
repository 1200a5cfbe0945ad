/*
 * Persistent record linking a review template to a remote system, with a defect flag and a default
 * project; getValidators adds checks keyed by field name.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/**
 * Links a remote system to a review template; ids default to 0.
 */
public class RemoteSystemReviewTemplateRelationData
    extends DataObjectBase<RemoteSystemReviewTemplateRelation, RemoteSystemReviewTemplateRelationData> {
  public Integer reviewTemplateId = Integer.valueOf(0);
  public Integer remoteSystemId = Integer.valueOf(0);
  public Character autoCreateDefect;
  public String defaultProject;

  @Override
  public void getValidators(Map<String, DataValidator> validators) {
    // Base validators go in first, so a key put below replaces a base entry of that name;
    // autoCreateDefect gets no validator.
    super.getValidators(validators);
    validators.put("reviewTemplateId", DataValidator.getObjectId().setForeignKey(ReviewTemplateData.class, false));
    validators.put("remoteSystemId", DataValidator.getObjectId().setForeignKey(RemoteSystemData.class, false));
    validators.put("defaultProject", new DataValidator(0, 255));
  }
}
