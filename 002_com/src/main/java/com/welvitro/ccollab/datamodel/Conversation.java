/*
 * Wraps a review conversation's stored data. It can re-anchor the conversation to another file
 * version and locator, and it renders the conversation as text built from its review id, origin
 * version id and locator hash.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ILocator;

/**
 * A conversation thread in a review, anchored at a locator in a file version.
 */
public final class Conversation extends EngineObjectBase<Conversation, ConversationData> {

    public Conversation(Engine engine, ConversationData data) {
        super(engine, data);
    }

    public void moveTo(Version newVersion, ILocator newLocator) {
        // The assert fires only when assertions are enabled. Otherwise a null argument is ignored
        // and the old anchor is kept. The locator is stored as the hash produced by
        // ConversationData's visitor.
        assert newVersion != null && newLocator != null;

        if (newVersion != null && newLocator != null) {
            data.originVersionId = newVersion.getId();
            data.originLocatorHash = newLocator.accept(ConversationData.LOCATOR_HASH_GENERATOR);
        }
    }

    @Override
    public String toString() {
        return String.format("Conversation[%d, %d, %s]",
                data.reviewId, data.originVersionId, data.originLocatorHash);
    }
}
