/*
 * Adds three values to the base review file: the review's phase, its access setting and the
 * locator the file was first shown at. A newer copy of the same file is merged in through
 * updateFrom. The base class first produces its update list, then a non-null phase or access value
 * is taken over from the other copy. The initial locator is set only at construction.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewFile;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;

@SuppressWarnings("GwtLangInspection")
public class DMUnversionedReviewFile extends DMReviewFile implements IUnversionedReviewFile {
    private Phase phase;
    private ReviewAccess reviewAccess;
    private ILocator initialLocator;

    protected DMUnversionedReviewFile(InitData superInitData, Phase phase, ReviewAccess reviewAccess, ILocator initialLocator) {
        super(superInitData);
        this.phase = phase;
        this.reviewAccess = reviewAccess;
        this.initialLocator = initialLocator;
    }

    /**
     * Leaves all three fields null; this path does not call the constructor that takes InitData.
     */
    private DMUnversionedReviewFile() {
    }

    @Override
    public Phase getPhase() {
        return phase;
    }

    @Override
    public ReviewAccess getReviewAccess() {
        return reviewAccess;
    }

    @Override
    public ILocator getInitialLocator() {
        return initialLocator;
    }

    @Override
    public ArrayList<IUpdate> updateFrom(DMReviewFile other) throws IllegalArgumentException {
        ArrayList<IUpdate> updates = Lists.newArrayList(super.updateFrom(other));
        DMUnversionedReviewFile unversionedOther = (DMUnversionedReviewFile) other;
        // A null phase or access in the incoming copy means "keep the current value". A different
        // non-null value replaces the current one but adds no entry to the returned list, so only
        // the base class's updates are reported.
        if (unversionedOther.phase != null && phase != unversionedOther.phase) {
            phase = unversionedOther.phase;
        }
        if (unversionedOther.reviewAccess != null && reviewAccess != unversionedOther.reviewAccess) {
            reviewAccess = unversionedOther.reviewAccess;
        }
        return updates;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("phase", phase);
        builder.append("reviewAccess", reviewAccess);
        builder.append("initialLocator", initialLocator);
        return builder.toString();
    }
}
