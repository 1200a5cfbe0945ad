/*
 * Stores one review event row: its event type, the review, up to two referenced objects by id, and
 * when it occurred in epoch seconds. The validators bound each column and link reviewId to review
 * records. initialize checks both references against the event type before filling in any field.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IHasId;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class ReviewEventData extends DataObjectBase<ReviewEvent, ReviewEventData> {

    /**
     * These names key the validator map and must match the public field names below.
     */
    static final String EVENT_TYPE_ID = "eventTypeId";
    static final String REVIEW_ID = "reviewId";
    static final String REF1_ID = "ref1Id";
    static final String REF2_ID = "ref2Id";
    static final String OCCURRED_AT = "occurredAt";

    public ReviewEventData() {
    }

    public Integer eventTypeId = 0;
    public Integer reviewId = 0;
    public Integer ref1Id = 0;
    public Integer ref2Id = 0;
    public Integer occurredAt = 0;

    @Override
    public void getValidators(Map<String, DataValidator> vs) {
        vs.put(EVENT_TYPE_ID, new DataValidator(1, 1000).setSince(608));
        // reviewId must reference a review record, and the link is marked weak.
        vs.put(REVIEW_ID, DataValidator.getIndexedId().setForeignKey(ReviewData.class, false).setSince(608).weakForeignKey());
        vs.put(REF1_ID, DataValidator.getIndexedId().setSince(608));
        vs.put(REF2_ID, DataValidator.getIndexedId().setSince(608));
        vs.put(OCCURRED_AT, new DataValidator(0, Integer.MAX_VALUE, true).setSince(608));
    }

    public void initialize(Review review, EventType eventType, IHasId ref1, IHasId ref2) {
        // Both checks run before any assignment, so a rejected reference throws DataModelException
        // and leaves the object unchanged.
        if (!eventType.validateRef1(ref1)) {
            throw new DataModelException("improper ref1 type for event: " + ref1 + ", " + eventType);
        }
        if (!eventType.validateRef2(ref2)) {
            throw new DataModelException("improper ref2 type for event: " + ref2 + ", " + eventType);
        }
        reviewId = review.getId();
        eventTypeId = eventType.getEventTypeId();
        // A missing reference is stored as 0, which matches the field default.
        ref1Id = ref1 == null ? 0 : ref1.getId().intValue();
        ref2Id = ref2 == null ? 0 : ref2.getId().intValue();
        // Milliseconds divided by 1000 give whole seconds, truncated, narrowed to an int to fit
        // the validator's 0 to Integer.MAX_VALUE range.
        occurredAt = (int) (System.currentTimeMillis() / 1000);
    }
}
