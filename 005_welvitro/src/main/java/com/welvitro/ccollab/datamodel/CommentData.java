/*
 * Holds the stored fields of one comment and their validation rules, on top of the
 * versioned-location fields of its base class. A new record starts from the field defaults and is
 * filled by initialize. initialize stamps the current UTC time, copies only non-null arguments
 * over the defaults, then passes review, version and locator to the base.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Map;

final class CommentData extends VersionLocatableDataObjectBase {
    public Date createdOn = Engine.MIN_DATABASE_DATE;
    /**
     * Stays 0 when initialize gets no user, which Comment.isCreator treats as the match for a null
     * user.
     */
    public Integer userId = 0;              // foreign key to UserData
    public String type = CommentType.USER_COMMENT.getCode();
    public String text = "";

    private static final String FIELD_USER_ID = "userId";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_TEXT = "text";

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);

        // Text may be empty and up to 16384 (4096 * 4) long.
        validators.put(FIELD_TEXT, new DataValidator(0, 4096 * 4));
        validators.put(FIELD_USER_ID, DataValidator.getIndexedId().setForeignKey(UserData.class, false));

        validators.put(FIELD_TYPE, new DataValidator(4, 4).setSince(35));
    }

    public void initialize(Engine engine, User user, Review review, Version version,
                           ILocator locator, CommentType type, String text) {
        this.createdOn = UtcDateUtils.UTC();
        if (user != null) {
            this.userId = user.getId();
        }
        if (text != null) {
            this.text = text;
        }
        if (type != null) {
            this.type = type.getCode();
        }
        this.initializeBase(engine, review, version, locator);
    }

    public CommentData() {
    }
}
