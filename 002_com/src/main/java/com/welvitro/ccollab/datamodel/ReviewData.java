/*
 * Holds the persisted columns of a review record, each with a default value, and registers a
 * validator per column. The validators cover text lengths, foreign keys to user, template and
 * group records, and the versions from which newer columns exist. initialize fills in the title,
 * the creator and a UTC creation date for a new review.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Map;
import java.util.Set;

class ReviewData extends DataObjectBase<Review, ReviewData> {

    public String title = "";
    public Integer creatorId = 0;
    /**
     * MIN_DATABASE_DATE stands for no date, and ReviewDeadline.isValidDeadline treats a deadline
     * at or near it as no deadline.
     */
    public Date creationDate = Engine.MIN_DATABASE_DATE;
    public Date deadline = Engine.MIN_DATABASE_DATE;
    /**
     * A new review starts with phase id 1 and custom field template id 1.
     */
    public Integer phaseId = 1;
    public String ruleTemplate = "Standard";
    public Integer customFieldTemplateId = 1;
    public Character privateView = Engine.CHAR_N;
    public Integer groupId = 0;
    public String checklistName = "";

    @Override
    public void getValidators(Map<String, DataValidator> vs) {
        super.getValidators(vs);

        vs.put("title", new DataValidator(0, 255));
        vs.put("ruleTemplate", new DataValidator(0, 255));
        vs.put("creatorId", DataValidator.getIndexedId().setForeignKey(UserData.class, false));
        vs.put("phaseId", DataValidator.getIndexedId());
        vs.put("customFieldTemplateId", DataValidator.getObjectId().setForeignKey(ReviewTemplateData.class, true));
        vs.put("privateView", new DataValidator(1, 1).setSince(37));
        vs.put("groupId", DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, true).setSince(525));
        // The checklist name shares the validator that Review defines.
        vs.put("checklistName", Review.checklistNameValidator);
    }

    /** Initializes the title, creator and creation date. */
    public void initialize(User creator, String title) {
        this.title = title;
        creatorId = creator.getId();
        creationDate = UtcDateUtils.UTC();
    }

    public ReviewData() {
    }

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        // No field is listed for HTML escaping.
        return null;  //all are safe
    }
}
