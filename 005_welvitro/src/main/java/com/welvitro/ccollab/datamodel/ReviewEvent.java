/*
 * Gives read access to one stored review event: its type, two reference ids, its time and its
 * review.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Date;

public final class ReviewEvent extends EngineObjectBase<ReviewEvent, ReviewEventData> {
    public ReviewEvent(Engine engine, ReviewEventData data) {
        super(engine, data);
    }

    public Date getTimestamp() {
        // The time is stored in whole seconds. Multiplying by the long 1000L keeps the millisecond
        // value from overflowing an int.
        return new Date(data.occurredAt.intValue() * 1000L);
    }

    public EventType getEventType() {
       return EventType.fromId(data.eventTypeId);
    }

    public Integer getRef1Id() {
        return data.ref1Id;
    }

    public Integer getRef2Id() {
        return data.ref2Id;
    }

    public Review getReview() {
        // Loads the review through the engine on each call.
        return getEngine().loadEngineObjectById(Review.class, data.reviewId);
    }
}
