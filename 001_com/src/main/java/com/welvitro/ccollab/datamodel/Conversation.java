/*
 * Records where a conversation is anchored. moveTo rewrites both the origin version id and a
 * locator hash computed by visiting the locator with LOCATOR_HASH_GENERATOR. setOriginVersion
 * changes only the version and keeps the existing hash. toString prints the review id, version id,
 * hash and last-modified date.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ILocator;

import java.util.Date;

public final class Conversation extends EngineObjectBase<Conversation, ConversationData>
{
    public Conversation(final Engine engine, final ConversationData data)
    {
        super(engine, data);
    }

    public void moveTo(final Version newVersion, final ILocator newLocator)
    {
        // The assert runs only when assertions are enabled; otherwise a null argument fails at
        // getId or accept.
        assert newVersion != null && newLocator != null;
        data.originVersionId = newVersion.getId();
        data.originLocatorHash = newLocator.accept(ConversationData.LOCATOR_HASH_GENERATOR);
    }

    public Date getLastModifiedDate()
    {
        return data.lastModifiedDate;
    }

    public void setLastModifiedDate( final Date date )
    {
        data.lastModifiedDate = date;
    }

    public void setOriginVersion( final Version newVersion )
    {
        data.originVersionId = newVersion.getId();
    }

    @Override
    public String toString()
    {
        return String.format("Conversation[%d, %d, %s, %s]", data.reviewId, data.originVersionId, data.originLocatorHash, data.lastModifiedDate);
    }
}
