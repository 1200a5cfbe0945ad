/*
 * Holds the stored columns of a review, with defaults set before any constructor runs, and
 * declares per-column validation such as 255-character limits on the text columns and foreign keys
 * to users, templates and groups. initialize then fills in the title, the creator and a UTC
 * creation time.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Map;

class ReviewData extends DataObjectBase<Review, ReviewData> {
    public ReviewData() { }

    public String title;
    public String ruleTemplate;

    public Integer creatorId;
    public Date creationDate;
    public Date deadline;
    public Integer phaseId;
    public Integer customFieldTemplateId;
    public Character privateView;
    public Integer groupId;

    {
        title = "";
        creatorId = 0;
        // Both dates start at the minimum database date rather than null. ReviewDeadline.isActive
        // treats a deadline this early as no deadline.
        creationDate = Engine.MIN_DATABASE_DATE;
        deadline = Engine.MIN_DATABASE_DATE;
        phaseId = 1;
        ruleTemplate = "Standard";
        customFieldTemplateId = 1;
        privateView = Engine.CHAR_N;
        groupId = 0;
    }

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);
        // Text columns accept 0 to 255 characters, so an empty title is allowed.
        validators.put( "title", new DataValidator(0, 255) );
        validators.put( "ruleTemplate", new DataValidator(0, 255) );
        validators.put( "creatorId", DataValidator.getIndexedId().setForeignKey(UserData.class, false) );
        validators.put( "phaseId", DataValidator.getIndexedId());
        validators.put( "customFieldTemplateId", DataValidator.getObjectId().setForeignKey(ReviewTemplateData.class, true) );
        // A single-character column for the private view flag, defaulting to Engine.CHAR_N.
        validators.put("privateView", new DataValidator(1,1).setSince(37));
        validators.put("groupId", DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, true).setSince(525));
    }

    public void initialize(User creator, String title) {
        this.title = title;
        this.creatorId = creator.getId();
        // Only these three fields change, and phase, deadline, template and group keep their
        // defaults.
        this.creationDate = UtcDateUtils.UTC();
    }
}
