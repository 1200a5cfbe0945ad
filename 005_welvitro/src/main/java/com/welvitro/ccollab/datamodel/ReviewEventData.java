/*
 * Holds the stored columns of a review event: the event type id, the review id, two reference ids
 * and the time in epoch seconds. The string constants name these columns in the validator map.
 * initialize checks both references against the event type before filling the columns, so a
 * rejected reference leaves the object unchanged.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class ReviewEventData extends DataObjectBase<ReviewEvent, ReviewEventData> {
    static final String EVENT_TYPE_ID = "eventTypeId";
    static final String REVIEW_ID = "reviewId";
    static final String REF1_ID = "ref1Id";
    static final String REF2_ID = "ref2Id";

    static final String OCCURRED_AT = "occurredAt";

    public ReviewEventData() { }

    public Integer eventTypeId;

    public Integer reviewId;

    public Integer ref1Id;

    public Integer ref2Id;

    public Integer occurredAt;

    {
        eventTypeId = 0;
        reviewId = 0;
        ref1Id = 0;
        ref2Id = 0;
        occurredAt = 0;
    }

    @Override
    public void getValidators(Map<String, DataValidator> vs) {
        // Event type ids must be between 1 and 1000, so the default of 0 does not pass validation
        // until initialize sets a type.
        vs.put(EVENT_TYPE_ID, new DataValidator(1, 1000).setSince(608));
        vs.put(REVIEW_ID, DataValidator.getIndexedId().setForeignKey(ReviewData.class, false).setSince(608).weakForeignKey());
        vs.put(REF1_ID, DataValidator.getIndexedId().setSince(608));
        vs.put(REF2_ID, DataValidator.getIndexedId().setSince(608));
        // Seconds that fit in a non-negative int.
        vs.put(OCCURRED_AT, new DataValidator(0, Integer.MAX_VALUE, true).setSince(608));
    }

    public void initialize(Review review, EventType eventType, IHasId ref1, IHasId ref2) {
        if (!eventType.validateRef1(ref1)) {
            throw new DataModelException("improper ref1 type for event: " + ref1 + ", " + eventType);
        }
        if (!eventType.validateRef2(ref2)) {
            throw new DataModelException("improper ref2 type for event: " + ref2 + ", " + eventType);
        }
        this.reviewId = review.getId();
        this.eventTypeId = eventType.getEventTypeId();
        // A null reference is stored as id 0. The event type's validateRef checks decide whether
        // null is allowed.
        this.ref1Id = ref1 == null ? 0: ref1.getId();
        this.ref2Id = ref2 == null ? 0: ref2.getId();

        // Whole seconds are kept so the value fits the int column. ReviewEvent.getTimestamp
        // multiplies it back to milliseconds.
        this.occurredAt = (int)(System.currentTimeMillis() / 1000);
    }
}
