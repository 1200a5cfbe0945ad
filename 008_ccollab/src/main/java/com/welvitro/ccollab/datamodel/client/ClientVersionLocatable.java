/*
 * Client-side link between a locator, the review it belongs to and, optionally, one file version.
 * A null version marks something located against the review as a whole, and isOverallReview
 * reports that case.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.api.IVersionLocatable;

public class ClientVersionLocatable extends ClientModelObject implements IVersionLocatable
{
    private final ILocator locator;
    private final ClientReview review;
    private final ClientVersion version;

    public ClientVersionLocatable(int id, ILocator locator, ClientReview review, ClientVersion version)
    {
        super(id);
        this.locator = locator;
        this.review = review;
        this.version = version;
    }

    public final ILocator getLocator()
    {
        return locator;
    }

    /**
     * Reads the type from the stored locator, so it needs the locator given at construction to be
     * non-null.
     */
    public final LocatorType getLocatorType()
    {
        return locator.getType();
    }

    public final ClientReview getReview()
    {
        return review;
    }

    public final ClientVersion getVersion()
    {
        return version;
    }

    public final boolean isOverallReview()
    {
        return version == null;
    }
}
