/*
 * Value holder for a user group: guid, title, description and flags for review association,
 * review-pool use, active state and sync from a remote system. It is built from an InitData bundle
 * so that the seven values travel as one object, which also lets DMGroupNode forward them through
 * its own constructor. Identity rests on the guid alone: equals and hashCode ignore every other
 * field.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

@Convertible
public class DMGroup implements IGroup, IsSerializable {
    @Convert
    private String guid;
    @Convert
    private String title;
    @Convert
    private String description;
    @Convert
    private boolean associableWithReviews;
    @Convert(since = 8000)
    private boolean isReviewPool;
    @Convert(since = 8000)
    private boolean active;
    @Convert(since = 12200)
    private boolean syncedFromRemoteSystem;

    /**
     * Bundle of the seven constructor values; DMGroup can read its private fields because it is
     * the enclosing class.
     */
    public static class InitData {
        private final String guid;
        private final String title;
        private final String description;
        private final boolean associableWithReviews;
        private final boolean isReviewPool;
        private final boolean active;
        private final boolean syncedFromRemoteSystem;

        public InitData(String guid, String title, String description, boolean associableWithReviews, boolean isReviewPool, boolean active, boolean syncedFromRemoteSystem) {
            this.guid = guid;
            this.title = title;
            this.description = description;
            this.associableWithReviews = associableWithReviews;
            this.isReviewPool = isReviewPool;
            this.active = active;
            this.syncedFromRemoteSystem = syncedFromRemoteSystem;
        }
    }

    public DMGroup(InitData initData) {
        this.guid = initData.guid;
        this.title = initData.title;
        this.description = initData.description;
        this.associableWithReviews = initData.associableWithReviews;
        this.isReviewPool = initData.isReviewPool;
        this.active = initData.active;
        this.syncedFromRemoteSystem = initData.syncedFromRemoteSystem;
    }

    /**
     * No-argument constructor used for serialization and called implicitly by DMGroupNode's own
     * no-argument constructor; every field stays null or false.
     */
    protected DMGroup() {
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isAssociableWithReviews() {
        return associableWithReviews;
    }

    @Override
    public boolean isReviewPool() {
        return isReviewPool;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isSyncedFromRemoteSystem() {
        return syncedFromRemoteSystem;
    }

    @Override
    public boolean equals(Object other) {
        // Only the guid is compared, so groups with different titles but the same guid are equal,
        // and a DMGroupNode equals a DMGroup with the same guid; a null guid on this side throws
        // here, although hashCode accepts it.
        return other instanceof DMGroup && guid.equals(((DMGroup) other).guid);
    }

    @Override
    public int hashCode() {
        // Uses only the guid, like equals, so equal groups always hash alike.
        return Objects.hashCode(guid);
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("guid", guid);
        builder.append("title", title);
        builder.append("description", description);
        builder.append("associableWithReviews", associableWithReviews);
        builder.append("isReviewPool", isReviewPool);
        builder.append("active", active);
        builder.append("syncedFromRemoteSystem", syncedFromRemoteSystem);
        return builder.toString();
    }
}
